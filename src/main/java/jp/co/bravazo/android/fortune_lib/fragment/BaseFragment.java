/*
 * Serves as the abstract base for the app's fragments, tying them to MainActivity and running
 * shared lifecycle steps. onAttach throws unless the host context is a MainActivity, so the helper
 * methods can cast getActivity() without checking. onCreateView and onActivityCreated first notify
 * the activity through optional listener interfaces, then hand over to the subclass hooks
 * afterOnCreateView and afterOnActivityCreated. The remaining lifecycle overrides only add debug
 * logs. Subclasses supply getDisplayId and can override onDialogButtonClick, whose default returns
 * false.
 */
package jp.co.bravazo.android.fortune_lib.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.bravazo.android.fortune_lib.activity.MainActivity;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;

abstract public class BaseFragment extends Fragment {
    private static final String TAG = BaseFragment.class.getSimpleName();
    /**
     * Each subclass reports its screen identifier here; BookFragment, for example, derives it from
     * its mode argument.
     */
    abstract public int getDisplayId();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //アクティビティ未継承チェック
        if (!(context instanceof MainActivity)) {
            // Failing at attach time keeps the later getMainActivity() casts from throwing
            // ClassCastException.
            throw new RuntimeException("MainActivity 以外でこのフラグメントは使用できません");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The log name uses the runtime subclass name, so each fragment's log entries can be told
        // apart.
        final String methodName = this.getClass().getName().concat("#onCreateView");
        DebugLogger.d(methodName, "start onCreateView");
        // The activity hook is optional: a host that does not implement the listener is skipped.
        // When it does, the hook runs before the subclass builds its view.
        if (this.getActivity() instanceof OnBeforeOnCreateViewListener) {
            OnBeforeOnCreateViewListener listener = (OnBeforeOnCreateViewListener) this.getActivity();
            listener.onBeforeOnCreateView(this);
        }
        DebugLogger.d(methodName, "end onCreateView");
        // The end log is written before the subclass view exists. Subclasses override
        // afterOnCreateView rather than this method, so the activity hook keeps running first.
        return afterOnCreateView(inflater, container, savedInstanceState);
    }

    abstract protected View afterOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * サブクラスで継承可能。
     * サブクラス                             ↓でこれを追加で呼び出す
     * #onActivityCreated→#super#onActivityCreated→#afterOnActivityCreated
     */
    protected void afterOnActivityCreated(Bundle savedInstanceState) {
        //処理を書かなくてもよい場合は特に何も行わない
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // super is called first, as the framework requires. The activity listener then runs ahead
        // of the subclass hook, so whatever it prepares is in place when afterOnActivityCreated is
        // called.
        super.onActivityCreated(savedInstanceState);
        final String methodName = this.getClass().getName().concat("#onActivityCreated");
        DebugLogger.d(methodName, "start onActivityCreated");
        if (this.getActivity() instanceof OnBeforeOnActivityCreatedListener) {
            OnBeforeOnActivityCreatedListener listener = (OnBeforeOnActivityCreatedListener) this.getActivity();
            listener.onBeforeOnActivityCreated(this);
        }
        // 個別フラグメントごとのonActivityCreated処理を呼び出し
        afterOnActivityCreated(savedInstanceState);
        DebugLogger.d(methodName, "end onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        final String methodName = this.getClass().getName().concat("#onStart");
        DebugLogger.d(methodName, "start onStart");
        DebugLogger.d(methodName, "end onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        final String methodName = this.getClass().getName().concat("#onResume");
        DebugLogger.d(methodName, "start onResume");
        DebugLogger.d(methodName, "end onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        final String methodName = this.getClass().getName().concat("#onPause");
        DebugLogger.d(methodName, "start onPause");
        DebugLogger.d(methodName, "end onPause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        final String methodName = this.getClass().getName().concat("#onDestroyView");
        DebugLogger.d(methodName, "start onDestroyView");
        DebugLogger.d(methodName, "end onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final String methodName = this.getClass().getName().concat("#onDestroy");
        DebugLogger.d(methodName, "start onDestroy");
        DebugLogger.d(methodName, "end onDestroy");
    }

    /**
     * The cast is unchecked because onAttach already rejected any other host. It yields null once
     * the fragment has no activity.
     */
    protected MainActivity getMainActivity(){
        return (MainActivity) getActivity();
    }

    /**
     * These helpers only forward to MainActivity, so all fragments read the same user and menu
     * state held by the activity.
     */
    protected void updateUser()
    {
        getMainActivity().updateUser();
    }
    protected UserJsonBean getUser() {
        return getMainActivity().getUserJsonBean();
    }

    protected MenuJsonBean getMenu() {
        return getMainActivity().getMenu();
    }

    /**
     * This is the default handler for dialog buttons routed to the fragment: it ignores all
     * arguments and returns false. Subclasses handle their own dialog ids and fall back to this
     * for the rest.
     */
    public boolean onDialogButtonClick(DialogFragment dialogFragment, DialogInterface dialog, int which, int dialogId) {
        //対応不要のフラグメントはfalseを返す（自動的にダイアログをdismissする）
        // もし自動dismiss処理以外が必要な場合は個別フラグメントで個別に処理すること
        return false;
    }

    protected void popBackStack() {
        getMainActivity().popBackStack();
    }
}
