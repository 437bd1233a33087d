/*
 * Provides stateless static helpers used across the library. They cover date text, stack-trace and
 * caller-name strings for logging, a support-mail body, and building and parsing query strings.
 * They also decode URLs, read and write small private text files, and read SharedPreferences
 * values for the launch date and review state. The class holds no state beyond its log tag.
 * loadLocalData and writeLocalData work on the same file names in the app's private storage, and
 * UserUtility.createUserBean reads its profile through loadLocalData.
 */
package jp.co.bravazo.android.fortune_lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.ipob00.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーティリティ.
 *
 */
public class Utility {

	/** TAG */
	private static final String TAG = Utility.class.getSimpleName();

	/**
	 * コンストラクタの隠蔽
	 */
	private Utility() {
	}

	/**
	 * 現在の日付を返す
	 *
	 * @return 現在の日付を yyyy-MM-dd HH:mm:ss としてフォーマットした結果を返す
	 */
	public static String getCurrentDate() {
		// Formats the current moment in the device's default time zone as yyyy-MM-dd HH:mm:ss.
		final Calendar calendar = Calendar.getInstance();
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(calendar.getTime());
	}

	/**
	 * メソッド管理に使用される文字列を作成する.<br/>
	 * ex. getParentMethodName(0) ...呼び出し元のメソッド<br/>
	 * ex. getParentMethodName(1) ...呼び出し元のさらに親のメソッド
	 *
	 * @param depth 結果を反映させる階層の深さ
	 * @return ログに使用するメソッド管理文字列
	 */
	public static String getParentMethodName(final int depth) {
		// A new Throwable captures the current stack, in which element 0 is this method, so depth
		// + 1 skips it. depth 0 gives the direct caller as Class#method, and depth 1 gives that
		// caller's caller. A depth past the end of the stack throws
		// ArrayIndexOutOfBoundsException.
		final Throwable t = new Throwable();
		final StackTraceElement e = t.getStackTrace()[depth + 1];
		return e.getClassName() + "#" + e.getMethodName();
	}

	/**
	 * 引数の例外(Exception)からスタックトレースを取得する。
	 *
	 * @param e
	 *            Exception
	 *
	 * @return 例外(Exception)に基づいて取得されたスタックトレースの文字列
	 */
	public static String getTrace(final Exception e) {
		String trace = null;
		final StringWriter sw = new StringWriter();
		PrintWriter pw = null;
		pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		trace = sw.toString();
		// The trace text is taken before closing. If a close throws, the result is replaced with a
		// fixed message instead of the trace. StringWriter.close is declared to throw IOException,
		// which is why the closes sit in a try block.
		try {
			if (sw != null) {
				sw.flush();
				sw.close();
			}
			if (pw != null) {
				pw.flush();
				pw.close();
			}
		} catch (final Exception ignore) {
			ignore.printStackTrace();
			trace = "スタックトレースを取得できませんでした。";
		}
		return trace;
	}


	/**
	 * 設定メール画面に記載するメール本文を取得する.
	 *
	 * @param context カレントコンテキスト
	 * @return 設定メール画面に記載するメール本文
	 */
	public static String infoMailBody(final Context context) {
		// A temporary WebView is created only to read the default user agent string, then
		// destroyed.
		final WebView webView = new WebView(context);
		final WebSettings webSettings = webView.getSettings();
		String userAgentString = webSettings.getUserAgentString();
		webView.destroy();

		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package lookup fails, the whole mail body is empty, not just the version
			// line.
			return "";
		}

		//ユーザIDの取得
		final UserJsonBean user = new UserJsonBean(context);

		// Body layout: the user agent, then a line with versionName and the server_app_unique
		// resource, then the user id from a UserJsonBean built from the Context, followed by the
		// fixed instruction text.
		userAgentString = userAgentString
						  + "\nversion : " + packageInfo.versionName
						  + ", " + context.getResources().getString(R.string.server_app_unique)
						  + "\nUID : " + user.getId() + "\n";

		final String mainText = "■上記は消さないでください\n"
				+ "----------\n"
				+ "【以下にお問い合わせ内容をご記入ください】\n";


