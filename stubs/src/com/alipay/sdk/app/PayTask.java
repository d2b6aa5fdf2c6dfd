// Plain billing stand-in for the Alipay SDK, written for this app's calls. It answers UNPAID
// (resultStatus 6001) unless a test itself calls PayTask.setNextResultStatus("9000").
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	/** resultStatus of an unpaid answer: the user cancelled. */
	public static final String UNPAID = "6001";

	private static String nextResultStatus = UNPAID;

	/**
	 * Test-only: the resultStatus the next pay() answers with ("9000" = paid). It is used once;
	 * after that pay() answers UNPAID again.
	 */
	public static synchronized void setNextResultStatus(String resultStatus) {
		nextResultStatus = resultStatus;
	}

	private static synchronized String takeResultStatus() {
		String r = nextResultStatus;
		nextResultStatus = UNPAID;
		return r;
	}

	public PayTask(Activity activity) {
	}

	/** Answers in the form resultStatus={..};memo={..};result={..}. */
	public String pay(String orderInfo, boolean showLoading) {
		String status = takeResultStatus();
		if ("9000".equals(status)) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "}";
		}
		return "resultStatus={" + status + "};memo={pay not completed};result={}";
	}
}
