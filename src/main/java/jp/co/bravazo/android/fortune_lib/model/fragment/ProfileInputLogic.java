/*
 * Checks profile input for the user or the partner and turns the resulting codes into display
 * text. Nickname and name checks are passed to InputValidator along with Resources and the isSelf
 * flag. Birthday, birth time, birth place and blood type are only tested for null or empty
 * strings, and gender is checked through two radio buttons. Each validate method returns
 * ValidateCode.SUCCESS or one error code. A caller then hands that code, with the same isSelf, to
 * createValidateMessage, which picks the self or partner wording from string resources.
 */
package jp.co.bravazo.android.fortune_lib.model.fragment;

import android.content.res.Resources;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.StringUtility;
import jp.co.bravazo.android.fortune_lib.util.validate.InputValidator;
import jp.co.bravazo.android.fortune_lib.util.validate.InputValidator.ValidateCode;
import jp.co.bravazo.android.ipob00.R;

/**
 * Has no instance fields, so one instance can serve any number of forms, and its methods can be
 * called in any order.
 */
public class ProfileInputLogic {

    public ProfileInputLogic() {
    }

    /**
     * デバッグ用タグ
     */
    private static final String TAG = ProfileInputLogic.class.getSimpleName();

    /**
     * ニックネームの検証
     *
     * @param res
     * @param nickName
     * @param isSelf
     * @return
     */
    public int validateNickname(Resources res, String nickName, boolean isSelf) {
        // The result is whatever InputValidator returns. The NICK_NAME_EMPTY, NICK_NAME_OVER,
        // NICK_NAME_LESS and NICK_NAME_UNUSABLE_CHAR codes each have a message in
        // createValidateMessage.
        return InputValidator.validateNickname(res, nickName, isSelf);
    }

    /**
     * 姓(漢字)の検証
     *
     * @param res
     * @param seiKanji
     * @param isSelf
     * @return
     */
    public int validateLastNameKanji(Resources res, String seiKanji, boolean isSelf) {
        // Delegates with isSelf passed through unchanged. The four LAST_NAME_KANJI codes below are
        // the ones with matching messages.
        return InputValidator.validateLastNameKanji(res, seiKanji, isSelf);
    }

    /**
     * 名(漢字)の検証
     *
     * @param res
     * @param meiKanji
     * @param isSelf
     * @return
     */
    public int validateFirstNameKanji(Resources res, String meiKanji, boolean isSelf) {
        // Same delegation for the kanji given name. It pairs with the FIRST_NAME_KANJI cases in
        // createValidateMessage.
        return InputValidator.validateFirstNameKanji(res, meiKanji, isSelf);
    }

    /**
     * 姓(カナ)の検証
     *
     * @param res
     * @param seiKana
     * @param isSelf
     * @return
     */
    public int validateLastNameKana(Resources res, String seiKana, boolean isSelf) {
        // Same delegation for the kana surname. It pairs with the LAST_NAME_KANA cases.
        return InputValidator.validateLastNameKana(res, seiKana, isSelf);
    }

    /**
     * 名(カナ)の検証
     *
     * @param res
     * @param meiKana
     * @param isSelf
     * @return
     */
    public int validateFirstNameKana(Resources res, String meiKana, boolean isSelf) {
        // Same delegation for the kana given name. It pairs with the FIRST_NAME_KANA cases.
        return InputValidator.validateFirstNameKana(res, meiKana, isSelf);
    }

    /**
     * 出生日の検証
     *
     * @param pickerBirthdayString
     * @return
     */
    public int validateBirthday(String pickerBirthdayString) {
        // The code starts as success and only the empty check can change it. Any non-empty string
        // passes whatever its format, so "abc" returns SUCCESS and null or "" returns
        // BIRTHDAY_EMPTY.
        int code = ValidateCode.SUCCESS;

        if (StringUtility.isNullOrEmpty(pickerBirthdayString)) {
            code = ValidateCode.BIRTHDAY_EMPTY;
        }
        return code;
    }

