/*
 * Loads the full menu list, either from a given JSON object or from the menus file saved locally,
 * and reads a version number from its "info" block. Both constructors parse the same shape,
 * {"info": {"version": n}, "menus": [...]}, into Menu objects in array order, and both log and
 * leave the list empty on failure. The list getters then filter that shared list by visibility and
 * non-zero price, by category substring, or by exact code.
 */
package jp.co.bravazo.android.fortune_lib.json.menu;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_lib.constants.FileNameConstants;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.JsonUtility;
import jp.co.bravazo.android.fortune_lib.util.StringUtility;
import jp.co.bravazo.android.fortune_lib.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuJsonBean {
	private static final String TAG = MenuJsonBean.class.getSimpleName();

	/**
	 * Stays 0 when the input is missing or has no "info" object.
	 */
	private int version;
	private List<Menu> menus;

	//***** コンストラクタ *****//
	public MenuJsonBean(JSONObject jsonObject) {
		final String LOG_TAG = TAG.concat("#Constructor");

		// Created before any check, so menus is non-null even when the input is null or parsing
		// fails.
		menus = new ArrayList<Menu>();
		if (jsonObject == null) {
			Log.e(LOG_TAG, "JSONObject is null");
		} else {
			JSONObject info = JsonUtility.getJSONObject(jsonObject, "info");
			if (info != null) {
				this.version = JsonUtility.getInt(info, "version", 0);
			}
			JSONArray targetMenu = JsonUtility.getJSONArray(jsonObject, "menus");
			for (int i = 0; i < targetMenu.length(); i++) {
				final JSONObject menuObject = JsonUtility.getJSONObject(targetMenu, i);
				// Each array element becomes one Menu, in the same order as in the JSON.
				Menu menu = new Menu(menuObject);
				menus.add(menu);
			}
		}
	}
	public MenuJsonBean(Context context) {
		final String LOG_TAG = TAG.concat("#Constructor");

		menus = new ArrayList<Menu>();
        // Reads the saved menus file; missing or empty text skips parsing and only logs an error.
        String targetMenuText = Utility.loadLocalData(context, FileNameConstants.FILE_NAME_MENUS_JSON);
        if (!StringUtility.isNullOrEmpty(targetMenuText)) {
            // A parse failure shows up here as null, which is logged and leaves menus empty.
            JSONObject jsonObject= JsonUtility.createJSONObject(targetMenuText);
            if (jsonObject == null) {
                Log.e(LOG_TAG, "JSONObjectの生成に失敗しました");
            } else {
                JSONObject info = JsonUtility.getJSONObject(jsonObject, "info");
                if (info != null) {
                    this.version = JsonUtility.getInt(info, "version", 0);
                }
                JSONArray targetMenu = JsonUtility.getJSONArray(jsonObject, "menus");
                for (int i = 0; i < targetMenu.length(); i++) {
                    final JSONObject menuObject = JsonUtility.getJSONObject(targetMenu, i);
                    Menu menu = new Menu(menuObject);
                    menus.add(menu);
                }
            }

        } else {
            Log.e(LOG_TAG, "menus.json がローカルに保存されていません");
        }
	}

	//***** public メソッド *****//
	public List<Menu> getShowMenuList() {
		final String LOG_TAG = TAG.concat("#getShowMenuList");

		List<Menu> tmpMenuList = new ArrayList<Menu>();
		for (int i = 0, len = menus.size(); i < len; i++) {
			DebugLogger.d(LOG_TAG, StringUtility.append("menu check : ", menus.get(i).getPrice()));
			if (menus.get(i).isShowList() && (menus.get(i).getPrice() != 0)) {
				tmpMenuList.add(menus.get(i));
				DebugLogger.d(LOG_TAG, StringUtility.append("menu 追加 : ", menus.get(i).getPrice()));
			}
		}
		return tmpMenuList;
	}

	/**
	 * The category test is a substring match, so a category containing several keys, such as
	 * "renai_aisyo", appears in both the renai and the aisyo lists.
	 */
	public List<Menu> getMenuListRenai() {
		List<Menu> tmpMenuListRenai = new ArrayList<Menu>();
		for (int i = 0, len = menus.size(); i < len; i++) {
			if (menus.get(i).isShowList() && menus.get(i).getCategory().contains("renai")) {
				tmpMenuListRenai.add(menus.get(i));
			}
		}
		return tmpMenuListRenai;
	}
	public List<Menu> getMenuListAisyo() {
		List<Menu> tmpMenuListAisyo = new ArrayList<Menu>();
		for (int i = 0, len = menus.size(); i < len; i++) {
			if (menus.get(i).isShowList() && menus.get(i).getCategory().contains("aisyo")) {
				tmpMenuListAisyo.add(menus.get(i));
			}
		}
		return tmpMenuListAisyo;
	}
	public List<Menu> getMenuListJinsei() {
		List<Menu> tmpMenuListJinsei = new ArrayList<Menu>();
		for (int i = 0, len = menus.size(); i < len; i++) {
			if (menus.get(i).isShowList() && menus.get(i).getCategory().contains("jinsei")) {
				tmpMenuListJinsei.add(menus.get(i));
			}
		}
		return tmpMenuListJinsei;
	}

	/**
	 * Linear search that returns the first menu whose code equals the argument. A null or ""
	 * argument returns null, but an unmatched code returns a new empty Menu, so callers must look
	 * at its fields (getCode() is null) to spot a miss.
	 */
	public Menu getMenuFromCode(String targetMenuCode) {
		final String LOG_TAG = TAG.concat("#getMenuFromCode");

		if (targetMenuCode == null || targetMenuCode.equals("")) return null;
		Menu tmpMenu = null;

		// 設定したコードと一致するメニューを選択します
		for (int i = 0, len = menus.size(); i < len; i++) {
			if (menus.get(i).getCode() != null && menus.get(i).getCode().equals(targetMenuCode)) {
				tmpMenu = menus.get(i);
				break;
			}
		}
		if (tmpMenu == null) {
			String errorMsg = StringUtility.append("指定したコードのメニューが見つかりませんでした。 コード = "
					, targetMenuCode);
			Log.w(LOG_TAG, errorMsg);
			tmpMenu = new Menu();
		}
		return tmpMenu;
	}

	//***** getter/setter *****//
	public int getVersion() {
		return version;
	}
	public List<Menu> getMenus() {
		return menus;
	}

}
