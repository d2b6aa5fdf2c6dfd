// Plain billing stand-in for the WeChat SDK, written for this app's calls. It answers UNPAID
// unless a test itself calls WXAPIFactory.setNextPayResult(0).
// sendReq(PayReq) starts the app's <package>.wxapi.WXPayEntryActivity with the pay response in
// the Intent's extras; handleIntent there reads them back and calls onResp.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
	/** errCode of an unpaid answer: the user cancelled. */
	public static final int UNPAID = -2;

	private static final String EXTRA_TYPE = "stub_wxapi_resp_type";
	private static final String EXTRA_ERR_CODE = "stub_wxapi_resp_err_code";
	private static final String EXTRA_PREPAY_ID = "stub_wxapi_resp_prepay_id";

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
		return new Api(context, appId);
	}

	private static class Api implements IWXAPI {
		private final Context context;
		private String appId;
		private boolean registered;

		Api(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		/** The stand-in plays the installed WeChat app. */
		@Override
		public boolean isWXAppInstalled() {
			return true;
		}

		@Override
		public boolean registerApp(String appId) {
			if (appId == null || appId.isEmpty()) {
				return false;
			}
			this.appId = appId;
			registered = true;
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (!registered || !(req instanceof PayReq)) {
				return false;
			}
			Intent intent = new Intent();
			intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
			intent.putExtra(EXTRA_TYPE, PayResp.TYPE);
			intent.putExtra(EXTRA_ERR_CODE, takePayResult());
			intent.putExtra(EXTRA_PREPAY_ID, ((PayReq) req).prepayId);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != PayResp.TYPE) {
				return false;
			}
			PayResp resp = new PayResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, UNPAID);
			resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
			handler.onResp(resp);
			return true;
		}
	}
}