    /**
     * 出生時刻の検証
     *
     * @param birthtime
     * @return
     */
    public int validateBirthtime(String birthtime) {
        // Only presence is tested. The text is not parsed as a time, so any non-empty value
        // returns SUCCESS.
        int code = ValidateCode.SUCCESS;

        if (StringUtility.isNullOrEmpty(birthtime)) {
            code = ValidateCode.BIRTHTIME_EMPTY;
        }
        return code;
    }

    /**
     * 出身地の検証
     *
     * @param birthPlace
     * @return
     */
    public int validateBirthPlace(String birthPlace) {
        // Presence-only check like the one above. Unlike the name checks, it takes no Resources
        // and no isSelf, so self and partner input are judged alike.
        int code = ValidateCode.SUCCESS;

        if (StringUtility.isNullOrEmpty(birthPlace)) {
            code = ValidateCode.BIRTHPLACE_EMPTY;
        }
        return code;
    }

    /**
     * 性別の検証
     *
     * @param rgGender
     * @return
     */
    public int validateSex(RadioGroup rgGender) {
        int code = ValidateCode.SUCCESS;

        // Returns 90 when neither the man nor the woman button is checked. Both IDs must exist
        // inside rgGender, otherwise findViewById returns null and this throws.
        if (!((RadioButton) rgGender.findViewById(R.id.man)).isChecked()
                && !((RadioButton) rgGender.findViewById(R.id.woman)).isChecked()) {
            // This is reached only when neither the man nor the woman button is checked. Any other
            // checked button in the group does not count as a selection.
            code = ValidateCode.SEX_NOT_SELECTED;
        }
        return code;
    }

    /**
     * 血液型の検証
     *
     * @param bloodType
     * @return
     */
    public int validateBloodType(String bloodType) {
        // Presence-only check. The blood type string is not compared against a fixed list of
        // values.
        int code = ValidateCode.SUCCESS;

        if (StringUtility.isNullOrEmpty(bloodType)) {
            code = ValidateCode.BLOOD_TYPE_EMPTY;
        }
        return code;
    }

