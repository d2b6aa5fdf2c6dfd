// Plain billing stand-in for the WeChat SDK, written for this app's calls. It answers UNPAID
// unless a test itself calls WXAPIFactory.setNextPayResult(0).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean isWXAppInstalled();

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
