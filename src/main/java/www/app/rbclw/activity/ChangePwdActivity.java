/*
 * Lets the user change the account password. The save button checks that all three fields are
 * filled and that the two new entries match, then calls updatePwd, which sends the old and new
 * passwords to the UpdatePassword web service at an endpoint it sets explicitly.
 * onWebServiceReceive handles the reply, a bare 1 or 0, and on success stores the new password in
 * AppData. onResume applies the shared lock check that opens JiesuoActivity.
 */
package www.app.rbclw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import www.app.rbclw.R;
import www.app.rbclw.util.AppData;
import www.app.rbclw.util.WebService;

/**
 * 修改密码Activity
 *
 */
public class ChangePwdActivity extends Activity implements WebService.WebServiceListener {

	private TextView tvTitle;
	private ImageButton btnBack;
	private EditText etOld;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_changepwd);
		init();
	}

	private void init() {
		//获取文本框
		etOld = findViewById(R.id.etOldPwd);
		etPwd1 = findViewById(R.id.etPwd1);
		etPwd2 = findViewById(R.id.etPwd2);
		tvTitle = findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.changePwd);
		btnBack = findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//关闭Activity
				finish();
			}
		});
		//设置保存按钮的点击事件
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String old = etOld.getText().toString().trim();
				String pwd1 = etPwd1.getText().toString().trim();
				String pwd2 = etPwd2.getText().toString().trim();
				//判断不能为空
				if (TextUtils.isEmpty(pwd2) || TextUtils.isEmpty(pwd1) || TextUtils.isEmpty(old)) {
					Toast.makeText(ChangePwdActivity.this, R.string.pass_setEmp, Toast.LENGTH_SHORT).show();
				}else {
					//判断两次密码是否相同
					if (!pwd1.equals(pwd2)) {
						Toast.makeText(ChangePwdActivity.this, R.string.pwd_not_same, Toast.LENGTH_SHORT).show();
					}else {
						//使用网络服务修改密码
						updatePwd();
					}
				}
			}
		});
	}

	//获取输入的密码
	private EditText etPwd1;
	private EditText etPwd2;
	/**
	 * Request tag for updatePwd. onWebServiceReceive does not branch on the tag, so it reads every
	 * reply as a password-change result.
	 */
	private static final int CHANGEPWD = 10;

	private void updatePwd() {
		//调用WEB服务修改密码
		WebService web = new WebService(this,CHANGEPWD, false, "UpdatePassword");
		//设置WEB服务的URL
		web.setURL("http://203.0.113.10:8080/openapiv3.asmx");
		//传递参数
		HashMap<String, Object> property = new HashMap<String, Object>();
		// The fields are read again here rather than passed in from the click handler, so the
		// request carries whatever the boxes hold at send time.
		property.put("UserID", AppData.GetInstance(this).getUserId());
		property.put("OldPass", etOld.getText().toString().trim());
		property.put("NewPass", etPwd1.getText().toString().trim());
		property.put("Key", AppData.GetInstance(this).getKey());
		web.addWebServiceListener(this);
		//发送消息
		web.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String methodName, int what, String data) {
		// 1表示修改密码成功、0表示失败
		if (Integer.parseInt(data) == 1) {
			Toast.makeText(this, R.string.change_pwd_succ, Toast.LENGTH_SHORT).show();
			//更新数据
			AppData.GetInstance(this).setUserPass(etPwd1.getText().toString().trim());
		}else if (Integer.parseInt(data) == 0) {
			//修改失败
			Toast.makeText(this, R.string.change_pwd_fail, Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		Intent i = new Intent();
		// With a stored password and the lock flag on, every resume opens JiesuoActivity with the
		// password and the home marker.
		if (!TextUtils.isEmpty(AppData.GetInstance(this).getPass())) 
		{
			if (AppData.GetInstance(this).getLock()) {
				i.setClass(this, JiesuoActivity.class);
				i.putExtra("mima", AppData.GetInstance(this).getPass());
				i.putExtra("activity", "home");
				this.startActivity(i);
			}
		} else {
			return;
		}
	}
}
