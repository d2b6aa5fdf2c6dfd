/*
 * Passes each tick and the end of a CountDownTimer to the callback set with setCountBack; with no
 * callback set, both are dropped.
 */
package www.app.rbclw.util;

import android.os.CountDownTimer;

/**
 * A CountDownTimer that reports its ticks and its end to a CountCallBack.
 */
public class Count extends CountDownTimer {

	public interface CountCallBack {
		void onCountFinish();

		void onCountTick(String second, long millisUntilFinished);
	}

	private CountCallBack countBack;

	public Count(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	public void setCountBack(CountCallBack countBack) {
		this.countBack = countBack;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		if (countBack != null) {
			// The seconds text is truncated, not rounded: 4999 ms left gives "4".
			countBack.onCountTick(String.valueOf(millisUntilFinished / 1000), millisUntilFinished);
		}
	}

	@Override
	public void onFinish() {
		if (countBack != null) {
			countBack.onCountFinish();
		}
	}
}
