// Plain billing stand-in for the WeChat SDK, written for this app's calls. It answers UNPAID
// unless a test itself calls WXAPIFactory.setNextPayResult(0).
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
	/** The type number WXPayEntryActivity.onResp checks for a pay response. */
	public static final int TYPE = 5;

	public String prepayId;

	@Override
	public int getType() {
		return TYPE;
	}
}
