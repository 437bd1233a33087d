/*
 * Builds a sectioned menu list from a list of strings. A string containing "category_" becomes a
 * header row showing a category label image. Any other string is taken as a menu code, and its
 * Menu supplies a title and a category background. Drawable ids for backgrounds and labels are
 * resolved by name once in the constructor. Because rows are reused, getView sets the visibility
 * of the label and title on every call, so a row that was a header can show a menu and the other
 * way round.
 */
package jp.co.bravazo.android.fortune_lib.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;

import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.json.menu.Menu;
import jp.co.bravazo.android.fortune_lib.json.menu.MenuJsonBean;
import jp.co.bravazo.android.ipob00.R;

public class MenuListAdapter extends BaseAdapter {
    private static final String TAG = MenuListAdapter.class.getSimpleName();

	/**
	 * Holds header markers and menu codes mixed together; the list order is the display order.
	 */
	private List<String> menuListStr;
    private MenuJsonBean menuList;
    private UserJsonBean user;
	private LayoutInflater inflater;
    private int resource_menu_bg_deai;
    private int resource_menu_bg_aisyo;
    private int resource_menu_bg_sogo;
    private int resource_menu_bg_free;
    private int resource_category_txt_deai;
    private int resource_category_txt_aisyo;
    private int resource_category_txt_sogo;
	
	public MenuListAdapter(final Context context, final List<String> strList, final MenuJsonBean menuList, final UserJsonBean user) {
		super();
		this.menuListStr = strList;
		this.menuList = menuList;
        this.user = user;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String packageName = context.getPackageName();
        // getIdentifier returns 0 for a name with no drawable in the package. That 0 clears the
        // background or image where it is later applied.
        resource_menu_bg_deai = context.getResources().getIdentifier("menu_bg_deai", "drawable", packageName);
        resource_menu_bg_aisyo = context.getResources().getIdentifier("menu_bg_aisyo", "drawable", packageName);
        resource_menu_bg_sogo = context.getResources().getIdentifier("menu_bg_sogo", "drawable", packageName);
        resource_menu_bg_free = context.getResources().getIdentifier("menu_bg_free", "drawable", packageName);
        resource_category_txt_deai = context.getResources().getIdentifier("category_txt_deai", "drawable", packageName);
        resource_category_txt_aisyo = context.getResources().getIdentifier("category_txt_aisyo", "drawable", packageName);
        resource_category_txt_sogo = context.getResources().getIdentifier("category_txt_sogo", "drawable",packageName);
	}
	@Override
	public int getCount() {
		return this.menuListStr.size();
	}

	@Override
	public Object getItem(final int i) {
		return this.menuListStr.get(i);
	}

	@Override
	public long getItemId(final int i) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		ViewHolder holder;
		// A passed view is reused only if its tag is this class's ViewHolder; otherwise a fresh
		// row is inflated and a holder attached.
		if (view != null && view.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) view.getTag();
		} else {
			view = inflater.inflate(R.layout.menu_list_row, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		}
		// The title is hidden by default and shown again only in the menu-code branch.
		holder.titleTextView.setVisibility(View.GONE);
		// This uses contains rather than startsWith, so any string with "category_" anywhere in it
		// is treated as a header.
		if(!(menuListStr.get(position).contains("category_"))){
			// The code must resolve to a Menu; if the lookup returns null, getCategory below
			// throws NullPointerException.
			Menu displayMenu = menuList.getMenuFromCode(menuListStr.get(position));
			holder.titleTextView.setVisibility(View.VISIBLE);
			// ラベルを非表示にする。
			holder.menuLabel.setVisibility(View.GONE);
			
			
			// As in the history list, renai, aisyo and jinsei are tested in that order and
			// anything else gets the free background. A null category leaves whatever background
			// the reused row had.
			if(displayMenu.getCategory() != null){
                int tmpDrawableId = 0;
                if (displayMenu.getCategory().contains("renai"))
                    tmpDrawableId = resource_menu_bg_deai;
                else if (displayMenu.getCategory().contains("aisyo"))
                    tmpDrawableId = resource_menu_bg_aisyo;
                else if (displayMenu.getCategory().contains("jinsei"))
                    tmpDrawableId = resource_menu_bg_sogo;
                else
                    tmpDrawableId = resource_menu_bg_free;
				holder.mainLayout.setBackgroundResource(tmpDrawableId);
			}
			String name = displayMenu.getTitle();
			// ユーザー情報が設定されていない場合を排除する
            if (user.hasSelfProfile()) {
			    // The placeholders are replaced by the nickname and age only when a self profile
			    // exists; otherwise the title is shown as it is.
			    name = name.replaceAll("\\$%INAME%\\$", Matcher.quoteReplacement(user.getSelfProfile().getNickname()));
			    // The age is inserted as plain digits. The nickname above is passed through
			    // quoteReplacement so that $ or \ in it is copied literally.
			    name = name.replaceAll("\\$%IAGE%\\$", Integer.toString(user.getSelfProfile().getAge()));
			}
			holder.titleTextView.setText(name);
		} else {
			// ラベルを表示する。
			holder.menuLabel.setVisibility(View.VISIBLE);
			holder.titleTextView.setVisibility(View.GONE);
            int tmpDrawableId = 0;
			// Example: "category_aisyo" selects the category_txt_aisyo label. A header containing
			// none of the three keys keeps id 0, which leaves the label with no image.
			if(menuListStr.get(position).contains("renai")){
				tmpDrawableId = resource_category_txt_deai;
			} else if(menuListStr.get(position).contains("aisyo")){
                tmpDrawableId = resource_category_txt_aisyo;
			} else if(menuListStr.get(position).contains("jinsei")){
                tmpDrawableId = resource_category_txt_sogo;
            }
            holder.menuLabel.setImageResource(tmpDrawableId);
            // The background is cleared so that a reused menu row does not carry its category
            // background into a header.
            holder.mainLayout.setBackgroundResource(0);
		}
		return view;
	}

	/**
	 * Caches the row layout, label image and title views of one inflated menu_list_row.
	 */
	static class ViewHolder {
		RelativeLayout mainLayout ;
		ImageView menuLabel ;
		TextView titleTextView ;
		public ViewHolder(View v) {
			mainLayout = v.findViewById(R.id.menu_list_row_layout);
			menuLabel = v.findViewById(R.id.menu_list_label);
			titleTextView = v.findViewById(R.id.menu_list_row_title);
		}
	}

}
