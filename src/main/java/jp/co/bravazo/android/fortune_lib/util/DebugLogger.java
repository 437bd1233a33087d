/*
 * Wraps android.util.Log so callers pass a tag plus any number of message parts, which are joined
 * into one string only when the debug switch allows it. All five level methods check isDebug
 * first, and with isDebug returning false as written, every call returns without building or
 * writing a message.
 */
package jp.co.bravazo.android.fortune_lib.util;

import android.util.Log;

public final class DebugLogger {

    private DebugLogger() {
    }

    public static final void v( String tag, Object ...msgs ) {
        if( isDebug() ) {
            String msg = append(msgs);
            Log.v(tag, msg);
        }
    }
    public static final void i( String tag, Object ...msgs ) {
        if( isDebug() ) {
            String msg = append(msgs);
            Log.i(tag, msg);
        }
    }

    public static final void d( String tag, Object ...msgs ) {
        if( isDebug() ) {
            String msg = append(msgs);
            Log.d(tag, msg);
        }
    }
    public static final void w( String tag, Object ...msgs ) {
        if( isDebug() ) {
            String msg = append(msgs);
            Log.w(tag, msg);
        }
    }
    public static final void e( String tag, Object ...msgs ) {
        if( isDebug() ) {
            String msg = append(msgs);
            Log.e(tag, msg);
        }
    }

    private static final boolean isDebug() {
        return false;
    }
    /**
     * Joins the parts in order with no separator and writes "null" for a null part, so ("page = ",
     * null) becomes "page = null".
     */
    private static final String append( Object ... strs ) {
        StringBuilder sb = new StringBuilder();
        for (Object s : strs) {
            if( s == null ) {
                sb.append("null");
            } else {
                sb.append(s);
            }
        }
        return sb.toString();
    }
}
