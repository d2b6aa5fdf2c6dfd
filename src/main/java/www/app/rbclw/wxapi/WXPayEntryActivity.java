/*
 * Shows the outcome of a WeChat payment and passes it to the rest of the app. onCreate and
 * onNewIntent give each incoming intent to the WeChat API, which calls back onResp. onResp turns
 * the pay response's error code into a message for refreshHandler. The handler updates the status
 * text and icon, then broadcasts the result inside the app package.
 */
package www.app.rbclw.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import www.app.rbclw.R;
import www.app.rbclw.activity.JiesuoActivity;
import www.app.rbclw.util.AppData;

/**
 * 微信支付
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

    private IWXAPI api;
    private TextView tvState;
    private TextView tvTitle;
    private ImageView ivState;
    private ImageButton btnBack;
    private String appId = "YOUR_WECHAT_APP_ID";// 微信开放平台申请的appid
    private boolean success;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wx_pay);
        tvState = findViewById(R.id.tv_state);
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.renew);
        ivState = findViewById(R.id.iv_state);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The API object is created once here and reused by onNewIntent, so that method relies on
        // onCreate having run.
        api = WXAPIFactory.createWXAPI(this, appId);
        api.handleIntent(getIntent(), this);
        // A missing Result extra defaults to 1, which leaves the views as the layout set them.
        // Only an explicit 0 switches to the failure text and icon here.
        int result = getIntent().getIntExtra("Result", 1);
        if (result == 0) {
            tvState.setText(R.string.pay_fail);
            ivState.setBackgroundResource(R.drawable.ic_pay_fail_normal);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent current with the latest launch before
        // handleIntent passes it to onResp.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "onPayFinish, errCode = " + resp.errCode);
        // 5: pay response
        if (resp.getType() == 5) {
            if (resp.errCode == 0) {
                // what 1 means success and 0 means failure. The same value becomes the broadcast's
                // Result extra.
                refreshHandler.sendEmptyMessage(1);
            } else {
                refreshHandler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // show the unlock screen when a password lock is set
        Intent it = new Intent();
        // This runs on every resume, including the return from WeChat, so the unlock screen can
        // appear over the payment result.
        if (!TextUtils.isEmpty(AppData.GetInstance(this).getPass()) && AppData.GetInstance(this).getLock()) {
            it.setClass(this, JiesuoActivity.class);
            it.putExtra("mima", AppData.GetInstance(this).getPass());
            it.putExtra("activity", "home");
            startActivity(it);
        }
    }

    /**
     * Built with the no-argument constructor, this handler runs on the looper of the thread that
     * creates the activity, which is the main thread, so touching views here is allowed.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            try {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    Log.i(TAG, "recharge_success");
                    tvState.setText(R.string.pay_succ);
                    ivState.setBackgroundResource(R.drawable.ic_pay_success_normal);
                    success = true;
                } else {
                    Log.i(TAG, "recharge_fail");
                    tvState.setText(R.string.pay_fail);
                    ivState.setBackgroundResource(R.drawable.ic_pay_fail_normal);
                    success = false;
                }
                Intent _intent = new Intent();
                _intent.setAction("com.yw.jjdz.pay");
                // Limiting the broadcast to this package means only receivers in this app get it.
                // Result carries msg.what, which is 1 or 0.
                _intent.setPackage(getPackageName());
                _intent.putExtra("Result", msg.what);
                sendBroadcast(_intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

}
