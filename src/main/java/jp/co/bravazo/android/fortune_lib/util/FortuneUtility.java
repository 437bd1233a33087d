/*
 * Talks to the fortune server over HTTPS and keeps purchase receipts in app-private files. divine,
 * registerReceipt and getHistory each build a key/value parameter list from the user's id and
 * token, send it to a page under "/fortune/" on the host from the server_host string resource, and
 * throw BravazoServerException on a null response, a non-OK "status" or unparsable JSON. The
 * receipt file name "receipt_<result id>.txt" is shared by savePurchaseReceipt,
 * loadPurchaseReceipts and deletePurchaseReceipt, so changing it in one of them breaks the other
 * two. The file holds a JSON object with "signature" and "receipt", the same shape registerReceipt
 * sends.
 */
package jp.co.bravazo.android.fortune_lib.util;

import android.content.Context;
import android.support.v4.util.Pair;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_lib.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_lib.json.PurchaseReceiptBean;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.json.menu.Menu;
import jp.co.bravazo.android.ipob00.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 占い処理の共通ユーティリティクラス
 */
public class FortuneUtility {
	/**
	 * Log tag prefix; the file methods append "#methodName" to it, e.g.
	 * "FortuneUtility#savePurchaseReceipt".
	 */
	private static final String TAG = FortuneUtility.class.getSimpleName();

	private static final String URL_HISTORIES = "get_histories.html";
	private static final String URL_REGISTER_RECEIPT = "register_receipt.html";
	private static final String URL_DIVINE = "divine.html";

	//占いリクエストのパラメータキー
	private static final String PARAMS_KEY_USER_ID = "user_id";
	private static final String PARAMS_KEY_USER_TOKEN = "user_token";
	/**
	 * In divine this key carries the partner's profile key, while i_profile_key carries the
	 * caller's own.
	 */
	private static final String PARAMS_KEY_Y_PROFILE = "y_profile_key";
	private static final String PARAMS_KEY_I_PROFILE = "i_profile_key";
	private static final String PARAMS_KEY_MENU_ID = "menu_id";
	/**
	 * getHistory always sends this key with the value "0".
	 */
	private static final String PARAMS_KEY_SKIP = "skip";
	/**
	 * Its value is a serialized JSON object, not a bare string; see registerReceipt.
	 */
	private static final String PARAMS_KEY_RECEIPT = "receipt";
	private static final String PARAMS_KEY_RESULT_ID = "result_id";

	private static final String FORTUNE_SAVED_FILE_NAME = "fortune.json";
	private static final String HISTORY_SAVED_FILE_NAME = "history.json";

	/**
	 * コンストラクタ
	 */
	private FortuneUtility() {}

	/**
	 * 鑑定リクエスト処理
	 * @param context コンテキスト
	 * @param user ユーザ情報
	 * @param menu 鑑定メニュー
	 * @param self 自分のプロフィール情報
	 * @param partner 相手のプロフィール情報
	 * @return 鑑定結果のJSONを表す文字列
	 * @throws BravazoServerException
	 */
	public static String divine(Context context, UserJsonBean user, Menu menu, ProfileJsonBean self, ProfileJsonBean partner) throws BravazoServerException {
		//パラメータ
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>(PARAMS_KEY_USER_ID, user.getId()));
		params.add(new Pair<String, String>(PARAMS_KEY_USER_TOKEN, user.getToken()));
		params.add(new Pair<String, String>(PARAMS_KEY_MENU_ID, menu.getCode()));
		params.add(new Pair<String, String>(PARAMS_KEY_I_PROFILE, self.getProfileKey()));
		// With no partner, y_profile_key is left out entirely rather than sent empty.
		if ( partner != null) {
			params.add(new Pair<String, String>(PARAMS_KEY_Y_PROFILE, partner.getProfileKey()));
		}
		//通信
		String urlPath = StringUtility.append("https://", context.getString(R.string.server_host), "/fortune/", URL_DIVINE);
		String response = ConnectionUtility.startHttpGet(urlPath, params, true);
		// A null from startHttpGet is the only sign of a transport failure that this method
		// checks.
		if (response == null) {
			throw new BravazoServerException("通信に失敗しました。");
		}

