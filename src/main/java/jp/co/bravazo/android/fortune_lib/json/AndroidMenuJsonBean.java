/*
 * Declares the JSON fields of one Android menu entry (category, target, list visibility, title,
 * version, close date) as private fields only, with no constructor or accessors.
 */
package jp.co.bravazo.android.fortune_lib.json;

/**
 * Android向けメニューのJSONBean
 */
public class AndroidMenuJsonBean {
	private static final String TAG =AndroidMenuJsonBean.class.getSimpleName();
	/** メニューカテゴリ */
	private String menu_category;
	/** 表示対象 */
	private String people;
	/** 一覧に表示するかどうか */
	private boolean is_show_list;
	/** タイトル */
	private String title;
	/** バージョン */
	private String version;
	/** 締め切り日 */
	private String close_date;
}
