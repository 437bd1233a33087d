/*
 * Holds the transit block's hdate, htime and hsec strings and cuts the first two into fixed-width
 * parts for FortuneResult's date text. Each split returns an empty array when the length does not
 * match, and the caller treats that as invalid.
 */
package jp.co.bravazo.android.fortune_lib.json.fortuneresult;

import jp.co.bravazo.android.fortune_lib.util.JsonUtility;

import org.json.JSONObject;

public class FortuneResultTransit {
	private static final String TAG = FortuneResultTransit.class.getSimpleName();

    private String hdate;
    private String htime;
    private String hsec;

    /**
     * With a null argument, all three fields stay null instead of "".
     */
    public FortuneResultTransit(JSONObject transitJson) {
        if (transitJson != null) {
            this.hdate = JsonUtility.getString(transitJson, "hdate", "");
            this.htime = JsonUtility.getString(transitJson, "htime", "");
            this.hsec = JsonUtility.getString(transitJson, "hsec", "");
        }
    }

    //***** getter/setter *****//
    public String getHdate() {
        return hdate;
    }

    public String getHtime() {
        return htime;
    }

    public String getHsec() {
        return hsec;
    }

    /**
     * Checks only the length, not the digits: exactly 8 characters are read as year(4), month(2),
     * day(2), so "YYYYMMDD" gives "YYYY", "MM", "DD". Any other length, including "", gives an
     * empty array.
     */
    public String[] splitHdate() {
        String[] ret;
        if (this.hdate.length() == 8) {
            ret = new String[]{this.hdate.substring(0, 4), this.hdate.substring(4, 6), this.hdate.substring(6)};
        } else {
            ret = new String[0];
        }
        return ret;
    }

    /**
     * Exactly 4 characters are read as hours(2) and minutes(2), so "HHMM" gives "HH", "MM"; any
     * other length gives an empty array.
     */
    public String[] splitHtime() {
        String[] ret;
        if (this.htime.length() == 4) {
            ret = new String[]{this.htime.substring(0, 2), this.htime.substring(2)};
        } else {
            ret = new String[0];
        }
        return ret;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FortuneResultTransit{");
        sb.append("hdate='").append(hdate).append('\'');
        sb.append(", htime='").append(htime).append('\'');
        sb.append(", hsec='").append(hsec).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
