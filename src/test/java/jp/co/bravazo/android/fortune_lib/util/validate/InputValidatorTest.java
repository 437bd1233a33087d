/*
 * Checks the profile input rules of `InputValidator` against the Resources of a Robolectric
 * `FragmentActivity`. Each rule is called with a sample value and its `ValidateCode` result is
 * compared. It also checks that `FortuneConfigValueObject` reports every profile field as used,
 * for both the self (true) and the partner (false) form.
 */
package jp.co.bravazo.android.fortune_lib.util.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.bravazo.android.fortune_lib.model.config.FortuneConfigManager;
import jp.co.bravazo.android.fortune_lib.model.config.FortuneConfigValueObject;
import jp.co.bravazo.android.fortune_lib.util.validate.InputValidator.ValidateCode;

@RunWith(RobolectricTestRunner.class)
public class InputValidatorTest {

    /**
     * A real activity is set up so that `FortuneConfigManager.getInstance` gets a Context and the
     * validators get this activity's Resources.
     */
    private final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
    private final Resources res = activity.getResources();

    @Test
    public void everyProfileSwitchReadsOn() {
        FortuneConfigManager config = FortuneConfigManager.getInstance(activity);
        for (boolean isSelf : new boolean[] {true, false}) {
            FortuneConfigValueObject vo = new FortuneConfigValueObject(config, isSelf);
            // All nine `isUse` flags must read true in both passes of the loop.
            assertTrue(vo.isUseSeiKanji() && vo.isUseMeiKanji() && vo.isUseSeiKana() && vo.isUseMeiKana()
                    && vo.isUseBirthday() && vo.isUseBirthTime() && vo.isUseBirthPlace()
                    && vo.isUseBloodType() && vo.isUseSex());
        }
    }

    @Test
    public void nicknameRules() {
        // Hiragana mixed with Latin letters and digits is accepted.
        assertEquals(ValidateCode.SUCCESS, InputValidator.validateNickname(res, "はなこHanako1", true));
        assertEquals(ValidateCode.NICK_NAME_EMPTY, InputValidator.validateNickname(res, "", true));
        // Eleven hiragana characters give the OVER code.
        assertEquals(ValidateCode.NICK_NAME_OVER, InputValidator.validateNickname(res, "あいうえおかきくけこさ", false));
        // A leading middle dot and a trailing '!' are each rejected as unusable characters.
        assertEquals(ValidateCode.NICK_NAME_UNUSABLE_CHAR, InputValidator.validateNickname(res, "・はな", true));
        assertEquals(ValidateCode.NICK_NAME_UNUSABLE_CHAR, InputValidator.validateNickname(res, "はな!", true));
    }

    @Test
    public void kanjiNameRules() {
        // The kanji-only name "龍之介" passes, while a hiragana last name is rejected.
        assertEquals(ValidateCode.SUCCESS, InputValidator.validateLastNameKanji(res, "龍之介", true));
        assertEquals(ValidateCode.LAST_NAME_KANJI_UNUSABLE_CHAR, InputValidator.validateLastNameKanji(res, "やまだ", true));
        // The iteration mark '々' is accepted in a kanji first name.
        assertEquals(ValidateCode.SUCCESS, InputValidator.validateFirstNameKanji(res, "花々", false));
        // Eleven kanji give `FIRST_NAME_KANJI_OVER`.
        assertEquals(ValidateCode.FIRST_NAME_KANJI_OVER,
                InputValidator.validateFirstNameKanji(res, "一二三四五六七八九十百", false));
    }

    @Test
    public void kanaNameRules() {
        // Hiragana with the long-vowel mark 'ー' passes. The same reading in katakana, on the next
        // line, is rejected.
        assertEquals(ValidateCode.SUCCESS, InputValidator.validateLastNameKana(res, "やまだー", true));
        assertEquals(ValidateCode.LAST_NAME_KANA_UNUSABLE_CHAR, InputValidator.validateLastNameKana(res, "ヤマダ", true));
        // An empty kana first name gives the EMPTY code.
        assertEquals(ValidateCode.FIRST_NAME_KANA_EMPTY, InputValidator.validateFirstNameKana(res, "", false));
    }
}
