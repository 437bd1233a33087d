/*
 * Parses one fortune-result JSON object into typed fields and builds a display timestamp for it.
 * The constructor reads everything up front: the raw text, the nested profiles, the numbered
 * result items and an optional transit block. The getters then only return those fields.
 * getFortuneDateStr uses the transit date and time when both split cleanly, and otherwise formats
 * the insert-date seconds through getFortuneDateForInsertDate.
 */
package jp.co.bravazo.android.fortune_lib.json.fortuneresult;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.bravazo.android.fortune_lib.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.JsonUtility;
import jp.co.bravazo.android.fortune_lib.util.StringUtility;

import org.json.JSONObject;

public class FortuneResult {
    private static final String TAG = FortuneResult.class.getSimpleName();

    private String uniqueId;
    private String menuId;
    private List<FortuneResultItem> resultItemList = new ArrayList<FortuneResultItem>();
    /**
     * iProfile is always constructed from whatever the "i_profile" lookup returns, while yProfile
     * stays null unless "y_profile" holds an object.
     */
    private ProfileJsonBean iProfile = null;
    private ProfileJsonBean yProfile = null;
    private boolean hasPermission = false;
    /**
     * Seconds since the epoch, taken from the "sec" field nested inside "insert_date"; stays 0
     * when that object is absent.
     */
    private int insertDate = 0;
    private int updateDate = 0;
    /**
     * Set before any field is read, so it holds the text of the whole input object, not just the
     * parts parsed below.
     */
    private String resultForJsonText = null;
    private JSONObject exItem = null;
    private FortuneResultTransit transit = null;

    //***** コンストラクタ *****//
    public FortuneResult(JSONObject json) {
        this.resultForJsonText = json.toString();

        // The id is nested one level down as {"_id": {"$id": ...}}; without an "_id" object
        // uniqueId stays null rather than "".
        JSONObject _id = JsonUtility.getJSONObject(json, "_id");
        if (_id != null) {
            this.uniqueId = JsonUtility.getString(_id, "$id", "");
        }
        this.menuId                    = JsonUtility.getString(    json, "menu_id", "");
        this.iProfile                  = new ProfileJsonBean(JsonUtility.getJSONObject(json, "i_profile"));
        JSONObject yProfileJson        = JsonUtility.getJSONObject(json, "y_profile");
        if (yProfileJson != null) {
            this.yProfile = new ProfileJsonBean(yProfileJson);
        }
        this.hasPermission = JsonUtility.getBoolean(json, "has_permission", false);
        JSONObject insert_date = JsonUtility.getJSONObject(    json, "insert_date");
        if (insert_date != null) {
            this.insertDate = JsonUtility.getInt(insert_date, "sec", 0);
        }
        JSONObject update_date = JsonUtility.getJSONObject(    json, "update_date");

        if (update_date != null) {
            this.updateDate = JsonUtility.getInt(update_date, "sec", 0);
        }
        JSONObject targetResult = JsonUtility.getJSONObject(json, "result");

        if (targetResult != null) {
            // The loop bound is the number of keys in "result", so "ex_item" and any other extra
            // key also raise it. For example, keys item1, item2 and ex_item give size 3, so item1
            // to item3 are tried and the absent item3 is dropped by the null check.
            int size = targetResult.length();

            for (int i = 0; i < size; i++) {
                // Items are looked up by the key names "item1", "item2", ..., so list order
                // follows the key number, not each item's own "index" value.
                String tmpKey = "item".concat(String.valueOf(i+1));

                JSONObject tmpItemJson = JsonUtility.getJSONObject(targetResult, tmpKey);
                if (tmpItemJson != null) {
                    FortuneResultItem tmpResultItem = new FortuneResultItem(tmpItemJson);
                    resultItemList.add(tmpResultItem);
                }
            }
            // Kept as raw JSON and read only when "result" exists; otherwise exItem stays null.
            this.exItem = JsonUtility.getJSONObject(targetResult, "ex_item");
        }
        JSONObject transit_json = JsonUtility.getJSONObject(json, "transit");
        if (transit_json != null) {
            this.transit = new FortuneResultTransit(transit_json);
        }
    }

