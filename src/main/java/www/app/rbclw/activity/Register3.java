/*
 * Final registration screen, also used to change the car model of the selected device; the type
 * extra picks the mode. Type 1 registers a new user with the sn, tel and pwd passed from
 * Register2, and type 0 updates the car model using the stored device and key. A spinner filled
 * from ResUtil.getMap sets cId, which either request sends as CarModel. Replies come back to
 * onWebServiceReceive keyed by REGISTER or CHANGE and are read as bare integer codes.
 */
package www.app.rbclw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

import www.app.rbclw.R;
import www.app.rbclw.adapter.SpAdapter;
import www.app.rbclw.model.CarBean;
import www.app.rbclw.util.AppData;
import www.app.rbclw.util.ResUtil;
import www.app.rbclw.util.WebService;

public class Register3 extends Activity implements AdapterView.OnItemSelectedListener,
		WebService.WebServiceListener {

	private static final int REGISTER = 1;
	private static final int CHANGE = 2;

	private Spinner sp;
	private SpAdapter adapter;
	private List<CarBean> data;

	private Button btnRegister;

	/**
	 * Car model id sent with either request; it stays 1 until the spinner reports a selection.
	 */
	private int cId = 1;

	private String sn;
	private String tel;
	private String pwd;
	private int type;

	private ImageButton btnBack;
	private TextView tvTitle, tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register3);

		init();
	}

	private void init() {

		sp = findViewById(R.id.sp);
		adapter = new SpAdapter(this);
		tv = findViewById(R.id.tv);
		data = ResUtil.getMap();
		adapter.setData(data);
		sp.setAdapter(adapter);
		sp.setOnItemSelectedListener(this);

		btnBack = findViewById(R.id.btnBack);
		tvTitle = findViewById(R.id.tvTitle);
		btnRegister = findViewById(R.id.btnRegister);

		Intent in = getIntent();
		// Any other type, such as the -1 default, keeps the layout's title and makes the button do
		// nothing.
		type = in.getIntExtra("type", -1);
		if (type == 1) {
			sn = in.getStringExtra("sn");
			tel = in.getStringExtra("tel");
			pwd = in.getStringExtra("pwd");
			tvTitle.setText(R.string.register);
			btnRegister.setText(R.string.register);
		} else if (type == 0) {
			tv.setVisibility(View.GONE);
			tvTitle.setText(R.string.changeCar);
			btnRegister.setText(R.string.confirm);
		}

		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (type == 1) {
					registerUser();
				} else if (type == 0) {
					updateCarModel(cId);
				}

			}
		});
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Looks the car up by position in the adapter's own list, so the spinner order must match
		// the data set on it.
		CarBean car = adapter.getData().get(position);
		cId = car.getId();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	private void registerUser() {
		WebService web = new WebService(this, REGISTER, true,
				"RegisterUser");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("SN", sn);
		property.put("DevicePhone", tel);
		// The phone number serves as both the device phone and the login name.
		property.put("LoginName", tel);
		property.put("Password", pwd);
		property.put("CarModel", cId);
		property.put("Key", "YOUR_REGISTER_KEY");

		web.addWebServiceListener(this);
		web.setURL("http://203.0.113.10:8080/openapiv3.asmx");
		web.SyncGet(property);
	}

	private void updateCarModel(int carModel) {
		WebService web = new WebService(this, CHANGE, true,
				"UpdateCarModel");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("CarModel", carModel);
		property.put("Key", AppData.GetInstance(this).getKey());
		web.addWebServiceListener(this);
		web.setURL("http://203.0.113.10:8080/openapiv3.asmx");
		web.SyncGet(property);
	}

	/**
	 * For REGISTER, -1 means the user exists, 0 means the serial number is unknown, and 1 means
	 * success, which opens RegisterSucc and closes this screen; other codes do nothing. For
	 * CHANGE, 1 closes the screen and every other code shows the failure message. The result must
	 * be a plain integer string for parseInt.
	 */
	@Override
	public void onWebServiceReceive(String method, int id, String result) {

		if (id == REGISTER) {
			int status = Integer.parseInt(result);
			switch (status) {
			case -1:
				Toast.makeText(this, R.string.user_exist, Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(this, R.string.sn_not_exist, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				startActivity(new Intent(this, RegisterSucc.class));
				finish();
				break;

			default:
				break;
			}

		} else if (id == CHANGE) {
			int status = Integer.parseInt(result);
			switch (status) {
			case 0:
				Toast.makeText(Register3.this, R.string.change_failed,
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				finish();
				break;
			default:
				Toast.makeText(Register3.this, R.string.change_failed,
						Toast.LENGTH_SHORT).show();
				break;
			}

		}

	}
}
