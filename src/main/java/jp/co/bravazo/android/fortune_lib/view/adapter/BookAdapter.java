/*
 * Adapts a list of BookMenuStatus entries to rows of layout_book_item, each with a status icon and
 * a title taken from the matching Menu. getView looks up the Menu by the entry's menu code and
 * picks the icon from the published and read flags. It prefixes unpublished titles with their
 * publish date. When the user has a self profile, it fills the nickname and age placeholders in
 * the title.
 */
package jp.co.bravazo.android.fortune_lib.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;

import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.json.book.BookMenuStatus;
import jp.co.bravazo.android.fortune_lib.json.menu.Menu;
import jp.co.bravazo.android.fortune_lib.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_lib.util.StringUtility;
import jp.co.bravazo.android.ipob00.R;

public class BookAdapter extends BaseAdapter {
    /**
     * The list is held by reference, so the row count and items follow whatever the list holds
     * when the view asks.
     */
    private List<BookMenuStatus> bookMenuStatusList;
    private MenuJsonBean menuList;
    private UserJsonBean user;
    private LayoutInflater inflater;

    public BookAdapter(final Context context, final MenuJsonBean menuList, final UserJsonBean user, final List<BookMenuStatus> objects) {
        super();
        this.bookMenuStatusList = objects;
        this.menuList = menuList;
        this.user = user;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.bookMenuStatusList.size();
    }

    @Override
    public Object getItem(final int i) {
        return this.bookMenuStatusList.get(i);
    }

    @Override
    public long getItemId(final int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        BookViewHolder holder;
        if (view != null && view.getTag() instanceof MenuListAdapter.ViewHolder) {
            holder = (BookViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.layout_book_item, null);
            holder = new BookViewHolder(view);
            view.setTag(holder);
        }

        final BookMenuStatus tmpBookStatusMenu = bookMenuStatusList.get(position);
        // The menu code must resolve to a Menu; if the lookup returns null, the getTitle call
        // below throws NullPointerException.
        final Menu tmpMenu = this.menuList.getMenuFromCode(tmpBookStatusMenu.getMenuCode());

        // Three icon states: published and read shows book_icon_on, published and unread shows
        // all_icon_new, and unpublished shows book_icon_off whatever the read flag is.
        if (tmpBookStatusMenu.isPublished()) {//公開済み
            if (tmpBookStatusMenu.isRead()) {//既読アイコン
                holder.ivIcon.setImageResource(R.drawable.book_icon_on);
            } else {//新着アイコン
                holder.ivIcon.setImageResource(R.drawable.all_icon_new);
            }
        } else {
            holder.ivIcon.setImageResource(R.drawable.book_icon_off);
        }

        String titleText;
        if (tmpBookStatusMenu.isPublished()) {
            titleText = tmpMenu.getTitle();
        } else {
            // Example: an unpublished entry with publish date string D and title T is shown as
            // "【D公開】T"; placeholders inside T are still replaced below.
            titleText = StringUtility.append("【", tmpBookStatusMenu.getPublishDateStr(), "公開】", tmpMenu.getTitle());
        }

        if(user.hasSelfProfile()){
            // The pattern matches the literal text $%INAME%$. Matcher.quoteReplacement makes any $
            // or \ in the nickname appear as typed instead of being read as a group reference.
            titleText = titleText.replaceAll("\\$%INAME%\\$", Matcher.quoteReplacement(user.getSelfProfile().getNickname()));
            titleText = titleText.replaceAll("\\$%IAGE%\\$", Integer.toString(user.getSelfProfile().getAge()));
        }

        holder.tvTitle.setText(titleText);

        return view;
    }

    /**
     * Caches the icon and title views of one inflated row so they are not looked up again.
     */
    static class BookViewHolder {
        ImageView ivIcon ;
        TextView tvTitle ;
        public BookViewHolder(View view){
            ivIcon = view.findViewById(R.id.book_icon);
            tvTitle = view.findViewById(R.id.book_title);
        }
    }
}
