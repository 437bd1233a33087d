/*
 * Loads the book shelf state from a local saved file into a list of BookMenuStatus entries. The
 * file is JSON keyed by menu code. The list then serves lookups by code and three views: by
 * publish date, unpublished only, and by the menu's display order.
 */
package jp.co.bravazo.android.fortune_lib.json.book;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import jp.co.bravazo.android.fortune_lib.constants.FileNameConstants;
import jp.co.bravazo.android.fortune_lib.json.menu.Menu;
import jp.co.bravazo.android.fortune_lib.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_lib.util.Utility;

import org.json.JSONObject;

public class BookMenuStatusJsonBean {
	private static final String TAG = BookMenuStatusJsonBean.class.getSimpleName();
	private List<BookMenuStatus> bookMenuStatusList;

	/**
	 * If the file is missing or empty, bookMenuStatusList stays null, and every method below that
	 * reads it needs a non-null list.
	 */
	public BookMenuStatusJsonBean(Context con) {
		String logTag = TAG.concat("#constructor");
		String filename = FileNameConstants.BOOK_SAVED_FILE_NAME;

		String targetMenuText = Utility.loadLocalData(con, filename);
		if (targetMenuText == null || targetMenuText.equals("")) {
			;
		} else {
			try {
				// The list is created before parsing. If an entry fails, the entries added before
				// the failure remain and the rest are lost.
				bookMenuStatusList = new ArrayList<BookMenuStatus>();
				JSONObject jsonObject = new JSONObject(targetMenuText);
				Iterator<String> it = jsonObject.keys();
				while (it.hasNext()) {
					String code = it.next();
					JSONObject tmpObject = jsonObject.getJSONObject(code);
					BookMenuStatus tmpBookStatus = new BookMenuStatus();
					tmpBookStatus.setMenuCode(code);
					tmpBookStatus.setIsPublished(tmpObject.getBoolean("published"));
					tmpBookStatus.setIsRead(tmpObject.getBoolean("read"));
					// The publish time is taken from "publish_date.sec"; "published", "read" and
					// this value are all required per entry.
					int sec = tmpObject.getJSONObject("publish_date").getInt("sec");
					tmpBookStatus.setPublishDate(sec);
					bookMenuStatusList.add(tmpBookStatus);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(logTag, "error", e);
			}
		}
	}

	public List<BookMenuStatus> getBookMenuStatusList() {
		return bookMenuStatusList;
	}

	public void setBookMenuStatusList(List<BookMenuStatus> bookMenuStatusList) {
		this.bookMenuStatusList = bookMenuStatusList;
	}

	/**
	 * Returns the first entry whose menu code matches, or null when none match.
	 */
	public BookMenuStatus getBookStatus(String menuCode) {
		BookMenuStatus tmpBookMenu = null;
		for (int i = 0; i < bookMenuStatusList.size(); i++) {
			if (bookMenuStatusList.get(i).getMenuCode().equals(menuCode)) {
				tmpBookMenu = bookMenuStatusList.get(i);
				break;
			}
		}
		return tmpBookMenu;
	}

	public List<BookMenuStatus> getSortedBookList() {
		// This sorts the bean's own list in place.
		List<BookMenuStatus> tmpList = getBookMenuStatusList();
		Collections.sort(tmpList, new BookComparator());
		return tmpList;
	}

	//お知らせのみの本棚リスト
	public List<BookMenuStatus> getSortedNoticeBookList() {
		// Works on a copy, so removing entries leaves the bean's own list intact. Only entries
		// with published false are kept.
		List<BookMenuStatus> tmpList = new ArrayList<BookMenuStatus>();
		tmpList.addAll(getBookMenuStatusList());

		for (int i = 0; i < tmpList.size(); i++) {
			if (tmpList.get(i).isPublished()) {
				tmpList.remove(i);
				// Steps back so the element that shifted into index i is still checked.
				i -= 1;
			}
		}
		Collections.sort(tmpList, new BookComparator());
		return tmpList;
	}

	//メニューの表示順（降順）のリスト
	public List<BookMenuStatus> getSortedOrderBookList(List<BookMenuStatus> targetList, MenuJsonBean menuList) {
		List<BookMenuStatus> tmpList = new ArrayList<BookMenuStatus>();
		// The comparator negates compareTo, so iteration runs from the highest menu order to the
		// lowest. Entries whose menus share an order value overwrite each other, and only the last
		// one put remains.
		TreeMap<Integer, BookMenuStatus> tmpTreeMap = new TreeMap<Integer, BookMenuStatus>(new Comparator<Integer>() {
			public int compare(Integer m, Integer n) {
				return m.compareTo(n) * -1;
			}
		});
		for (int i = 0; i < targetList.size(); i++) {
			// Each entry's position comes from the order value of its matching Menu in menuList.
			Menu tmpMenu = menuList.getMenuFromCode(targetList.get(i).getMenuCode());
			tmpTreeMap.put(tmpMenu.getOrder(), targetList.get(i));
		}
		Iterator<Integer> it = tmpTreeMap.keySet().iterator();
		while (it.hasNext()) {
			int key = it.next();
			tmpList.add(tmpTreeMap.get(key));
		}
		return tmpList;
	}
}
