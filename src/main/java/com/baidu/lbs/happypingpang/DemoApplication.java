/*
 * Holds the app-wide state that the screens and the worker thread share. The running Application,
 * the user's own record, the room the user added and the chosen room are public static fields. The
 * two thread Handlers, the search filter, the person and room lists, the list adapter and the two
 * tab activities sit behind getters and setters. onCreate must run before getInstance returns
 * anything but null, and each reference stays null until other code sets it. Nothing here copies
 * or guards the shared objects.
 */
package com.baidu.lbs.happypingpang;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.Hashtable;
import java.util.List;

/**
 * 全局对象：保存自己、自己的活动室、人员和活动室列表，以及主线程和子线程的Handler
 */
public class DemoApplication extends Application {
	/**
	 * Set only in onCreate, so getInstance returns null until the platform has created the
	 * application.
	 */
	private static DemoApplication instance = null;
	public static ContentModel myInfo = new ContentModel(); // 自己的信息
	public static ContentModel tempRoom = new ContentModel(); // 用户添加的活动室
	public static ContentModel myRoomInfo = null; // 当前选中的活动室
	public static String networkType = ""; // 接入点名称，如 cmwap、ctwap

	private Handler mainThreHandler = null;
	private Handler childThreHandler = null;
	private Hashtable<String, String> filterParams = null;
	private List<ContentModel> listPerson = null;
	private List<ContentModel> listRoom = null;
	private LBSListActivity.ContentAdapter listviewAdapter = null;
	private LBSListActivity listActivity = null;
	private LBSMapActivity mapActivity = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The active network's extra info, when present, is taken as the access point name. With
		// no active network, or no extra info, networkType keeps its empty default.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.getExtraInfo() != null) {
			networkType = info.getExtraInfo();
		}
	}

	public static DemoApplication getInstance() {
		return instance;
	}

	public Handler getMainThreHandler() {
		return mainThreHandler;
	}

	public void setMainThreHandler(Handler mainThreHandler) {
		this.mainThreHandler = mainThreHandler;
	}

	public Handler getchildThreHandler() {
		return childThreHandler;
	}

	public void setchildThreHandler(Handler childThreHandler) {
		this.childThreHandler = childThreHandler;
	}

	public Hashtable<String, String> getFilterParams() {
		return filterParams;
	}

	public void setFilterParams(Hashtable<String, String> filterParams) {
		this.filterParams = filterParams;
	}

	public List<ContentModel> getListPerson() {
		return listPerson;
	}

	public void setListPerson(List<ContentModel> listPerson) {
		this.listPerson = listPerson;
	}

	public List<ContentModel> getListRoom() {
		return listRoom;
	}

	public void setListRoom(List<ContentModel> listRoom) {
		this.listRoom = listRoom;
	}

	public LBSListActivity.ContentAdapter getlistviewAdapter() {
		return listviewAdapter;
	}

	public void setlistviewAdapter(LBSListActivity.ContentAdapter listviewAdapter) {
		this.listviewAdapter = listviewAdapter;
	}

	public LBSListActivity getListActivity() {
		return listActivity;
	}

	public void setListActivity(LBSListActivity listActivity) {
		this.listActivity = listActivity;
	}

	public LBSMapActivity getMapActivity() {
		return mapActivity;
	}

	public void setMapActivity(LBSMapActivity mapActivity) {
		this.mapActivity = mapActivity;
	}
}