		//JSON文字列の展開
		try {
			JSONObject json = new JSONObject(response);
			// A missing "status" counts as not OK, because isJsonStatusOk compares against an
			// empty default. This exception is not a JSONException, so it passes the catch below
			// unchanged.
			if (!JsonUtility.isJsonStatusOk(json)) {
				throw new BravazoServerException(StringUtility.append("鑑定結果の取得に失敗しました"));
			}
			// Only the "contents" object goes back to the caller, re-serialized. If it is missing
			// or not an object, a JSONException is raised and wrapped together with the raw
			// response.
			JSONObject contents = json.getJSONObject("contents");
			return contents.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			throw new BravazoServerException(
					StringUtility.append("鑑定結果JSONの生成に失敗しました\n", " response = ", response), e);
		}
	}


	/**
	 * レシート登録処理
	 * @param context コンテキスト
	 * @param bean 購入情報
	 * @return 登録完了したかどうか (status = OKなら登録されたとして true を返す)
	 * @throws BravazoServerException
	 */
	public static boolean registerReceipt(Context context, PurchaseReceiptBean bean) throws BravazoServerException {
		//特定のキーからなるJSONObjectを作成
		List<Pair<String, String>> list = new ArrayList<Pair<String, String>>(2);
		list.add(new Pair<String, String>("signature", bean.getSignature()));
		list.add(new Pair<String, String>("receipt", bean.getOriginalJson()));
		// This builds the same {"signature":…, "receipt":…} object that savePurchaseReceipt writes
		// to disk.
		JSONObject receipt = JsonUtility.createJSONObject(list);

		//パラメータ
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>(PARAMS_KEY_USER_ID, bean.getUserId()));
		params.add(new Pair<String, String>(PARAMS_KEY_USER_TOKEN, bean.getUserToken()));
		// The nested object is sent as one string parameter, e.g.
		// receipt={"signature":"…","receipt":"…"}.
		params.add(new Pair<String, String>(PARAMS_KEY_RECEIPT, receipt.toString()));
		params.add(new Pair<String, String>(PARAMS_KEY_RESULT_ID, bean.getFortuneResultId()));

		//通信
		String urlPath = StringUtility.append("https://", context.getString(R.string.server_host), "/fortune/", URL_REGISTER_RECEIPT);
		// Unlike the other two calls, this one uses POST, likely because the receipt JSON is
		// large.
		String response = ConnectionUtility.startHttpPost(urlPath, params, null, true, true);
		if(response == null) {
			throw new BravazoServerException("通信に失敗しました。");
		}

		//JSON文字列の展開
		try {
			JSONObject json = new JSONObject(response);
			if (!JsonUtility.isJsonStatusOk(json)) {
				throw new BravazoServerException(StringUtility.append("レシート登録に失敗しました"));
			}
			// Every failure path throws, so a caller never receives false.
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new BravazoServerException(
					StringUtility.append("レシート登録結果JSONの生成に失敗しました\n", " response = ", response), e);
		}
	}

	/**
	 * 購入レシートの削除
	 * @param context コンテキスト
	 * @param receipt 購入レシート
	 * @return 削除に成功したかどうか
	 */
	public static boolean deletePurchaseReceipt(Context context, PurchaseReceiptBean receipt) {
		String TAG_DELETE = TAG.concat("#deletePurchaseReceipt");
		boolean result = false;
		// A null context skips deletion and returns false.
		if (context != null) {
			// This must match the name built in savePurchaseReceipt, or the file is never found.
			String fileName = StringUtility.append("receipt_", receipt.getFortuneResultId(), ".txt");
			// deleteFile returns false when no such file exists, for example when it was already
			// deleted.
			result = context.deleteFile(fileName);
			if (result) {
				DebugLogger.i(TAG_DELETE, fileName, "を削除しました");
			} else {
				DebugLogger.w(TAG_DELETE, fileName, "を削除できませんでした");
			}
		} else {
			Log.w(TAG_DELETE, "context is null");
		}
		return result;
	}

	/**
	 * 購入したレシートを保存する
	 * @param context コンテキスト
	 * @param purchaseReceipt 購入したレシート
	 * @return 保存に成功したかどうか
	 */
	public static boolean savePurchaseReceipt(Context context, PurchaseReceiptBean purchaseReceipt) {
		String TAG_SAVE = TAG.concat("#savePurchaseReceipt");
		boolean result = false;
		// e.g. result id "12345" gives "receipt_12345.txt", which loadPurchaseReceipts turns back
		// into "12345".
		String fileName = StringUtility.append("receipt_", purchaseReceipt.getFortuneResultId(), ".txt");


		//購入したレシートを書き込む
		List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
		list.add(new Pair<String, String>("signature", purchaseReceipt.getSignature()));
		list.add(new Pair<String, String>("receipt", purchaseReceipt.getOriginalJson()));

		JSONObject jsonObject = JsonUtility.createJSONObject(list);
		String preJson = jsonObject.toString();
		DebugLogger.i(TAG_SAVE, "レシートデータ = ", preJson);
		try {
			// A write failure arrives as BravazoServerException and is caught here, so the method
			// reports it only by returning false.
			Utility.writeLocalData(preJson, context, fileName);
			DebugLogger.i(TAG_SAVE, "レシートを保存しました");
			result = true;
		} catch (BravazoServerException e) {
			e.printStackTrace();
			Log.e(TAG_SAVE, "レシートの保存に失敗しました。");
		}
		return result;
	}

	/**
	 * 未だ登録されていない購入レシートを読み込む
	 * @param context コンテキスト
	 * @param user ユーザ情報
	 * @return ロード済みの購入レシートのリスト
	 */
	public static List<PurchaseReceiptBean> loadPurchaseReceipts(Context context, UserJsonBean user) {
		final String TAG_LOAD = TAG.concat("#loadPurchaseReceipts");
		DebugLogger.d(TAG_LOAD, "start loadPurchaseReceipts");

		final String jsonKeyNameReceipt = "receipt";
		final String jsonKeyNameSignature = "signature";
		List<PurchaseReceiptBean> result = new ArrayList<PurchaseReceiptBean>();

		//未登録のレシートファイル名をすべて取得
		final String[] fileList = context.fileList();
		final List<String> noRegistReceipt = new ArrayList<String>();
		for (int i = 0; i < fileList.length; i++) {
			DebugLogger.d(TAG_LOAD, "check fileList : ", fileList[i]);
			DebugLogger.d(TAG_LOAD, "check contains : ", fileList[i].contains("receipt_"));
			// This is a substring test, not a prefix test, so any file name containing "receipt_"
			// anywhere is picked up.
			if (fileList[i].contains("receipt_")) {
				DebugLogger.d(TAG_LOAD, "contains");
				noRegistReceipt.add(fileList[i]);
			}
		}

		for (int i = 0, size = noRegistReceipt.size(); i < size; ++i) {
			InputStream fis = null;
			try {
				PurchaseReceiptBean receipt = new PurchaseReceiptBean();

				String fileName = noRegistReceipt.get(i);

				//結果IDを切り出して、PurchaseReceiptBeanに登録
				String resultId = fileName.replace("receipt_", "").replace(".txt", "");
				receipt.setFortuneResultId(resultId);

				fis = context.openFileInput(fileName);

				//レシートの中身は JSON形式の文字列を想定
				String receiptStr = IOUtility.convertInputStreamToString(fis);
				JSONObject receiptJson = JsonUtility.createJSONObject(receiptStr);

				//正しく生成できているか
				if (receiptJson == null) {
					Log.w(TAG_LOAD, "receipt" + "の" + "生成に失敗しました");
					DebugLogger.w(TAG_LOAD, "receipt = ", receiptStr);
					continue;
				}

				//特定のキーが有効か
				if (receiptJson.isNull(jsonKeyNameReceipt)) {
					Log.w(TAG_LOAD, "receipt" + "の" + "解析に失敗しました");
					DebugLogger.w(TAG_LOAD, jsonKeyNameReceipt + "要素が見つかりませんでした。");
					DebugLogger.w(TAG_LOAD, "receipt = ", receiptStr);
					continue;
				}
				if (receiptJson.isNull(jsonKeyNameSignature)) {
					Log.w(TAG_LOAD, "receipt" + "の" + "解析に失敗しました");
					DebugLogger.w(TAG_LOAD, jsonKeyNameSignature + "要素が見つかりませんでした。");
					DebugLogger.w(TAG_LOAD, "receipt = ", receiptStr);
					continue;
				}

				//JSON内の情報を元にReceiptBeanのフィールド設定
				receipt.setOriginalJson(JsonUtility.getString(receiptJson, jsonKeyNameReceipt, ""));
				receipt.setSignature(JsonUtility.getString(receiptJson, jsonKeyNameSignature, ""));
				// The credentials come from the user passed in, not from the file, which stores
				// only signature and receipt.
				receipt.setUserId(user.getId());
				receipt.setUserToken(user.getToken());

				result.add(receipt);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				continue;
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			} finally {
				// The finally block runs on every continue as well, so each opened stream is
				// closed.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		DebugLogger.d(TAG_LOAD, "end loadPurchaseReceipts");
		// If no receipt files exist, or none parse, an empty list is returned, never null.
		return result;
	}

	/**
	 * 占い結果履歴の取得
	 * @param context コンテキスト
	 * @param user ユーザ情報
	 * @return 取得した占い結果履歴
	 * @throws BravazoServerException
	 */
	public static JSONArray getHistory(Context context, UserJsonBean user) throws BravazoServerException {
		//パラメータ
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(3);
		params.add(new Pair<String, String>(PARAMS_KEY_USER_ID, user.getId()));
		params.add(new Pair<String, String>(PARAMS_KEY_USER_TOKEN, user.getToken()));
		params.add(new Pair<String, String>(PARAMS_KEY_SKIP, "0"));

		//通信
		String urlPath = StringUtility.append("https://", context.getString(R.string.server_host), "/fortune/", URL_HISTORIES);
		// The call is the same as in divine; only the page and the skip parameter differ.
		String response = ConnectionUtility.startHttpGet(urlPath, params, true);
		if(response == null) {
			throw new BravazoServerException("通信に失敗しました。");
		}

		//JSON文字列の展開
		try {
			JSONObject json = new JSONObject(response);
			if (!JsonUtility.isJsonStatusOk(json)) {
				throw new BravazoServerException(StringUtility.append("鑑定履歴の取得に失敗しました"));
			}

			// Here "contents" must be an array, whereas divine expects an object. The array is
			// returned as parsed, not re-serialized.
			JSONArray jsonHistorys = json.getJSONArray("contents");
			return jsonHistorys;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new BravazoServerException(
					StringUtility.append("history.json", "の生成に失敗しました\n", " response = ", response), e);
		}

	}
}
