/*
 * Maps one menu entry from the menus JSON onto fields, building its FortuneItem list from
 * "fortune_items" and keeping "options" only when it is a JSON object. requestServiceId derives a
 * request id from the purchase code and an app string resource. The no-argument constructor leaves
 * every field at its initial value, and MenuJsonBean hands out such a placeholder when a code
 * lookup fails.
 */
package jp.co.bravazo.android.fortune_lib.json.menu;

import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_lib.util.JsonUtility;
import jp.co.bravazo.android.fortune_lib.util.StringUtility;
import jp.co.bravazo.android.ipob00.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class Menu {
	private static final String TAG = Menu.class.getSimpleName();

	/**
	 * These initial values are what the empty constructor leaves, so a placeholder Menu has null
	 * strings, a null item list and zeros.
	 */
	private String code = null;
	private String title = null;
	private String introduction = null;
	private String category = null;
	private String purchaseCode = null;
	private int price;
	private int people = 0;
	private String releaseDate = null;
	private String closeDate = null;
	private int order = 0;
	private String version = null;
	private String corner  = null;
	private JSONObject options = null;
	private boolean isShowList = false;
	private List<FortuneItem> menuItem = null;

	//***** コンストラクタ *****//
	public Menu() {
	}

	public Menu(JSONObject jsonObject) {
		final String LOG_TAG = TAG.concat("#constructor");
        menuItem = new ArrayList<FortuneItem>();
        JSONArray targetMenuItem = JsonUtility.getJSONArray(jsonObject, "fortune_items");
		for (int i = 0; i < targetMenuItem.length(); i++) {
			// Entries that do not resolve to a JSON object are skipped, so menuItem can be shorter
			// than the array.
			JSONObject fortuneOption = JsonUtility.getJSONObject(targetMenuItem, i);
			if (fortuneOption != null) {
				FortuneItem tmpMenuItem = new FortuneItem(fortuneOption);
				menuItem.add(tmpMenuItem);
			}
		}
		this.code           = JsonUtility.getString( jsonObject, "_id", "");
		this.closeDate      = JsonUtility.getString( jsonObject, "close_date", "");
		this.isShowList     = JsonUtility.getBoolean(jsonObject, "is_show_list", false);
		this.category       = JsonUtility.getString( jsonObject, "menu_category", "");
		this.introduction   = JsonUtility.getString( jsonObject, "introduction", "");
		this.corner         = JsonUtility.getString( jsonObject, "menu_corner", "");
		// "options" may hold either an array or an object; only the object form is kept, so an
		// array leaves options null.
		Object tmpOptionObj = JsonUtility.get(        jsonObject, "options");
		if (tmpOptionObj != null) {
			if (!(tmpOptionObj instanceof JSONArray)) {
				if (tmpOptionObj instanceof JSONObject) {
					this.options = (JSONObject)tmpOptionObj;
				}
			}
		}
		// A missing price becomes -1, order 9999 and people 1. MenuJsonBean.getShowMenuList drops
		// only a price of 0, so a menu with no price stays listed.
		this.price        = JsonUtility.getInt(   jsonObject, "price", -1);
		this.order        = JsonUtility.getInt(   jsonObject, "order", 9999);
		this.people       = JsonUtility.getInt(   jsonObject, "people", 1);
		this.purchaseCode = JsonUtility.getString( jsonObject, "purchase_code", "");
		this.releaseDate  = JsonUtility.getString( jsonObject, "release_date", "");
		this.title        = JsonUtility.getString( jsonObject, "title",        "");
		this.version      = JsonUtility.getString( jsonObject, "version",      "");
	}
    /**
     * Splits the purchase code on "_". With no underscore, the code is returned unchanged. When
     * the first part is exactly 8 letters or digits, it is replaced by the resource string and
     * only parts two and three are kept, so "ab12CD34_x_y" gives "<res>_x_y". Otherwise the
     * resource string and "_" are put in front of the whole code, so "pack_x" gives
     * "<res>_pack_x".
     */
    public String requestServiceId (Resources res) {

        String ret = this.purchaseCode;
        String LOG_TAG = TAG.concat("#requestServiceId");
        String tmpServiceIdMatrix[] = ret.split("_");
        if (tmpServiceIdMatrix.length > 1) {
            if (tmpServiceIdMatrix[0].matches("[a-zA-Z0-9]{8}")) {
                ret = StringUtility.append(res.getString(R.string.request_purchase_id), "_", tmpServiceIdMatrix[1],"_", tmpServiceIdMatrix[2]);
            }
            else {
                ret = StringUtility.append(res.getString(R.string.request_purchase_id), "_", ret);
            }
        }
        // The log shows the original purchase code, not the derived id.
        Log.d(LOG_TAG, "requestServiceId : ".concat(this.purchaseCode));
        return ret;
    }


	//***** getter/setter *****//
    public String getCode() {
        return code;
    }
    public String getTitle() {
        return title;
    }
    public String getIntroduction() {
        return introduction;
    }
    public String getCategory() {
        return category;
    }
    public String getPurchaseCode() {
        return purchaseCode;
    }
    public int getPrice() {
        return price;
    }
    public int getPeople() {
        return people;
    }
    public String getReleaseDate() {
        return releaseDate;
    }
    public String getCloseDate() {
		return closeDate;
    }
    public int getOrder() {
        return order;
    }
    public String getVersion() {
        return version;
    }
    public String getCorner() {
        return corner;
    }
    public JSONObject getOptions() {
        return options;
    }
    public boolean isShowList() {
		return isShowList;
    }
	public List<FortuneItem> getMenuItem() {
		return menuItem;
    }
}
