// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
package com.baidu.mapapi.map;

public interface PopupClickListener {
	/** index is the position of the tapped bitmap in the popup. */
	void onClickedPopup(int index);
}
