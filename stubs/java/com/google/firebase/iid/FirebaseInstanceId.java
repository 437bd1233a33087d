/*
 * Stand-in for Firebase Instance ID (not served by a registry here). The push token is made once
 * for this installation, kept in the app's private preferences and given back by a real Task of
 * play-services-tasks, so a second launch sees the same token.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final String PREFS = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        // The real SDK finds the application on its own; so does this stand-in.
        return new FirebaseInstanceId(ActivityThread.currentApplication());
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        final String result = token;
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<InstanceIdResult>();
        source.setResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return result;
            }
        });
        return source.getTask();
    }
}
