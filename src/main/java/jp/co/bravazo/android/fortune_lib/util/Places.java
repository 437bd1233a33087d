/*
 * Maps Japan's 47 prefecture names to two-digit codes purely by position: nameList[i] pairs with
 * numberList[i]. Each lookup by name or code finds the index in one ArrayList copy and reads the
 * other array, so both arrays must keep the same order and length.
 */
package jp.co.bravazo.android.fortune_lib.util;

import java.util.ArrayList;
import java.util.Arrays;

public class Places {

    private static final String[] nameList = {"北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県",
        "埼玉県", "千葉県", "東京都", "神奈川県", "山梨県", "新潟県", "長野県", "富山県", "石川県", "福井県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県",
        "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県",
        "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県"};

    /**
     * List copy of nameList used for indexOf when looking up a code by name.
     */
    private static final ArrayList<String> nameArrayList = new ArrayList<String>(Arrays.asList(nameList));

    /**
     * Codes are not consecutive: after 07 they jump to 11, so index 7 (茨城県) maps to "11", not
     * "08".
     */
    private static final String[] numberList = {"01", "02", "03", "04", "05", "06", "07", "11", "12", "13", "14", "15", "16", "17", "18", "21", "22", "23", "24", "25",
        "31", "32", "33", "34", "41", "42", "43", "44", "45", "46", "51", "52", "53", "54", "55", "61", "62", "63", "64", "71", "72", "73", "74", "75", "76", "77", "81"};

    private static final ArrayList<String> numberArrayList = new ArrayList<String>(Arrays.asList(numberList));

    private Places() {}

    /**
     * Returns the shared array itself, so writing into it changes every later lookup.
     */
    public static String[] getNameList() {
        return nameList;
    }

    public static String[] getNumberList() {
        return numberList;
    }

    /**
     * This is the same list getNumberByName searches, so changing it alters those results.
     */
    public static ArrayList<String> getNameArrayList() {
        return nameArrayList;
    }

    public static ArrayList<String> getNumberArrayList() {
        return numberArrayList;
    }

    /**
     * index must be 0 to 46, or ArrayIndexOutOfBoundsException is thrown.
     */
    public static String getNameByIndex(int index) {
        return nameList[index];
    }

    public static String getNameByNumber(String number) {
        // For example, "13" is at index 9 and gives 群馬県. An unknown code makes indexOf return -1
        // and the array access throw.
        return nameList[numberArrayList.indexOf(number)];
    }

    public static String getNumberByIndex(int index) {
        return numberList[index];
    }

    public static String getNumberByName(String name) {
        // An unknown name likewise yields index -1 and an ArrayIndexOutOfBoundsException.
        return numberList[nameArrayList.indexOf(name)];
    }
}
