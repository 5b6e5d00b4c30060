/*
 * Holds one entry shown on the list and map, either a player or a room (a table host), filled from
 * a JSON object by parse. parse picks the kind by whether a tableQuant key is present. For each
 * kind it measures a straight-line distance in metres from the other kind's record in
 * DemoApplication: myRoomInfo for players, myInfo for rooms. compareTo puts "在线" entries first and
 * nearer ones earlier within a status. clone makes the copies that the activities put in Bundles
 * for the worker handler.
 */
package com.baidu.lbs.happypingpang;

import android.location.Location;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentModel implements Comparable<ContentModel>, Cloneable, Serializable{
	private Long uid;
	private String imei;
	private String phoneNum;
	private String title;
	private String addr;
	/**
	 * Whole metres, written by parse or by the map's drag handler; it stays 0 when either point
	 * lacks positive coordinates.
	 */
	private int distance;
	private double latitude;
	private double longitude;
	private double altitude;
	/**
	 * Kept as the raw JSON text; only lastConTime is parsed, with sdf, to decide the online
	 * status.
	 */
	private String lastLoginTime;
	private String lastConTime;
	/**
	 * Holds "在线" or "离线" as set by parse; compareTo and the views call equals on it, so it must be
	 * non-null before sorting or display.
	 */
	private String status;
	private int roomManFlag;	// 0 = player  1 = roomMan
	private int tableQuant;
	
	/**
	 * The pattern must match lastConTime exactly or sdf.parse throws and parse fails; each model
	 * has its own formatter instance.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //日期格式

	public ContentModel() {
		super();
		distance = 0;
	}

	/**
	 * Package-private; clone uses it to copy the listed fields into a new object.
	 */
	ContentModel(Long uid, String imei, String phoneNum, String title,
			String address, int distance, double latitude, double longitude,
			String lastLoginTime, String lastConTime, String status,int roomManFlag,int tableQuant) {
		super();
		this.uid = uid;
		this.imei = imei;
		this.phoneNum = phoneNum;
		this.title = title;
		this.addr = address;
		this.distance = distance;
		this.latitude = latitude;
		this.longitude = longitude;
		this.lastLoginTime = lastLoginTime;
		this.lastConTime = lastConTime;
		this.status = status;
		this.roomManFlag = roomManFlag;
		this.tableQuant = tableQuant;
	}

	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAddress() {
		return addr;
	}

	public void setAddress(String address) {
		this.addr = address;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public String getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(String lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public String getLastConTime() {
		return lastConTime;
	}

	public void setLastConTime(String lastConTime) {
		this.lastConTime = lastConTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public int getRoomManFlag() {
		return roomManFlag;
	}

	public void setRoomManFlag(int roomManFlag) {
		this.roomManFlag = roomManFlag;
	}

	
	public int getTableQuant() {
		return tableQuant;
	}

	public void setTableQuant(int tableQuant) {
		this.tableQuant = tableQuant;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Builds a fresh object through the constructor rather than super.clone, so
		// CloneNotSupportedException is never raised here; the String and Long fields are shared,
		// which is harmless since both types are immutable.
		ContentModel cm = new ContentModel(getUid(),getImei(),getPhoneNum(),getTitle(),getAddress(),
				getDistance(),getLatitude(),getLongitude(),getLastLoginTime(),getLastConTime(),getStatus(),getRoomManFlag(),getTableQuant());
		return cm;
	}

	@Override
	public int compareTo(ContentModel another) {
		// Same status sorts by ascending distance: 120 against 450 gives -330, so the 120 m entry
		// comes first. Different statuses put the "在线" side first. A null status on this object
		// throws NullPointerException.
		return this.status.equals(another.status) ?
				this.distance - another.distance :  this.status.equals("在线") ? -1 : 1;
	}

	public boolean parse(JSONObject jsonObject) throws Exception {
		setUid(jsonObject.optLong("uid"));
		setTitle(jsonObject.optString("title"));
		setAddress(jsonObject.optString("address"));
		// getJSONArray throws if location is missing, so parse fails before the kind is chosen;
		// the array is ordered [longitude, latitude].
		JSONArray locArray = jsonObject.getJSONArray("location");
		double latitude = locArray.getDouble(1);
		double longitude = locArray.getDouble(0);
		setLatitude(latitude);
		setLongitude(longitude);
		setLastLoginTime(jsonObject.optString("lastLoginTime"));
		String lastConTimeStr = jsonObject.optString("lastConTime");
		// Location.distanceBetween writes the distance in metres into results[0].
		float[] results = new float[1];
		if(!jsonObject.has("tableQuant")){	//选手

			setRoomManFlag(0);
			setImei(jsonObject.optString("imei"));
			setPhoneNum(jsonObject.optString("phoneNum"));
			
			// Distance is computed only when both points have positive latitude and longitude;
			// otherwise it keeps its previous value, 0 for a new model.
			if (DemoApplication.myRoomInfo != null
					&& DemoApplication.myRoomInfo.getLatitude() > 0
					&& DemoApplication.myRoomInfo.getLongitude() > 0
					&& getLatitude() > 0
					&& getLongitude() > 0) {
				
				Location.distanceBetween(DemoApplication.myRoomInfo.getLatitude(),
						DemoApplication.myRoomInfo.getLongitude(), getLatitude(), getLongitude(), results);
				setDistance((int)results[0]);
			}
			
			// optString returns an empty string for an absent key, so a player with no lastConTime
			// is marked offline.
			if(lastConTimeStr == null || (lastConTimeStr!=null && lastConTimeStr.length() == 0) ){
				setStatus("离线");
			}else{
				setLastConTime(lastConTimeStr);
		        
		        // A malformed time makes sdf.parse throw, and the exception leaves parse with the
		        // status unset.
		        Date dateTemp= sdf.parse(lastConTimeStr);
		        Date currentDate = new Date();      //获取现在时间
		        long diffTime = currentDate.getTime() - dateTemp.getTime();
		        // The threshold is 3600*100 = 360000 ms, which is six minutes; because of abs, a
		        // time that far in the future also counts as offline.
		        if (Math.abs(diffTime) > 3600*100){
		        	setStatus("离线");
				}else{
		        	setStatus("在线");
				}
			}
		}else{	//裁判
			// Rooms are always online, and their distance is measured from the user's own
			// position.
			setRoomManFlag(1);
			setStatus("在线");
			setTableQuant(jsonObject.optInt("tableQuant"));
			if (DemoApplication.myInfo != null
					&& DemoApplication.myInfo.getLatitude() > 0
					&& DemoApplication.myInfo.getLongitude() > 0
					&& getLatitude() > 0
					&& getLongitude() > 0) {
				
				Location.distanceBetween(DemoApplication.myInfo.getLatitude(),
						DemoApplication.myInfo.getLongitude(), getLatitude(), getLongitude(), results);
				setDistance((int)results[0]);
			}
		}
		// Always true; failures surface only as exceptions.
		return true;
	}
}
