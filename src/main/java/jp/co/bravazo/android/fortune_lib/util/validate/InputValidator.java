/*
 * Checks nickname and family or given name input, in kanji or hiragana, against length limits and
 * allowed-character lists read from string resources, and returns an int code from ValidateCode
 * instead of throwing. Each public validate method picks the self or partner limits by isMySelf
 * and parses them with Integer.parseInt. It then tests for empty, too long, too short and
 * disallowed characters in that order, so only the first failure is reported. The private helpers
 * check the input one char at a time against resource strings: kanji names use the kanji list plus
 * the extra list, kana names use the kana list alone, and nicknames use the nickname list plus the
 * extra list, with an added rule for the first char.
 */
package jp.co.bravazo.android.fortune_lib.util.validate;

import android.content.res.Resources;

import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.ipob00.R;

/**
 * 名前や生年月日などの入力に対するバリデーションを行うクラス。
 */
public class InputValidator {
    /**
     * Used only as the prefix of the method names passed to DebugLogger.d.
     */
    private static final String TAG = InputValidator.class.getSimpleName();

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private InputValidator() {
    }

    // ニックネーム(自分と相手可変)、漢字姓名、ひらがな姓名などのバリデーション結果コード。
    public static final class ValidateCode {
        /**
         * SUCCESS is shared by every validator. Failure codes are grouped in tens per field, and
         * the ones digit gives the reason: 0 empty, 1 too long, 2 too short, 3 disallowed
         * character. For example, 41 means the kanji given name is too long.
         */
        public static final int SUCCESS = 1;

        public static final int NICK_NAME_EMPTY = 10;
        public static final int NICK_NAME_OVER = 11;
        public static final int NICK_NAME_LESS = 12;
        public static final int NICK_NAME_UNUSABLE_CHAR = 13;

        public static final int LAST_NAME_KANJI_EMPTY = 20;
        public static final int LAST_NAME_KANJI_OVER = 21;
        public static final int LAST_NAME_KANJI_LESS = 22;
        public static final int LAST_NAME_KANJI_UNUSABLE_CHAR = 23;

        public static final int LAST_NAME_KANA_EMPTY = 30;
        public static final int LAST_NAME_KANA_OVER = 31;
        public static final int LAST_NAME_KANA_LESS = 32;
        public static final int LAST_NAME_KANA_UNUSABLE_CHAR = 33;

        public static final int FIRST_NAME_KANJI_EMPTY = 40;
        public static final int FIRST_NAME_KANJI_OVER = 41;
        public static final int FIRST_NAME_KANJI_LESS = 42;
        public static final int FIRST_NAME_KANJI_UNUSABLE_CHAR = 43;

        public static final int FIRST_NAME_KANA_EMPTY = 50;
        public static final int FIRST_NAME_KANA_OVER = 51;
        public static final int FIRST_NAME_KANA_LESS = 52;
        public static final int FIRST_NAME_KANA_UNUSABLE_CHAR = 53;

        /**
         * No method in this class returns the birthday, birth time, birthplace, sex or blood type
         * codes.
         */
        public static final int BIRTHDAY_EMPTY = 60;
        public static final int BIRTHTIME_EMPTY = 70;
        public static final int BIRTHPLACE_EMPTY = 80;
        public static final int SEX_NOT_SELECTED = 90;
        public static final int BLOOD_TYPE_EMPTY = 100;
    }

    /**
     * The nickname must not be null, because length() is called on it without a check. Example: if
     * the resource maximum were 10, a 12-char nickname returns NICK_NAME_OVER (11) before the
     * minimum or the characters are looked at.
     */
    public static int validateNickname(final Resources res, final String nickname, final boolean isMySelf) {
        final String METHOD_NAME = TAG + "#validateNickname";
        DebugLogger.d(METHOD_NAME, nickname);
        int MAX;
        int MIN;
        if (isMySelf) {
            // Integer.parseInt throws NumberFormatException if the limit resource is not a plain
            // decimal integer.
            MAX = Integer.parseInt(res.getString(R.string.self_max_nickname));
            MIN = Integer.parseInt(res.getString(R.string.self_min_nickname));
        } else {
            MAX = Integer.parseInt(res.getString(R.string.partner_max_nickname));
            MIN = Integer.parseInt(res.getString(R.string.partner_min_nickname));
        }

        // length() counts UTF-16 units, so a character outside the Basic Multilingual Plane counts
        // as two toward MAX and MIN.
        final int len = nickname.length();

        int result;
        // Empty is tested before the limits, so an empty input always reports EMPTY rather than
        // LESS, whatever MIN is.
        if (len == 0) {
            result = ValidateCode.NICK_NAME_EMPTY;
        } else if (len > MAX) {
            // 文字数が長い
            result = ValidateCode.NICK_NAME_OVER;
        } else if (MIN > len) {
            // 文字数が短い
            result = ValidateCode.NICK_NAME_LESS;
        } else if (!isValidNickanme(res, nickname)) {
            // 利用可能な文字だけで構成されているか
            result = ValidateCode.NICK_NAME_UNUSABLE_CHAR;
        } else {
            result = ValidateCode.SUCCESS;
        }

        return result;
    }

