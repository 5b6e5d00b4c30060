// Stand-in for the Baidu map SDK (not available here): keeps what the app gives it, draws nothing.
// An update sets the zoom level or the centre; the other stays as it is.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
	final float zoom;
	final LatLng target;

	MapStatusUpdate(float zoom, LatLng target) {
		this.zoom = zoom;
		this.target = target;
	}
}
