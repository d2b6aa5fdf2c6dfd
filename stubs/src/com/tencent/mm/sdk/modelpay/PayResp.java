// Plain billing stand-in for the WeChat SDK, written for this app's calls. It answers UNPAID
// unless a test itself calls WXAPIFactory.setNextPayResult(0).
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
	/** 5 is the type number WXPayEntryActivity.onResp checks for a pay response. */
	@Override
	public int getType() {
		return 5;
	}
}
