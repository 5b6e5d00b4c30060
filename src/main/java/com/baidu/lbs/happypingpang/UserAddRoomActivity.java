/*
 * Shows a map centred on the user's stored position with a draggable marker, and lets the user
 * register a new ping-pong room at that spot. The marker's position is kept in the shared
 * DemoApplication.tempRoom, first when the map opens and again whenever a drag ends. Tapping the
 * marker opens a dialog for the room name and table count. On confirm, these values, the owner
 * IMEI and two timestamps are written to tempRoom, and a clone of it is posted with the filter
 * parameters to the child-thread handler as an insert message. The MapView receives the activity's
 * pause, resume and destroy calls.
 */
package com.baidu.lbs.happypingpang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserAddRoomActivity extends Activity{

	private MapView mMapView;
	private BaiduMap mBaiduMap;
	/**
	 * Marker icon built once in onCreate and reused for the user's marker.
	 */
	private BitmapDescriptor mIconMarker_my;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_add_room);
		//获取地图控件引用
		mMapView = (MapView) this.findViewById(R.id.bmapView_user);
		mBaiduMap = mMapView.getMap();
		//构建Marker图标  
		mIconMarker_my = BitmapDescriptorFactory.fromResource(R.drawable.icon_geo); 
		// Zoom is applied before the centring update below, so the map opens at level 17 around
		// the user.
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(17.0f);
		mBaiduMap.setMapStatus(msu);
		
		// Only a positive stored latitude places the marker. Otherwise no marker exists, the click
		// and drag listeners below have nothing to act on, and tempRoom keeps whatever position it
		// already had.
		if (DemoApplication.myInfo.getLatitude()>0){
			LatLng ll = new LatLng(DemoApplication.myInfo.getLatitude(),DemoApplication.myInfo.getLongitude());
			msu = MapStatusUpdateFactory.newLatLng(ll);
	        //在地图上添加Marker，并显示
	        OverlayOptions oo = new MarkerOptions()
	        					.position(ll)
	        					.icon(mIconMarker_my);
	        Marker mMarker_my = (Marker) (mBaiduMap.addOverlay(oo));
	        // Draggable so the drag listener can move the room before it is submitted.
	        mMarker_my.setDraggable(true);
	        // 活动室先放在标记的位置，拖动标记再移动它
	        DemoApplication.tempRoom.setLatitude(ll.latitude);
	        DemoApplication.tempRoom.setLongitude(ll.longitude);
			//镜头移动
	     	mBaiduMap.setMapStatus(msu);
		}
		
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener(){

			@Override
			public boolean onMarkerClick(Marker marker) {
				//设置对话框，填写乒乓球馆信息
				View view = LayoutInflater.from(UserAddRoomActivity.this).inflate(R.layout.addroom, null);
				final EditText editTextRoomName = (EditText) view.findViewById(R.id.editTextRoomName);
				final EditText editTextTableNum = (EditText) view.findViewById(R.id.editTextTableNum);
				
				AlertDialog.Builder adb   = new AlertDialog.Builder(UserAddRoomActivity.this);
		        adb.setTitle("请输入这个活动室的名称"); 	//标题
		        adb.setIcon(android.R.drawable.ic_dialog_info);	//图标
		        adb.setView(view);
		        adb.setPositiveButton("确定", new DialogInterface.OnClickListener() 
		        { 
		            public void onClick(DialogInterface dialog, int which) 
		            {
		            	//判断不空，若有空，报出toast
		            	if (editTextRoomName.getText().toString()!=null 
		            			&& editTextRoomName.getText().toString().length()!=0
		            			&& editTextTableNum.getText().toString()!=null
		            			&& editTextTableNum.getText().length()!=0){
				            //把活动室的名称写入
			            	DemoApplication.tempRoom.setTitle(editTextRoomName.getText().toString());
			            	//写入球台数
			            	int tableNum = 0;
			            	// The IMEI is set before parsing, so it is stored even if the count is
			            	// not a valid integer. An entry such as "abc" or "99999999999" throws,
			            	// and tableNum stays 0.
			            	try{
			            		//设置本用户为室主
			            		DemoApplication.tempRoom.setImei(DemoApplication.myInfo.getImei());
			            		tableNum = Integer.parseInt(editTextTableNum.getText().toString());
			            	}catch(Exception e){
			            	}
			            	DemoApplication.tempRoom.setTableQuant(tableNum);
			            	// The login and contact times are both stamped with the current local
			            	// time, formatted as year-month-day hour:minute:second.
			            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			            	DemoApplication.tempRoom.setLastLoginTime(sdf.format(new Date()));
			            	DemoApplication.tempRoom.setLastConTime(sdf.format(new Date()));
			            	//发消息，创建这个活动室
			            	try{
			            		// The message goes to the handler returned by getchildThreHandler
			            		// with code MSG_NEEDTO_INSERT_ROOMTEMP. The bundle keys
			            		// filterParams and ContentModel must match what the receiver
			            		// reads.
			            		Message msgTmp = DemoApplication.getInstance().getchildThreHandler().obtainMessage(MainActivity.MSG_NEEDTO_INSERT_ROOMTEMP);
			            		Bundle bundle = new Bundle();
					    		bundle.putSerializable("filterParams", DemoApplication.getInstance().getFilterParams());
					    		// A clone is sent instead of tempRoom itself, which later drags
					    		// and dialog entries keep changing.
					    		ContentModel cm = ((ContentModel)DemoApplication.tempRoom.clone());
					    		bundle.putSerializable("ContentModel", cm);
					    		msgTmp.setData(bundle);
			            		msgTmp.sendToTarget();
			            		
			            	}catch(Exception e){
			            		// Any failure while building or sending the message is only
			            		// printed. The user gets no feedback, and the dialog still closes.
			            		e.printStackTrace();
			            		System.err.println("快乐乒乓 "+e.getMessage());
			            	}
		            	}else{
		            		Toast.makeText(UserAddRoomActivity.this, "不要填空的信息...", Toast.LENGTH_SHORT).show();
		            	}
		            } 
		        }); 
		        // Cancel only closes the dialog and leaves tempRoom unchanged.
		        adb.setNegativeButton("取消", new DialogInterface.OnClickListener() 
		        { 
		        	public void onClick(DialogInterface dialog, int which) 
		        	{ 
		        		         
		        	} 
		        }); 
		        adb.show();  //显示AlertDialog对话框
				return true;
			}
		});
		mBaiduMap.setOnMarkerDragListener(new BaiduMap.OnMarkerDragListener(){

			@Override
			public void onMarkerDrag(Marker marker) {
				
			}

			// Only the end of a drag updates tempRoom; start and intermediate drag events are
			// ignored.
			@Override
			public void onMarkerDragEnd(Marker marker) {
				// A drag moves the room to where the marker is dropped.
				DemoApplication.tempRoom.setLatitude(marker.getPosition().latitude);
				DemoApplication.tempRoom.setLongitude(marker.getPosition().longitude);
			}

			@Override
			public void onMarkerDragStart(Marker marker) {
				
			}});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_add_room, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		
		
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		// MapView的生命周期与Activity同步，当activity挂起时需调用MapView.onPause()
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// MapView的生命周期与Activity同步，当activity恢复时需调用MapView.onResume()
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// MapView的生命周期与Activity同步，当activity销毁时需调用MapView.onDestroy()
		mMapView.onDestroy();
		super.onDestroy();
	}
	
}