    /**
     * 検証結果からエラーメッセージを作成する
     *
     * @param validateCode 検証結果コード
     * @return エラーメッセージ
     */
    public String createValidateMessage(Resources res, int validateCode, boolean isSelf) {
        String logTag = TAG.concat("#createValidateMessage");

        // Every case appends into this builder. A code with no case, including SUCCESS, leaves it
        // empty, so the method returns "".
        StringBuilder sb = new StringBuilder();

        switch (validateCode) {
            // ニックネーム未入力
            case ValidateCode.NICK_NAME_EMPTY:
                // isSelf chooses between the error_my_ and error_his_ strings. Every case below
                // follows the same split, so callers must pass the same isSelf they validated
                // with.
                if (isSelf) {
                    sb.append(res.getString(R.string.error_my_nickname_empty));
                } else {
                    sb.append(res.getString(R.string.error_his_nickname_empty));
                }
                break;

            // ニックネーム最大文字数超過
            case ValidateCode.NICK_NAME_OVER:
                if (isSelf) {
                    // Over-limit and under-limit messages join two resources: first the configured
                    // limit text for self or partner, then a shared suffix. For example,
                    // NICK_NAME_OVER with isSelf true gives self_max_nickname followed by
                    // error_nickname_over.
                    sb.append(res.getString(R.string.self_max_nickname))
                            .append(res.getString(R.string.error_nickname_over));
                } else {
                    sb.append(res.getString(R.string.partner_max_nickname))
                            .append(res.getString(R.string.error_nickname_over));
                }
                break;

            // ニックネーム最小文字数未満
            case ValidateCode.NICK_NAME_LESS:
                if (isSelf) {
                    // Under-limit nickname text uses the min_ resource for the chosen side,
                    // followed by error_nickname_less.
                    sb.append(res.getString(R.string.self_min_nickname))
                            .append(res.getString(R.string.error_nickname_less));
                } else {
                    sb.append(res.getString(R.string.partner_min_nickname))
                            .append(res.getString(R.string.error_nickname_less));
                }
                break;

            // ニックネーム不正
            case ValidateCode.NICK_NAME_UNUSABLE_CHAR:
                // Unusable characters get a single message with no limit text in front of it.
                if (isSelf) {
                    sb.append(res.getString(R.string.error_my_nickname_invalid));
                } else {
                    sb.append(res.getString(R.string.error_his_nickname_invalid));
                }
                break;

            // 姓(漢字)未入力
            case ValidateCode.LAST_NAME_KANJI_EMPTY:
                if (isSelf) {
                    sb.append(res.getString(R.string.error_my_last_name_empty_kanji));
                } else {
                    sb.append(res.getString(R.string.error_his_last_name_empty_kanji));
                }
                break;

            // 姓(漢字)最大文字数超過
            case ValidateCode.LAST_NAME_KANJI_OVER:
                if (isSelf) {
                    sb.append(res.getString(R.string.self_max_sei_kanji))
                            .append(res.getString(R.string.error_last_name_over_kanji));
                } else {
                    sb.append(res.getString(R.string.partner_max_sei_kanji))
                            .append(res.getString(R.string.error_last_name_over_kanji));
                }
                break;

            // 姓(漢字)最小文字数未満
            case ValidateCode.LAST_NAME_KANJI_LESS:
                if (isSelf) {
                    sb.append(res.getString(R.string.self_min_sei_kanji));
                } else {
                    sb.append(res.getString(R.string.partner_min_sei_kanji));
                }
                // The shared suffix is appended after the branch here. The result is the same as
                // appending it inside each branch, as the nickname cases do.
                sb.append(res.getString(R.string.error_last_name_less_kanji));
                break;

            // 姓(漢字)不正
            case ValidateCode.LAST_NAME_KANJI_UNUSABLE_CHAR:
                if (isSelf) {
                    sb.append(res.getString(R.string.error_my_last_name_invalid_kanji));
                } else {
                    sb.append(res.getString(R.string.error_his_last_name_invalid_kanji));
                }
                break;

            // 姓(カナ)未入力
            case ValidateCode.LAST_NAME_KANA_EMPTY:
                // Empty kana surname gets a single side-specific message with no limit text.
                if (isSelf) {
                    sb.append(res.getString(R.string.error_my_last_name_empty_kana));
                } else {
                    sb.append(res.getString(R.string.error_his_last_name_empty_kana));
                }
                break;

            // 姓(カナ)最大文字数超過
            case ValidateCode.LAST_NAME_KANA_OVER:
                // The kana surname limit comes from its own self_ or partner_ max resource,
                // separate from the kanji one.
                if (isSelf) {
                    sb.append(res.getString(R.string.self_max_sei_kana));
                } else {
                    sb.append(res.getString(R.string.partner_max_sei_kana));
                }
                sb.append(res.getString(R.string.error_last_name_over_kana));
                break;

            // 姓(カナ)最小文字数未満
            case ValidateCode.LAST_NAME_KANA_LESS:
                if (isSelf) {
                    sb.append(res.getString(R.string.self_min_sei_kana));
                } else {
                    sb.append(res.getString(R.string.partner_min_sei_kana));
                }
                sb.append(res.getString(R.string.error_last_name_less_kana));
                break;

            // 姓(カナ)不正
            case ValidateCode.LAST_NAME_KANA_UNUSABLE_CHAR:
                if (isSelf) {
                    sb.append(res.getString(R.string.error_my_last_name_invalid_kana));
                } else {
                    sb.append(res.getString(R.string.error_his_last_name_invalid_kana));
                }
                break;

            // 名(漢字)未入力
            case ValidateCode.FIRST_NAME_KANJI_EMPTY:
                // Empty kanji given name uses the first_name resources, kept apart from the
                // last_name ones.
                if (isSelf) {
                    sb.append(res.getString(R.string.error_my_first_name_empty_kanji));
                } else {
                    sb.append(res.getString(R.string.error_his_first_name_empty_kanji));
                }
                break;

            // 名(漢字)最大文字数超過
            case ValidateCode.FIRST_NAME_KANJI_OVER:
                // The limit text for the kanji given name is read from the mei_kanji resources,
                // followed by error_first_name_over_kanji.
                if (isSelf) {
                    sb.append(res.getString(R.string.self_max_mei_kanji));
                } else {
                    sb.append(res.getString(R.string.partner_max_mei_kanji));
                }
                sb.append(res.getString(R.string.error_first_name_over_kanji));
                break;

            // 名(漢字)最小文字数未満
            case ValidateCode.FIRST_NAME_KANJI_LESS:
                if (isSelf) {
                    sb.append(res.getString(R.string.self_min_mei_kanji));
                } else {
                    sb.append(res.getString(R.string.partner_min_mei_kanji));
                }
                sb.append(res.getString(R.string.error_first_name_less_kanji));
                break;

            // 名(漢字)不正
            case ValidateCode.FIRST_NAME_KANJI_UNUSABLE_CHAR:
                if (isSelf) {
                    sb.append(res.getString(R.string.error_my_first_name_invalid_kanji));
                } else {
                    sb.append(res.getString(R.string.error_his_first_name_invalid_kanji));
                }
                break;

            // 名(カナ)未入力
            case ValidateCode.FIRST_NAME_KANA_EMPTY:
                if (isSelf) {
                    sb.append(res.getString(R.string.error_my_first_name_empty_kana));
                } else {
                    sb.append(res.getString(R.string.error_his_first_name_empty_kana));
                }
                break;

            // 名(カナ)最大文字数超過
            case ValidateCode.FIRST_NAME_KANA_OVER:
                // Kana given name limit text, e.g. partner_max_mei_kana then
                // error_first_name_over_kana when isSelf is false.
                if (isSelf) {
                    sb.append(res.getString(R.string.self_max_mei_kana));
                } else {
                    sb.append(res.getString(R.string.partner_max_mei_kana));
                }
                sb.append(res.getString(R.string.error_first_name_over_kana));
                break;

            // 名(カナ)最小文字数未満
            case ValidateCode.FIRST_NAME_KANA_LESS:
                if (isSelf) {
                    sb.append(res.getString(R.string.self_min_mei_kana));
                } else {
                    sb.append(res.getString(R.string.partner_min_mei_kana));
                }
                sb.append(res.getString(R.string.error_first_name_less_kana));
                break;

            // 名(カナ)不正
            case ValidateCode.FIRST_NAME_KANA_UNUSABLE_CHAR:
                if (isSelf) {
                    sb.append(res.getString(R.string.error_my_first_name_invalid_kana));
                } else {
                    sb.append(res.getString(R.string.error_his_first_name_invalid_kana));
                }
                break;


            // 出生日未入力
            case ValidateCode.BIRTHDAY_EMPTY:
                // Birth data cases have no limit variants, because the matching validate methods
                // only ever return an EMPTY code.
                if (isSelf) {
                    sb.append(res.getString(R.string.error_my_birth_date_empty));
                } else {
                    sb.append(res.getString(R.string.error_his_birth_date_empty));
                }
                break;

            // 出生時刻未入力
            case ValidateCode.BIRTHTIME_EMPTY:
                if (isSelf) {
                    sb.append(res.getString(R.string.error_my_birth_time_empty));
                } else {
                    sb.append(res.getString(R.string.error_his_birth_time_empty));
                }
                break;

            // 出生地未入力
            case ValidateCode.BIRTHPLACE_EMPTY:
                if (isSelf) {
                    sb.append(res.getString(R.string.error_my_birth_place_empty));
                } else {
                    sb.append(res.getString(R.string.error_his_birth_place_empty));
                }
                break;

            // 性別未選択
            case ValidateCode.SEX_NOT_SELECTED:
                // SEX_NOT_SELECTED is produced by validateSex, not InputValidator. It still maps
                // to a self or partner message.
                if (isSelf) {
                    sb.append(res.getString(R.string.error_my_gender_empty));
                } else {
                    sb.append(res.getString(R.string.error_his_gender_empty));
                }
                break;

            // 血液型未選択
            case ValidateCode.BLOOD_TYPE_EMPTY:
                // BLOOD_TYPE_EMPTY comes from validateBloodType's null-or-empty test.
                if (isSelf) {
                    sb.append(res.getString(R.string.error_my_blood_empty));
                } else {
                    sb.append(res.getString(R.string.error_his_blood_empty));
                }
                break;

            // Unknown codes are ignored without a warning, and the caller receives an empty
            // message.
            default :
                break;
        }

        String msg = sb.toString();
        // The message is logged through DebugLogger, empty or not, before it is returned.
        DebugLogger.d(logTag, "return message = " + msg);

        return msg;
    }

}
