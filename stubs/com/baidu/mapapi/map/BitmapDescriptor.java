// Stand-in for the Baidu map SDK (not available here): keeps what the app gives it, draws nothing.
// It keeps the resource id or the view that the real SDK would turn into a bitmap.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {
	public final int resourceId;
	public final View view;

	BitmapDescriptor(int resourceId, View view) {
		this.resourceId = resourceId;
		this.view = view;
	}

	public void recycle() {
	}
}
