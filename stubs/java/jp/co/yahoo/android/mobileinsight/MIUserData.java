/*
 * Stand-in for the Yahoo MobileInsight SDK's user data (not served by a registry here).
 */
package jp.co.yahoo.android.mobileinsight;

public class MIUserData {
    private String id;
    private int gender = -1;
    private int birth;

    public void setId(String id) {
        this.id = id;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setBirth(int birth) {
        this.birth = birth;
    }
}
