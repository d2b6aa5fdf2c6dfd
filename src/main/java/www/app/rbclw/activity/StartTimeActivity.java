/*
 * Lets the user choose a start-time value of 20, 30, 40 or 50 using four check boxes that behave
 * like a radio group. init ticks the box that matches the value stored in AppData, and
 * onCheckedChanged unticks the other boxes whenever one is ticked. onClick records the chosen
 * value in qtTime and sends it to the UpdateQDTime web method for the selected device. Only a
 * reply of 1 saves qtTime to AppData and closes the screen; any other reply shows a failure toast.
 * onResume sends the user to the unlock screen when a pattern is saved and the lock flag is set.
 */
package www.app.rbclw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import www.app.rbclw.R;
import www.app.rbclw.util.AppData;
import www.app.rbclw.util.WebService;

public class StartTimeActivity extends Activity implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, WebService.WebServiceListener {
    private TextView tvTitle;
    private ImageButton btnBack;
    private CheckBox cb1, cb2, cb3, cb4;
    /**
     * Request id checked in onWebServiceReceive so that only this request's reply is handled.
     */
    private static final int UPDATE_TIME = 1;
    /**
     * qtTime holds the value clicked last; it is saved to AppData only after the server answers 1.
     */
    private String key = "<API_KEY>", qtTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_starttime);
        init();
    }

    private void init() {
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.startTime);
        cb1 = findViewById(R.id.cb1);
        cb2 = findViewById(R.id.cb2);
        cb3 = findViewById(R.id.cb3);
        cb4 = findViewById(R.id.cb4);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cb1.setOnCheckedChangeListener(this);
        cb2.setOnCheckedChangeListener(this);
        cb3.setOnCheckedChangeListener(this);
        cb4.setOnCheckedChangeListener(this);
        cb1.setOnClickListener(this);
        cb2.setOnClickListener(this);
        cb3.setOnClickListener(this);
        cb4.setOnClickListener(this);
        String time = AppData.GetInstance(this).getQtTime();
        // Any stored value other than 20, 30 or 40 falls through to the fourth box, which onClick
        // maps to 50.
        if (20 == (Integer.parseInt(time))) {
            cb1.setChecked(true);
        } else if (30 == (Integer.parseInt(time))) {
            cb2.setChecked(true);
        } else if (40 == (Integer.parseInt(time))) {
            cb3.setChecked(true);
        } else {
            cb4.setChecked(true);
        }
    }

    /**
     * Unticking a box here fires this listener again for that box, but with isChecked false, so
     * the cascade stops after one level.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb1:
                if (isChecked) {
                    cb2.setChecked(false);
                    cb3.setChecked(false);
                    cb4.setChecked(false);
                }
                break;
            case R.id.cb2:
                if (isChecked) {
                    cb1.setChecked(false);
                    cb3.setChecked(false);
                    cb4.setChecked(false);
                }
                break;
            case R.id.cb3:
                if (isChecked) {
                    cb2.setChecked(false);
                    cb1.setChecked(false);
                    cb4.setChecked(false);
                }
                break;
            case R.id.cb4: {
                if (isChecked) {
                    cb2.setChecked(false);
                    cb3.setChecked(false);
                    cb1.setChecked(false);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * By the time onClick runs, the click has already toggled the box, so a click on a ticked box
     * unticks it. The box is ticked again here to keep exactly one box selected, and the request
     * is sent even when the choice has not changed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cb1:
                if (!cb1.isChecked()) {
                    cb1.setChecked(true);
                }
                qtTime = "20";
                updateTime(qtTime);
                break;

            case R.id.cb2:
                if (!cb2.isChecked()) {
                    cb2.setChecked(true);
                }
                qtTime = "30";
                updateTime(qtTime);
                break;

            case R.id.cb3:
                if (!cb3.isChecked()) {
                    cb3.setChecked(true);
                }
                qtTime = "40";
                updateTime(qtTime);
                break;

            case R.id.cb4:
                if (!cb4.isChecked()) {
                    cb4.setChecked(true);
                }
                qtTime = "50";
                updateTime(qtTime);
                break;
            default:
                break;
        }
    }

    private void updateTime(String time) {
        WebService web = new WebService(this, UPDATE_TIME, true, "UpdateQDTime");
        HashMap<String, Object> property = new HashMap<String, Object>();
        // The request identifies the device by the selected device id and authenticates with the
        // key stored in AppData.
        property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        property.put("Time", time);
        property.put("Key", AppData.GetInstance(this).getKey());
        web.addWebServiceListener(this);
        // Points this request at its own endpoint, set on the WebService object before SyncGet.
        web.setURL("http://203.0.113.10:8080/openapiv3.asmx");
        web.SyncGet(property);
    }

    @Override
    public void onWebServiceReceive(String method, int id, String result) {
        if (id == UPDATE_TIME) {
            // The reply is read as an integer; only 1 counts as success, and both 0 and any other
            // value show the same failure toast.
            int status = Integer.parseInt(result);
            switch (status) {
                case 1:
                    AppData.GetInstance(this).setQtTime(qtTime);
                    finish();
                    break;
                case 0:
                    Toast.makeText(this, R.string.change_failed, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(this, R.string.change_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent _intent = new Intent();
        // Both a non-empty saved pattern and the lock flag are required; SettingActivity clears
        // the flag in init.
        if (!TextUtils.isEmpty(AppData.GetInstance(StartTimeActivity.this).getPass()) && AppData.GetInstance(StartTimeActivity.this).getLock()) {
            _intent.setClass(StartTimeActivity.this, JiesuoActivity.class);
            _intent.putExtra("mima", AppData.GetInstance(StartTimeActivity.this).getPass());
            _intent.putExtra("activity", "home");
            startActivity(_intent);
        }
    }
}
