/*
 * Wraps the location client in one shared instance that asks for a fix every three minutes. On
 * each usable fix it can write the coordinates into DemoApplication.myInfo, and then it asks the
 * worker thread to look up the user's own record. getInstance must be called first to build the
 * client; startLocation and stopLocation then start, refresh and stop it. The worker receives an
 * MSG_LOCATION_SELF_OK message carrying the result of myInfo.clone() and the current filter
 * parameters.
 */
package com.baidu.lbs.happypingpang.bdapi;

import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.baidu.lbs.happypingpang.ContentModel;
import com.baidu.lbs.happypingpang.DemoApplication;
import com.baidu.lbs.happypingpang.MainActivity;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LBSLocation{
	private static LBSLocation location = null; 
	private static DemoApplication app = null ;
	/**
	 * When false, fixes no longer overwrite myInfo, but the self-lookup message is still sent.
	 */
	public static boolean autoLocationFlag = true; // 自动定位标志，如果是true的话，表明定位一次，将获取自己的位置覆盖原来的位置
	private MyLocationListenner myListener = new MyLocationListenner();
	public LocationClient mLocationClient = null;
    private LBSLocation(DemoApplication app){
    	//百度定位组件
    	mLocationClient = new LocationClient( app );
		LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setAddrType("all");
        option.setCoorType("bd09ll");
        // 180000 ms means three minutes between periodic fixes.
        option.setScanSpan(180000);
        mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener( myListener );
    }
    
    /**
     * Every call replaces the static app, but only the first call creates the client; later calls
     * reuse it with the first app's context.
     */
    public static LBSLocation getInstance(DemoApplication app){
    	LBSLocation.app = app;
    	if(location == null)
    		location = new LBSLocation(app);
    	return location;
    }
    	

	public class MyLocationListenner implements BDLocationListener {

		public void onReceivePoi(BDLocation poiLocation) {
		}

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A fix with zero or negative longitude is discarded as no fix.
			if(location == null || location.getLongitude() <= 0)
				return;
			if(autoLocationFlag){ // 如果产生 自动定位标志
			//以下只是将定位 信息 赋值个一个临时的用户 并用这个用户 去更新数据  这个用户 无论在哪里 都只有一个实例
			Toast.makeText(DemoApplication.getInstance().getListActivity(), "定位返回结果了", Toast.LENGTH_SHORT).show();
			DemoApplication.myInfo.setLatitude(location.getLatitude());
			DemoApplication.myInfo.setLongitude(location.getLongitude());
			DemoApplication.myInfo.setAltitude(location.getAltitude());
			float[] results = new float[1];
			// distanceBetween writes metres into results[0], and the cast truncates the value, so
			// 1234.7 becomes 1234; both models store the same distance.
			if(DemoApplication.myRoomInfo != null && DemoApplication.myRoomInfo.getLongitude() != 0){
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), DemoApplication.myRoomInfo.getLatitude(), DemoApplication.myRoomInfo.getLongitude(), results);
				DemoApplication.myInfo.setDistance((int) results[0]);
				DemoApplication.myRoomInfo.setDistance((int) results[0]);
			}
			}
			// Nothing is sent until the worker thread has published its handler.
			if(app.getchildThreHandler() != null){
			Message msgTmp = app.getchildThreHandler().
            		obtainMessage(MainActivity.MSG_LOCATION_SELF_OK); // 定位后是第一个任务就是查找自己的信息
			
			Bundle bundle = new Bundle();
			bundle.putSerializable("filterParams", app.getFilterParams());			
			ContentModel cm = null;
			try {
				// If clone throws, cm stays null and the message is still sent carrying a null
				// ContentModel.
				cm = (ContentModel) DemoApplication.getInstance().myInfo.clone();
			} catch (Exception e) {
				System.err.println("快乐乒乓 LBSLocation"+e.getMessage());
			}
			bundle.putSerializable("ContentModel",cm);
			msgTmp.setData(bundle);
			msgTmp.sendToTarget();
			}
		}
	}

	
	/**
	 * 通过监听定位 不断的刷新旁边的位置用户列表
	 */
	public void startLocation(){
		try{
			 // requestLocation runs in both branches, so every call asks for an immediate fix on
			 // top of the periodic ones.
			 if(!mLocationClient.isStarted()){
			     mLocationClient.start();
			     mLocationClient.requestLocation();
			 } else {
				mLocationClient.requestLocation();
			 }
		}catch( Exception e) {
			System.err.print("startLocation()"+e.getMessage());
			Log.e("快乐乒乓", "startLocation()"+e.getMessage());
		}
	}
	
	public void stopLocation(){
		try{
		if(mLocationClient.isStarted()){
			mLocationClient.stop();
		}
		}catch( Exception e) {
			System.err.print("stopLocation()"+e.getMessage());
			Log.e("快乐乒乓", "stopLocation()"+e.getMessage());
		}
	}

}
