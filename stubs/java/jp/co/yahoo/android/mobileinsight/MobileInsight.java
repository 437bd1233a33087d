/*
 * Stand-in for the Yahoo MobileInsight ad-analytics SDK (not served by a registry here). It sends
 * nothing: it keeps its settings, the user data and every event it is given, so they can be read
 * back.
 */
package jp.co.yahoo.android.mobileinsight;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public final class MobileInsight {
    private static String appId;
    private static MIUserData userData = new MIUserData();
    private static final List<Object> events = new ArrayList<Object>();

    private MobileInsight() {
    }

    public static synchronized void init(Application application, String id, String secret) {
        appId = id;
    }

    public static synchronized void addEvent(Object event) {
        events.add(event);
    }

    public static synchronized MIUserData getUserData() {
        return userData;
    }

    public static synchronized void setUserData(MIUserData data) {
        userData = data;
    }

    /** The events added so far, oldest first. */
    public static synchronized List<Object> getEvents() {
        return new ArrayList<Object>(events);
    }
}
