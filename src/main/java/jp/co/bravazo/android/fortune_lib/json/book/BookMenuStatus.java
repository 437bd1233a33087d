/*
 * Holds the shelf state of one book menu: its code, published and read flags, publish time and
 * display order. The publish time is kept both as raw seconds, which BookComparator uses, and as a
 * Date, which is formatted for display.
 */
package jp.co.bravazo.android.fortune_lib.json.book;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BookMenuStatus {
	private static final String TAG = BookMenuStatus.class.getSimpleName();
	private String menuCode = "";
	private boolean isPublished = false;
	private boolean isRead = false;
	private Date publishDate;
	private int publishDateInt = 0;
	private int order = 0;

	public String getMenuCode() {
		return menuCode;
	}

	public void setMenuCode(String menuCode) {
		this.menuCode = menuCode;
	}

	public boolean isPublished() {
		return isPublished;
	}

	public void setIsPublished(boolean isPublished) {
		this.isPublished = isPublished;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public Date getPublishDate() {
		return publishDate;
	}

	/**
	 * Stores the raw seconds, then builds a Date from midnight on 1 January 1970 in the default
	 * time zone. It adds the seconds and then 9 hours. For example, 0 becomes 09:00 on 1 January
	 * 1970.
	 */
	public void setPublishDate(int publishDate) {
		setPublishDateInt(publishDate);
		Calendar calender = Calendar.getInstance();
		calender.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
		calender.add(Calendar.SECOND, publishDate);
		calender.add(Calendar.HOUR_OF_DAY, 9);
		this.publishDate = calender.getTime();

	}

	public String getPublishDateStr() {
		// Formats as month/day, e.g. "01/01". setPublishDate must have been called first, or the
		// date is null.
		SimpleDateFormat formatting = new SimpleDateFormat("MM/dd");
		String retStr = formatting.format(getPublishDate());
		return retStr;
	}

	public int getPublishDateInt() {
		return publishDateInt;
	}

	public void setPublishDateInt(int publishDateInt) {
		this.publishDateInt = publishDateInt;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
