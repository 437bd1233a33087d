/*
 * Holds the application spec record found under "ResultData" in a spec JSON response. The
 * constructor copies each string field from that nested object in a single pass. After that, the
 * bean is a plain holder with getters, setters and a toString for logging. Every field is a
 * String, including dates, flags and IDs, so callers must parse or compare the values themselves.
 */
package jp.co.bravazo.android.fortune_lib.json;

import jp.co.bravazo.android.fortune_lib.util.JsonUtility;

import org.json.JSONObject;

/**
 * SpecJsonにあるResultDataのJSONBean
 *
 */
public class SpecJsonBean {
	/**
	 * Key of the nested object that holds every field; the top-level object itself is not read for
	 * fields.
	 */
	private static final String JSON_KEY_RESULT_DATA = "ResultData";
	/** アプリプレフィックス */
	private String m_prefix;
	/** 配信フラグ */
	private String delivering_flag;
	/** アプリケーションパッケージ */
	private String app_package;
	/** アプリレコード作成日 */
	private String created_at;
	/** iPhoneのURLスキーム */
	private String iphone_url_scheme;
	/** アプリdevice */
	private String device_type;
	/** アプリ名 */
	private String app_name;
	/** 現行アプリバージョン */
	private String latest_version;
	/** アプリレコード更新日 */
	private String updated_at;
	/** iPhoneのストアID */
	private String iphone_store_id;
	/** Google analyticsID */
	private String ga_id;
	/** アプリID */
	private String id;
	/** アプリ削除フラグ */
	private String delete_flag;
	/** 割引アプリ */
	private String discount_apps;
	/** メニューリスト更新日 */
	private String menulist_updated_at;

	/**
	 * Fills the fields from the nested "ResultData" object. JsonUtility.getJSONObject is expected
	 * to return null when that object is absent. In that case the whole block is skipped and every
	 * field stays null rather than "". So callers must tell apart a missing record (null) from a
	 * present record with a missing key ("").
	 */
	public SpecJsonBean(JSONObject jsonObject) {
		JSONObject resultDataObject = JsonUtility.getJSONObject(jsonObject, JSON_KEY_RESULT_DATA);
		if (resultDataObject != null) {
			// Each read passes "" as the fallback, so a key missing inside a present "ResultData"
			// yields "" for that field.
			this.m_prefix = JsonUtility.getString(resultDataObject, "m_prefix", "");
			this.delivering_flag = JsonUtility.getString(resultDataObject, "delivering_flag", "");
			this.app_package = JsonUtility.getString(resultDataObject, "app_package", "");
			this.created_at = JsonUtility.getString(resultDataObject, "created_at", "");
			this.iphone_url_scheme = JsonUtility.getString(resultDataObject, "iphone_url_scheme", "");
			this.device_type = JsonUtility.getString(resultDataObject, "device_type", "");
			this.app_name = JsonUtility.getString(resultDataObject, "app_name", "");
			this.latest_version = JsonUtility.getString(resultDataObject, "latest_version", "");
			this.updated_at = JsonUtility.getString(resultDataObject, "updated_at", "");
			this.iphone_store_id = JsonUtility.getString(resultDataObject, "iphone_store_id", "");
			this.ga_id = JsonUtility.getString(resultDataObject, "ga_id", "");
			this.id = JsonUtility.getString(resultDataObject, "id", "");
			this.delete_flag = JsonUtility.getString(resultDataObject, "delete_flag", "");
			this.discount_apps = JsonUtility.getString(resultDataObject, "discount_apps", "");
			this.menulist_updated_at = JsonUtility.getString(resultDataObject, "menulist_updated_at", "");
		}
	}

	/**
	 * The accessors below only read or replace a field. Setters accept null and do no parsing or
	 * validation.
	 */
	public String getM_prefix() {
		return m_prefix;
	}

	public void setM_prefix(String m_prefix) {
		this.m_prefix = m_prefix;
	}

	public String getDelivering_flag() {
		return delivering_flag;
	}

	public void setDelivering_flag(String delivering_flag) {
		this.delivering_flag = delivering_flag;
	}

	public String getApp_package() {
		return app_package;
	}

	public void setApp_package(String app_package) {
		this.app_package = app_package;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public String getIphone_url_scheme() {
		return iphone_url_scheme;
	}

	public void setIphone_url_scheme(String iphone_url_scheme) {
		this.iphone_url_scheme = iphone_url_scheme;
	}

	public String getDevice_type() {
		return device_type;
	}

	public void setDevice_type(String device_type) {
		this.device_type = device_type;
	}

	public String getApp_name() {
		return app_name;
	}

	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}

	public String getLatest_version() {
		return latest_version;
	}

	public void setLatest_version(String latest_version) {
		this.latest_version = latest_version;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(String updated_at) {
		this.updated_at = updated_at;
	}

	public String getIphone_store_id() {
		return iphone_store_id;
	}

	public void setIphone_store_id(String iphone_store_id) {
		this.iphone_store_id = iphone_store_id;
	}

	public String getGa_id() {
		return ga_id;
	}

	public void setGa_id(String ga_id) {
		this.ga_id = ga_id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDelete_flag() {
		return delete_flag;
	}

	public void setDelete_flag(String delete_flag) {
		this.delete_flag = delete_flag;
	}

	public String getDiscount_apps() {
		return discount_apps;
	}

	public void setDiscount_apps(String discount_apps) {
		this.discount_apps = discount_apps;
	}

	public String getMenulist_updated_at() {
		return menulist_updated_at;
	}

	public void setMenulist_updated_at(String menulist_updated_at) {
		this.menulist_updated_at = menulist_updated_at;
	}

	@Override
	public String toString() {
		// Lists every field by its JSON key name. Null fields print as "null", so a missing
		// "ResultData" shows as all nulls.
		return "SpecJsonBean [m_prefix=" + m_prefix + ", delivering_flag="
				+ delivering_flag + ", app_package=" + app_package
				+ ", created_at=" + created_at + ", iphone_url_scheme="
				+ iphone_url_scheme + ", device_type=" + device_type
				+ ", app_name=" + app_name + ", latest_version="
				+ latest_version + ", updated_at=" + updated_at
				+ ", iphone_store_id=" + iphone_store_id + ", ga_id=" + ga_id
				+ ", id=" + id + ", delete_flag=" + delete_flag
				+ ", discount_apps=" + discount_apps
				+ ", menulist_updated_at=" + menulist_updated_at + "]";
	}


}
