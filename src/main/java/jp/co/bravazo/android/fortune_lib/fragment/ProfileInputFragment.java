package jp.co.bravazo.android.fortune_lib.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import jp.co.bravazo.android.fortune_lib.constants.FileNameConstants;
import jp.co.bravazo.android.fortune_lib.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.model.config.FortuneConfigManager;
import jp.co.bravazo.android.fortune_lib.model.config.FortuneConfigValueObject;
import jp.co.bravazo.android.fortune_lib.model.fragment.ProfileInputLogic;
import jp.co.bravazo.android.fortune_lib.model.thread.UpdateProfileThread;
import jp.co.bravazo.android.fortune_lib.util.Blood;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.Define;
import jp.co.bravazo.android.fortune_lib.util.FirebaseManager;
import jp.co.bravazo.android.fortune_lib.util.Places;
import jp.co.bravazo.android.fortune_lib.util.BravazoServerException;
import jp.co.bravazo.android.fortune_lib.util.StringUtility;
import jp.co.bravazo.android.fortune_lib.util.UserUtility;
import jp.co.bravazo.android.fortune_lib.util.Utility;
import jp.co.bravazo.android.fortune_lib.util.ViewUtility;
import jp.co.bravazo.android.fortune_lib.util.YahooMobileinsightManager;
import jp.co.bravazo.android.fortune_lib.util.validate.InputValidator.ValidateCode;
import jp.co.bravazo.android.fortune_lib.view.dialog.MessageDialogFragment;
import jp.co.bravazo.android.fortune_lib.view.dialog.ProgressDialogFragment;
import jp.co.bravazo.android.ipob00.R;

import org.json.JSONObject;

/**
 * Acts as its own focus listener for the text inputs, which raises or hides the soft keyboard, and
 * as the finish listener handed to UpdateProfileThread.
 */
