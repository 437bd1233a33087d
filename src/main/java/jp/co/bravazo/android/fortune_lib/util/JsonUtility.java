package jp.co.bravazo.android.fortune_lib.util;

import android.support.v4.util.Pair;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json操作のユーティリティクラス
 *
 */
public class JsonUtility {
	private static final String TAG = JsonUtility.class.getSimpleName();

	private JsonUtility() {}

	/**
	 * JSONOjectを生成する
	 *
	 * @param pairs キーと値からなる配列型リスト
	 * @return JSONObject
	 */
	public static JSONObject createJSONObject(List<Pair<String, String>> pairs) {
		JSONObject jsonObject = new JSONObject();
		try {
			for (Pair<String, String> pair: pairs) {
				// A null value leaves the key out, because org.json put removes the mapping. If
				// one pair fails, the pairs added before it stay in the result.
				jsonObject.put(pair.first, pair.second);
			}

		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * JSONOjectを生成する
	 *
	 * @param str JSONObjectを生成する為の、jsonが記載された文字列
	 * @return JSONObject
	 */
	public static JSONObject createJSONObject(String str) {
		JSONObject jsonObject = null;
		try {
			// Returns null for text that is not a JSON object. Callers must check for null.
			jsonObject = new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}


	/**
	 * JSONObject内を検索し、keyのvalueを返す.None defaultValue.
	 * @param json 対象のJsonオブジェクト
	 * @param key 検索するキー
	 * @param defValue 返す値
	 * @return value
	 */
	public static int getInt(JSONObject json, String key, int defValue) {
		int value = defValue;
		try {
			// Both a missing key and a JSON null give defValue. So does a value that cannot be
			// converted to int.
			if (!json.isNull(key)) {
				value = json.getInt(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * JSONObject内を検索し、keyのvalueを返す.None defaultValue.
	 * @param json 対象のJsonオブジェクト
	 * @param key 検索するキー
	 * @param defValue 返す値
	 * @return value
	 */
	public static String getString(JSONObject json, String key, String defValue) {
		String value = defValue;
		try {
			if (!json.isNull(key)) {
				// org.json turns non-string values into text, e.g. 5 gives "5".
				value = json.getString(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * JSONObject内を検索し、keyのvalueを返す.None defaultValue.
	 * @param json 対象のJsonオブジェクト
	 * @param key 検索するキー
	 * @param defValue 返す値
	 * @return value
	 */
	public static boolean getBoolean(JSONObject json, String key, boolean defValue) {
		boolean value = defValue;
		try {
			if (!json.isNull(key)) {
				value = json.getBoolean(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * JSONObject内を検索し、keyのvalueを返す.None null.
	 * @param json 対象のJsonオブジェクト
	 * @param key 検索するキー
	 * @return value
	 */
	public static Object get(JSONObject json, String key) {
		Object value = null;
		try {
			if (!json.isNull(key)) {
				value = json.get(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * JSONObject内を検索し、keyのvalueを返す.None null.
	 * @param json 対象のJsonオブジェクト
	 * @param key 検索するキー
	 * @return JSONObject
	 */
	public static JSONObject getJSONObject(JSONObject json, String key) {
		JSONObject value = null;
		try {
			if (!json.isNull(key)) {
				value = json.getJSONObject(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static JSONObject getJSONObject(JSONArray jsonArray, int index) {
		JSONObject jsonObject = null;
		try {
			// Returns null for an index out of range or for an element that is not an object.
			jsonObject = jsonArray.getJSONObject(index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * JSONObjectから配列を引っぱってくる
	 * 指定のキーの配列型のJSONを返す
	 * @param json 対象のJsonオブジェクト
	 * @param key 検索するキー
	 * @return 配列(要素が無い場合は空の配列)
	 */
	public static JSONArray getJSONArray(JSONObject json, String key) {
		// Never returns null. A missing key, a null value or a non-array value all give an empty
		// array.
		JSONArray jsonArray = null;
		try {
			//要素存在チェック
			if (!json.isNull(key)) {
				jsonArray = json.getJSONArray(key);
			} else {
				jsonArray	= new JSONArray();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			jsonArray = new JSONArray();
		}
		return jsonArray;
	}

	/**
	 * レスポンスJSON内の"status"項目が"OK"であることを確認
	 * @param responseJson レスポンスJSON
	 * @return "OK"ならtrue
	 */
	public static boolean isJsonStatusOk(JSONObject responseJson) {
		boolean result;
		// The match is case-sensitive. A missing status becomes "" and so counts as not OK.
		String status = JsonUtility.getString(responseJson, "status", "");
		if (status.equals("OK")) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}
}
