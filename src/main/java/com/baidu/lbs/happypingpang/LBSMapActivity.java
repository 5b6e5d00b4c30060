/*
 * Shows a Baidu map with markers for the user, nearby players and the user's room, all read from
 * DemoApplication. Each marker carries its ContentModel in a Bundle. The click listener uses it to
 * show an InfoWindow with the title and, for players, to open an SMS. Dragging the user's marker
 * moves myInfo, turns off automatic location, recomputes the distance to the room and posts
 * MSG_LOCATION_SELF_OK with a copy of myInfo to the worker handler. Markers are cleared in onPause
 * and rebuilt in onResume.
 */
package com.baidu.lbs.happypingpang;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

import com.baidu.lbs.happypingpang.bdapi.LBSLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.PoiOverlay;

import java.util.List;

public class LBSMapActivity extends Activity {
	public BaiduMap mBaiduMap;
	public MapView mMapView = null;
	/**
	 * Icons for online players, offline players, the room and the user's own position; created in
	 * onCreate and recycled in onDestroy.
	 */
	private BitmapDescriptor mIconMaker =null;
	private BitmapDescriptor mIconMaker_offline =null; 
	private BitmapDescriptor mIconMaker_room =null;
	private BitmapDescriptor mIconMarker_my =null;
	private InfoWindow infWindow;
	private List<OverlayOptions> oolist = null;
	private PoiOverlay poiOverlay = null;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		try {
			setContentView(R.layout.map);
			
			// Must run before the listeners are set, since it assigns mBaiduMap.
			initMapView();
			
			DemoApplication.getInstance().setMapActivity(this);
			mIconMaker = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
			mIconMaker_offline = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka_offline);
			mIconMaker_room = BitmapDescriptorFactory.fromResource(R.drawable.room);
			mIconMarker_my = BitmapDescriptorFactory.fromResource(R.drawable.icon_geo);

