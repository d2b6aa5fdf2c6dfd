/*
 * Shows a paged list of alarm messages fetched from the "GetWarnList" web service method, 30 per
 * page. init sets up the list, adapter and scroll listener and requests page 1.
 * onWebServiceReceive parses each reply and appends alarms to the shared list, which MyListAdapter
 * reads directly. The load flag blocks a new page request until the current reply arrives. On
 * resume, a set password with the lock flag on starts JiesuoActivity, as in the other screens.
 */
package www.app.rbclw.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.app.rbclw.R;
import www.app.rbclw.model.Alarm;
import www.app.rbclw.util.AppData;
import www.app.rbclw.util.WebService;
import www.app.rbclw.util.WebService.WebServiceListener;

public class AlarmMsg extends Activity implements WebServiceListener {
	private TextView tvTitle;
	private ListView lv;
	private ImageButton btnBack;
	private MyListAdapter adapter;
	private List<Alarm> list;
	/**
	 * pageIndex is 1-based and sent as PageNo. pageCount comes from the last reply's resSize.
	 * lastVisibleIndex is updated on every scroll.
	 */
	private int pageIndex = 1, pageCount, lastVisibleIndex;
	/**
	 * -1 means no row is selected. A reply with a request code other than 0 removes the row at
	 * this index when it is 0 or more.
	 */
	private int selectItem = -1;
	/**
	 * Set true by GetData and false on any reply, so an idle scroll cannot start a second request
	 * meanwhile.
	 */
	private boolean load = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_list);
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = new Intent();
		if (!TextUtils.isEmpty(AppData.GetInstance(this).getPass()) 
				&& AppData.GetInstance(this).getLock()) {
			intent.setClass(this, JiesuoActivity.class);
			intent.putExtra("mima",AppData.GetInstance(this).getPass());						
			intent.putExtra("activity", "home");
			startActivity(intent);
		}
	}

	private void init() {

		tvTitle = findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.alarmMsg);

		btnBack = findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv = findViewById(R.id.lv);
		list = new LinkedList<Alarm>();
		adapter = new MyListAdapter(this);
		lv.setAdapter(adapter);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setTextFilterEnabled(true);
		lv.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// This is one past the last visible row. For example, first row 20 with 10 visible
				// rows gives 30, which equals getCount() once the final row of a 30-item list is
				// on screen.
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					// load the next page once the list is scrolled to its end
					if (lastVisibleIndex == adapter.getCount()
							&& pageIndex < pageCount && !load) {
						// The page number is incremented before the request, so GetData sends the
						// next page.
						pageIndex++;
						GetData();
					}
					break;
				}
			}
		});
		GetData();
	}

	private void GetData() {
		load = true;
		// Request code 0 routes the reply to the parsing branch of onWebServiceReceive.
		WebService ws = new WebService(this, 0, true, "GetWarnList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		Log.e("print", "ID---------" + AppData.GetInstance(this).getUserId());
		property.put("ID", AppData.GetInstance(this).getUserId());
		property.put("PageNo", pageIndex);
		// The page size of 30 must match the 30 used to derive pageCount from resSize.
		property.put("PageCount", 30);
		property.put("TypeID", 0);
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		property.put("Key", AppData.GetInstance(this).getKey());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String methodName, int requestCode, String result) {
		// The flag is cleared before parsing, so a failed or unparsable reply still allows the
		// next page request.
		load = false;
		if (requestCode == 0) {
			try {
				JSONObject object = new JSONObject(result);
				int state = object.getInt("state");
				if (state == 0) {
					JSONArray jsonArray = object.getJSONArray("arr");
					// This is a ceiling division of the total by the page size. For example,
					// resSize 61 gives (61+29)/30 = 3 pages, 60 gives 2, and 0 gives 0, so no
					// further page is requested.
					pageCount = (object.getInt("resSize") + 29) / 30;
					int len = jsonArray.length();
					JSONObject item;
					for (int i = 0; i < len; i++) {
						item = jsonArray.getJSONObject(i);
						Alarm alarm = new Alarm();
						alarm.id = item.getInt("id");
						alarm.time = item.getString("createDate");
						alarm.deviceName = item.getString("name");
						// Type 0 uses geoName alone. Types 1 and 2 put a label before geoName in
						// brackets. Other listed codes map to fixed string resources, and unlisted
						// codes assign no alarmType.
						switch (item.getInt("notificationType")) {
						case 0:
							alarm.alarmType = item.getString("geoName");
							break;
						case 1:
							alarm.alarmType = getResources().getString(R.string.in_electronic)+
									"["+item.getString("geoName")+"]";
							break;
						case 2:
							alarm.alarmType = getResources().getString(R.string.out_ele)+
							"["+item.getString("geoName")+"]";
							break;
						case 3:
							alarm.alarmType = getResources().getString(R.string.low_vol);
							break;
						case 4:
							alarm.alarmType = getResources().getString(R.string.chaosu);
							break;
						case 5:
							alarm.alarmType = getResources().getString(R.string.sos);
							break;
						case 6:
							alarm.alarmType = getResources().getString(R.string.duandian);
							break;
						case 7:
							alarm.alarmType = getResources().getString(R.string.zhendong);
							break;
						case 8:
							alarm.alarmType = getResources().getString(R.string.weiyi);
							break;
						case 9:
							alarm.alarmType = getResources().getString(R.string.outline);
							break;
						case 10:
							alarm.alarmType = getResources().getString(R.string.pilao);
							break;
						case 11:
							alarm.alarmType = getResources().getString(R.string.clgz);
							break;
						case 12:
							alarm.alarmType = getResources().getString(R.string.ylyc);
							break;
						case 13:
							alarm.alarmType = getResources().getString(R.string.lxpl);
							break;
						case 14:
							alarm.alarmType = getResources().getString(R.string.ffdh);
							break;
						case 15:
							alarm.alarmType = getResources().getString(R.string.sbgz);
							break;
						case 30:
							alarm.alarmType = getResources().getString(R.string.kmbj);
							break;
						case 31:
							alarm.alarmType = getResources().getString(R.string.jsbj);
							break;
						}
						// Alarms are appended, so pages build up in request order rather than
						// replacing earlier ones.
						list.add(alarm);
					}
					adapter.notifyDataSetChanged();
				} else if (state == 2002) {
					Toast.makeText(this, R.string.no_msg, Toast.LENGTH_SHORT)
							.show();
				}else{
					Toast.makeText(this, R.string.waring_error, Toast.LENGTH_SHORT)
					.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// This is the branch for replies whose request code is not 0. The selection is reset
			// after the removal so a later reply does not remove another row.
			if (selectItem >= 0) {
				list.remove(selectItem);
			}
			selectItem = -1;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Binds the shared list to item_msg rows. getItem returns the position, not the Alarm.
	 */
	private class MyListAdapter extends BaseAdapter {

		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			RelativeLayout rl;
			// Rows are inflated only when the list has no recycled view to reuse.
			if (convertView == null) {
				rl = (RelativeLayout) LayoutInflater.from(mContext).inflate(
						R.layout.item_msg, parent, false);
			} else {
				rl = (RelativeLayout) convertView;
			}
			TextView tvName = rl.findViewById(R.id.tvName);
			tvName.setText(list.get(position).deviceName);
			// Read alarms are drawn gray and unread ones near-white. All three fields are
			// recolored on every bind, so a recycled row never keeps the previous alarm's color.
			if (list.get(position).read) {
				tvName.setTextColor(Color.rgb(96, 96, 96));
			} else {
				tvName.setTextColor(Color.rgb(249, 254, 255));
			}
			
			TextView tvType = rl.findViewById(R.id.tvType);
			tvType.setText(list.get(position).alarmType);
			if (list.get(position).read) {
				tvType.setTextColor(Color.rgb(96, 96, 96));
			} else {
				tvType.setTextColor(Color.rgb(249, 254, 255));
			}

			TextView tvTime = rl.findViewById(R.id.tvTime);
			tvTime.setText(list.get(position).time);
			if (list.get(position).read) {
				tvTime.setTextColor(Color.rgb(96, 96, 96));
			} else {
				tvTime.setTextColor(Color.rgb(249, 254, 255));
			}

			return rl;
		}
	}
}
