/*
 * Shows a paged list of commands sent to the selected device, fetched from the "GetCommandList"
 * web service 30 rows at a time. GetData requests the page in pageIndex, and onWebServiceReceive
 * parses the JSON reply, appends Alarm rows to the shared list and refreshes the adapter, which
 * reads that same list. A scroll listener records the last visible position; when scrolling stops
 * at the end it advances pageIndex and requests the next page. The load flag stops a new request
 * between a request and its reply. onResume opens JiesuoActivity whenever a stored pass exists and
 * the lock flag is set.
 */
package www.app.rbclw.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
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

public class CommandActivity extends Activity implements WebService.WebServiceListener{
	private ListView lv;

	private List<Alarm> list;
	private MyListAdapter adapter;

	// 标题
	private TextView tvTitle;

	//返回
	private ImageButton btnBack;

	/**
	 * pageIndex is the 1-based page sent as PageNo; pageCount is derived from the reply's resSize
	 * and caps how far pageIndex may advance.
	 */
	private int pageIndex = 1;
	private int pageCount;
	/**
	 * One past the position of the last visible row, refreshed by onScroll and compared with the
	 * adapter count once scrolling stops.
	 */
	private int lastVisibleIndex;
	/**
	 * Row index that onWebServiceReceive removes for replies whose id is not 0; it is reset to -1
	 * after each removal.
	 */
	private int selectItem = -1;

	/**
	 * Set by GetData and cleared when any reply arrives, so scrolling cannot queue a second page
	 * request meanwhile.
	 */
	private boolean load = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_list);
		init();
	}

	private void init() {
		tvTitle = findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.commandInfo);

		btnBack = findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {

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


		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// The end of the list is visible when the count matches, e.g. first visible 20
					// plus 10 visible equals 30 rows loaded.
					if(lastVisibleIndex == adapter.getCount()) {
						// With resSize 45, pageCount is 2, so after page 2 loads, pageIndex 2 is
						// not below 2 and no further request is made.
						if (pageIndex < pageCount && !load) {
							pageIndex++;
							GetData();
						}
					}
					break;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {	
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}
		});

		GetData();
	}

	/**
	 * The page size of 30 sent here must match the 30 used to compute pageCount from resSize, or
	 * paging stops early or runs past the data.
	 */
	private void GetData() {
		load = true;

		// Request id 0 routes the reply into the parsing branch of onWebServiceReceive.
		WebService ws = new WebService(this, 0, true, "GetCommandList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("PageNo", pageIndex);
		property.put("PageCount", 30);
		property.put("TimeZone", AppData.GetInstance(this).getTimeZone());
		property.put("Key", AppData.GetInstance(this).getKey());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String methodName, int id, String result) {
		// Cleared before parsing, so a failed or unparsable reply still lets the next scroll
		// request a page.
		load = false;

		if (id == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");				
				if(state == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("commandArr");
					// Ceiling division: resSize 61 gives (61 + 29) / 30 = 3 pages, and resSize 0
					// gives 0.
					pageCount = (jsonObject.getInt("resSize") + 29) / 30;
					int arrayLength = jsonArray.length();					
					// Rows are appended, not replaced, so pages accumulate in the order they
					// arrive.
					for(int i = 0; i < arrayLength; i++) {
						JSONObject jsonObjectItem = jsonArray.getJSONObject(i);
						Alarm alarm = new Alarm();
						alarm.id = jsonObjectItem.getInt("id");
						alarm.time = getResources().getString(R.string.send_time)+jsonObjectItem.getString("sendDate");
						alarm.deviceName = AppData.GetInstance(CommandActivity.this).getSelectedDeviceName();
						alarm.alarmType = jsonObjectItem.getString("commandName");
						// An empty responseDate leaves reTime at the Alarm default instead of a
						// labelled time.
						if (jsonObjectItem.getString("responseDate").length() > 0) {
							alarm.reTime=getResources().getString(R.string.ach_time)+jsonObjectItem.getString("responseDate");
						}

						list.add(alarm);
					}
					adapter.notifyDataSetChanged();
				}
				else{
					// State 2002 shows the no_msg toast; any other nonzero state shows the generic
					// error toast.
					if(state == 2002){
						Toast.makeText(CommandActivity.this, R.string.no_msg, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(CommandActivity.this, R.string.waring_error, Toast.LENGTH_SHORT).show();
					}
				}				
			} catch (JSONException e) {
				// A JSON error only logs the trace; the list is left as it was.
				e.printStackTrace();
			}
		} else {
			// Replies with any id other than 0 drop the row at selectItem and refresh the list.
			list.remove(selectItem);
			selectItem = -1;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs on every return to the foreground; when a pass is stored and the lock flag is on, it
	 * starts JiesuoActivity with the pass under "mima" and "activity" set to "home".
	 */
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
	}

	/**
	 * Reads the activity's list directly, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	private class MyListAdapter extends BaseAdapter {

		private Context mContext;

		public MyListAdapter(Context context){
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Alarm at that position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout rl = null;
			// Inflates a row only when there is no recycled view; attachToRoot is false because
			// the ListView adds the row itself.
			if(convertView == null) {
				rl = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.item_msg, parent, false);
			}
			else {
				rl=(RelativeLayout) convertView;
			}

			TextView tvName = rl.findViewById(R.id.tvName);
			tvName.setText(list.get(position).deviceName);
			// Rows marked read are drawn in grey, unread rows in near-white, for both the name and
			// the type.
			if(list.get(position).read) {
				tvName.setTextColor(Color.rgb(96, 96, 96));
			} else {
				tvName.setTextColor(Color.rgb(249, 254, 255));
			}

			TextView tvType = rl.findViewById(R.id.tvType);
			tvType.setText(list.get(position).alarmType);
			if(list.get(position).read) {
				tvType.setTextColor(Color.rgb(96, 96, 96));
			} else {
				tvType.setTextColor(Color.rgb(249, 254, 255));
			}

			TextView tvTime = rl.findViewById(R.id.tvTime);
			tvTime.setText(list.get(position).time);
			TextView tvReTime = rl.findViewById(R.id.tvReTime);
			// reTime is set on every bind, so a recycled row never keeps the response text of the
			// row it last showed.
			tvReTime.setText(list.get(position).reTime);
			return rl;
		}
	}

}
