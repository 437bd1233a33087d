/*
 * Shows each FortuneResult as a layout_history_item row. The row holds the fortune date, the
 * nicknames of the people involved and the title of the menu used, with a background chosen from
 * that menu's category. Background drawable ids are resolved by name once in the constructor and
 * reused for every row. getView looks up the Menu by the result's menu id and fills the nickname
 * and age placeholders in its title from the user's self profile when one exists.
 */
package jp.co.bravazo.android.fortune_lib.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;

import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_lib.json.menu.Menu;
import jp.co.bravazo.android.fortune_lib.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_lib.util.StringUtility;
import jp.co.bravazo.android.ipob00.R;

public class HistoryAdapter extends BaseAdapter {


    private static final String TAG = HistoryAdapter.class.getSimpleName();
    private List<FortuneResult> results;
    private MenuJsonBean menus;
    private UserJsonBean user;
    private LayoutInflater inflater;
    private int resource_menu_bg_deai;
    private int resource_menu_bg_aisyo;
    private int resource_menu_bg_sogo;
    private int resource_menu_bg_free;

    public HistoryAdapter(Context context, List<FortuneResult> results, MenuJsonBean menus, UserJsonBean user) {
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when the app package has no drawable with that name.
        // setBackgroundResource(0) then removes the background instead of failing.
        resource_menu_bg_deai = context.getResources().getIdentifier("menu_bg_deai", "drawable", packageName);
        resource_menu_bg_aisyo = context.getResources().getIdentifier("menu_bg_aisyo", "drawable", packageName);
        resource_menu_bg_sogo = context.getResources().getIdentifier("menu_bg_sogo", "drawable", packageName);
        resource_menu_bg_free = context.getResources().getIdentifier("menu_bg_free", "drawable", packageName);

        this.results = results;
        this.menus = menus;
        this.user = user;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView != null && convertView.getTag() instanceof MenuListAdapter.ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.layout_history_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        FortuneResult result = results.get(position);

        // The label and the date string are joined with no separator, giving 【鑑定日時】 directly
        // followed by the date text.
        String fortuneDateText = StringUtility.append("【鑑定日時】", result.getFortuneDateStr());
        holder.historyFortuneDateText.setText(fortuneDateText);

        // The self profile of each result must be non-null, while the partner profile is optional.
        // With both, the text reads "【あなた】A 【あの人】B"; without a partner, only "【あなた】A".
        String tmpPersonDataText = StringUtility.append("【あなた】", result.getiProfile().getNickname());

        if (result.getyProfile() != null)
            tmpPersonDataText = StringUtility.append(tmpPersonDataText, " 【あの人】", result.getyProfile().getNickname());

        holder.historyPersonDataText.setText(tmpPersonDataText);


        Menu menu = menus.getMenuFromCode(result.getMenuId());

        // The category is tested for renai, aisyo and jinsei in that order, and the first match
        // wins. Any other category gets the free background. A null category leaves the row's
        // background as it was.
        if (menu.getCategory() != null){
            int tmpDrawableId = 0;
            if (menu.getCategory().contains("renai"))
                tmpDrawableId = resource_menu_bg_deai;
            else if (menu.getCategory().contains("aisyo"))
                tmpDrawableId = resource_menu_bg_aisyo;
            else if (menu.getCategory().contains("jinsei"))
                tmpDrawableId = resource_menu_bg_sogo;
            else
                tmpDrawableId = resource_menu_bg_free;
            holder.parentView.setBackgroundResource(tmpDrawableId);
        }

        String name = menu.getTitle();
        if (user.hasSelfProfile()) {
            // Matcher.quoteReplacement keeps any $ or \ in the nickname literal. The age is an int
            // rendered as digits, so it needs no quoting.
            name = name.replaceAll("\\$%INAME%\\$", Matcher.quoteReplacement(user.getSelfProfile().getNickname()));
            name = name.replaceAll("\\$%IAGE%\\$", Integer.toString(user.getSelfProfile().getAge()));
        }
        holder.titleTextView.setText(name);
        return convertView;
    }

    static class ViewHolder {
        View parentView;
        TextView historyFortuneDateText;
        TextView historyPersonDataText;
        TextView titleTextView;

        public ViewHolder(View view) {
            historyFortuneDateText = view.findViewById(R.id.history_fortune_date);
            historyPersonDataText = view.findViewById(R.id.history_person_data);
            // The title view is looked up inside parentView, the same view whose background is set
            // from the menu category.
            parentView = view.findViewById(R.id.history_menu_title);
            titleTextView = parentView.findViewById(R.id.menu_list_row_title);
        }
    }
}
