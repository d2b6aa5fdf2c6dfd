/*
 * Groups an int title and icon with a View click listener.
 */
package www.app.rbclw.model;

import android.view.View;

public class HomeItem {

	public int title;
	public int icon;

	public View.OnClickListener listener;
}
