// Stand-in for the Baidu map SDK (not available here): keeps what the app gives it, draws nothing.
// The fields are public so that a run can do the renderer's part: see a marker, drag it.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
	public LatLng position;
	public final BitmapDescriptor icon;
	public boolean draggable;
	private Bundle extraInfo;

	Marker(MarkerOptions options) {
		position = options.position;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}
}
