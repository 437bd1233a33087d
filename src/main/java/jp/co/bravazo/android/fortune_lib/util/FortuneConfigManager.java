/*
 * Reads ON/OFF switches for profile input fields from string resources, named by a self or partner
 * prefix plus a field suffix. Each isUse method passes a suffix and a display label to
 * getBooleanConfig. That method builds the resource name, looks it up by name in the app package
 * and turns exactly "ON" into true. Any other value returns false, and any value other than "OFF"
 * also calls showError with the label. Callers get the instance through getInstance with an
 * Activity, and the first Activity's context and Resources serve all later lookups.
 */
package jp.co.bravazo.android.fortune_lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

public class FortuneConfigManager {
    public static final String TAG = "bravazo";

    public static final String CONFIG_OFF = "OFF";
    public static final String CONFIG_ON = "ON";
    public static final String CONFIG_NAME_PREFIX_SELF = "self";
    public static final String CONFIG_NAME_PREFIX_PARTNER = "partner";

    private static FortuneConfigManager instance = null;

    protected Context context = null;
    protected Resources res = null;

    private FortuneConfigManager(final Activity activity) {
        this.context = activity.getApplicationContext();
        this.res = activity.getResources();
    }

    /**
     * Singleton that keeps the application context of the first Activity passed in and its
     * Resources. Later activities are ignored.
     */
    public static FortuneConfigManager getInstance(final Activity activity) {
        if (FortuneConfigManager.instance == null) {
            final FortuneConfigManager cfg = new FortuneConfigManager(activity);
            FortuneConfigManager.instance = cfg;
        }

        return FortuneConfigManager.instance;
    }

    public boolean isUseSeiKanji(boolean isSelf) {
        // With isSelf true this reads the string resource self_use_sei_kanji; otherwise it reads
        // partner_use_sei_kanji.
        return getBooleanConfig("_use_sei_kanji", "プロフィール(姓)のON/OFF", isSelf);
    }

    public boolean isUseMeiKanji(boolean isSelf) {
        return getBooleanConfig("_use_mei_kanji", "プロフィール(名)のON/OFF", isSelf);
    }

    public boolean isUseSeiKana(boolean isSelf) {
        return getBooleanConfig("_use_sei_kana", "プロフィール(せい)のON/OFF", isSelf);
    }

    public boolean isUseMeiKana(boolean isSelf) {
        return getBooleanConfig("_use_mei_kana", "プロフィール(めい)のON/OFF", isSelf);
    }

    public boolean isUseBirthday(boolean isSelf) {
        return getBooleanConfig("_use_birthday", "プロフィール(出生日)のON/OFF", isSelf);
    }

    public boolean isUseBirthTime(boolean isSelf) {
        return getBooleanConfig("_use_birth_time", "プロフィール(出生時刻)のON/OFF", isSelf);
    }

    public boolean isUseBirthPlace(boolean isSelf) {
        return getBooleanConfig("_use_birth_place", "プロフィール(出生地)のON/OFF", isSelf);
    }

    public boolean isUseBloodType(boolean isSelf) {
        return getBooleanConfig("_use_blood_type", "プロフィール(血液型)のON/OFF", isSelf);
    }

    public boolean isUseSex(boolean isSelf) {
        return getBooleanConfig("_use_sex", "プロフィール(性別)のON/OFF", isSelf);
    }

    public boolean getBooleanConfig(String configName, String configDispName) {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException, so a missing entry raises an exception instead of reaching
        // showError. The comparison is case-sensitive: "on" or " ON" counts as invalid.
        String setting = this.res.getString(
                this.res.getIdentifier(configName, "string", this.context.getPackageName())
        );

        boolean isValid = false;

        if (setting.equals(CONFIG_ON)) {
            isValid = true;
        } else if (setting.equals(CONFIG_OFF)) {
            isValid = false;
        } else {
            showError(configDispName);
        }

        return isValid;
    }

    public boolean getBooleanConfig(String configNameSuffix, String configDispName, boolean isSelf) {
        // The prefix and suffix are joined with no separator, so each suffix carries its own
        // leading underscore: "self" + "_use_sex" gives self_use_sex.
        String configName = "";
        if (isSelf) {
            configName = CONFIG_NAME_PREFIX_SELF + configNameSuffix;
        } else {
            configName = CONFIG_NAME_PREFIX_PARTNER + configNameSuffix;
        }

        return getBooleanConfig(configName, configDispName);
    }

    /**
     * Shows a long Toast on the stored application context and also logs the message under TAG.
     */
    public void showError(String settingName) {
        String errMsg = "\"" + settingName + "\"の設定が無効です。";
        // Toast.makeText needs a thread with a Looper, such as the main thread.
        Toast.makeText(this.context, errMsg, Toast.LENGTH_LONG).show();
        Log.e(TAG, Utility.getParentMethodName(1) + " " + errMsg);
    }
}
