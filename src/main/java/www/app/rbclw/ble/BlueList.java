/*
 * Scan callbacks are handed to the main thread, where addDevice grows the devices list that
 * DeviceAdapter reads, so the list and the adapter are only touched on one thread. Rows map one to
 * one to list positions, which onItemClick uses to pick the address it returns.
 */
package www.app.rbclw.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import www.app.rbclw.R;

/**
 * Lists the Bluetooth LE devices a scan finds. Picking one returns RESULT_OK with the device's
 * address as a String extra BluetoothDevice.EXTRA_DEVICE. The scan runs until a device is picked
 * or the screen closes.
 */
public class BlueList extends Activity implements AdapterView.OnItemClickListener {

	private TextView tvTitle;
	private ImageButton btnBack;
	private ListView lv;

	private BluetoothAdapter mBtAdapter;
	private DeviceAdapter adapter;
	/**
	 * Shared by the scan callback, the adapter and onItemClick; a device's row position is its
	 * index here.
	 */
	private List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	/**
	 * The same instance must be passed to stopLeScan, so it is held in a field rather than created
	 * per call.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results may arrive on a binder thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addDevice(device);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.blue_list);

		tvTitle = findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.select_device);
		btnBack = findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lv = findViewById(R.id.lv);
		lv.setEmptyView(findViewById(R.id.tvEmpty));
		adapter = new DeviceAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		mBtAdapter.startLeScan(mLeScanCallback);
	}

	/**
	 * A scan reports the same device again and again; only the first report with a given address
	 * adds a row, so three reports of one device give one entry.
	 */
	private void addDevice(BluetoothDevice device) {
		for (BluetoothDevice d : devices) {
			if (d.getAddress().equals(device.getAddress())) {
				return;
			}
		}
		devices.add(device);
		adapter.notifyDataSetChanged();
	}

	private void stopScan() {
		mBtAdapter.stopLeScan(mLeScanCallback);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Stopped before finishing so no more results are posted to a closing screen.
		stopScan();
		Intent result = new Intent();
		result.putExtra(BluetoothDevice.EXTRA_DEVICE, devices.get(position).getAddress());
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Also covers leaving by the back key or btnBack, where no item was picked.
		stopScan();
		super.onDestroy();
	}

	private class DeviceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id of their own, so the position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView != null ? convertView : LayoutInflater.from(BlueList.this)
					.inflate(android.R.layout.simple_list_item_2, parent, false);
			BluetoothDevice device = devices.get(position);
			// A device without a name shows its address on both lines.
			String name = device.getName();
			((TextView) v.findViewById(android.R.id.text1))
					.setText(TextUtils.isEmpty(name) ? device.getAddress() : name);
			((TextView) v.findViewById(android.R.id.text2)).setText(device.getAddress());
			return v;
		}
	}
}
