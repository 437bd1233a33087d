/*
 * Sends requests to the server's /user/ endpoints and turns each reply into a result or a
 * BravazoServerException. The network methods collect Pair lists of parameters, usually the user
 * id and token from a UserJsonBean plus request-specific fields. Each builds an https URL from the
 * server_host string resource and passes both to ConnectionUtility.startHttpGet, treating a null
 * response as a communication failure. Replies are parsed as JSON and checked with
 * JsonUtility.isJsonStatusOk; most methods return the "contents" object, while trackWithParams
 * only checks that a response arrived. createUserBean works offline instead, rebuilding a
 * UserJsonBean from the text of a locally saved profile file.
 */
package jp.co.bravazo.android.fortune_lib.util;

import android.content.Context;
import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.bravazo.android.fortune_lib.constants.FileNameConstants;
import jp.co.bravazo.android.fortune_lib.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.ipob00.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザ関係のPostを発行するクラス.<br/>
 */
public class UserUtility {

	/** TAG */
	private static final String TAG = UserUtility.class.getSimpleName();
	
	/** 出生時刻 */
	public static final String PARAMS_KEY_BIRTH_TIME = "birth_time";
	/** 生まれた場所 */
	public static final String PARAMS_KEY_BIRTH_PLACE = "birth_place";

	/** 書籍名 */
	private static final String PARAMS_KEY_BOOK_NAME = "book_name";
	/** 書籍のメニューコード */
	private static final String PARAMS_KEY_BOOK_CODE = "menu_code";

	/** パラメータkey ユーザID */
	private static final String PARAMS_KEY_USER_ID = "user_id";
	/** パラメータkey ユーザトークン */
	private static final String PARAMS_KEY_USER_TOKEN = "user_token";
	/** パラメータkey デバイストークン */
	private static final String PARAMS_KEY_DEVICE_TOKEN = "device_token";

	/** パラメータkey サーバ環境 */
	private static final String PARAMS_KEY_ENV = "env";
	
	/** パラメータkey 通知先ARNの選択 */
	private static final String PARAMS_KEY_NOTIFICATION_ARN_NUM = "aws_push_app_arn_select";


	/** ユーザ登録URL */
	private static final String URL_CREATE_USER = "register.html";
	/** プロフィール更新URL(自分) */
	private static final String URL_UPDATE_SELF_PROFILE = "update_self_profile.html";
	/** プロフィール更新URL(相手) */
	private static final String URL_UPDATE_PARTNER_PROFILE = "update_partner_profile.html";
	/** プロフィール削除URL */
	private static final String URL_DELETE_PARTNER_PROFILE = "delete_partner_profile.html";
	/** イベントトラッキングURL */
	private static final String URL_TRACK_ANALYTICS = "track_event.html";
	/** 書籍情報取得URL */
	private static final String URL_GET_BOOK_STATUS = "book_status.html";
	/** ユーザ端末のデバイストークン更新URL */
	private static final String URL_UPDATE_DEVICE_TOKEN = "update_device_token.html";
	/** 鑑定書既読フラグ更新URL */
	private static final String URL_UPDATE_BOOK_STATUS = "update_book_menu_read_status.html";

	/** パラメータkey ニックネーム */
	private static final String PARAMS_KEY_NAME = "name";
	
	/** パラメータkey 生年月日 */
	private static final String PARAMS_KEY_BIRTHDAY = "birthday";
	/** パラメータkey 血液型 */
	private static final String PARAMS_KEY_BLOOD_TYPE = "blood_type";
	
	/** パラメータkey 性別 */
	private static final String PARAMS_KEY_SEX = "sex";
	/** パラメータkey プロフィールKey(相手のプロフィール唯一のID) */
	private static final String PARAMS_KEY_PROFILE_KEY = "key";

	/** パラメータkey 氏名(姓)(漢字) */
	private static final String PARAMS_KEY_SEI_KANJI = "sei_kanji";
	/** パラメータkey 氏名(名)(漢字) */
	private static final String PARAMS_KEY_MEI_KANJI = "mei_kanji";
	/** パラメータkey 氏名(姓)(フリガナ) */
	private static final String PARAMS_KEY_SEI_KANA = "sei_kana";
	/** パラメータkey 氏名(名)(フリガナ) */
	private static final String PARAMS_KEY_MEI_KANA = "mei_kana";
	/** パラメータkey 新規追加の判定フラグ */
	private static final String PARAMS_KEY_IS_NEW = "is_new";

