/*
 * Sets up the analytics libraries once per process, before any activity starts: the Firebase
 * manager, the Facebook SDK with app activation, and the Yahoo analytics manager. After that it
 * checks debug mode and turns on extra Facebook app-event logging only when debug mode is on.
 */
package jp.co.bravazo.android.fortune_lib.activity;

import android.app.Application;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;

import jp.co.bravazo.android.fortune_lib.util.FirebaseManager;
import jp.co.bravazo.android.fortune_lib.util.Utility;
import jp.co.bravazo.android.fortune_lib.util.YahooMobileinsightManager;

/**
 * アプリケーション
 */
public class MainApplication extends Application {

	private static final String TAG = MainApplication.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
		final String LOCAL_TAG = TAG + "#onCreate";

		/* Analytics用意 */
		FirebaseManager.getInstance(getApplicationContext());

		// Facebookアナリティクス
		FacebookSdk.sdkInitialize(getApplicationContext());
		// The app is activated only after sdkInitialize, because the SDK must be initialised
		// before its event logger is used.
		AppEventsLogger.activateApp(this);

		// Yahooアナリティクス
		YahooMobileinsightManager.init(this);

		boolean isDebugMode = Utility.isDubug(getApplicationContext()); // デバッグモード設定
		Log.i(LOCAL_TAG, "isDebugMode = " + isDebugMode);
		// In non-debug builds the Facebook SDK keeps its default logging.
		if (isDebugMode) {
			FacebookSdk.setIsDebugEnabled(true);
			FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		}
	}


}
