/*
 * Calls ConnectionUtility's private parameter helpers through reflection and checks how a list of
 * name and value pairs becomes a GET URL or a POST body.
 */
package jp.co.bravazo.android.fortune_lib.util;

import static org.junit.Assert.assertEquals;

import android.support.v4.util.Pair;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the app encodes request parameters. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionUtilityTest {

    /**
     * Chooses the signature by argument count: three arguments mean (String, List, boolean),
     * otherwise (List, boolean). The methods are invoked with a null target, so they must be
     * static.
     */
    private static String call(String name, Object... args) throws Exception {
        Class<?>[] types = args.length == 3
                ? new Class<?>[] {String.class, List.class, boolean.class}
                : new Class<?>[] {List.class, boolean.class};
        Method method = ConnectionUtility.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return (String) method.invoke(null, args);
    }

    @Test
    public void parametersAreEncodedAndNullsLeftOut() throws Exception {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("name", "はな こ&1"));
        params.add(new Pair<>("skip", null));
        params.add(new Pair<>("receipt", "{\"a\":\"b=c\"}"));

        // With true, values are UTF-8 percent-encoded, a space becomes "+", and the pair with a
        // null value is left out.
        assertEquals("https://h/p?name=%E3%81%AF%E3%81%AA+%E3%81%93%261&receipt=%7B%22a%22%3A%22b%3Dc%22%7D",
                call("createGetUrl", "https://h/p", params, true));
        // With false, the same pairs are joined without encoding, and the null pair is still left
        // out.
        assertEquals("name=はな こ&1&receipt={\"a\":\"b=c\"}", call("createPostParameter", params, false));
        // An empty list gives the bare URL, with no "?".
        assertEquals("https://h/p", call("createGetUrl", "https://h/p", new ArrayList<>(), true));
    }
}