	/** 分析タグ/カテゴリ */
	private static final String PARAMS_KEY_ANALYTICS_CATEGORY = "category";
	/** 分析タグ/アクション */
	private static final String PARAMS_KEY_ANALYTICS_ACTION = "action";
	/** 分析タグ/ラベル */
	private static final String PARAMS_KEY_ANALYTICS_LABEL = "label";
	/** 分析タグ/値 */
	private static final String PARAMS_KEY_ANALYTICS_VALUE = "value";

	/** API_Versionパラメータ名 */
	private static final String PARAMS_KEY_API_VERSION = "api_version";

	/** パラメータkey デバイスタイプ */
	private static final String PARAMS_KEY_DEVICE_TYPE = "device_type";
	/** パラメータkey APIバージョン */
	private static final String PARAMS_KEY_VERSION = "_v";


	/**
	 * サーバにデバイストークンを送信し、デバイスIDの
	 * 更新を行う。
	 *
	 * @param targetUserId ユーザID
	 * @param targetUserToken ユーザトークン
	 * @param registrationId デバイストークン
	 *
	 * @return 成功時はtrue
	 *
	 * @throws BravazoServerException Json形式不正時及び生成失敗時
	 */
	public static boolean updateDeviceId(final Context context,
										 final String targetUserId,
										 final String targetUserToken,
										 final String registrationId)
											 throws BravazoServerException {

		// The parameters are added in the order the server request is built from. The user id and
		// token are passed in directly rather than read from a UserJsonBean.
		final List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>(PARAMS_KEY_USER_ID, targetUserId));
		params.add(new Pair<String, String>(PARAMS_KEY_USER_TOKEN, targetUserToken));
		params.add(new Pair<String, String>(PARAMS_KEY_DEVICE_TOKEN, registrationId));
		// The env value comes from the server_env string resource, so the target environment
		// follows the app's resources and not a caller argument.
		params.add(new Pair<String, String>(PARAMS_KEY_ENV, context.getString(R.string.server_env)));
		params.add(new Pair<String, String>(PARAMS_KEY_NOTIFICATION_ARN_NUM, "2"));
		params.add(new Pair<String, String>(PARAMS_KEY_API_VERSION,"2"));

		// Postを実行
		final String strURL = StringUtility.append("https://", context.getString(R.string.server_host), "/user/", URL_UPDATE_DEVICE_TOKEN);
		// The third argument true is used by every request in this class except resistUser, which
		// calls the two-argument form.
		String response = ConnectionUtility.startHttpGet(strURL, params, true);


		// A null response is reported as a network failure before any JSON parsing is attempted.
		if(response == null) {
			throw new BravazoServerException("通信に失敗しました");
		}

		try {
			final JSONObject json = new JSONObject(response);
			// A body that parses but fails the status check gets its own message, distinct from
			// the parse-failure message below.
			if(JsonUtility.isJsonStatusOk(json) == false) {
				throw new BravazoServerException("デバイスIDの更新に失敗しました");
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// Parse failures carry the raw response text in the message, so the log shows exactly
			// what the server sent.
			throw new BravazoServerException(StringUtility.append("update_device_id.jsonの生成に失敗しました。\n", " response = ", response), e);
		}

		// This method never returns false: every failure ends in BravazoServerException, so the
		// return value carries no information beyond completion.
		return true;
	}


	/**
	 * サーバに対して、ユーザ登録送信を行う。
	 *
	 * @param context コンテキスト
	 * @return userBean ユーザ情報
	 *
	 * @throws BravazoServerException Json形式不正時及び生成失敗時
	 */
	public static UserJsonBean resistUser(final Context context)
											 throws BravazoServerException {

		// Registration sends no user id or token, only the device type fixed to "android" and the
		// api_version resource under the key "_v". The new user's data is then read from the
		// reply.
		final String device = "android";
		final List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(2);
		final Pair<String, String> deviceType = new Pair<String, String>(PARAMS_KEY_DEVICE_TYPE, device);
		final Pair<String, String> version = new Pair<String, String>(PARAMS_KEY_VERSION, context.getString(R.string.api_version));


		params.add(deviceType);
		params.add(version);

		final String strURL = StringUtility.append("https://", context.getString(R.string.server_host), "/user/", URL_CREATE_USER);
		// This is the only request in the class that uses the two-argument form of startHttpGet.
		final String response = ConnectionUtility.startHttpGet(strURL, params);

		if(response == null) {
			throw new BravazoServerException("通信に失敗しました。");
		}

		UserJsonBean userBean;
		try {
			final JSONObject json = new JSONObject(response);
			if(!JsonUtility.isJsonStatusOk(json)) {
				throw new BravazoServerException(StringUtility.append("ユーザー登録に失敗しました。"));
			}
			// If the reply has no contents object, getJSONObject throws JSONException and the
			// catch reports it as a parse failure. The method therefore returns a non-null bean or
			// throws.
			userBean = new UserJsonBean(json.getJSONObject("contents"));

		} catch (JSONException e) {
			e.printStackTrace();
			throw new BravazoServerException(StringUtility.append("register.jsonの生成に失敗しました。\n", " response = ", response), e);
		}

		return userBean;
	}

