/*
 * Copies the nine profile-field ON/OFF switches for either the user or the partner out of a
 * FortuneConfigManager into private fields, so later code reads plain booleans instead of going
 * back to the resources. Each value is resolved once, when the object is built, and there is no
 * setter. A resource value other than ON or OFF has already shown the manager's toast and log line
 * by then, and it is stored here as false.
 */
package jp.co.bravazo.android.fortune_lib.model.config;

public class FortuneConfigValueObject {

    // Technical values
    private static final String TAG = FortuneConfigValueObject.class.getSimpleName();

    // 姓
    private boolean isUseSeiKanji;
    // 名
    private boolean isUseMeiKanji;
    // せい
    private boolean isUseSeiKana;
    // めい
    private boolean isUseMeiKana;
    // 出生日
    private boolean isUseBirthday;
    // 出生時刻
    private boolean isUseBirthTime;
    // 出生地
    private boolean isUseBirthPlace;
    // 血液型
    private boolean isUseBloodType;
    // 性別
    private boolean isUseSex;

    /**
     * isSelf picks which set of resources is read. True reads the "self"-prefixed names and false
     * the "partner"-prefixed ones, so config.isUseSex(false) looks up partner_use_sex.
     */
    public FortuneConfigValueObject(FortuneConfigManager config, boolean isSelf) {

        // Each call does its own resource lookup. If a name has no string resource, getIdentifier
        // gives 0 and getString throws, so the object can only be built when all nine entries
        // exist for the chosen prefix.
        this.isUseSeiKanji = config.isUseSeiKanji(isSelf);
        this.isUseMeiKanji = config.isUseMeiKanji(isSelf);
        this.isUseSeiKana = config.isUseSeiKana(isSelf);
        this.isUseMeiKana = config.isUseMeiKana(isSelf);
        this.isUseBirthday = config.isUseBirthday(isSelf);
        this.isUseBirthTime = config.isUseBirthTime(isSelf);
        this.isUseBirthPlace = config.isUseBirthPlace(isSelf);
        this.isUseBloodType = config.isUseBloodType(isSelf);
        this.isUseSex = config.isUseSex(isSelf);

        this.isUseSeiKanji = config.isUseSeiKanji(isSelf);
    }

    public boolean isUseSeiKanji() {
        return isUseSeiKanji;
    }

    public boolean isUseMeiKanji() {
        return isUseMeiKanji;
    }

    public boolean isUseSeiKana() {
        return isUseSeiKana;
    }

    public boolean isUseMeiKana() {
        return isUseMeiKana;
    }

    public boolean isUseBirthday() {
        return isUseBirthday;
    }

    public boolean isUseBirthTime() {
        return isUseBirthTime;
    }

    public boolean isUseBirthPlace() {
        return isUseBirthPlace;
    }

    public boolean isUseBloodType() {
        return isUseBloodType;
    }

    public boolean isUseSex() {
        return isUseSex;
    }

    @Override
    public String toString() {
        // Fields appear in declaration order, e.g. FortuneConfigValueObject{isUseSeiKanji=true,
        // isUseMeiKanji=false, ...} through isUseSex.
        final StringBuilder sb = new StringBuilder("FortuneConfigValueObject{");
        sb.append("isUseSeiKanji=").append(isUseSeiKanji);
        sb.append(", isUseMeiKanji=").append(isUseMeiKanji);
        sb.append(", isUseSeiKana=").append(isUseSeiKana);
        sb.append(", isUseMeiKana=").append(isUseMeiKana);
        sb.append(", isUseBirthday=").append(isUseBirthday);
        sb.append(", isUseBirthTime=").append(isUseBirthTime);
        sb.append(", isUseBirthPlace=").append(isUseBirthPlace);
        sb.append(", isUseBloodType=").append(isUseBloodType);
        sb.append(", isUseSex=").append(isUseSex);
        sb.append('}');
        return sb.toString();
    }
}