    /**
     * Same flow as validateNickname, using the sei_kanji limits, isValidKanji and codes 20 to 23.
     */
    public static int validateLastNameKanji(final Resources res, final String lastNameKanji, final boolean isMySelf) {
        final String METHOD_NAME = TAG + "#validateLastNameKanji";
        DebugLogger.d(METHOD_NAME, lastNameKanji);

        int MAX;
        int MIN;
        if (isMySelf) {
            MAX = Integer.parseInt(res.getString(R.string.self_max_sei_kanji));
            MIN = Integer.parseInt(res.getString(R.string.self_min_sei_kanji));
        } else {
            MAX = Integer.parseInt(res.getString(R.string.partner_max_sei_kanji));
            MIN = Integer.parseInt(res.getString(R.string.partner_min_sei_kanji));
        }

        final int len = lastNameKanji.length();

        int result;
        if (len == 0) {
            result = ValidateCode.LAST_NAME_KANJI_EMPTY;
        } else if (len > MAX) {
            // 文字数が長い
            result = ValidateCode.LAST_NAME_KANJI_OVER;
        } else if (MIN > len) {
            // 文字数が短い
            result = ValidateCode.LAST_NAME_KANJI_LESS;
        } else if (!isValidKanji(res, lastNameKanji)) {
            // 利用可能な文字だけで構成されているか
            result = ValidateCode.LAST_NAME_KANJI_UNUSABLE_CHAR;
        } else {
            result = ValidateCode.SUCCESS;
        }
        return result;
    }

    /**
     * Family name in kana: uses the sei_kana limits and isValidHiragana, so extra-list characters
     * are rejected here with code 33.
     */
    public static int validateLastNameKana(final Resources res, final String lastNameKana, final boolean isMySelf) {
        final String METHOD_NAME = TAG + "#validateLastNameKana";
        DebugLogger.d(METHOD_NAME, lastNameKana);
        int MAX;
        int MIN;
        if (isMySelf) {
            MAX = Integer.parseInt(res.getString(R.string.self_max_sei_kana));
            MIN = Integer.parseInt(res.getString(R.string.self_min_sei_kana));
        } else {
            MAX = Integer.parseInt(res.getString(R.string.partner_max_sei_kana));
            MIN = Integer.parseInt(res.getString(R.string.partner_min_sei_kana));
        }

        final int len = lastNameKana.length();

        int result;
        if (len == 0) {
            result = ValidateCode.LAST_NAME_KANA_EMPTY;
        } else if (len > MAX) {
            // 文字数が長い
            result = ValidateCode.LAST_NAME_KANA_OVER;
        } else if (MIN > len) {
            // 文字数が短い
            result = ValidateCode.LAST_NAME_KANA_LESS;
        } else if (!isValidHiragana(res, lastNameKana)) {
            // 利用可能な文字だけで構成されているか
            result = ValidateCode.LAST_NAME_KANA_UNUSABLE_CHAR;
        } else {
            result = ValidateCode.SUCCESS;
        }

        return result;

    }