	/**
	 * Rebuilds the user from the local file named by FileNameConstants.PROFILE_SAVED_FILE_NAME.
	 * loadLocalData returns an empty string when the file is missing or unreadable, and new
	 * JSONObject("") throws JSONException. In that case the exception is only printed and this
	 * method returns null, so callers must check for null.
	 */
	public static UserJsonBean createUserBean(Context context){
		final String targetProfileText = Utility.loadLocalData(context, FileNameConstants.PROFILE_SAVED_FILE_NAME);
		UserJsonBean userJsonData = null;
		try {
			userJsonData = new UserJsonBean(new JSONObject(targetProfileText));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userJsonData;
	}



	/**
	 * プロフィール情報の更新送信を行う。自分のプロフィールの更新の場合、
	 * key=self,相手のプロフィールの更新の場合はユニークのkeyを設定する必要がある。
	 *
	 * @param context コンテキスト
	 * @param userBean ユーザー情報
	 * @param profileBean プロフィール情報
	 * @param isNew 相手が新規の場合はtrue、既存の場合はfalse
	 * @param isMe 自分の場合はtrue
	 * @return レスポンスのcontents
	 * @throws BravazoServerException Json形式不正時及び生成失敗時
	 */
	public static JSONObject updateProfile(final Context context,
										   final UserJsonBean userBean,
										   final ProfileJsonBean profileBean,
										   final boolean isNew,
										   final boolean isMe) throws BravazoServerException {
		// ret is either assigned from the reply or an exception is thrown first, so the method
		// never returns null.
		JSONObject ret = null;

		final List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(10);
		// ユーザID,トークン
		params.add(new Pair<String, String>(PARAMS_KEY_USER_ID, userBean.getId()));
		params.add(new Pair<String, String>(PARAMS_KEY_USER_TOKEN, userBean.getToken()));

		// プロフィール情報をList内に設定
		params.add(new Pair<String, String>(PARAMS_KEY_NAME, profileBean.getNickname()));
		// Profile fields are sent exactly as the bean's getters return them; no formatting or
		// validation happens here.
		params.add(new Pair<String, String>(PARAMS_KEY_BIRTHDAY, profileBean.getBirthDate()));
		params.add(new Pair<String, String>(PARAMS_KEY_SEX, profileBean.getStrEngSex()));
		params.add(new Pair<String, String>(PARAMS_KEY_SEI_KANJI, profileBean.getLastNameKanji()));
		params.add(new Pair<String, String>(PARAMS_KEY_MEI_KANJI, profileBean.getFirstNameKanji()));
		params.add(new Pair<String, String>(PARAMS_KEY_SEI_KANA, profileBean.getLastNameKana()));
		params.add(new Pair<String, String>(PARAMS_KEY_MEI_KANA, profileBean.getFirstNameKana()));
		// String.valueOf converts whatever getBloodType returns to text before it goes into the
		// parameter list.
		params.add(new Pair<String, String>(PARAMS_KEY_BLOOD_TYPE, String.valueOf(profileBean.getBloodType())));


		// 出生時刻・出生地
		params.add(new Pair<String, String>(PARAMS_KEY_BIRTH_TIME, profileBean.getBirthTime()));
		params.add(new Pair<String, String>(PARAMS_KEY_BIRTH_PLACE, profileBean.getBirthPlace()));

		// 相手が新規の場合はtrue、既存の場合はfalse
		String isNewFlagString;
		// The flag is sent as the text "yes" or "no", not as "true" or "false". It is included for
		// both self and partner updates.
		if(isNew){
			isNewFlagString = "yes";
		}else{
			isNewFlagString = "no";
		}
		params.add(new Pair<String, String>(PARAMS_KEY_IS_NEW, isNewFlagString));

		String strURL;
		// isMe chooses both the profile key and the endpoint. The literal key "self" goes with the
		// self-profile URL, while the partner's own profile key goes with the partner-profile URL.
		if(isMe == true) {
			// 自分プロフィール設定の場合
			params.add(new Pair<String, String>(PARAMS_KEY_PROFILE_KEY, "self"));
			strURL = StringUtility.append("https://", context.getString(R.string.server_host), "/user/", URL_UPDATE_SELF_PROFILE);
		} else {
			// 相手プロフィール更新の場合
			params.add(new Pair<String, String>(PARAMS_KEY_PROFILE_KEY, profileBean.getProfileKey()));
			strURL = StringUtility.append("https://", context.getString(R.string.server_host), "/user/", URL_UPDATE_PARTNER_PROFILE);
		}

		// Thirteen parameters are sent in all: id, token, nine profile fields, is_new and key.
		final String response = ConnectionUtility.startHttpGet(strURL, params, true);
		if(response == null) {
			throw new BravazoServerException("通信に失敗しました。");
		}

		try {
			final JSONObject json = new JSONObject(response);
			if(JsonUtility.isJsonStatusOk(json) == false) {
				// A failed status check reports the update as failed, even when the body is valid
				// JSON.
				throw new BravazoServerException(StringUtility.append("プロフィール情報の更新に失敗しました"));
			}

			// Only the contents object is returned. A missing contents object fails with
			// BravazoServerException, the same as an unparsable body.
			ret = json.getJSONObject("contents");
		} catch (JSONException e) {
			e.printStackTrace();
			throw new BravazoServerException(StringUtility.append("user.jsonの生成に失敗しました。\n", " response = ", response), e);
		}

		return ret;
	}




	/**
	 * 与えられたパラメータをサーバへ送信する
	 * @param context コンテクスト
	 * @param userBean ユーザーBean
	 * @param params トラッキング用パラメータ
	 * @throws BravazoServerException エラー時
	 */
	public static void trackWithParams(final Context context,final UserJsonBean userBean,final HashMap<String, String> params) throws BravazoServerException {
		// Reads the fixed keys _tec, _tea, _tel and _tev from the caller's map and sends them as
		// category, action, label and value. A key missing from the map is sent as a null value,
		// since HashMap.get returns null. Only the user id is sent; the token is not.
		final String strURL = StringUtility.append("https://", context.getString(R.string.server_host), "/user/", URL_TRACK_ANALYTICS);

		List<Pair<String, String>> postParams = new ArrayList<Pair<String, String>>(5);
		postParams.add(new Pair<String, String>(PARAMS_KEY_USER_ID,userBean.getId()));
		postParams.add(new Pair<String, String>(PARAMS_KEY_ANALYTICS_CATEGORY,params.get("_tec")));
		postParams.add(new Pair<String, String>(PARAMS_KEY_ANALYTICS_ACTION,params.get("_tea")));
		postParams.add(new Pair<String, String>(PARAMS_KEY_ANALYTICS_LABEL,params.get("_tel")));
		postParams.add(new Pair<String, String>(PARAMS_KEY_ANALYTICS_VALUE,params.get("_tev")));

		// Only a null response is treated as an error here; the reply body is neither parsed nor
		// status-checked.
		final String response = ConnectionUtility.startHttpGet(strURL,postParams,true);
		if(response == null) {
			throw new BravazoServerException("通信に失敗しました。");
		}
	}

	/**
	 * 書籍情報を取得する
	 *
	 * @param context コンテキスト
	 * @param userBean ユーザー情報
	 * @param targetBook ターゲットとしたい本
	 *
	 * @return JSON結果を返す
	 *
	 * @throws BravazoServerException Json形式不正時及び生成失敗時
	 */
	public static JSONObject getBookStatus(final Context context, final UserJsonBean userBean, final String targetBook)
			throws BravazoServerException {
		final String strURL = StringUtility.append("https://", context.getString(R.string.server_host), "/user/", URL_GET_BOOK_STATUS);

		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>(PARAMS_KEY_USER_ID, userBean.getId()));
		params.add(new Pair<String, String>(PARAMS_KEY_USER_TOKEN, userBean.getToken()));
		// book_name is optional: with a null targetBook the request carries only the user id and
		// token.
		if(targetBook != null) {
			params.add(new Pair<String, String>(PARAMS_KEY_BOOK_NAME, targetBook));
		}

		// The reply is handled like updateProfile's: null response, status check, then the
		// contents object is returned.
		final String response = ConnectionUtility.startHttpGet(strURL, params, true);
		if(response == null) {
			throw new BravazoServerException("通信に失敗しました。");
		}

		JSONObject ret = null;
		try {
			final JSONObject json = new JSONObject(response);
			if(JsonUtility.isJsonStatusOk(json) == false) {
				throw new BravazoServerException(StringUtility.append("プロフィール情報の更新に失敗しました"));
			}

			// Only the contents object is returned. A missing one fails with BravazoServerException.
			ret = json.getJSONObject("contents");
		} catch (JSONException e) {
			e.printStackTrace();
			throw new BravazoServerException(StringUtility.append("book.jsonの生成に失敗しました。\n", " response = ", response), e);
		}

		return ret;
	}


