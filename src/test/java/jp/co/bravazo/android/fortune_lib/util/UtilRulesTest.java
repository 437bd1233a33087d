/*
 * Two utility rules: `bmpBrend` changes only the alpha of each pixel, and
 * `IOUtility.convertInputStreamToFile` answers null when the input stream fails partway through a
 * copy.
 */
package jp.co.bravazo.android.fortune_lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void blendKeepsEachColorUnderTheNewAlpha() {
        Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bmp.setPixel(0, 0, 0xFFFF3300);

        // The opaque pixel 0xFFFF3300 comes back as 0x96FF3300: the RGB bytes FF3300 stay the same
        // and the alpha drops from 0xFF to 0x96 (150).
        assertEquals(0x96FF3300, new OnTouchToRolloverListener().bmpBrend(bmp).getPixel(0, 0));
    }

    @Test
    public void copyBrokenOffByAReadErrorGivesNoFile() {
        // Gives ten 'a' bytes and then throws on every later read, so the copy fails after some
        // data has already been read.
        InputStream breaksAfterTenBytes = new InputStream() {
            private int left = 10;

            @Override
            public int read() throws IOException {
                if (left-- > 0) {
                    return 'a';
                }
                throw new IOException("read error");
            }
        };
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "copy/out.bin");

        // Only the null return is asserted; whether a partial `out.bin` stays on disk is not
        // checked.
        assertNull(IOUtility.convertInputStreamToFile(breaksAfterTenBytes, out));
    }
}