    //***** public メソッド *****//

    public String getFortuneDateStr() {
        final String LOG_TAG = TAG.concat("#getFortuneDateStr");
        String fortuneDate;

        // A transit block takes priority over insertDate; the insertDate fallback is used both
        // when there is no transit and when the transit values are malformed.
        if (this.transit != null) {
            DebugLogger.i(LOG_TAG, "transitから生成");
            String[] splitHdate = this.transit.splitHdate();
            String[] splitHtime = this.transit.splitHtime();
            // Each split returns an empty array when its length check fails, so the indexing below
            // is only reached with three date parts and two time parts, e.g. hdate "YYYYMMDD" and
            // htime "HHMM" become "YYYY.MM.DD HH:mm".
            if (splitHdate.length == 0 || splitHtime.length == 0) {
                Log.w(LOG_TAG, "鑑定日が不正です");
                DebugLogger.w(LOG_TAG, this.transit.toString());
                fortuneDate = getFortuneDateForInsertDate();
            } else {
                fortuneDate = StringUtility.append(splitHdate[0],
                                                    ".",
                                                    splitHdate[1],
                                                    ".",
                                                    splitHdate[2],
                                                    " ",
                                                    splitHtime[0],
                                                    ":",
                                                    splitHtime[1]
                );
            }
        } else {
            fortuneDate = getFortuneDateForInsertDate();
        }

        return fortuneDate;
    }

    /**
     * Starts from the epoch in the device's default calendar and zone, adds insertDate seconds and
     * then the fixed shift below, and formats to minutes. For example, insertDate 3600 adds one
     * hour, so the clock part reads 10:00 after the 9-hour shift.
     */
    private String getFortuneDateForInsertDate() {
        Calendar calender = Calendar.getInstance();
        // set() does not reset milliseconds from getInstance, but the minute-precision pattern
        // hides them.
        calender.set(1970, Calendar.JANUARY, 1, 0,0, 0);
        calender.add(Calendar.SECOND, this.insertDate);
        // shift by 9 hours (JST offset)
        calender.add(Calendar.HOUR_OF_DAY, 9);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        return sdf.format(calender.getTime());
    }

    //***** getter/setter *****//
    public String getUniqueId() {
        return uniqueId;
    }

    public String getMenuId() {
        return menuId;
    }

    /**
     * Returns the field itself, so changes made by a caller show up in this object.
     */
    public List<FortuneResultItem> getResultItemList() {
        return resultItemList;
    }

    public ProfileJsonBean getiProfile() {
        return iProfile;
    }

    public ProfileJsonBean getyProfile() {
        return yProfile;
    }

    public boolean isHasPermission() {
        return hasPermission;
    }

    public int getInsertDate() {
        return this.insertDate;
    }

    public int getUpdateDate() {
        return this.updateDate;
    }

    public String getResultForJsonText() {
        return resultForJsonText;
    }

    public JSONObject getExItem() {
        return this.exItem;
    }

    public FortuneResultTransit getTransit() {
        return transit;
    }

    /**
     * transit is not included in this text.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Result{");
        sb.append("uniqueId='").append(uniqueId).append('\'');
        sb.append(", menuId='").append(menuId).append('\'');
        sb.append(", resultItemList=").append(resultItemList);
        sb.append(", iProfile=").append(iProfile);
        sb.append(", yProfile=").append(yProfile);
        sb.append(", hasPermission=").append(hasPermission);
        sb.append(", insertDate=").append(insertDate);
        sb.append(", updateDate=").append(updateDate);
        sb.append(", resultForJsonText='").append(resultForJsonText).append('\'');
        sb.append(", exItem='").append(exItem).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
