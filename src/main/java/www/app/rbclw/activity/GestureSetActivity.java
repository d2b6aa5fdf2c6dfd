/*
 * Screen for turning the gesture lock on or off. On creation it reads the stored gesture state and
 * pass from AppData to choose the checkbox state and which buttons show. Checking the box opens
 * SetPasswordActivity; unchecking it sends "SetShoushimm" with an empty Shoushimm value and, when
 * the reply is 1, clears the stored pass. The back button repeats that clear while the box is
 * unchecked and closes the screen only after it succeeds. onResume runs the shared lock check and
 * shows the reset button only while a pass is stored.
 */
package www.app.rbclw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import www.app.rbclw.R;
import www.app.rbclw.lock.SetPasswordActivity;
import www.app.rbclw.util.AppData;
import www.app.rbclw.util.WebService;

public class GestureSetActivity extends Activity implements View.OnClickListener {
	// 标题
	private TextView tvTitle;
	// 返回
	private ImageButton btnBack;

	private Button btnReset;
	private Button btnSet;
	private CheckBox cbOpen;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gesture_set);

		boolean isOpen=AppData.GetInstance(this).getGestureState();
		String gesture=AppData.GetInstance(this).getPass();
		
		tvTitle=findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.gesturePwd);
		
		btnReset=findViewById(R.id.btn_reset);
		btnSet=findViewById(R.id.btn_set);
		cbOpen=findViewById(R.id.cb_Open);

		// 返回
		btnBack = findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		btnReset.setOnClickListener(this);
		btnSet.setOnClickListener(this);
		
		// Treated as on only when the state flag is true and a pass is stored; btnSet ends up
		// hidden in both branches.
		if (isOpen==true&&!TextUtils.isEmpty(gesture))  {
			btnSet.setVisibility(View.GONE);
			cbOpen.setChecked(true);
		}
		else {
			btnReset.setVisibility(View.GONE);
			btnSet.setVisibility(View.GONE);
			cbOpen.setChecked(false);
		}
		// Registered after setChecked, so the initial state set above does not fire a request or
		// open SetPasswordActivity.
		cbOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking saves nothing here; when the user comes back, onResume shows the reset
				// button if a pass was stored.
				if(isChecked){
					Intent intent=new Intent();
					intent.setClass(GestureSetActivity.this, SetPasswordActivity.class);
					startActivity(intent);
					
					
				}else{
					
					// INVISIBLE keeps the buttons' layout space, unlike the GONE used in onCreate.
					btnSet.setVisibility(View.INVISIBLE);
					btnReset.setVisibility(View.INVISIBLE);
					
					// Id 10 is the value the listener below checks before acting on the reply.
					WebService web = new WebService(GestureSetActivity.this, 10, true,"SetShoushimm");

					HashMap<String, Object> property = new HashMap<String, Object>();
					property.put("UserID", AppData.GetInstance(GestureSetActivity.this).getUserId());

					// An empty Shoushimm value is what this request sends to turn the gesture off.
					property.put("Shoushimm", "");
					property.put("Key", AppData.GetInstance(GestureSetActivity.this).getKey());
					web.addWebServiceListener(new WebService.WebServiceListener() {
						@Override
						public void onWebServiceReceive(String methodName, int id, String result) {
							if (id == 10) {
								int state = Integer.parseInt(result);
								// Only reply 1 clears the local pass; any other integer leaves it
								// stored while the box stays unchecked.
								if (state == 1) {
									AppData.GetInstance(GestureSetActivity.this).setPass("");
									Toast.makeText(GestureSetActivity.this, R.string.save_succ, Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(GestureSetActivity.this, R.string.save_fail, Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
					web.SyncGet(property);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = new Intent();
		if (!TextUtils.isEmpty(AppData.GetInstance(this).getPass())
				&& AppData.GetInstance(this).getLock()) {
			intent.setClass(this, JiesuoActivity.class);
			intent.putExtra("mima", AppData.GetInstance(this).getPass());
			intent.putExtra("activity", "home");
			startActivity(intent);
		}

		// Reset visibility depends only on whether a pass is stored, overriding the choice made in
		// onCreate.
		if(!TextUtils.isEmpty(AppData.GetInstance(this).getPass())){
			btnReset.setVisibility(View.VISIBLE);
		}else{
			btnReset.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent=new Intent();
		switch (v.getId()) {
		// Reset opens JiesuoActivity with the current pass and isReset true.
		case R.id.btn_reset:
			intent.setClass(this,JiesuoActivity.class);
			intent.putExtra("mima", AppData.GetInstance(this).getPass());
			intent.putExtra("isReset", true);
			startActivity(intent);
			break;
		case R.id.btn_set:
			intent.setClass(this,SetPasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.btnBack:
			saveAndFinish();
			break;
		}
	}

	/**
	 * With the box unchecked it sends the clear request again and finishes only on reply 1, so a
	 * failure keeps the screen open with a toast; with the box checked it finishes at once.
	 */
	private void saveAndFinish() {
		if(!cbOpen.isChecked()){
			WebService web = new WebService(this, 10, true,"SetShoushimm");
			HashMap<String, Object> property = new HashMap<String, Object>();
			property.put("UserID", AppData.GetInstance(this).getUserId());
			property.put("Shoushimm", "");
			property.put("Key", AppData.GetInstance(this).getKey());
			web.addWebServiceListener(new WebService.WebServiceListener() {
				@Override
				public void onWebServiceReceive(String methodName, int id, String result) {
					if (id == 10) {
						int state = Integer.parseInt(result);
						if (state == 1) {
							AppData.GetInstance(GestureSetActivity.this).setPass("");
							Toast.makeText(GestureSetActivity.this, R.string.save_succ, Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(GestureSetActivity.this, R.string.save_fail, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			web.SyncGet(property);
		}else{
			finish();
		}
	}

}
