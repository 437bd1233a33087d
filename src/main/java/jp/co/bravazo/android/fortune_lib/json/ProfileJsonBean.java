/*
 * Holds one profile as a mutable bean whose fields start empty, with sex at -1 and blood type at
 * 0. The JSON constructor fills the fields from the server's key names, falling back to those
 * defaults, and getStrEngSex turns the sex number back into the server's string. toString returns
 * the nickname, so list adapters show the nickname for each profile.
 */
package jp.co.bravazo.android.fortune_lib.json;

import org.json.JSONObject;

import jp.co.bravazo.android.fortune_lib.util.DateUtility;
import jp.co.bravazo.android.fortune_lib.util.JsonUtility;

/**
 * プロフィールのJSONBean
 * キーはサーバーのプロフィール(update_self_profile / update_partner_profile のパラメータ)と同じ
 */
public class ProfileJsonBean {
    // 性別(未設定)
    private static final int SEX_NONE = -1;
    // サーバーが受け取る性別の文字列。添字が性別の値(0:男性、1:女性)
    private static final String[] SEX_ENG = {"male", "female"};

    // プロフィールキー(自分は"self")
    private String profileKey = "";
    // ニックネーム
    private String nickname = "";
    // 生年月日(yyyyMMdd)
    private String birthDate = "";
    // 性別(0:男性、1:女性)
    private int sex = SEX_NONE;
    // 姓(漢字)
    private String lastNameKanji = "";
    // 名(漢字)
    private String firstNameKanji = "";
    // 姓(かな)
    private String lastNameKana = "";
    // 名(かな)
    private String firstNameKana = "";
    // 血液型の番号
    private int bloodType = 0;
    // 出生時刻(HHmm、不明は9999)
    private String birthTime = "";
    // 出生地の番号(不明・海外は99)
    private String birthPlace = "";

    /**
     * Gives an empty profile: empty strings, sex SEX_NONE (-1) and blood type 0.
     */
    public ProfileJsonBean() {
    }

    /**
     * サーバーのプロフィールJSONから生成する。nullなら空のプロフィールになる。
     */
    public ProfileJsonBean(JSONObject json) {
        // A null JSON leaves every field at its default.
        if (json == null) {
            return;
        }
        // Each read passes "" as the fallback given to JsonUtility.getString.
        this.profileKey = JsonUtility.getString(json, "key", "");
        this.nickname = JsonUtility.getString(json, "name", "");
        this.birthDate = JsonUtility.getString(json, "birthday", "");
        String strSex = JsonUtility.getString(json, "sex", "");
        // Matches "male" to 0 and "female" to 1 with a case-sensitive equals; "", "Male" or any
        // other value leaves sex at -1.
        for (int i = 0; i < SEX_ENG.length; i++) {
            if (SEX_ENG[i].equals(strSex)) {
                this.sex = i;
            }
        }
        this.lastNameKanji = JsonUtility.getString(json, "sei_kanji", "");
        this.firstNameKanji = JsonUtility.getString(json, "mei_kanji", "");
        this.lastNameKana = JsonUtility.getString(json, "sei_kana", "");
        this.firstNameKana = JsonUtility.getString(json, "mei_kana", "");
        // Blood type is read as a number, with 0 as the fallback.
        this.bloodType = JsonUtility.getInt(json, "blood_type", 0);
        this.birthTime = JsonUtility.getString(json, "birth_time", "");
        this.birthPlace = JsonUtility.getString(json, "birth_place", "");
    }

    public String getProfileKey() {
        return profileKey;
    }

    public void setProfileKey(String profileKey) {
        this.profileKey = profileKey;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public int getSex() {
        return sex;
    }

    /**
     * Accepts any int; getStrEngSex maps values outside 0 and 1 to an empty string.
     */
    public void setSex(int sex) {
        this.sex = sex;
    }

    /**
     * サーバーに送る性別の文字列("male" / "female"、未設定は空文字)
     */
    public String getStrEngSex() {
        // For example, sex 1 gives "female", while -1 or 2 gives "".
        return (sex >= 0 && sex < SEX_ENG.length) ? SEX_ENG[sex] : "";
    }

    public String getLastNameKanji() {
        return lastNameKanji;
    }

    public void setLastNameKanji(String lastNameKanji) {
        this.lastNameKanji = lastNameKanji;
    }

    public String getFirstNameKanji() {
        return firstNameKanji;
    }

    public void setFirstNameKanji(String firstNameKanji) {
        this.firstNameKanji = firstNameKanji;
    }

    public String getLastNameKana() {
        return lastNameKana;
    }

    public void setLastNameKana(String lastNameKana) {
        this.lastNameKana = lastNameKana;
    }

    public String getFirstNameKana() {
        return firstNameKana;
    }

    public void setFirstNameKana(String firstNameKana) {
        this.firstNameKana = firstNameKana;
    }

    public int getBloodType() {
        return bloodType;
    }

    public void setBloodType(int bloodType) {
        this.bloodType = bloodType;
    }

    public String getBirthTime() {
        return birthTime;
    }

    public void setBirthTime(String birthTime) {
        this.birthTime = birthTime;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    public void setBirthPlace(String birthPlace) {
        this.birthPlace = birthPlace;
    }

    /**
     * 生年月日から年齢を返す(生年月日が不正なら0)
     */
    public int getAge() {
        // Works from the yyyyMMdd birth date string held in birthDate.
        return DateUtility.calcAge(birthDate);
    }

    /**
     * スピナーなどに表示するニックネーム
     */
    @Override
    public String toString() {
        // ProfileCustomAdapter relies on this to show each row; an empty nickname gives a blank
        // row.
        return nickname;
    }
}
