/*
 * Drives the app under Robolectric through its static pages, push messages, the version check, the
 * menu refresh and analytics, and checks each result through shadows: the URL a WebView loaded,
 * the intent that was started, the notifications posted, the toasts, the dialogs and the logged
 * events. Each test launches through AppDriver, acts on views or WebView clients directly, and
 * lets the main looper run until the expected state appears. Server state is read and set through
 * Servers. versionCheckAndMenuRefresh raises the server's menu version and puts it back to 1 in a
 * finally block, so tests that run after it see the default.
 */
package jp.co.bravazo.android.fortune_lib.activity;

import static jp.co.bravazo.android.fortune_lib.AppDriver.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.bravazo.android.fortune_lib.AppDriver;
import jp.co.bravazo.android.fortune_lib.Servers;
import jp.co.bravazo.android.fortune_lib.fragment.IntroductionFragment;
import jp.co.bravazo.android.fortune_lib.fragment.WebFragment;
import jp.co.bravazo.android.fortune_lib.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_lib.util.notification.FCMService;
import jp.co.bravazo.android.ipob00.R;

/** Pages, push messages, the version check, the menu refresh and analytics. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesJobsTest {
    /**
     * The Robolectric application, used for the started-activity queue, the notification manager
     * and the shared preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the last URL that the WebView with this id was asked to load, or null if it never
     * loaded one, so a page can be checked without any network.
     */
    private static String loaded(MainActivity main, int webView) {
        return shadowOf((WebView) main.findViewById(webView)).getLastLoadedUrl();
    }

    @Test
    public void supervisorTermsAndFaqPages() throws Exception {
        MainActivity main = AppDriver.launchRegistered(false);
        AppDriver.openDrawerRow(main, "監修者紹介");
        assertTrue(current(main) instanceof IntroductionFragment);
        // The version line is "ver " followed by the version name, and the terms and FAQ URLs
        // below append the same value as appv.
        assertEquals("ver 1.0.0", ((TextView) main.findViewById(R.id.app_version)).getText().toString());
        assertEquals(main.getString(R.string.introduction_augur_uri), loaded(main, R.id.introduction_augur_webview));

        AppDriver.openDrawerRow(main, "利用規約");
        assertTrue(current(main) instanceof WebFragment);
        // The terms URL is the kiyaku_url resource followed by "&appv=" and the version, giving
        // ...&appv=1.0.0.
        assertEquals(main.getString(R.string.kiyaku_url) + "&appv=1.0.0", loaded(main, R.id.webview));

        AppDriver.openDrawerRow(main, "FAQ・ヘルプ");
        assertEquals(main.getString(R.string.inquiry_url) + "&appv=1.0.0", loaded(main, R.id.webview));
        WebView faq = main.findViewById(R.id.webview);
        assertTrue(shadowOf(faq).getWebViewClient().shouldOverrideUrlLoading(faq,
                "native://send_inquiry?addr=support@localhost&app_name=%E5%8D%A0%E3%81%84"));
        // getNextStartedActivity takes the oldest recorded intent off the queue, so this is the
        // one the inquiry link started.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("【占い】 お問い合わせ", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // a first page that redirects shows one loading dialog, and a failed image does not end it
        WebViewClient client = shadowOf(faq).getWebViewClient();
        // The toast count is taken before the redirect so the check below can prove that the
        // subresource error added no toast.
        int toasts = ShadowToast.shownToastCount();
        // Two page starts in a row, the second on a moved URL, act as a redirect of the first
        // page.
        client.onPageStarted(faq, main.getString(R.string.inquiry_url), null);
        // The dialog from the first start is kept so the test can check that it is closed too, and
        // not only the latest one.
        Dialog first = ShadowDialog.getLatestDialog();
        client.onPageStarted(faq, main.getString(R.string.inquiry_url) + "&moved=1", null);
        // The failed request is not for the main frame, so it must leave the loading dialog
        // showing and raise no error toast.
        client.onReceivedError(faq, subresource(), null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals(toasts, ShadowToast.shownToastCount());
        client.onPageFinished(faq, main.getString(R.string.inquiry_url) + "&moved=1");
        assertFalse(first.isShowing() || loading.isShowing());
        // with no mail app the mail link says so instead of crashing
        shadowOf(app).checkActivities(true);
        client.shouldOverrideUrlLoading(faq, "mailto:support@localhost");
        assertEquals("メールアプリが見つかりませんでした。", ShadowToast.getTextOfLatestToast());
    }

    /** An image request of a page, as the WebView reports it. */
    private static WebResourceRequest subresource() {
        // Reports a GET of a favicon that is not for the main frame, is not a redirect, has no
        // gesture and has no headers.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse("https://localhost/favicon.ico");
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    /**
     * Builds a RemoteMessage with the given type and a fixed message and hands it to a newly
     * created FCMService. Type "0" gives a plain notice and type "1" an update notice, as the test
     * below shows.
     */
    private void push(String type) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("message", "新しい占いが届きました");
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage("sender", data));
    }

    @Test
    public void pushMessagesPostNoticesUnlessTurnedOff() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Type "0" posts under NOTIFY_DEFAULT, shows the message as big text and uses a content
        // intent that opens LauncherActivity.
        push("0");
        Notification notice = shadowOf(manager).getNotification(FCMService.NOTIFY_DEFAULT);
        assertEquals("新しい占いが届きました", shadowOf(notice).getBigText());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        push("1");
        Notification update = shadowOf(manager).getNotification(FCMService.NOTIFY_UPDATE);
        assertEquals("market://details?id=jp.co.bravazo.android.ipob00",
                shadowOf(update.contentIntent).getSavedIntent().getDataString());

        // The manager is emptied first, so a size of zero below proves that the disabled push
        // posted nothing and is not counting the two earlier notices.
        manager.cancelAll();
        // Setting c2dm_enable to false in fortune_pref turns pushes off, and commit writes the
        // flag synchronously before the next push reads it.
        app.getSharedPreferences("fortune_pref", 0).edit().putBoolean("c2dm_enable", false).commit();
        push("0");
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void versionCheckAndMenuRefresh() throws Exception {
        // The controller is kept, not only the activity, so the test can pause and resume the
        // activity later.
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity main = controller.get();
        // The update dialog appears only once the version check has answered, so the test runs the
        // looper until the dialog exists.
        AppDriver.idleUntil(() -> AppDriver.dialog(main) != null);
        assertEquals("新しいバージョンがあります。アップデートしますか？", shadowOf(AppDriver.dialog(main)).getMessage());
        AppDriver.clickDialog(main, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=jp.co.bravazo.android.ipob00",
                shadowOf(main).getNextStartedActivity().getDataString());

        SharedPreferences prefs = main.getSharedPreferences("fortune_pref", 0);
        // One above the stored version, so a stored 1 gives 2 and the server then reports a newer
        // menu.
        int newer = prefs.getInt("menu_version", 0) + 1;
        Servers.control("menu_version?version=" + newer);
        try {
            // Pausing and resuming starts the menu refresh. The test waits for the preference to
            // hold the new version, then checks both a newly built MenuJsonBean and the activity's
            // own menu.
            controller.pause().resume();
            AppDriver.idleUntil(() -> prefs.getInt("menu_version", 0) == newer);
            assertEquals(newer, new MenuJsonBean(main).getVersion());
            assertEquals(newer, main.getMenu().getVersion());
        } finally {
            // The server version goes back to 1 even if an assertion fails, so later tests that
            // use the same server start from it.
            Servers.control("menu_version?version=1");
        }
    }

    @Test
    public void screenViewsAndTrackedLinksReachAnalytics() throws Exception {
        MainActivity main = AppDriver.launchRegistered(false);
        boolean topSeen = false;
        // Every logged event is scanned, because the top screen's view event may not be the first
        // or the last one logged at launch.
        for (android.util.Pair<String, android.os.Bundle> event : FirebaseAnalytics.getInstance(main).getLoggedEvents()) {
            topSeen |= event.first.equals("トップ");
        }
        assertTrue(topSeen);

        WebView top = main.findViewById(R.id.top_webview);
        // The _tec, _tea and _tel parameters on a native link are expected to become a request to
        // /user/track_event.html that carries the user's id, category "top" and action
        // "open_menu". The test waits until the server has recorded one such request.
        shadowOf(top).getWebViewClient().shouldOverrideUrlLoading(top,
                "native://open_menu?menu_code=m_renai_free&_tec=top&_tea=open_menu&_tel=m_renai_free&_tev=1");
        String userId = main.getUserJsonBean().getId();
        AppDriver.idleUntil(() -> Servers.sent("/user/track_event.html",
                request -> userId.equals(request.optString("user_id")) && "top".equals(request.optString("category"))
                        && "open_menu".equals(request.optString("action"))));
    }
}
