/*
 * Converts blood types between display names and two-digit code strings using two parallel arrays,
 * where the same index pairs a name with its code, such as index 0 with "不明" and "05" and index 1
 * with "A型" and "01".
 */
package jp.co.bravazo.android.fortune_lib.util;

import java.util.ArrayList;
import java.util.Arrays;

public class Blood {

    /**
     * The order here must stay aligned with NUMBER_LIST, because every lookup crosses between the
     * two arrays by index.
     */
    private final static String NAME_LIST[] = {
        "不明",
        "A型",
        "B型",
        "O型",
        "AB型"
    };

    private final static ArrayList<String> NAME_ARRAY_LIST =
            new ArrayList<String>(Arrays.asList(NAME_LIST));

    private final static String NUMBER_LIST[] = {
            "05",
            "01",
            "02",
            "03",
            "04"
    };

    private final static ArrayList<String> NUMBER_ARRAY_LIST =
            new ArrayList<String>(Arrays.asList(NUMBER_LIST));

    private Blood() {
        super();
    }

    /**
     * Returns the shared array itself, so a caller that writes into it changes every later lookup.
     */
    public static String[] getNameList() {
         return  NAME_LIST;
    }

    public static String[] getNumberList() {
        return NUMBER_LIST;
    }

    public static ArrayList<String> getNameArrayList() {
        return NAME_ARRAY_LIST;
    }

    public static ArrayList<String> getNumberArrayList() {
        return NUMBER_ARRAY_LIST;
    }

    /**
     * indexのtypeを返す
     * @param index
     * @return
     */
    public static String getNameByIndex(int index) {
        return NAME_LIST[index];
    }

    /**
     * 血液型番号から血液型の文字列を返す。("05"⇔"不明", "01"⇔"A型", ...)
     * @param number
     * @return
     */
    public static String getNameByNumber(String number) {
        // Example: "02" sits at index 2 of NUMBER_LIST, giving "B型"; an unknown code gives index
        // -1 and throws ArrayIndexOutOfBoundsException.
        return NAME_LIST[NUMBER_ARRAY_LIST.indexOf(number)];
    }

    public static String getNumberByIndex(int index) {
        return NUMBER_LIST[index];
    }

    /**
     * 血液型文字列から血液型番号の文字列を返す。(0⇔"05", 1⇔"01", ...)
     * @param name
     * @return
     */
    public static String getNumberByName(String name) {
        return NUMBER_LIST[NAME_ARRAY_LIST.indexOf(name)];
    }
}