	/**
	 * プロフィール情報の削除送信を行う。
	 *
	 * @param context コンテキスト
	 * @param userBean ユーザー情報
	 * @param targetProfilekey 削除対象のプロフィールkey
	 * @return レスポンスのcontents
	 * @throws BravazoServerException Json形式不正時及び生成失敗時
	 */
	public static JSONObject deleteProfile(final Context context,
										   final UserJsonBean userBean,
										   final String targetProfilekey
										   ) throws BravazoServerException {
		// The profile key is the same kind of key that updateProfile sends for a partner profile.
		// The reply's contents object is returned in the same way as in updateProfile.
		final String strURL = StringUtility.append("https://", context.getString(R.string.server_host), "/user/", URL_DELETE_PARTNER_PROFILE);
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(3);
		params.add(new Pair<String, String>(PARAMS_KEY_USER_ID, userBean.getId()));
		params.add(new Pair<String, String>(PARAMS_KEY_USER_TOKEN, userBean.getToken()));
		params.add(new Pair<String, String>(PARAMS_KEY_PROFILE_KEY, targetProfilekey));

		// A null response throws before parsing, as in the other requests.
		final String response = ConnectionUtility.startHttpGet(strURL, params, true);
		if(response == null) {
			throw new BravazoServerException("通信に失敗しました。");
		}

		JSONObject ret = null;
		try {
			final JSONObject json = new JSONObject(response);
			if(JsonUtility.isJsonStatusOk(json) == false) {
				throw new BravazoServerException(StringUtility.append("プロフィール情報の削除に失敗しました"));
			}

			// Only the contents object is returned. A missing one fails with BravazoServerException.
			ret = json.getJSONObject("contents");
		} catch (JSONException e) {
			e.printStackTrace();
			throw new BravazoServerException(StringUtility.append("user.jsonの生成に失敗しました。\n", " response = ", response), e);
		}

		return ret;
	}


