package jp.co.bravazo.android.fortune_lib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.bravazo.android.fortune_lib.activity.MainActivity;

/**
 * Starts the app inside Robolectric, its host here, and prints what is on screen. Not a test:
 * mvn -B test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        MainActivity main = AppDriver.launch().get();
        System.out.println("activity: " + main.getClass().getSimpleName());
        System.out.println("fragment: " + AppDriver.current(main).getClass().getSimpleName());
        System.out.println("texts:\n" + AppDriver.visibleTexts(main));
    }
}
