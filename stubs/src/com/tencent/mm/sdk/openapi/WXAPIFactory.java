// Plain billing stand-in for the WeChat SDK, written for this app's calls. It answers UNPAID
// unless a test itself calls WXAPIFactory.setNextPayResult(0).
// sendReq starts the app's <package>.wxapi.WXPayEntryActivity with the pay response's errCode in
// the Intent's extras; handleIntent there reads it back and calls onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
	/** errCode of an unpaid answer: the user cancelled. */
	public static final int UNPAID = -2;

	private static final String EXTRA_ERR_CODE = "stub_wxapi_resp_err_code";

	private static int nextPayResult = UNPAID;

	/**
	 * Test-only: the errCode the next pay request answers with (0 = paid). It is used once; after
	 * that pay requests answer UNPAID again.
	 */
	public static synchronized void setNextPayResult(int errCode) {
		nextPayResult = errCode;
	}

	private static synchronized int takePayResult() {
		int r = nextPayResult;
		nextPayResult = UNPAID;
		return r;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new Api(context);
	}

	private static class Api implements IWXAPI {
		private final Context context;

		Api(Context context) {
			this.context = context;
		}

		/** The stand-in plays the installed WeChat app. */
		@Override
		public boolean isWXAppInstalled() {
			return true;
		}

		@Override
		public boolean registerApp(String appId) {
			return appId != null && !appId.isEmpty();
		}

		/** The app sends only pay requests, so every request is answered as one. */
		@Override
		public boolean sendReq(BaseReq req) {
			Intent intent = new Intent();
			intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
			intent.putExtra(EXTRA_ERR_CODE, takePayResult());
			context.startActivity(intent);
			return true;
		}

		/** Only an Intent sendReq made carries a pay response; others are left alone. */
		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (!intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			PayResp resp = new PayResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, UNPAID);
			handler.onResp(resp);
			return true;
		}
	}
}