public class ProfileInputFragment extends BaseFragment implements View.OnFocusChangeListener,
		UpdateProfileThread.OnUpdateProfileFinishListner {

	/**
	 * Dialog ID of the error dialogs.
	 */
	private static final int DIALOG_ID_ALART_MESSAGE = 100;

	/**
	 * 進捗の最大数
	 */
	private static final int PROGRESS_MAX = 100;

	/**
	 * Shared by showUpdateProgressDialog and dismissUpdateProgressDialog; the dismiss side finds
	 * the dialog through this tag, so both must use the same value.
	 */
	public static final String DIALOG_TAG_UPDATE_PROFILE_PROGRESS = "DIALOG_TAG_UPDATE_PROFILE_PROGRESS";

	/**
	 * タグ
	 */
	private static final String TAG = ProfileInputFragment.class.getSimpleName();

	/**
	 * アナリティクス ページコード
	 */
	private static final String GA_PAGE_CODE = "プロフィール入力・更新";

	/**
	 * インプットモードのキー
	 */
	private static final String KEY_PROFILE_EDIT_MODE = "profile_edit_mode";

	/**
	 * インプットモードの値:新規登録
	 */
	private static final String INPUT_MODE_CREATE = "create";

	/**
	 * インプットモードの値:更新
	 */
	private static final String INPUT_MODE_UPDATE = "update";

	/**
	 * 入力対象のキー
	 */
	private static final String INPUT_TARGET_KEY = "key";

	/**
	 * 入力対象のプロフィールキーの値:本人
	 */
	private static final String INPUT_TARGET_I = "I";

	/**
	 * 入力対象のプロフィールキーの値:相手
	 */
	private static final String INPUT_TARGET_Y = "Y";

	/**
	 * 入力対象のキー
	 */
	private static final String KEY_PROFILE_TARGET = "profile_target";

	/**
	 * プロファイルキー
	 */
	private static final String KEY_PROFILE_KEY = "profile_key";

	/**
	 * プロファイルID
	 */
	private static final String KEY_PROFILE_ID = "profile_id";

	/**
	 * メニューコード
	 */
	private static final String KEY_MENU_CODE = "menu_code";

	/**
	 * アラートメッセージ表示フラグのキー
	 */
	private static final String KEY_IS_SHOW_ALART = "KEY_IS_SHOW_ALART";

	/**
	 * プロフィール項目の名前
	 * : ニックネーム
	 */
	private static final String PROFILE_ITEM_NICKNAME = "ニックネーム";

	/**
	 * プロフィール項目の名前
	 * : 姓
	 */
	private static final String PROFILE_ITEM_SEI_KANJI = "姓";

	/**
	 * プロフィール項目の名前
	 * : 名
	 */
	private static final String PROFILE_ITEM_MEI_KANJI = "名";

	/**
	 * プロフィール項目の名前
	 * : せい
	 */
	private static final String PROFILE_ITEM_SEI_KANA = "せい";

	/**
	 * プロフィール項目の名前
	 * : めい
	 */
	private static final String PROFILE_ITEM_MEI_KANA = "めい";

	/**
	 * プロフィール項目の名前
	 * : 生年月日
	 */
	private static final String PROFILE_ITEM_BIRTHDAY = "生年月日";

	/**
	 * プロフィール項目の名前
	 * : 出生時刻
	 */
	private static final String PROFILE_ITEM_BIRTHTIME = "出生時刻";

	/**
	 * プロフィール項目の名前
	 * : 出生地
	 */
	private static final String PROFILE_ITEM_BIRTHPLACE = "出生地";

	/**
	 * プロフィール項目の名前
	 * : 血液型
	 */
	private static final String PROFILE_ITEM_BLOOD = "血液型";

	/**
	 * プロフィール項目の名前
	 * : 性別
	 */
	private static final String PROFILE_ITEM_SEX = "性別";

	/**
	 * 設定情報
	 */
	private FortuneConfigValueObject configVo = null;
	/**
	 * validateInput uses this manager directly, with isSelf, to decide which items to check.
	 * configVo is built from it in afterOnCreateView and decides which items are shown and saved.
	 */
	private FortuneConfigManager fcm = null;
	/**
	 * プロファイルデータ
	 */
	private ProfileJsonBean profile = null;

	/**
	 * インプットのモード
	 */
	private String inputMode = "";

	/**
	 * 入力対象
	 */
	private boolean isSelf = false;

	/**
	 * プロファイルID
	 */
	private String profileId = "";

	/**
	 * プロファイルキー
	 */
	private String profileKey = "";

	/**
	 * メニューコード
	 */
	private String menuCode = "";

	/**
	 * ニックネームの入力項目
	 */
	private LinearLayout nicknameLayout = null;

	/**
	 * 姓(漢字)の入力項目
	 */
	private LinearLayout seiKanjiLayout = null;

	/**
	 * 名(漢字)の入力項目
	 */
	private LinearLayout meiKanjiLayout = null;

	/**
	 * 姓(カナ)の入力項目
	 */
	private LinearLayout seiKanaLayout = null;

	/**
	 * 名(カナ)の入力項目
	 */
	private LinearLayout meiKanaLayout = null;

	/**
	 * 生年月日の入力項目
	 */
	private LinearLayout birthdayLayout = null;

	/**
	 * 出生時刻の入力項目
	 */
	private LinearLayout birthtimeLayout = null;

	/**
	 * 出生地の入力項目
	 */
	private LinearLayout birthplaceLayout = null;

	/**
	 * 血液型の入力項目
	 */
	private LinearLayout bloodtypeLayout = null;

	/**
	 * 性別の入力項目
	 */
	private LinearLayout sexLayout = null;

	/**
	 * ニックネーム入力EditText
	 */
	private EditText etNickname = null;

	/**
	 * 姓(漢字)入力EditText
	 */
	private EditText etSeiKanji = null;

	/**
	 * 名(漢字)入力EditText
	 */
	private EditText etMeiKanji = null;

	/**
	 * 姓(カナ)入力EditText
	 */
	private EditText etSeiKana = null;

	/**
	 * 名(カナ)入力EditText
	 */
	private EditText etMeiKana = null;

	/**
	 * 生年月日入力EditText
	 */
	private EditText etBirthday = null;

	/**
	 * 出生時刻入力EditText
	 */
	private EditText etBirthtime = null;

	/**
	 * 出生地入力EditText
	 */
	private EditText etBirthplace = null;

	/**
	 * 血液型入力EditText
	 */
	private EditText etBlood = null;

	/**
	 * 性別のラジオグループ
	 */
	private RadioGroup rgGender = null;

	/**
	 * 時刻不明ボタン
	 */
	private Button btnBirthtime = null;

	/**
	 * 出生地不明・海外ボタン
	 */
	private Button btnBirthplace = null;

	/**
	 * 誕生日の日付を選択した際に格納するホルダー
	 */
	private String pickerBirthdayString = null;

	/**
	 * 出生時刻を選択した際に格納するホルダー
	 */
	private String pickerBirthtimeString = null;

	/**
	 * 入力OKボタン
	 */
	private Button btnProfileInputOk = null;

	/**
	 * 出生地の選択位置を記憶するホルダー
	 */
	private int birthPlaceIndex = 0;

	/**
	 * 血液型の選択位置を記憶するホルダー
	 */
	private int bloodIndex = 0;

	/**
	 * ロジック
	 */
	private ProfileInputLogic logic = new ProfileInputLogic();

	/**
	 * プロフィール入力画面(新規自分)を生成する
	 *
	 * @return プロフィール入力画面(新規自分)
	 */
	public static ProfileInputFragment newCreateIInstance() {
		// No alert flag is stored, so afterOnActivityCreated reads the default false and shows no
		// dialog for a new self profile.
		ProfileInputFragment f = new ProfileInputFragment();
		Bundle data = new Bundle();
		data.putString(KEY_PROFILE_EDIT_MODE, INPUT_MODE_CREATE);
		data.putString(KEY_PROFILE_TARGET, INPUT_TARGET_I);
		f.setArguments(data);
		return f;
	}

	/**
	 * プロフィール入力画面(更新自分)を生成する
	 *
	 * @param isShowAlart アラートを表示するか
	 * @return プロフィール入力画面(更新自分)
	 */
	public static ProfileInputFragment newUpdateIInstance(boolean isShowAlart) {
		// Update mode makes initProfileData load the self profile from local user data, so the
		// form opens prefilled.
		ProfileInputFragment f = new ProfileInputFragment();
		Bundle data = new Bundle();
		data.putString(KEY_PROFILE_EDIT_MODE, INPUT_MODE_UPDATE);
		data.putString(KEY_PROFILE_TARGET, INPUT_TARGET_I);
		data.putBoolean(KEY_IS_SHOW_ALART, isShowAlart);
		f.setArguments(data);
		return f;
	}

	/**
	 * プロフィール入力画面(新規相手)を生成する
	 *
	 * @return プロフィール入力画面(新規相手)
	 */
	public static ProfileInputFragment newCreateYInstance(boolean isShowAlart) {
		// Create mode leaves profile null in initProfileData, so saveProfile later builds a fresh
		// bean for this partner entry.
		ProfileInputFragment f = new ProfileInputFragment();
		Bundle data = new Bundle();
		data.putString(KEY_PROFILE_EDIT_MODE, INPUT_MODE_CREATE);
		data.putString(KEY_PROFILE_TARGET, INPUT_TARGET_Y);
		data.putBoolean(KEY_IS_SHOW_ALART, isShowAlart);
		f.setArguments(data);
		return f;
	}

	/**
	 * プロフィール入力画面(更新相手)を生成する
	 *
	 * @return プロフィール入力画面(更新相手)
	 */
	public static ProfileInputFragment newUpdateYInstance(boolean isShowAlart, String profileKey) {
		// This is the only factory that stores KEY_PROFILE_KEY. initProfileData reads it to choose
		// which partner profile to load. None of the factories store KEY_PROFILE_ID or
		// KEY_MENU_CODE, so Bundle.getString gives null for them unless the arguments are filled
		// some other way.
		ProfileInputFragment f = new ProfileInputFragment();
		Bundle data = new Bundle();
		data.putString(KEY_PROFILE_EDIT_MODE, INPUT_MODE_UPDATE);
		data.putString(KEY_PROFILE_TARGET, INPUT_TARGET_Y);
		data.putString(KEY_PROFILE_KEY, profileKey);
		data.putBoolean(KEY_IS_SHOW_ALART, isShowAlart);
		f.setArguments(data);
		return f;
	}

	@Override
	protected void afterOnActivityCreated(Bundle savedInstanceState) {
		super.afterOnActivityCreated(savedInstanceState);
		// アラートフラグがあるか
		boolean isShowAlart = getArguments().getBoolean(KEY_IS_SHOW_ALART, false);
		// A missing target defaults to empty, so the equals checks below cannot throw.
		String target = getArguments().getString(KEY_PROFILE_TARGET, "");
		if (isShowAlart) {
			String title = null;
			String mes = null;
			if (target.equals(INPUT_TARGET_I)) {
				title = "確認";
				mes = "占いの必要な本人の情報を登録してください。";
			} else if (target.equals(INPUT_TARGET_Y)) {
				title = "相性占いです";
				mes = "占いの必要な相手の情報を登録してください。";
			}
			// createErrorDialog marks the dialog non-cancelable, so the user has to press its
			// button to close it.
			MessageDialogFragment dialogFragment = createErrorDialog(title, mes);
			dialogFragment.show(getFragmentManager(), null);
		}
	}

	@Override
	protected View afterOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// レイアウト生成
		View view = inflater.inflate(R.layout.fragment_profile_input, null);

		// 画面表示をトラッキングする
		FirebaseManager.getInstance(getContext()).trackScreenView(GA_PAGE_CODE);

		// Setup order matters here. Mode and isSelf must be read before configVo and
		// initProfileData use them. initProfileData must run before initProfileItem so that the
		// fields can be prefilled. initLayoutItem must find every view before any init method
		// touches them.
		fcm = FortuneConfigManager.getInstance(getActivity());
		// プロフィールの入力モード
		inputMode = getArguments().getString(KEY_PROFILE_EDIT_MODE);
		// 入力対象
		if (getArguments().getString(KEY_PROFILE_TARGET).equals(INPUT_TARGET_I)) {
			// isSelf picks the self or partner side of the config, the length-limit resources and
			// the validation rules everywhere else in the class.
			isSelf = true;
		} else if (getArguments().getString(KEY_PROFILE_TARGET).equals(INPUT_TARGET_Y)) {
			isSelf = false;
		}

		// 設定情報を保持
		configVo = new FortuneConfigValueObject(fcm, isSelf);
		// プロフィールID
		profileId = getArguments().getString(KEY_PROFILE_ID);
		// メニューコード
		menuCode = getArguments().getString(KEY_MENU_CODE);

		// プロフィールデータの初期化
		initProfileData();

		// レイアウト項目を初期化
		initLayoutItem(view);
		// プロフィールの項目を初期化
		initProfileItem();

		// 入力OKボタンの初期化
		btnProfileInputOk = view.findViewById(R.id.btn_profile_input_ok);
		// Only clicks that ViewUtility.isClickEvent accepts reach onProfileInputOkClick, which may
		// start a network thread and open a progress dialog.
		btnProfileInputOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ViewUtility.isClickEvent()) {
					onProfileInputOkClick(v);
				}
			}
		});

		return view;
	}

	/**
	 * プロフィールを保存する
	 */
	private void saveProfile() {
		// プロフィール情報を初期化
		if (profile == null) {
			// profile is null in create mode, or in update mode when loading failed. A new bean is
			// then created and given the key "self" before the form values are copied in.
			profile = new ProfileJsonBean();
			profile.setProfileKey("self");
		}
		// ニックネーム
		profile.setNickname(etNickname.getText().toString());
		// 姓(漢字)
		if (configVo.isUseSeiKanji()) {
			profile.setLastNameKanji(etSeiKanji.getText().toString());
		}
		// 名(漢字)
		if (configVo.isUseMeiKanji()) {
			profile.setFirstNameKanji(etMeiKanji.getText().toString());
		}
		// 姓(カナ)
		if (configVo.isUseSeiKana()) {
			profile.setLastNameKana(etSeiKana.getText().toString());
		}
		// 名(カナ)
		if (configVo.isUseMeiKana()) {
			profile.setFirstNameKana(etMeiKana.getText().toString());
		}
		// 生年月日
		if (configVo.isUseBirthday()) {
			// Copies the picker holder, not the text box, so the stored value is the yyyyMMdd
			// string set by the date picker or by the prefill.
			profile.setBirthDate(pickerBirthdayString);
		}
		// 出生時刻
		if (configVo.isUseBirthTime()) {
			// The holder contains HHmm from the time picker, or "9999" after the unknown-time
			// button was pressed.
			profile.setBirthTime(pickerBirthtimeString);
		}
		// 出生地
		if (configVo.isUseBirthPlace()) {
			String birthPlace = etBirthplace.getText().toString();
			String p_num = "";
			// The unknown/overseas label is not looked up in Places; it is stored as code "99",
			// the same code initBirthPlace turns back into this label.
			if (birthPlace.equals("不明・海外")) {
				p_num = "99";
			} else {
				p_num = Places.getNumberByName(birthPlace);
			}
			profile.setBirthPlace(p_num);
		}
		// 性別
		if (configVo.isUseSex()) {
			// The checked button is found by its id in the radio group. Its label decides the
			// stored value: 男性 gives 0 and 女性 gives 1, and any other label leaves the bean's
			// previous sex unchanged. saveProfile is only reached after validateInput returned
			// SUCCESS.
			RadioButton rButton = sexLayout.findViewById(rgGender.getCheckedRadioButtonId());
			if (rButton.getText().equals("男性")) {
				profile.setSex(0);
			} else if (rButton.getText().equals("女性")) {
				profile.setSex(1);
			}
		}
		// 血液型
		if (configVo.isUseBloodType()) {
			// The displayed name is mapped back to a number string and parsed, so a code such as
			// "03" is stored as 3. initBloodType adds the leading zero again when it prefills.
			String b_type = Blood.getNumberByName(etBlood.getText().toString());
			profile.setBloodType(Integer.parseInt(b_type));
		}
	}

	/**
	 * プロフィールデータの初期化を行う
	 */
	private void initProfileData() {

		// Create mode starts with no profile. Update mode reads the local user bean and takes
		// either the self profile or the partner profile for the key in the arguments.
		if (inputMode.equals(INPUT_MODE_CREATE)) {
			// 新規登録モードの場合はnullにする
			profile = null;

		} else if (inputMode.equals(INPUT_MODE_UPDATE)) {
			// 更新モードの場合はローカルデータから読み込みを行う

			try {
				UserJsonBean user = UserUtility.createUserBean(getContext());
				if (isSelf) {
					profile = user.getSelfProfile();
				} else {
					profileKey = getArguments().getString(KEY_PROFILE_KEY);
					profile = user.getPartnerProfile(profileKey);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while reading local user data is logged and treated as no profile.
				// The form then opens empty, and saving builds a new bean with the key "self".
				Log.e("", "プロフィール読み込みでエラー", e);
				profile = null;
			}
		}
	}

	/**
	 * レイアウト項目の初期化を行う
	 * @param view View
	 */
	private void initLayoutItem(View view) {

		// リニアレイアウトを取得
		nicknameLayout = view.findViewById(R.id.profile_nickname_area);
		seiKanjiLayout = view.findViewById(R.id.profile_sei_kanji_area);
		meiKanjiLayout = view.findViewById(R.id.profile_mei_kanji_area);
		seiKanaLayout = view.findViewById(R.id.profile_sei_kana_area);
		meiKanaLayout = view.findViewById(R.id.profile_mei_kana_area);
		birthdayLayout = view.findViewById(R.id.profile_birthday_area);
		birthtimeLayout = view.findViewById(R.id.profile_birthtime_area);
		birthplaceLayout = view.findViewById(R.id.profile_birthplace_area);
		bloodtypeLayout = view.findViewById(R.id.profile_bloodtype_area);
		sexLayout = view.findViewById(R.id.profile_sex_area);

		// 各項目の要素を取得
		etNickname = nicknameLayout.findViewById(R.id.nickname);
		etSeiKanji = seiKanjiLayout.findViewById(R.id.sei_kanji);
		etMeiKanji = meiKanjiLayout.findViewById(R.id.mei_kanji);
		etSeiKana = seiKanaLayout.findViewById(R.id.sei_kana);
		etMeiKana = meiKanaLayout.findViewById(R.id.mei_kana);
		etBirthday = birthdayLayout.findViewById(R.id.birth_date);
		etBirthtime = birthtimeLayout.findViewById(R.id.birth_time);
		etBirthplace = birthplaceLayout.findViewById(R.id.birth_place);
		etBlood = bloodtypeLayout.findViewById(R.id.blood_type);
		rgGender = sexLayout.findViewById(R.id.gender);

		btnBirthtime = birthtimeLayout.findViewById(R.id.time_unknown);
		btnBirthplace = birthplaceLayout.findViewById(R.id.place_other);

		// ニックネーム以外の各項目を表示しない
		seiKanjiLayout.setVisibility(View.GONE);
		meiKanjiLayout.setVisibility(View.GONE);
		seiKanaLayout.setVisibility(View.GONE);
		meiKanaLayout.setVisibility(View.GONE);
		birthdayLayout.setVisibility(View.GONE);
		birthtimeLayout.setVisibility(View.GONE);
		birthplaceLayout.setVisibility(View.GONE);
		bloodtypeLayout.setVisibility(View.GONE);
		sexLayout.setVisibility(View.GONE);
	}

	/**
	 * 各プロフィールアイテムを初期化する
	 */
	private void initProfileItem() {
		// ニックネーム
		initNickName();

		// 姓(漢字)
		if (configVo.isUseSeiKanji()) {
			// Each init runs only when its item is enabled, so disabled items get no listeners, no
			// titles and no prefilled values.
			initSeiKanji();
		}

		// 名(漢字)
		if (configVo.isUseMeiKanji()) {
			initMeiKanji();
		}

		// 姓(カナ)
		if (configVo.isUseSeiKana()) {
			initSeiKana();
		}

		// 名(カナ)
		if (configVo.isUseMeiKana()) {
			initMeiKana();
		}

		// 生年月日
		if (configVo.isUseBirthday()) {
			initBirthday();
		}

		// 出生時刻
		if (configVo.isUseBirthTime()) {
			initBirthTime();
		}

		// 出生地
		if (configVo.isUseBirthPlace()) {
			initBirthPlace();
		}

		// 血液型
		if (configVo.isUseBloodType()) {
			initBloodType();
		}

		// 性別
		if (configVo.isUseSex()) {
			initSex();
		}

	}

	/**
	 * ニックネームの初期化処理
	 */
	private void initNickName() {

		nicknameLayout.setVisibility(View.VISIBLE);

		TextView tvNickname = nicknameLayout.findViewById(R.id.tv_nickname);
		tvNickname.setText(createProfileTitle(PROFILE_ITEM_NICKNAME));

		etNickname.setHint(createEditTextHint(PROFILE_ITEM_NICKNAME));
		// Registers this fragment as focus listener so that onFocusChange raises or hides the
		// keyboard. The four name inputs are registered the same way.
		etNickname.setOnFocusChangeListener(this);

		// Prefill needs both update mode and a loaded profile; every init method uses this same
		// guard.
		if (isInputTypeUpdate() && profile != null) {
			etNickname.setText(profile.getNickname());
		}
	}

	/**
	 * 姓(漢字)の初期化処理
	 */
	private void initSeiKanji() {

		seiKanjiLayout.setVisibility(View.VISIBLE);

		TextView tvSeiKanji = seiKanjiLayout.findViewById(R.id.tv_sei_kanji);
		tvSeiKanji.setText(createProfileTitle(PROFILE_ITEM_SEI_KANJI));

		etSeiKanji.setHint(createEditTextHint(PROFILE_ITEM_SEI_KANJI));
		etSeiKanji.setOnFocusChangeListener(this);

		if (isInputTypeUpdate() && profile != null) {
			etSeiKanji.setText(profile.getLastNameKanji());
		}
	}

	/**
	 * 名(漢字)の初期化処理
	 */
	private void initMeiKanji() {

		meiKanjiLayout.setVisibility(View.VISIBLE);

		TextView tvMeiKanji = meiKanjiLayout.findViewById(R.id.tv_mei_kanji);
		tvMeiKanji.setText(createProfileTitle(PROFILE_ITEM_MEI_KANJI));

		etMeiKanji.setHint(createEditTextHint(PROFILE_ITEM_MEI_KANJI));
		etMeiKanji.setOnFocusChangeListener(this);

		if (isInputTypeUpdate() && profile != null) {
			etMeiKanji.setText(profile.getFirstNameKanji());
		}
	}

	/**
	 * 姓(カナ)の初期化処理
	 */
	private void initSeiKana() {

		seiKanaLayout.setVisibility(View.VISIBLE);

		TextView tvSeiKana = seiKanaLayout.findViewById(R.id.tv_sei_kana);
		tvSeiKana.setText(createProfileTitle(PROFILE_ITEM_SEI_KANA));

		etSeiKana.setHint(createEditTextHint(PROFILE_ITEM_SEI_KANA));
		etSeiKana.setOnFocusChangeListener(this);

		if (isInputTypeUpdate() && profile != null) {
			etSeiKana.setText(profile.getLastNameKana());
		}
	}

	/**
	 * 名(カナ)の初期化処理
	 */
	private void initMeiKana() {

		meiKanaLayout.setVisibility(View.VISIBLE);

		TextView tvMeiKana = meiKanaLayout.findViewById(R.id.tv_mei_kana);
		tvMeiKana.setText(createProfileTitle(PROFILE_ITEM_MEI_KANA));

		etMeiKana.setHint(createEditTextHint(PROFILE_ITEM_MEI_KANA));
		etMeiKana.setOnFocusChangeListener(this);

		if (isInputTypeUpdate() && profile != null) {
			etMeiKana.setText(profile.getFirstNameKana());
		}
	}

	/**
	 * 生年月日の初期化処理
	 */
	private void initBirthday() {

		birthdayLayout.setVisibility(View.VISIBLE);

		TextView tvBirthday = birthdayLayout.findViewById(R.id.tv_birth_day);
		tvBirthday.setText(createProfileTitle(PROFILE_ITEM_BIRTHDAY));

		// The box opens the date picker when clicked instead of taking typed text. The chosen
		// value lives in pickerBirthdayString.
		etBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});

		if (isInputTypeUpdate() && profile != null) {
			// The stored date is yyyyMMdd, cut at 4, 6 and 8 into year, month and day. A month
			// part "03" is therefore shown as 03月, with its leading zero kept.
			pickerBirthdayString = profile.getBirthDate();
			if (pickerBirthdayString != null) {
				etBirthday.setText(pickerBirthdayString.substring(0, 4) + "年"
						+ pickerBirthdayString.substring(4, 6) + "月"
						+ pickerBirthdayString.substring(6, 8) + "日");
			}
		}
	}

	/**
	 * 出生時刻の初期化処理
	 */
	private void initBirthTime() {

		birthtimeLayout.setVisibility(View.VISIBLE);

		TextView tvBirthtime = birthtimeLayout.findViewById(R.id.tv_birth_time);
		tvBirthtime.setText(createProfileTitle(PROFILE_ITEM_BIRTHTIME));

		etBirthtime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});

		btnBirthtime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The unknown-time button stores the marker "9999". initBirthTime and
				// showTimePicker both read this marker as "no time".
				pickerBirthtimeString = "9999";
				etBirthtime.setText("時刻不明");
			}
		});

		if (isInputTypeUpdate() && profile != null) {
			pickerBirthtimeString = profile.getBirthTime();
			// A null or empty stored time leaves the box blank. Otherwise the HHmm value is split
			// into HH:mm, so "0905" shows as 09:05.
			if(!StringUtility.isNullOrEmpty(pickerBirthtimeString)) {
				if (pickerBirthtimeString.equals("9999")) {
					etBirthtime.setText("時刻不明");
				} else {
					etBirthtime.setText(pickerBirthtimeString.substring(0, 2) + ":"
							+ pickerBirthtimeString.substring(2, 4));
				}
			}
		}
	}

	/**
	 * 出生地の初期化処理
	 */
	private void initBirthPlace() {

		birthplaceLayout.setVisibility(View.VISIBLE);

		TextView tvBirthplace = birthplaceLayout.findViewById(R.id.tv_birth_place);
		tvBirthplace.setText(createProfileTitle(PROFILE_ITEM_BIRTHPLACE));

		etBirthplace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPlacePicker();
			}
		});

		btnBirthplace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choosing unknown/overseas resets the remembered list position to the first
				// entry. showPlacePicker recomputes the position from the displayed name whenever
				// that name is in the list.
				etBirthplace.setText("不明・海外");
				birthPlaceIndex = 0;
			}
		});

		if (isInputTypeUpdate() && profile != null) {
			if (!StringUtility.isNullOrEmpty(profile.getBirthPlace())) {
				if (profile.getBirthPlace().equals("99")) {
					etBirthplace.setText("不明・海外");
				} else {
					String placeNumber = profile.getBirthPlace();
					// Stored codes can lack a leading zero, so "7" becomes "07" before the Places
					// lookup.
					if (placeNumber.length() == 1) {
						placeNumber = "0" + placeNumber;
					}
					ArrayList<String> numberArrayList = Places.getNumberArrayList();
					birthPlaceIndex = numberArrayList.indexOf(Places.getNameByNumber(placeNumber));
					etBirthplace.setText(Places.getNameByNumber(placeNumber));
				}
			}
		}

	}

	/**
	 * 血液型の初期化を行う
	 */
	private void initBloodType() {

		bloodtypeLayout.setVisibility(View.VISIBLE);

		TextView tvBloodtype = bloodtypeLayout.findViewById(R.id.tv_blood);
		tvBloodtype.setText(createProfileTitle(PROFILE_ITEM_BLOOD));

		etBlood.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBloodPicker();
			}
		});

		// 更新の場合は値をセット
		if (isInputTypeUpdate() && profile != null) {
			// The int becomes a code by prefixing a zero, so 3 becomes "03". That code is located
			// in the Blood number list for the dialog position and mapped to its display name for
			// the box.
			String bloodType = String.valueOf(profile.getBloodType());
			bloodType = "0" + bloodType;
			ArrayList<String> bloodArrayList = Blood.getNumberArrayList();
			bloodIndex = bloodArrayList.indexOf(bloodType);
			etBlood.setText(Blood.getNameByNumber(bloodType));
		}
	}

	/**
	 * 性別の初期化を行う
	 */
	private void initSex() {

		sexLayout.setVisibility(View.VISIBLE);

		TextView tvSex = sexLayout.findViewById(R.id.tv_sex);
		tvSex.setText(createProfileTitle(PROFILE_ITEM_SEX));

		// 更新の場合は値をセット
		if (isInputTypeUpdate() && profile != null) {
			int sex = profile.getSex();
			// 0 checks the man button and 1 the woman button, the same mapping saveProfile uses.
			// Any other value checks nothing here.
			if (sex == 0) {
				rgGender.check(rgGender.findViewById(R.id.man).getId());
			} else if (sex == 1) {
				rgGender.check(rgGender.findViewById(R.id.woman).getId());
			}
		}
	}

	/**
	 * 項目名に必須サフィックスをつけた文字列を生成する
	 * @param itemName 項目名
	 * @return "項目名" + サフィックスの文字列
	 */
	private CharSequence createProfileTitle(String itemName) {
		// The span range is found with indexOf, so both spans cover exactly the ※必須 suffix and
		// leave the item name plain. The suffix is drawn in the profile comment style at 70% size.
		String displayItemStr = itemName + " ※必須";
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		spannableStringBuilder.append(displayItemStr);

		spannableStringBuilder.setSpan(
				new TextAppearanceSpan(getActivity(), R.style.profile_edittext_comment_style),
				displayItemStr.indexOf("※必須"),
				displayItemStr.indexOf("※必須") + "※必須".length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.setSpan(
				new RelativeSizeSpan(0.7f),
				displayItemStr.indexOf("※必須"),
				displayItemStr.indexOf("※必須") + "※必須".length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableStringBuilder;
	}

	/**
	 * Maximum lengths are read from string resources, split by self and partner, and parsed as
	 * ints, so each resource must hold digits. Only the nickname and the four name items have a
	 * limit; any other item name leaves charCount at 0. A resource value of "10" gives 全角10文字以内.
	 */
	private String createEditTextHint(String itemName) {
		int charCount = 0;
		if (itemName.equals(PROFILE_ITEM_NICKNAME)) {
			if (isSelf) {
				charCount = Integer.parseInt(getActivity().getString(R.string.self_max_nickname));
			} else {
				charCount = Integer.parseInt(getActivity().getString(R.string.partner_max_nickname));
			}
		}
		if (itemName.equals(PROFILE_ITEM_SEI_KANJI)) {
			if (isSelf) {
				charCount = Integer.parseInt(getActivity().getString(R.string.self_max_sei_kanji));
			} else {
				charCount = Integer.parseInt(getActivity().getString(R.string.partner_max_sei_kanji));
			}
		}
		if (itemName.equals(PROFILE_ITEM_MEI_KANJI)) {
			if (isSelf) {
				charCount = Integer.parseInt(getActivity().getString(R.string.self_max_mei_kanji));
			} else {
				charCount = Integer.parseInt(getActivity().getString(R.string.partner_max_mei_kanji));
			}
		}
		if (itemName.equals(PROFILE_ITEM_SEI_KANA)) {
			if (isSelf) {
				charCount = Integer.parseInt(getActivity().getString(R.string.self_max_sei_kana));
			} else {
				charCount = Integer.parseInt(getActivity().getString(R.string.partner_max_sei_kana));
			}
		}
		if (itemName.equals(PROFILE_ITEM_MEI_KANA)) {
			if (isSelf) {
				charCount = Integer.parseInt(getActivity().getString(R.string.self_max_mei_kana));
			} else {
				charCount = Integer.parseInt(getActivity().getString(R.string.partner_max_mei_kana));
			}
		}
		return "全角" + Integer.toString(charCount) + "文字以内";
	}

	/**
	 * Opens a date picker seeded from pickerBirthdayString. A chosen date is accepted only if it
	 * lies between 19010101 and today, compared as yyyyMMdd integers.
	 */
	public void showDatePicker() {

		final Calendar calendar = Calendar.getInstance();
		final int nowYear = calendar.get(Calendar.YEAR);
		// Calendar months are zero-based, hence the +1 for the comparison value and for the date
		// shown in the message.
		final int nowMonth = calendar.get(Calendar.MONTH) + 1;
		final int nowDay = calendar.get(Calendar.DATE);
		// Month and day are padded to two digits before joining, so month 3 and day 5 contribute
		// "0305" and the whole value stays comparable as a number.
		final int nowDate = Integer.parseInt(Integer.toString(nowYear) + String.format("%02d", nowMonth)
				+ String.format("%02d", nowDay));
		final String now = Integer.toString(nowYear) + "年" + Integer.toString(nowMonth)
				+ "月" + Integer.toString(nowDay) + "日";

		int year;
		int month;
		int day;

		// With no usable stored date, including the "99999999" marker, the dialog opens on year
		// 1975, zero-based month 6 and day 15.
		if (pickerBirthdayString == null || pickerBirthdayString.equals("")
				|| pickerBirthdayString.equals("99999999")) {
			year = 1975;
			month = 6;
			day = 15;
		} else {
			year = Integer.parseInt(pickerBirthdayString.substring(0, 4));
			// DatePickerDialog takes a zero-based month, so the stored month is reduced by one.
			month = Integer.parseInt(pickerBirthdayString.substring(4, 6)) - 1;
			day = Integer.parseInt(pickerBirthdayString.substring(6, 8));
		}
		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
										  int dayOfMonth) {

						// monthOfYear is zero-based, so +1 and two-digit padding produce a
						// yyyyMMdd int comparable with nowDate and with the lower bound 19010101.
						int inputDate = Integer.parseInt(Integer.toString(year)
								+ String.format("%02d", monthOfYear + 1) + String.format("%02d", dayOfMonth));

						String title;
						String message;
						// 今日より未来の日付を選択した場合
						if (nowDate < inputDate) {
							title = "エラー";
							message = "生年月日が大きすぎます。" + now + "以前に設定してください。";
							createErrorDialog(title, message).show(getFragmentManager(), null);
							return;
						}
						// 19010101より小さい値の場合
						else if (inputDate < 19010101) {
							title = "エラー";
							message = getActivity().getString(R.string.error_birth_date_too_small);
							createErrorDialog(title, message).show(getFragmentManager(), null);
							return;
						}

						// The display drops leading zeros in month and day, unlike the prefill in
						// initBirthday. The holder keeps the padded yyyyMMdd form.
						String displayDate = Integer.toString(year)
								+ "年" + Integer.toString(monthOfYear + 1)
								+ "月" + Integer.toString(dayOfMonth) + "日";
						etBirthday.setText(displayDate);
						pickerBirthdayString = Integer.toString(inputDate);
					}
				}, year, month, day);
		datePickerDialog.show();
	}

	public void showTimePicker() {
		int hourOfDay;
		int minute;
		boolean is24HourView = true;

		// 初期表示の時刻を設定する
		if (pickerBirthtimeString == null || pickerBirthtimeString.equals("") || pickerBirthtimeString.equals("9999")) {
			hourOfDay = 0;
			minute = 0;
		} else {
			hourOfDay = Integer.parseInt(pickerBirthtimeString.substring(0, 2));
			minute = Integer.parseInt(pickerBirthtimeString.substring(2, 4));
		}

		TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

						String inputHour = Integer.toString(hourOfDay);
						String inputMinute = Integer.toString(minute);
						if (inputHour.length() == 1) {
							inputHour = "0" + inputHour;
						}
						if (inputMinute.length() == 1) {
							inputMinute = "0" + inputMinute;
						}
						// Parsing to int drops leading zeros, so the block below pads back to four
						// digits. For example, 09 and 05 give 905, which becomes "0905", and 00:00
						// gives 0, which becomes "0000".
						int inputTime = Integer.parseInt(inputHour + inputMinute);

						String inputTimeDate;
						if (Integer.toString(inputTime).length() != 4) {
							String zeros = "";
							for (int i = 0; i < 4 - Integer.toString(inputTime).length(); i++) {
								zeros = zeros + "0";
							}
							inputTimeDate = zeros + Integer.toString(inputTime);
						} else {
							inputTimeDate = Integer.toString(inputTime);
						}

						String displayTime = inputHour + ":" + inputMinute;
						etBirthtime.setText(displayTime);
						// The holder gets the HHmm form that saveProfile and validateBirthtime
						// read, while the box shows HH:mm.
						pickerBirthtimeString = inputTimeDate;
					}
				}, hourOfDay, minute, is24HourView);
		timePickerDialog.show();
	}

	public void showPlacePicker() {
		final String[] placeNameList = Places.getNameList();

		// Matches the displayed name against the list so the dialog opens with it selected. If
		// nothing matches, the last remembered index stays.
		for (int i = 0; i < placeNameList.length; i++) {
			if (etBirthplace.getText().toString().equals(placeNameList[i])) {
				birthPlaceIndex = i;
				break;
			}
		}

		new AlertDialog.Builder(getActivity())
				.setTitle("都道府県の選択")
				.setSingleChoiceItems(placeNameList, birthPlaceIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Tapping an item only records the index; the box changes only when OK is
						// pressed.
						birthPlaceIndex = which;
					}
				})
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The box is written only for a non-negative index.
						if (birthPlaceIndex != -1) {
							etBirthplace.setText(placeNameList[birthPlaceIndex]);
							dialog.cancel();
						}
					}
				})
				.show();
	}

	public void showBloodPicker() {
		final String[] bloodNameList = Blood.getNameList();

		// Works like showPlacePicker. The shown blood name sets the start position, and bloodIndex
		// carries the tapped choice to the OK handler.
		for (int i = 0; i < bloodNameList.length; i++) {
			if (etBlood.getText().toString().equals(bloodNameList[i])) {
				bloodIndex = i;
				break;
			}
		}

		new AlertDialog.Builder(getActivity())
				.setTitle("血液型の選択")
				.setSingleChoiceItems(bloodNameList, bloodIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						bloodIndex = which;
					}
				})
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (bloodIndex != -1) {
							etBlood.setText(bloodNameList[bloodIndex]);
							dialog.cancel();
						}
					}
				})
				.show();
	}

	/**
	 * プロフィールの入力値を検証する
	 *
	 * @return 検証結果(1の場合は検証OK)
	 */
	private int validateInput() {
		// ニックネーム
		int result = logic.validateNickname(getResources(), etNickname.getText().toString(), isSelf);
		// The nickname is checked first, then each enabled item in a fixed order. The first
		// non-SUCCESS code is returned, so only one error is reported per press.
		if (result != ValidateCode.SUCCESS) {
			return result;
		}
		// 姓(漢字)
		if (fcm.isUseSeiKanji(isSelf)) {
			result = logic.validateLastNameKanji(getResources(), etSeiKanji.getText().toString(), isSelf);
			if (result != ValidateCode.SUCCESS) {
				return result;
			}
		}
		// 名(漢字)
		if (fcm.isUseMeiKanji(isSelf)) {
			result = logic.validateFirstNameKanji(getResources(), etMeiKanji.getText().toString(), isSelf);
			if (result != ValidateCode.SUCCESS) {
				return result;
			}
		}
		// 姓(カナ)
		if (fcm.isUseSeiKana(isSelf)) {
			result = logic.validateLastNameKana(getResources(), etSeiKana.getText().toString(), isSelf);
			if (result != ValidateCode.SUCCESS) {
				return result;
			}
		}
		// 名(カナ)
		if (fcm.isUseMeiKana(isSelf)) {
			result = logic.validateFirstNameKana(getResources(), etMeiKana.getText().toString(), isSelf);
			if (result != ValidateCode.SUCCESS) {
				return result;
			}
		}
		// 生年月日
		if (fcm.isUseBirthday(isSelf)) {
			// Birthday and birth time are validated from the picker holders, which stay null until
			// a value is picked or prefilled.
			result = logic.validateBirthday(pickerBirthdayString);
			if (result != ValidateCode.SUCCESS) {
				return result;
			}
		}
		// 生まれた時刻
		if (fcm.isUseBirthTime(isSelf)) {
			result = logic.validateBirthtime(pickerBirthtimeString);
			if (result != ValidateCode.SUCCESS) {
				return result;
			}
		}
		// 出生地
		if (fcm.isUseBirthPlace(isSelf)) {
			result = logic.validateBirthPlace(etBirthplace.getText().toString());
			if (result != ValidateCode.SUCCESS) {
				return result;
			}
		}
		// 性別
		if (fcm.isUseSex(isSelf)) {
			result = logic.validateSex(rgGender);
			if (result != ValidateCode.SUCCESS) {
				return result;
			}
		}
		// 血液型
		if (fcm.isUseBloodType(isSelf)) {
			result = logic.validateBloodType(etBlood.getText().toString());
			if (result != ValidateCode.SUCCESS) {
				return result;
			}
		}
		return ValidateCode.SUCCESS;
	}

	/**
	 * 入力値の検証エラーダイアログを表示する
	 *
	 * @param validateCode 検証エラーコード
	 */
	private void showValidateErrorDialog(int validateCode) {
		// タイトル
		String title = "エラー";
		// The message text is built by the logic object from the code and the self or partner
		// target.
		String message = logic.createValidateMessage(getResources(), validateCode, isSelf);
		MessageDialogFragment dialog = createErrorDialog(title, message);
		dialog.show(getFragmentManager(), "custom_dialog");
	}

	private MessageDialogFragment createErrorDialog(String title, String message) {
		MessageDialogFragment dialog = MessageDialogFragment.newInstance(title, message, false, DIALOG_ID_ALART_MESSAGE, null);
		// setCancelable(false) means back and outside taps do not close the dialog.
		dialog.setCancelable(false);
		return dialog;
	}
	@Override
	public void onFocusChange(View v, boolean hasForcus) {

		// Gaining focus forces the soft keyboard up for that view; losing focus hides it through
		// the view's window token.
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (hasForcus) {
			imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
		} else {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * 入力の種類が更新かどうか
	 *
	 * @return 入力の種類が更新の場合にtrue
	 */
	private boolean isInputTypeUpdate() {
		// inputMode is set in afterOnCreateView, and until then it is empty and this returns
		// false.
		return inputMode.equals(INPUT_MODE_UPDATE);
	}

	/**
	 * 入力OKボタンクリック時の処理を行う
	 *
	 * @param v View
	 */
	private void onProfileInputOkClick(View v) {
		String logTag = TAG.concat("#onProfileInputOkClick");
		DebugLogger.d(logTag, "start onProfileInputOkClick");

		// 入力項目をチェック
		int validateCode = validateInput();
		// On a failed check nothing is saved into profile and no thread starts.
		if (validateCode != ValidateCode.SUCCESS) {
			// バリデーションOKでない場合はエラーダイアログを表示して終了
			showValidateErrorDialog(validateCode);

		} else {
			// バリデーションOKの場合は登録処理へ
			// 共通プロフィール情報をセット
			saveProfile();

			// saveProfile guarantees profile is non-null at this point, so reading its key is safe
			// to log.
			Log.e(logTag, StringUtility.append("key : ", profile.getProfileKey()));

			// ソフトキーボードを隠す
			getActivity()
					.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// ユーザー情報を生成
			UserJsonBean user = new UserJsonBean(getContext());

			// 新規かどうか
			boolean isNew = isNew();

			// 待機ダイアログを表示
			showUpdateProgressDialog();

			// プロフィール登録・更新スレッドを起動
			UpdateProfileThread thread = new UpdateProfileThread(getContext(), user, profile, isNew, isSelf, this);
			// The progress dialog is shown before the thread starts, and this fragment is passed
			// as the listener whose onUpdateProfileFinish closes it. The thread also receives the
			// profile and the create and self flags.
			thread.start();

			DebugLogger.d(logTag, "end onProfileInputOkClick");
		}
	}

	@Override
	public void onUpdateProfileFinish(JSONObject contents, boolean isSuccess) {
		String logTag = TAG.concat("#onUpdateProfileFinish");
		DebugLogger.d(logTag, "start onUpdateProfileFinish");

		// フラグメントがdetachされているか、getActivity()がnullの場合は何もしないでreturn
		if ((isDetached()) || (getActivity() == null)) {
			// When the fragment is detached or has no activity, the callback stops before any
			// dialog or navigation call.
			return;
		}

		// ダイアログを閉じる
		dismissUpdateProgressDialog();

		if (isSuccess) {
			try {
				DebugLogger.d(logTag, "contents = ".concat(contents.toString()));
				// The response is written to the local profile file before updateUser runs. In the
				// self case, the user bean is then rebuilt from local data for analytics tracking.
				Utility.writeLocalData(contents.toString(), getContext(), FileNameConstants.PROFILE_SAVED_FILE_NAME);

				// ユーザーデータを更新
				updateUser();

				// 自分のプロフィールの場合
				if (isSelf) {
					// ユーザデータをつくる
					UserJsonBean user = UserUtility.createUserBean(getContext());
					// YahooMobileInsightのユーザデータの更新
					YahooMobileinsightManager.userDataTracking(user);
					// 新規の場合はトップ画面へ遷移
					if (inputMode.equals(INPUT_MODE_CREATE)) {
						// Only a newly created self profile goes to the top screen. An updated
						// self profile and any partner profile pop the back stack.
						getMainActivity().startTopFragment(null);
					} else {
						// 戻る
						super.popBackStack();
					}
				} else {
					// Both branches pop the back stack, so menuCode does not change where
					// navigation goes.
					if (StringUtility.isNullOrEmpty(menuCode)) {
						super.popBackStack();
					} else {
						super.popBackStack();
					}
				}

				// トースト表示
				if (inputMode.equals(INPUT_MODE_CREATE)) {
					// If BravazoServerException is thrown earlier in this block, navigation and
					// this toast are skipped, and only the stack trace is printed.
					Toast.makeText(getActivity(), "プロフィールを登録しました。",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), "プロフィールを更新しました。",
							Toast.LENGTH_LONG).show();
				}

			} catch (BravazoServerException e) {
				e.printStackTrace();
			}
		} else {
			// エラーメッセージ表示
			MessageDialogFragment dialog = createErrorDialog("エラー", "プロフィールが登録できませんでした。");
			dialog.show(getFragmentManager(), "DIALOG_TAG_ERROR_UPDATE_PROFILE");
		}

		DebugLogger.d(logTag, "end onUpdateProfileFinish");
	}

	@Override
	public int getDisplayId() {
		// The mode is read from the arguments, but isSelf is the field set in afterOnCreateView.
		// Each of the four mode and target pairs maps to its own display id, and any other mode
		// gives 0.
		String inputMode = getArguments().getString(KEY_PROFILE_EDIT_MODE, "");
		int id = 0;
		if (inputMode.equals(INPUT_MODE_CREATE) && isSelf) {
			id = Define.DISPLAY_INPUT_PROFILE;
		} else if (inputMode.equals(INPUT_MODE_CREATE) && !isSelf) {
			id = Define.DISPLAY_PARTNER_ADD_PROFILE;
		} else if (inputMode.equals(INPUT_MODE_UPDATE) && isSelf) {
			id = Define.DISPLAY_SELF_PROFILE;
		} else if (inputMode.equals(INPUT_MODE_UPDATE) && !isSelf) {
			id = Define.DISPLAY_PARTNER_UPDATE_PROFILE;
		}
		return id;
	}

	/**
	 * 新規かどうか
	 */
	private boolean isNew() {
		boolean isNew;
		// True only in create mode. The value is passed to UpdateProfileThread as its isNew
		// argument.
		if (inputMode.equals(INPUT_MODE_CREATE)) {
			isNew = true;
		} else {
			isNew = false;
		}
		return isNew;
	}

	/**
	 * 待機ダイアログ表示
	 */
	private void showUpdateProgressDialog() {
		String title;
		if (inputMode.equals(INPUT_MODE_CREATE)) {
			title = "プロフィール登録中";
		} else {
			title = "プロフィール更新中";
		}
		String mes = "少々お待ちください。";
		// Spinner style with PROGRESS_MAX as its maximum; the title follows create or update mode.
		ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(title, mes, PROGRESS_MAX, ProgressDialog.STYLE_SPINNER, true);
		dialogFragment.show(getFragmentManager(), DIALOG_TAG_UPDATE_PROFILE_PROGRESS);
	}

	/**
	 * 待機ダイアログを閉じる
	 */
	private void dismissUpdateProgressDialog() {
		FragmentManager fm = getFragmentManager();
		// getFragmentManager can be null once the fragment is gone, and the dialog may not be
		// found by its tag, so both are checked before dismissing.
		if (fm != null) {
			ProgressDialogFragment dialogFragment = (ProgressDialogFragment) fm.findFragmentByTag(DIALOG_TAG_UPDATE_PROFILE_PROGRESS);
			if (dialogFragment != null) {
				dialogFragment.dismiss();
			}
		}
	}
}