	        // 地图marker覆盖物添加点击事件监听器
	        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
	            public boolean onMarkerClick(final Marker marker) {
	            	// addAllMarker stores each marker's ContentModel under the "content" key.
	            	final ContentModel content = (ContentModel)marker.getExtraInfo().get("content");
	            	
	            	//点击自己的marker时不显示InfoWindow。
	            	if(content.getRoomManFlag()!=0 || content.getImei()==null || content.getImei().length()<=0 || 
	            			DemoApplication.getInstance().myInfo.getImei()==null 
		            		|| DemoApplication.getInstance().myInfo.getImei().length()<=0
		            		||!content.getImei().equals(DemoApplication.getInstance().myInfo.getImei())){
	                    // Reached for rooms and for any player whose imei is empty or differs from
	                    // myInfo's imei, so a tap on the user's own marker opens nothing.
	                    TextView tv = new TextView(getApplicationContext());
	                    tv.setBackgroundResource(R.drawable.popup);
	                    tv.setTextColor(Color.BLACK);
	                    tv.setPadding(30, 20, 30, 50);
	                    tv.setText(content.getTitle());//设置InfoWind显示TextView标题
	                    InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
							public void onInfoWindowClick() {
								// Only players get an SMS; tapping a room's window just hides it.
								if(content.getRoomManFlag()==0){
									Uri uri = Uri.parse("smsto:"+content.getPhoneNum());  
									Intent intent = new Intent(Intent.ACTION_SENDTO, uri);  
									intent.putExtra("sms_body","来打球啊!");  
									startActivity(intent); 
								}
								mBaiduMap.hideInfoWindow();//影藏InfoWindow
							}
						};
	                    infWindow = new InfoWindow(BitmapDescriptorFactory.fromView(tv), marker.getPosition(), -47, listener);
	                    //showInfoWindow为显示InfoWindow方法。
	                    mBaiduMap.showInfoWindow(infWindow);
	            	}
	                // Returning true marks the click as handled for every marker, including the
	                // user's own.
	                return true;
	            }
	        });
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
		
        // addAllMarker makes only the user's own marker draggable, so drag events come from it.
        mBaiduMap.setOnMarkerDragListener(new BaiduMap.OnMarkerDragListener() {
            // 当拖拽开始时调用

            public void onMarkerDragStart(Marker marker) {
            }

            // 当拖拽结束时调用
            public void onMarkerDragEnd(Marker marker) {	
            	// The dropped position becomes myInfo's location.
            	DemoApplication.getInstance().myInfo.setLatitude(marker.getPosition().latitude);
    		    DemoApplication.getInstance().myInfo.setLongitude(marker.getPosition().longitude);
    		    LBSLocation.autoLocationFlag = false;	//手工设置了位置信息，不再自动更新位置信息。
    		    
    		    	float[] results = new float[1];
	    			
	    			// Distance to the room is recomputed only when a room with a nonzero longitude
	    			// exists; the same whole-metre value goes into both records.
	    			if (DemoApplication.getInstance().myRoomInfo != null
	    					&& DemoApplication.getInstance().myRoomInfo.getLongitude() != 0){
	    					Location.distanceBetween(DemoApplication.getInstance().myInfo.getLatitude(),
	    	    					DemoApplication.getInstance().myInfo.getLongitude(), DemoApplication.getInstance().myRoomInfo.getLatitude(),
	    	    					DemoApplication.getInstance().myRoomInfo.getLongitude(), results);
	    	    				DemoApplication.getInstance().myInfo.setDistance((int)results[0]);
	    	    				DemoApplication.getInstance().myRoomInfo.setDistance((int)results[0]);
	    				}
				    
				    // With no worker handler registered yet, the drag only changes myInfo locally.
				    if (DemoApplication.getInstance().getchildThreHandler()!= null) {
						// MSG_LOCATION_SELF_OK hands the worker a copy of myInfo. If cloning fails,
						// a null entry is still sent.
						Message msgTmp = DemoApplication.getInstance().getchildThreHandler().obtainMessage(MainActivity.MSG_LOCATION_SELF_OK);
						Bundle bundle = new Bundle();
						ContentModel cm = null;
						try {
							cm = (ContentModel) DemoApplication.getInstance().myInfo.clone();
						} catch (Exception e) {
						       System.err.println("快乐乒乓"+" LBSLocation"+e.getMessage());
						}
						bundle.putSerializable("ContentModel", cm);
						msgTmp.setData(bundle);
						msgTmp.sendToTarget();
				    }
            }

            // 当拖拽时调用
            public void onMarkerDrag(Marker marker) {
            }
        });
        
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            /**
             * 地图单击事件回调函数
             * @param point 点击的地理坐标
             */
            public void onMapClick(LatLng point) {
               // Any tap on the map closes an open InfoWindow.
               mBaiduMap.hideInfoWindow();
            }
            /**
             * 地图内 Poi 单击事件回调函数
             * @param poi 点击的 poi 信息
             */
            public boolean onMapPoiClick(MapPoi poi) {
                // Returning false leaves POI taps unhandled.
                return false;
            }
         });
	}
	
	private void initMapView() {
		// 地图初始化
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);
		
		// Zoom 17 is applied first; the second setMapStatus then centres on myInfo when its
		// latitude is positive, and otherwise just reapplies the zoom.
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(17.0f);
		mBaiduMap.setMapStatus(msu);
		LatLng ll = null;
		
		if (DemoApplication.getInstance().myInfo.getLatitude() > 0){
			ll = new LatLng(DemoApplication.getInstance().myInfo.getLatitude(),
					DemoApplication.getInstance().myInfo.getLongitude());   //经纬度
			msu = MapStatusUpdateFactory.newLatLng(ll);
		}
		mBaiduMap.setMapStatus(msu);	// 基于保存的位置，初始化地图
	}
	
	
	public void removeAllMarker(){
		mBaiduMap.clear();
		
	}
	//在地图上添加marker
	public void addAllMarker(){
		// Rebuilds every marker from the current data and then centres the map; onResume calls it,
		// so the map reflects lists changed while the activity was paused.
		DemoApplication d = ((DemoApplication)getApplication());
		// 清除所有图层
		mBaiduMap.clear();
		// 地图上添加本人的位置
		if (DemoApplication.getInstance().myInfo != null && DemoApplication.getInstance().myInfo.getLatitude() > 0){
			LatLng point = new LatLng(DemoApplication.getInstance().myInfo.getLatitude(), DemoApplication.getInstance().myInfo.getLongitude());
			OverlayOptions oo = new MarkerOptions().position(point).icon(mIconMarker_my);
			Marker marker = (Marker) mBaiduMap.addOverlay(oo);
			Bundle bundle = new Bundle();
			bundle.putSerializable("content", DemoApplication.getInstance().myInfo);
			marker.setExtraInfo(bundle);
			// Only this marker is draggable, and its drag end updates myInfo.
			marker.setDraggable(true);
		}
		
		// 地图上添加附近玩家的位置
		for(ContentModel content:d.getListPerson()){
			LatLng point = new LatLng(content.getLatitude(), content.getLongitude());
			MarkerOptions oo = null;
			// Each player needs a non-null status; "在线" selects the online icon.
			if(content.getStatus().equals("在线")){
				oo = new MarkerOptions().position(point).icon(mIconMaker);
			}
			else{
				oo = new MarkerOptions().position(point).icon(mIconMaker_offline);
			}
			Marker marker = (Marker) mBaiduMap.addOverlay(oo);
			Bundle bundle = new Bundle();
			// The player's own ContentModel is stored, so onMarkerClick reads that record back.
			bundle.putSerializable("content", content);
			marker.setExtraInfo(bundle);
		}
		
		// 有房间位置时添加房间marker，否则添加本人的位置，并以其为地图中心。
		LatLng point;
		// A room with positive latitude gets its own marker and becomes the map centre; otherwise
		// a second, non-draggable marker for myInfo is added and centred on.
		if (DemoApplication.getInstance().myRoomInfo != null && !(DemoApplication.getInstance().myRoomInfo.getLatitude() <= 0)){
			point = new LatLng(DemoApplication.getInstance().myRoomInfo.getLatitude(), DemoApplication.getInstance().myRoomInfo.getLongitude());
			OverlayOptions oo = new MarkerOptions().position(point).icon(mIconMaker_room);
			Marker marker = (Marker) mBaiduMap.addOverlay(oo);
			Bundle bundle = new Bundle();
			bundle.putSerializable("content", DemoApplication.getInstance().myRoomInfo);
			marker.setExtraInfo(bundle);
		}else{
			point = new LatLng(DemoApplication.getInstance().myInfo.getLatitude(), DemoApplication.getInstance().myInfo.getLongitude());
			OverlayOptions oo = new MarkerOptions().position(point).icon(mIconMarker_my);
			Marker marker = (Marker) mBaiduMap.addOverlay(oo);
			Bundle bundle = new Bundle();
			bundle.putSerializable("content", DemoApplication.getInstance().myInfo);
			marker.setExtraInfo(bundle);
		}
		MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(point);
		mBaiduMap.setMapStatus(msu);
	}
	
	@Override
	public void onDestroy() {
		
		// The map view is destroyed before the icon bitmaps are recycled.
		mMapView.onDestroy();
		super.onDestroy();
		// 回收 bitmap 资源
		mIconMaker.recycle();
		mIconMaker_offline.recycle();
		mIconMaker_room.recycle();
		mIconMarker_my.recycle();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onPause() {
		// Markers are removed here and rebuilt in onResume.
		removeAllMarker();
		mMapView.onPause();
		super.onPause();
	}
 
	@Override
	protected void onResume() {
		// The map is resumed before the markers are added.
		mMapView.onResume();
		
		addAllMarker();
		
		super.onResume();
	}
 
}