		userAgentString += mainText;
		return userAgentString;
	}

	/**
	 * 独自のaddCustomQueryメソッドより生成させるカスタム値を加工し、
	 * Mapに変更する.
	 *
	 * @param customQuery 独自のaddCustomQueryメソッドより生成されたカスタム値
	 */
	public static HashMap<String, String> getQueryCustomMap(final String customQuery) {
		// Splits "a=1&b=2" into {a=1, b=2}, and a repeated key keeps its last value. In "a=b=c"
		// only "b" is stored for a. A piece without a value, such as "x=", leaves splitted with
		// one element, so splitted[1] throws ArrayIndexOutOfBoundsException.
		final String[] params = customQuery.split("&");
		final HashMap<String, String> map = new HashMap<String, String>();
		for(String s : params) {
			final String[] splitted = s.split("=");
			map.put(splitted[0], splitted[1]);
		}
		return map;
	}



	/**
	 * ローカルファイルへの書き込みを行う
	 * @param targetString 書き込み対象テキスト
	 * @param context コンテキスト
	 * @param fileName ファイル名
	 * @throws BravazoServerException 書き込み時に生じた例外
	 */
	public static void writeLocalData(String targetString,Context context,String fileName)throws BravazoServerException{
		final String logTag = TAG.concat("#writeLocalData");
		DebugLogger.d(logTag, "start writeLocalData");

		DebugLogger.i(logTag, "fileName = ", fileName);
		DebugLogger.i(logTag, "targetString = ", targetString);

		try {
			// MODE_PRIVATE overwrites any previous content of the file. Closing the PrintWriter
			// also closes the underlying stream.
			final OutputStream out =
					context.openFileOutput(fileName, Context.MODE_PRIVATE);
			final PrintWriter writer =
					new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
			writer.append(targetString);
			writer.close();
		} catch (final Exception e) {
			throw new BravazoServerException("ローカルファイルへの書き込みでエラー", e);
		}
		DebugLogger.d(logTag, "end writeLocalData");
	}

	/**
	 * 端末内ファイルよりデータを読み込み、Stringとして返す
	 * @param context コンテキスト
	 * @param fileName 読み込むファイル名
	 * @return データ
	 */
	public static String loadLocalData(final Context context,
							   final String fileName) {
		// ファイルからの読み込み
		String getTargetText = "";
		try {


			// A missing file raises FileNotFoundException, which is an IOException, so it is
			// caught below and yields an empty string.
			final InputStream in = context.openFileInput(fileName);
			final BufferedReader reader;

			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

			String lineBuffer;
			while ((lineBuffer = reader.readLine()) != null) {
				// Lines are joined without their line breaks, so multi-line content comes back as
				// a single line.
				getTargetText += lineBuffer;
			}
			reader.close();

		} catch (IOException e) {
			e.printStackTrace();
			getTargetText = "";
		}

		return getTargetText;
	}


	/**
	 * 前回起動日と現在の日付を比較し、ちがったらtrueを返す
	 * @param context コンテキスト
	 * @return 日付違いならtrue
	 */
	public static boolean isAnotherDay(Context context){
		// The stored launch_date is only read here; this method never writes it. If the stored
		// value equals today formatted with Define.CUSTOM_DATE_FORMAT, the result is false. A
		// missing key or any other value gives true.
		final SharedPreferences pref = context.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
		if(!pref.contains("launch_date")
		   || !pref.getString("launch_date", "").equals((new SimpleDateFormat(Define.CUSTOM_DATE_FORMAT)).format(Calendar.getInstance().getTime()))){
			return true;
		}
		return false;
	}


	/**
	 * 与えられたJsonから、審査が必要かどうかを判定し、trueを返す
	 * @param pref SP
	 * @param options メニューのオプション
	 * @return 審査が必要ならtrue
	 */
	public static boolean isReviewed(SharedPreferences pref,JSONObject options){
		// The result is true only when require_review parses to 1 and the is_reviewed preference
		// is missing or false. Any other number, a missing key (JSONException) or non-numeric text
		// (NumberFormatException) leaves it false.
		boolean isReviewed = false;
		if(options != null){
			try {
				final String requireReview = options.getString("require_review");
				if(Integer.parseInt(requireReview)==1){
					if(!pref.contains("is_reviewed") || pref.getBoolean("is_reviewed", false) == false){
						isReviewed = true;
					}else{
						isReviewed = false;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isReviewed;
	}

	/**
	 * 渡されたLinkedHashMapを使用し、Getリクエストに使用する
	 * パラメータを生成する。
	 * @param targetParams 変換対象のパラメータ
	 * @return 生成されたパラメータ文字列
	 */
	public static String createHttpParams(final LinkedHashMap<String, String> targetParams) {
		// Joins entries in the map's iteration order as key=value separated by &, without URL
		// encoding. For example, {a=1, b=2} gives "a=1&b=2", and an empty map gives an empty
		// string.
		String resParams = "";

		for(Map.Entry<String, String> e : targetParams.entrySet()) {
			if(resParams.equals("")) {
				resParams = resParams + e.getKey() + "=" + e.getValue();
			} else {
				resParams = resParams + "&" + e.getKey() + "=" + e.getValue();
			}
		}

		return resParams;
	}


	/**
	 * 渡された、URLエンコードされた文字列をデコードし、文字列として返す。
	 * @param str URLエンコードされた文字列
	 * @param charSet 文字コード
	 * @return デコード結果(例外時はnullが返却されます)
	 */
	public static String decodeUrl(final String str,final String charSet) {
		String decodeStr = null;
		final String logTag = TAG.concat("#decodeUrl");
		// Null input and an unsupported charset both return null, so callers must handle a null
		// result.
		if(str == null) {
			Log.w(logTag, "str is null");
		} else {
			try {
				decodeStr = URLDecoder.decode(str, charSet);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Log.w(logTag, "str = " + str);
			}
		}

		return decodeStr;
	}



	/**
	 * 指定したミリ秒だけスリープする。
	 *
	 * @param millSec スリープするミリ秒
	 *
	 *
	 */
	public static final void sleep(final long millSec) {
		try {
			// An interrupt ends the wait early and is only printed; the method then returns
			// normally.
			Thread.sleep(millSec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}




	/**
	 * デバッグモードかリリースモードかを取得
	 * @param context コンテキスト
	 * @return デバッグドモードの場合はtrue
	 */
	public static boolean isDubug(final Context context){
		boolean ret = false;

		final String debugMode = context.getResources().getString(R.string.is_debug_mode);
		// Only the exact resource text "true" turns debug mode on; any other text, including
		// "TRUE", gives false.
		if ("true".equals(debugMode)) {
			ret = true;
		}
		return ret;
	}


	/**
	 * Androidのバージョンが8.0以上かどうかの判別を取得
	 * @return 8.0以上の場合はtrue
	 */
	public static boolean isNewerOreo(){
		boolean ret = false;

		// Build.VERSION_CODES.O is API level 26, which is Android 8.0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ret = true;
		}

		return ret;
	}

}
