/*
 * Adapts a list of CarBean to a spinner, one text row per car showing its name. The id reported
 * for each position is the car's own id, not the position, so a spinner's selected item id is the
 * car model id.
 */
package www.app.rbclw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import www.app.rbclw.model.CarBean;

/**
 * Spinner adapter showing car model names.
 */
public class SpAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<CarBean> data = new ArrayList<CarBean>();

	public SpAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * The list is kept by reference, not copied, and the spinner redraws at once.
	 */
	public void setData(List<CarBean> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	public List<CarBean> getData() {
		return data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return data.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused; BaseAdapter builds its drop-down rows through this same
		// method.
		TextView tv = (TextView) (convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_spinner_item, parent, false));
		tv.setText(data.get(position).getName());
		return tv;
	}
}
