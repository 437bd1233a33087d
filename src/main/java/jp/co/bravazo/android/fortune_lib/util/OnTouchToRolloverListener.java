/*
 * Gives an ImageView a pressed highlight while it is touched. On ACTION_DOWN it applies a
 * translucent white SCREEN filter, and on ACTION_UP or ACTION_CANCEL a fully transparent one. It
 * returns false so the view's normal click handling still runs. bgColor is stored and exposed but
 * onTouch never reads it. bmpBrend and spritPixelData form a separate bitmap helper that forces a
 * fixed alpha onto every pixel.
 */
package jp.co.bravazo.android.fortune_lib.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class OnTouchToRolloverListener implements View.OnTouchListener {

    public static final String TAG = "android";
    protected int bgColor = Color.WHITE;

    public OnTouchToRolloverListener() {
        super();
    }

    public OnTouchToRolloverListener(int bgColor) {
        super();
        this.bgColor = bgColor;
    }

    public boolean onTouch(View view, MotionEvent event) {
        // Attaching this listener to a view that is not an ImageView throws ClassCastException
        // here.
        final ImageView iv = (ImageView)view;
        // A clickable view claims the ACTION_DOWN in its own onTouchEvent, so the later ACTION_UP
        // or ACTION_CANCEL still arrives and the highlight gets cleared.
        iv.setClickable(true);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Alpha 0x64 is 100 of 255, so SCREEN lightens the image by a partial white
                // overlay.
                iv.setColorFilter(0x64FFFFFF, PorterDuff.Mode.SCREEN);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Alpha zero makes the filter visually neutral, restoring the normal look.
                iv.setColorFilter(0x00FFFFFF, PorterDuff.Mode.SCREEN);
                break;
            default:
                break;
        }
        return false;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    /**
     * Rewrites the bitmap in place and returns the same object. setPixels requires a mutable
     * bitmap, and two log lines are written per pixel.
     */
    public Bitmap bmpBrend(Bitmap bmp) {
        // Bitmapの大きさを取得
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // Bitmapのピクセルを取得
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        // 取得したピクセルを描き込みピクセルで更新
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                Log.d(TAG, "before pixcel:" + Integer.toString(pixels[i * width + j], 16));
                int pixNum[] = spritPixelData(pixels[i * width + j]);
                // The new alpha is already in the top byte, unlike the other three parts, which
                // are 0-255 values shifted into place below.
                pixNum[0] = 0x96000000;
                // The four parts occupy separate bytes, so XOR acts as OR. For example, 0xFF112233
                // becomes 0x96112233.
                pixels[i * width + j] = pixNum[0] ^ (pixNum[1] << 16) ^ (pixNum[2] << 8) ^ pixNum[3];
                Log.d(TAG, "after pixcel:" + Integer.toString(pixels[i * width + j], 16));
            }
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);

        return bmp;
    }

    /**
     * Splits a packed ARGB int into four 0-255 values with unsigned shifts. For example,
     * 0x80FF4020 gives {0x80, 0xFF, 0x40, 0x20}.
     */
    public int[] spritPixelData(int pixel) {

        int a = pixel;
        a = a >>> 24;
        int r = pixel;
        r = ((r << 8) >>> 24);
        int g = pixel;
        g = ((g << 16) >>> 24);
        int b = pixel;
        b = ((b << 24) >>> 24);

        return new int[] {a, r, g, b};
    }

}
