/*
 * Holds one navigation drawer entry as four public mutable fields (icon resource id, title,
 * section title and integer tag), all set by the constructor, with toString rendering them for
 * logging.
 */
package jp.co.bravazo.android.fortune_lib.util;

/**
 * Drawer Menuのアイテム単位のクラス
 */
public class CustomDrawerItem {

    public int mIconRes;
    public String mTitle;
    public String mSectionTitle;
    public int mTag;

    public CustomDrawerItem(int iconRes, String title, String sectionTitle, int tag) {
        mIconRes = iconRes;
        mTitle = title;
        mSectionTitle = sectionTitle;
        mTag = tag;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CustomDrawerItem{");
        sb.append("mIconRes=").append(mIconRes);
        sb.append(", mTitle='").append(mTitle).append('\'');
        sb.append(", mSectionTitle='").append(mSectionTitle).append('\'');
        sb.append(", mTag=").append(mTag);
        sb.append('}');
        return sb.toString();
    }
}