    /**
     * Given name in kanji: uses the mei_kanji limits and codes 40 to 43, with the same character
     * check as the kanji family name.
     */
    public static int validateFirstNameKanji(final Resources res, final String firstNameKanji, final boolean isMySelf) {
        final String METHOD_NAME = TAG + "#validateFirstNameKanji";
        DebugLogger.d(METHOD_NAME, firstNameKanji);
        int MAX;
        int MIN;
        if (isMySelf) {
            MAX = Integer.parseInt(res.getString(R.string.self_max_mei_kanji));
            MIN = Integer.parseInt(res.getString(R.string.self_min_mei_kanji));
        } else {
            MAX = Integer.parseInt(res.getString(R.string.partner_max_mei_kanji));
            MIN = Integer.parseInt(res.getString(R.string.partner_min_mei_kanji));
        }

        final int len = firstNameKanji.length();

        int result;
        if (len == 0) {
            result = ValidateCode.FIRST_NAME_KANJI_EMPTY;
        } else if (len > MAX) {
            // 文字数が長い
            result = ValidateCode.FIRST_NAME_KANJI_OVER;
        } else if (MIN > len) {
            // 文字数が短い
            result = ValidateCode.FIRST_NAME_KANJI_LESS;
        } else if (!isValidKanji(res, firstNameKanji)) {
            // 利用可能な文字だけで構成されているか
            result = ValidateCode.FIRST_NAME_KANJI_UNUSABLE_CHAR;
        } else {
            result = ValidateCode.SUCCESS;
        }

        return result;
    }

    /**
     * Given name in kana: uses the mei_kana limits and codes 50 to 53, with the same hiragana-only
     * check as the kana family name.
     */
    public static int validateFirstNameKana(final Resources res, final String firstNameKana, final boolean isMySelf) {
        final String METHOD_NAME = TAG + "#validateFirstNameKana";
        DebugLogger.d(METHOD_NAME, firstNameKana);
        int MAX;
        int MIN;
        if (isMySelf) {
            MAX = Integer.parseInt(res.getString(R.string.self_max_mei_kana));
            MIN = Integer.parseInt(res.getString(R.string.self_min_mei_kana));
        } else {
            MAX = Integer.parseInt(res.getString(R.string.partner_max_mei_kana));
            MIN = Integer.parseInt(res.getString(R.string.partner_min_mei_kana));
        }

        final int len = firstNameKana.length();

        int result;
        if (len == 0) {
            result = ValidateCode.FIRST_NAME_KANA_EMPTY;
        } else if (len > MAX) {
            // 文字数が長い
            result = ValidateCode.FIRST_NAME_KANA_OVER;
        } else if (MIN > len) {
            // 文字数が短い
            result = ValidateCode.FIRST_NAME_KANA_LESS;
        } else if (!isValidHiragana(res, firstNameKana)) {
            // 利用可能な文字だけで構成されているか
            result = ValidateCode.FIRST_NAME_KANA_UNUSABLE_CHAR;
        } else {
            result = ValidateCode.SUCCESS;
        }

        return result;
    }

    /*
     * private static methods
     */
    private static boolean isValidKanji(final Resources res, final String kanji) {
        // The allowed set is the kanji list followed by the extra list. A char passes if indexOf
        // finds it anywhere in that string, and an empty input returns true.
        String charLists = res.getString(R.string.char_kanji) + res.getString(R.string.char_extra);
        final int len = kanji.length();
        for (int i = 0; i < len; i++) {
            // Returns false at the first char not in the set, so later characters are not
            // examined.
            if (charLists.indexOf(kanji.charAt(i)) == -1) return false;
        }
        return true;
    }

    /**
     * Requires a non-empty nickname because charAt(0) is read before the loop; validateNickname
     * only calls this after ruling out length 0. Extra-list chars are allowed after the first
     * position but not at it. For example, if "-" were in that list, "-ab" fails while "a-b"
     * passes when a and b are in the nickname list.
     */
    private static boolean isValidNickanme(final Resources res, final String nickanme) {
        final String restrictedChar = res.getString(R.string.char_extra);
        final String charLists = res.getString(R.string.char_nickname) + restrictedChar;

        boolean result = false;
        final int len = nickanme.length();

        // 先頭文字に記号類は使えない
        if (restrictedChar.indexOf(nickanme.charAt(0)) != -1) return result;

        charloop:
        for (int i = 0; i < len; i++) {
            // result is set to true at the top of each pass and to false on the first miss. It
            // therefore ends true only if every char was found.
            result = true;
            if (charLists.indexOf(nickanme.charAt(i)) == -1) {
                result = false;
                break charloop;
            }
        }
        return result;
    }

    /**
     * Only the kana list is allowed; the extra list is not added here, unlike the kanji and
     * nickname checks.
     */
    private static boolean isValidHiragana(final Resources res, final String hiragana) {
        String charLists = res.getString(R.string.char_kana);
        final int len = hiragana.length();
        for (int i = 0; i < len; i++) {
            if (charLists.indexOf(hiragana.charAt(i)) == -1) return false;
        }
        return true;
    }
}
