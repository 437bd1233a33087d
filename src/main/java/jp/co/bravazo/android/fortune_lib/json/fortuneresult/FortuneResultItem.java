/*
 * Converts one result item's JSON into display values: the text with its line breaks normalised, a
 * title, a sort index and an optional approximate-date label.
 */
package jp.co.bravazo.android.fortune_lib.json.fortuneresult;

import jp.co.bravazo.android.fortune_lib.util.JsonUtility;

import org.json.JSONObject;

public class FortuneResultItem {
	private static final String TAG = FortuneResultItem.class.getSimpleName();

	private String title = "";
	private String text = "";
	private String destinyDate = "";
	private int order = 0;

	public FortuneResultItem(JSONObject json) {
		super();
		// "<br>" becomes a newline and carriage returns are dropped, so "a<br>b\r\n" ends as
		// "a\nb\n".
		this.text = JsonUtility.getString(json, "text", "").replaceAll("<br>", "\n")
		                                                   .replaceAll("\r", "");
		this.title = JsonUtility.getString(json, "title", "");
		// A missing "index" defaults to 9999.
		this.order = JsonUtility.getInt(json, "index", 9999);
		StringBuilder tempDestinyDate = new StringBuilder();

		// Each of YYYY, MM and DD is appended with its unit only when present and non-null, so
		// only MM and DD give "MM月DD日頃", and with none of them destinyDate stays "".
		if (!json.isNull("YYYY")) {
			tempDestinyDate.append(JsonUtility.getString(json, "YYYY", "")).append("年");
		}
		if (!json.isNull("MM")) {
			tempDestinyDate.append(JsonUtility.getString(json, "MM", "")).append("月");
		}
		if (!json.isNull("DD")) {
			tempDestinyDate.append(JsonUtility.getString(json, "DD", "")).append("日");
		}

		if (!tempDestinyDate.toString().equals("")) {
			tempDestinyDate.append("頃");
            this.destinyDate = tempDestinyDate.toString();
		}
	}

	//***** getter/setter *****//
	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public int getOrder() {
		return order;
	}

	public String getDestinyDate() {
		return destinyDate;
	}

}
