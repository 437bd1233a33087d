/*
 * Checked exception for failed server exchanges, holding a message and optionally the underlying
 * cause.
 */
package jp.co.bravazo.android.fortune_lib.util;

/**
 * サーバーとの通信上の例外。
 *
 */
public class BravazoServerException extends Exception {

    public BravazoServerException(String errMsg) {
        super(errMsg);
    }

    public BravazoServerException(String msg, Throwable t) {
        super(msg, t);
    }
}
