/*
 * Static string helpers: joining any values into one string, an empty check, splitting a query
 * string into a map with decoded values, and formatting billing inventory for logs.
 */
package jp.co.bravazo.android.fortune_lib.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import jp.co.bravazo.android.fortune_lib.billing.Inventory;

/**
 * 文字列操作のユーティリティ
 */
public class StringUtility {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private StringUtility() {
    }

    /**
     * 引数を文字列にして連結する
     * @param values 連結する値(nullは"null"になる)
     * @return 連結した文字列
     */
    public static String append(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            // StringBuilder.append(Object) writes null as "null", so append("a", null, 1) gives
            // "anull1".
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * nullまたは空文字かどうか
     * @param str 対象文字列
     * @return nullまたは空文字ならtrue
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * クエリ文字列(a=1&b=2)を連想配列にする。値はURLデコードする。
     * @param query クエリ文字列
     * @return nameをキーとした連想配列
     * @throws UnsupportedEncodingException デコードに失敗した場合
     */
    public static HashMap<String, String> convertStringToQueryParameterMap(String query)
            throws UnsupportedEncodingException {
        HashMap<String, String> map = new HashMap<String, String>();
        // query must not be null; empty pieces from "&&" or a leading "&" are skipped, so "a=1&&b"
        // gives a="1" and b="".
        for (String param : query.split("&")) {
            if (param.length() == 0) {
                continue;
            }
            // Splits at the first '=', so "a=b=c" gives a="b=c"; only the value is URL-decoded,
            // and a repeated name keeps the last value.
            int index = param.indexOf('=');
            if (index < 0) {
                map.put(param, "");
            } else {
                map.put(param.substring(0, index), URLDecoder.decode(param.substring(index + 1), "UTF-8"));
            }
        }
        return map;
    }

    /**
     * ログ出力用に在庫情報を文字列にする
     * @param inventory 在庫情報
     * @return 在庫情報の文字列
     */
    public static String inventoryToString(Inventory inventory) {
        return inventory == null ? "inventory is null" : inventory.toString();
    }
}
