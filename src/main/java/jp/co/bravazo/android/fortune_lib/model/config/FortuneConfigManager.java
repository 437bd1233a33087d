package jp.co.bravazo.android.fortune_lib.model.config;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import jp.co.bravazo.android.fortune_lib.util.Utility;

/**
 * Reads ON/OFF switches from string resources named prefix + suffix. For example, "self" +
 * "_use_sex" reads the resource "self_use_sex".
 */
public class FortuneConfigManager {

    // ログ用タグ
    public static final String TAG = "bravazo";

    // システム内部の定数
    public static final String CONFIG_ON = "ON";
    public static final String CONFIG_OFF = "OFF";

    // メンバ変数
    protected Context context;
    protected Resources res;

    // 設定名の接頭辞
    public static final String CONFIG_NAME_PREFIX_SELF = "self";
    public static final String CONFIG_NAME_PREFIX_PARTNER = "partner";

    // シングルトンインスタンス
    private static FortuneConfigManager instance;

    /**
     * @param activity リソース取得に使うActivity
     */
    private FortuneConfigManager(Activity activity) {
        this.context = activity.getApplicationContext();
        this.res = activity.getResources();
    }

    /**
     * シングルトン
     * @param activity リソース取得に使うActivity
     */
    public static FortuneConfigManager getInstance(Activity activity) {

        // The first caller's application context is kept for the life of the process, not the
        // Activity. Later calls return the same instance and ignore their argument.
        if (FortuneConfigManager.instance == null) {
            FortuneConfigManager.instance = new FortuneConfigManager(activity);
        }
        return FortuneConfigManager.instance;
    }

    // ----------------------------------------------
    // ユーティリティメソッド
    // ----------------------------------------------
    /**
     * プロフィール(姓漢字)の項目のON/OFFを取得
     * @param isSelf 自分の情報として処理するかどうか
     * @return ON/OFF
     */
    public boolean isUseSeiKanji(boolean isSelf) {
        // Each accessor passes a suffix and a display name. The display name is used only in the
        // error shown for a value other than ON/OFF.
        return getBooleanConfig("_use_sei_kanji", "プロフィール(姓)のON/OFF", isSelf);
    }

    /**
     * プロフィール(名漢字)の項目のON/OFFを取得
     * @param isSelf 自分の情報として処理するかどうか
     * @return ON/OFF
     */
    public boolean isUseMeiKanji(boolean isSelf) {
        return getBooleanConfig("_use_mei_kanji", "プロフィール(名)のON/OFF", isSelf);
    }

    /**
     * プロフィール(せい)の項目のON/OFFを取得
     * @param isSelf 自分の情報として処理するかどうか
     * @return ON/OFF
     */
    public boolean isUseSeiKana(boolean isSelf) {
        return getBooleanConfig("_use_sei_kana", "プロフィール(せい)のON/OFF", isSelf);
    }

    /**
     * プロフィール(めい)の項目のON/OFFを取得
     * @param isSelf 自分の情報として処理するかどうか
     * @return ON/OFF
     */
    public boolean isUseMeiKana(boolean isSelf) {
        return getBooleanConfig("_use_mei_kana", "プロフィール(めい)のON/OFF", isSelf);
    }

    /**
     * プロフィール(出生日)の項目のON/OFFを取得
     * @param isSelf 自分の情報として処理するかどうか
     * @return ON/OFF
     */
    public boolean isUseBirthday(boolean isSelf) {
        return getBooleanConfig("_use_birthday", "プロフィール(出生日)のON/OFF", isSelf);
    }

    /**
     * プロフィール(出生時刻)の項目のON/OFFを取得
     * @param isSelf 自分の情報として処理するかどうか
     * @return ON/OFF
     */
    public boolean isUseBirthTime(boolean isSelf) {
        return getBooleanConfig("_use_birth_time", "プロフィール(出生時刻)のON/OFF", isSelf);
    }

    /**
     * プロフィール(出生地)の項目のON/OFFを取得
     * @param isSelf 自分の情報として処理するかどうか
     * @return ON/OFF
     */
    public boolean isUseBirthPlace(boolean isSelf) {
        return getBooleanConfig("_use_birth_place", "プロフィール(出生地)のON/OFF", isSelf);
    }

    /**
     * プロフィール(血液型)の項目のON/OFFを取得
     * @param isSelf 自分の情報として処理するかどうか
     * @return ON/OFF
     */
    public boolean isUseBloodType(boolean isSelf) {
        return getBooleanConfig("_use_blood_type", "プロフィール(血液型)のON/OFF", isSelf);
    }

    /**
     * プロフィール(性別)の項目のON/OFFを取得
     * @param isSelf 自分の情報として処理するかどうか
     * @return ON/OFF
     */
    public boolean isUseSex(boolean isSelf) {
        return getBooleanConfig("_use_sex", "プロフィール(性別)のON/OFF", isSelf);
    }

    /**
     * 文字列リソースの設定値(ON/OFF)を取得する
     * ON/OFF以外の値の場合はエラーを表示してfalseを返す
     *
     * @param configName 設定名(リソース名)
     * @param configDispName エラー表示用の設定名
     * @return ONならtrue
     */
    public boolean getBooleanConfig(String configName, String configDispName) {
        boolean result = false;

        // getIdentifier returns 0 when no string resource has this name, and getString(0) then
        // throws Resources.NotFoundException. A missing setting therefore fails instead of reading
        // as OFF.
        String setting = res.getString(res.getIdentifier(configName, "string", context.getPackageName()));

        // The match is exact and case-sensitive. "on" or " ON" counts as neither ON nor OFF, so it
        // shows the error and returns false.
        if (setting.equals(FortuneConfigManager.CONFIG_ON)) {
            result = true;
        } else if (!setting.equals(FortuneConfigManager.CONFIG_OFF)) {
            showError(configDispName);
        }
        return result;
    }

    /**
     * 自分/相手の接頭辞を付けた設定名で設定値を取得する
     *
     * @param configNameSuffix 設定名の接尾辞
     * @param configDispName エラー表示用の設定名
     * @param isSelf 自分の情報として処理するかどうか
     * @return ONならtrue
     */
    public boolean getBooleanConfig(String configNameSuffix, String configDispName,
                                        boolean isSelf) {
        // isSelf selects "self", otherwise "partner". The suffix carries its own leading
        // underscore, e.g. "_use_birthday" becomes "partner_use_birthday".
        String configName;
        if (isSelf) {
            configName = FortuneConfigManager.CONFIG_NAME_PREFIX_SELF + configNameSuffix;
        } else {
            configName = FortuneConfigManager.CONFIG_NAME_PREFIX_PARTNER + configNameSuffix;
        }

        return getBooleanConfig(configName, configDispName);
    }

    /**
     * エラーメッセージ表示
     * @param settingName 設定名
     */
    public void showError(String settingName) {
        // The error goes both to the user as a long Toast on the held application context and to
        // the error log under TAG.
        String errMsg = "\"" + settingName + "\"の設定が無効です。";
        Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
        Log.e(FortuneConfigManager.TAG, Utility.getParentMethodName(1) + " " + errMsg);
    }
}
