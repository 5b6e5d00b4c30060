// Stand-in for the Baidu location SDK (not available here): the position comes from Android's
// LocationManager (GPS provider, last known fix), passed on as it is, without a change of datum.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
