/*
 * Throttles taps with one static timestamp shared by every caller in the process. A tap accepted
 * on any view blocks taps everywhere for CLICK_DELAY milliseconds.
 */
package jp.co.bravazo.android.fortune_lib.util;

/**
 * View関係のユーティリティ.<br/>
 */
public class ViewUtility {
	
	/** TAG */
	private static final String TAG = ViewUtility.class.getSimpleName();

	// クリック押下後のディレイ(ミリ秒)
	private static final long CLICK_DELAY = 1000;
	// クリック時間
	private static long mOldClickTime = 0;

	/**
	 * クリック可能かどうかのフラグを作成する.
	 *
	 * @return clickFlag trueの場合は連続のタップを許可、falseの場合は許可しない
	 */
	public static boolean isClickEvent() {

		final long time = System.currentTimeMillis();

		boolean isClickable;
		// CLICK_DELAYミリ秒内のクリックは無効にする。
		if (time - mOldClickTime < CLICK_DELAY) {

			// Example: a tap accepted at 5000 ms makes a tap at 5600 fail without moving the
			// stored time. A tap at 6000 passes, since 1000 is not below CLICK_DELAY.
			isClickable = false;
		} else {
			// 最後に押した時間を一つ前に押した時間にする
			mOldClickTime = time;
			isClickable = true;
		}

		return isClickable;
	}

}
