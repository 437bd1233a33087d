/*
 * A lazily created singleton that forwards screen views and events to Firebase Analytics.
 * getInstance stores the context from its first call and ignores later ones until deleteInstance
 * clears the instance; the next getInstance then builds a fresh one. Both tracking methods fetch
 * FirebaseAnalytics again from the stored context when the field is null.
 */
package jp.co.bravazo.android.fortune_lib.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseManager {

    private static final String TAG = FirebaseManager.class.getSimpleName();

    private static FirebaseManager instance = null;

    private Context context;
    private FirebaseAnalytics mFirebaseAnalytics;

    private FirebaseManager(Context context) {
        this.context = context;
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
    }

    public static FirebaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseManager(context);
        }
        return instance;
    }

    /**
     * シングルトンのインスタンスを破棄する
     */
    public static void deleteInstance() {
        // Clears the fields as well as the static reference, so an object a caller still holds no
        // longer keeps the context.
        if (instance != null) {
            instance.context = null;
            instance.mFirebaseAnalytics = null;
            instance = null;
        }
    }

    /**
     * 画面表示時にログを送る
     */
    public void trackScreenView(String page){
        String methodName = TAG.concat("#trackScreenView");

        DebugLogger.d(methodName, "start trackScreenView");
        DebugLogger.i(methodName, "page = ", page);

        if( mFirebaseAnalytics == null ) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        // The page string itself becomes the event name, and the event has no parameters.
        mFirebaseAnalytics.logEvent(page, null);

        DebugLogger.d(methodName, "end trackScreenView");
    }

    /**
     * イベントを送る
     */
    public void trackEvent(String category, String action, String label, int value) {

        String methodName = TAG.concat("#trackEvent");

        DebugLogger.d(methodName, "start trackEvent");
        DebugLogger.i(methodName, "category = ", category);
        DebugLogger.i(methodName, "action = ", action);
        DebugLogger.i(methodName, "label = ", label);
        DebugLogger.i(methodName, "value = ", value);
        // The int value is widened to long in the bundle. The category doubles as the event name,
        // so action, label and value travel only as parameters.
        Bundle firebaseBundle = new Bundle();
        firebaseBundle.putString("category", category);
        firebaseBundle.putString("action", action);
        firebaseBundle.putString("label", label);
        firebaseBundle.putLong("value", value);

        if( mFirebaseAnalytics == null ) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        mFirebaseAnalytics.logEvent(category, firebaseBundle);

        DebugLogger.d(methodName, "end trackEvent");
    }

}
