/*
 * Lists published fortune menus under three category headers. After the activity is created it
 * reads the MenuJsonBean from BaseFragment. If no menus exist, it shows an error dialog whose
 * button pops the back stack. Otherwise it builds one flat list of strings that mixes header
 * markers and menu codes, and hands it to MenuListAdapter. Tapping a menu code opens that menu's
 * detail screen; tapping a header does nothing.
 */
package jp.co.bravazo.android.fortune_lib.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_lib.constants.FragmentConstants.BackStackTag;
import jp.co.bravazo.android.fortune_lib.json.menu.Menu;
import jp.co.bravazo.android.fortune_lib.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_lib.util.Define;
import jp.co.bravazo.android.fortune_lib.view.adapter.MenuListAdapter;
import jp.co.bravazo.android.fortune_lib.view.dialog.MessageDialogFragment;
import jp.co.bravazo.android.ipob00.R;

public class MenuListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = MenuListFragment.class.getSimpleName();

	/**
	 * Identifies the empty-menu dialog in onDialogButtonClick.
	 */
	private static final int DIALOG_ID_EMPTY_MENU  = 2000;

	@Override
	protected View afterOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu_list, null);
		return view;
	}

	@Override
	protected void afterOnActivityCreated(Bundle savedInstanceState) {
		super.afterOnActivityCreated(savedInstanceState);
		initFragment();
	}

	private void initFragment() {
		MenuJsonBean menu = super.getMenu();

		// Only getMenus() is checked for emptiness; the rows themselves come from the three
		// per-category lists in createMenuListStr.
		if(menu.getMenus().size() == 0){
			// メニューリストが存在しない場合
			showMenuEmptyDialog();
		}else{
			// 公開されているメニュー項目を列挙する。
			List<String> menuListStr = createMenuListStr(menu);
			MenuListAdapter menuListAdapter = new MenuListAdapter(getContext(), menuListStr, getMenu(), getUser());
			// Looked up through the activity, which is why this runs from afterOnActivityCreated
			// rather than while the view is created.
			ListView lvMenuList = getActivity().findViewById(R.id.listview_menu_list);
			lvMenuList.setAdapter(menuListAdapter);
			lvMenuList.setOnItemClickListener(this);
		}
	}

	/**
	 * Flattens the three categories into one list, each starting with a marker string. Example:
	 * renai menus A and B, no aisyo menus and jinsei menu C give category_renai, A, B,
	 * category_aisyo, category_jinsei, C. A marker is added even when its category is empty.
	 */
	private List<String> createMenuListStr(MenuJsonBean menuList) {
		List<String> menuListStr = new ArrayList<>();

		// 恋愛関連
		menuListStr.add("category_renai");
		List<Menu> tmpMenu = menuList.getMenuListRenai();
		for(int i = 0, size = tmpMenu.size(); i < size; i++){
			menuListStr.add(tmpMenu.get(i).getCode());
		}

		// 愛称関連
		menuListStr.add("category_aisyo");
		tmpMenu = menuList.getMenuListAisyo();
		for(int i = 0, size = tmpMenu.size(); i < size; i++){
			menuListStr.add(tmpMenu.get(i).getCode());
		}

		// 人生関連
		menuListStr.add("category_jinsei");
		tmpMenu = menuList.getMenuListJinsei();
		for(int i = 0, size = tmpMenu.size(); i < size; i++){
			menuListStr.add(tmpMenu.get(i).getCode());
		}
		return menuListStr;
	}

	private void showMenuEmptyDialog() {
		String title = "エラー";
		String msg = "公開されているメニューが見つかりませんでした。";
		MessageDialogFragment dialog = MessageDialogFragment.newInstance(title, msg, true, DIALOG_ID_EMPTY_MENU, this.getMainActivity());
		dialog.show(getFragmentManager(), null);
	}

	@Override
	public int getDisplayId() {
		return Define.DISPLAY_MENU_LIST;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final String logTag = TAG.concat("#onItemClick");
		Log.d(logTag, "start onItemClick");

		MenuListAdapter adapter = (MenuListAdapter) parent.getAdapter();
		String item = (String) adapter.getItem(position);

		// Header rows are recognised by the category_ substring, so any code containing it would
		// not navigate; for menu codes the detail screen opens with an empty second argument and
		// the STACK_TAG_MENU_LIST back stack tag.
		if (!item.contains("category_")) {
			// 画面遷移
			getMainActivity().startFortuneDetailFragment(
					item,
					"",
					BackStackTag.STACK_TAG_MENU_LIST
			);
		}
		Log.d(logTag, "end onItemClick");
	}

	@Override
	public boolean onDialogButtonClick(DialogFragment dialogFragment, DialogInterface dialog, int which, int dialogId) {
		boolean ret = false;
		// Any button on the empty-menu dialog pops the back stack, and true is returned for it;
		// other dialog ids return false.
		if (dialogId == DIALOG_ID_EMPTY_MENU) {
			super.popBackStack();
			ret = true;
		}
		return ret;
	}
}