	/**
	 * 鑑定書のメニューを既読にする
	 * @param context コンテキスト
	 * @param userBean ユーザー情報
	 * @param targetMenuCode 読みたい本のメニューコード
	 * @param targetBook 読みたい本
	 * @return 成功時はtrue
	 * @throws BravazoServerException エラー時
	 */
	public static boolean updateBookReadFlag(final Context context,final UserJsonBean userBean,
							  final String targetMenuCode,
							  final String targetBook) throws BravazoServerException {
		// Both the book name and the menu code are always added. Unlike getBookStatus, book_name
		// is included even when targetBook is null.
		final List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(4);
		params.add(new Pair<String, String>(PARAMS_KEY_USER_ID, userBean.getId()));
		params.add(new Pair<String, String>(PARAMS_KEY_USER_TOKEN, userBean.getToken()));
		params.add(new Pair<String, String>(PARAMS_KEY_BOOK_NAME, targetBook));
		params.add(new Pair<String, String>(PARAMS_KEY_BOOK_CODE, targetMenuCode));

		final String strURL = StringUtility.append("https://", context.getString(R.string.server_host), "/user/", URL_UPDATE_BOOK_STATUS);
		// Only the status of the reply is checked; its contents are not read.
		final String response = ConnectionUtility.startHttpGet(strURL, params, true);
		if(response == null) {
			throw new BravazoServerException("通信に失敗しました。");
		}

		try {
			final JSONObject json = new JSONObject(response);
			if(JsonUtility.isJsonStatusOk(json) == false) {
				throw new BravazoServerException(StringUtility.append("鑑定書の既読更新の更新に失敗しました"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new BravazoServerException(StringUtility.append("鑑定書の既読更新の更新に失敗しました\n", " response = ", response), e);
		}

		// Every failure path throws, so true is the only value this method returns.
		return true;
	}

}
