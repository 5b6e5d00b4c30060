/*
 * Runs the app's server jobs end to end against LBSCloudServer on this machine. Each test
 * publishes players and rooms over HTTP, launches the app with IMEI ME and usually the fix HERE,
 * waits for the screens, and reads the server back with search. rows, self and rooms read the list
 * tab, its own panel and the room spinner. @Before starts the server before any launch, and launch
 * keeps that server in the new run.
 */
package com.baidu.lbs.happypingpang;

import static com.baidu.lbs.happypingpang.AppRun.ROOMS;
import static com.baidu.lbs.happypingpang.AppRun.ROOMS_TEMP;
import static com.baidu.lbs.happypingpang.AppRun.USERS;
import static com.baidu.lbs.happypingpang.AppRun.publish;
import static com.baidu.lbs.happypingpang.AppRun.search;
import static com.baidu.lbs.happypingpang.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.lbs.happypingpang.bdapi.LBSLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the LBS cloud server, run against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
	static final String ME = "860000000000001";
	static final double[] HERE = {39.915, 116.404};
	static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	AppRun run;

	@Before
	public void serve() throws Exception {
		run = new AppRun();
		run.server = AppRun.server();
	}

	@After
	public void close() {
		run.close();
	}

	/**
	 * Formats the time that many minutes back with SDF; 30 gives now minus 1800000 ms.
	 */
	static String minutesAgo(int minutes) {
		return SDF.format(new Date(System.currentTimeMillis() - minutes * 60000L));
	}

	static void player(String imei, String name, double latitude, int minutesAgo) throws Exception {
		// The tag is the IMEI, so a search by tags finds the row. The phone number ends with the
		// IMEI's last four digits: 860000000000004 gives 13900000004.
		publish(USERS, "imei", imei, "tags", imei, "title", name, "phoneNum", "1390000" + imei.substring(imei.length() - 4),
				"latitude", "" + latitude, "longitude", "116.404", "lastConTime", minutesAgo(minutesAgo), "lastLoginTime", minutesAgo(60));
	}

	static void room(String table, String name, double latitude) throws Exception {
		publish(table, "title", name, "address", "路" + name, "tableQuant", "4", "latitude", "" + latitude, "longitude", "116.404");
	}

	/** A registered user near two rooms (100 m and 300 m away) and three players around them. */
	void returningUser() throws Exception {
		// My stored row sits at latitude 39.0, far from HERE, so the checks show that the device
		// fix replaced it. Near HERE, 0.001 degree of latitude is about 111 m: 近馆 at 39.9159 is 99
		// m away, 远馆 at 39.9177 about 300 m and 外馆 at 39.96 about 5 km.
		player(ME, "老张", 39.0, 30);
		room(ROOMS, "远馆", 39.9177);
		room(ROOMS, "近馆", 39.9159);
		room(ROOMS, "外馆", 39.96);
		// Connected 1 and 2 minutes ago, these players count as online; 60 minutes ago counts as
		// offline.
		player("860000000000002", "阿明", 39.9177, 1);
		player("860000000000003", "阿红", 39.916, 60);
		player("860000000000004", "阿强", 39.9165, 2);
		launch(HERE);
		run.await("players", () -> rows().size() == 3);
	}

	void launch(double[] fix) throws Exception {
		run = AppRun.launch(ME, fix, run.server);
	}

	List<String> rows() {
		ListView lv = run.list.getListView();
		List<String> rows = new ArrayList<String>();
		// The count comes from the shared person list, and each row is built fresh through the
		// adapter, so no layout pass is needed. A row with a white background gets the suffix
		// white.
		for (int i = 0; i < DemoApplication.getInstance().getListPerson().size(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			rows.add(text(row, R.id.userName) + " " + text(row, R.id.distance) + " " + text(row, R.id.isOnLine)
					+ (((ColorDrawable) row.getBackground()).getColor() == Color.WHITE ? " white" : ""));
		}
		return rows;
	}

	String self(int id) {
		return text(run.list.getWindow().getDecorView(), id);
	}

	List<String> rooms() {
		Spinner s = run.main.get().findViewById(R.id.spinnerRoom);
		List<String> rooms = new ArrayList<String>();
		for (int i = 0; i < s.getCount(); i++) {
			rooms.add(s.getItemAtPosition(i).toString());
		}
		return rooms;
	}

	static JSONObject myRow() throws Exception {
		// Takes the first result of a users-table search by my IMEI tag; getJSONObject throws when
		// the result is empty.
		return search("local?geotable_id=" + USERS + "&tags=" + ME).getJSONArray("contents").getJSONObject(0);
	}

	@Test
	public void locationFixSetsMyPositionAndRepeatsEveryScanSpan() throws Exception {
		launch(null);
		AppRun.fix(HERE);
		// The fix is simulated after launch. Advancing the looper clock 180 seconds lets the
		// location client deliver it and repeat.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
		assertTrue(ShadowToast.showedToast("定位返回结果了"));
		assertEquals(HERE[0], DemoApplication.myInfo.getLatitude(), 1e-9);
		assertEquals(HERE[1], DemoApplication.myInfo.getLongitude(), 1e-9);
		// MSG_LOCATION_SELF_OK searched myself: no record yet, so the register dialog comes
		run.await("register dialog", () -> ShadowToast.showedToast("查询自己没有数据 这一页没有数据"));
	}

	@Test
	public void newUserRegistersAndIsStoredAndShown() throws Exception {
		launch(HERE);
		run.fillDialog("第一次运行请提供用户名和电话，方便他人联络您", R.id.editTextName, "小李", R.id.editTextPhonenum, "13900001111");
		run.await("own panel", () -> "小李".equals(self(R.id.selfName)) && "在线".equals(self(R.id.selfIsOnline)));
		JSONObject row = myRow();
		assertEquals("小李", row.getString("title"));
		assertEquals("13900001111", row.getString("phoneNum"));
		// The server stores location as longitude then latitude, so index 0 is the longitude.
		assertEquals(HERE[1], row.getJSONArray("location").getDouble(0), 1e-9);
		assertEquals(HERE[0], row.getJSONArray("location").getDouble(1), 1e-9);
		assertEquals(1, search("local?geotable_id=" + USERS + "&tags=" + ME).getInt("total"));
	}

	@Test
	public void registerWithAnEmptyFieldSendsNothing() throws Exception {
		launch(HERE);
		run.fillDialog("第一次运行请提供用户名和电话，方便他人联络您", R.id.editTextName, "", R.id.editTextPhonenum, "13900001111");
		run.await("toast", () -> ShadowToast.showedToast("不要填空的信息..."));
		assertEquals(0, search("local?geotable_id=" + USERS + "&tags=" + ME).getInt("total"));
	}

	@Test
	public void returningUserIsUpdatedAndShownWithRoomsAndPlayers() throws Exception {
		returningUser();
		// own panel: the server's name, my device position, distance to the nearest room
		assertEquals("老张", self(R.id.selfName));
		assertEquals("在线", self(R.id.selfIsOnline));
		assertEquals(DemoApplication.myInfo.getLastConTime(), self(R.id.selfLastConnected));
		assertEquals("99米", self(R.id.selfdisBetweenRoom));
		assertEquals(HERE[0], myRow().getJSONArray("location").getDouble(1), 1e-9);
		assertEquals(DemoApplication.myInfo.getLastConTime(), myRow().getString("lastConTime"));
		// rooms within 2 km, nearest first; players around it: online first, then by distance
		assertEquals("[近馆, 远馆]", rooms().toString());
		assertEquals("近馆", DemoApplication.myRoomInfo.getTitle());
		// Distances are to 近馆 at 39.9159: the player at 39.9165 is 0.0006 degree away, 66 m; the
		// one at 39.9177, 199 m; the one at 39.916, 11 m. The two online players come first by
		// distance, and the offline one comes last although it is nearest.
		assertEquals("[阿强 66米 在线 white, 阿明 199米 在线 white, 阿红 11米 离线]", rows().toString());
	}

	@Test
	public void aWiderDistanceFindsMoreRooms() throws Exception {
		returningUser();
		((Spinner) run.main.get().findViewById(R.id.spinnerDistance)).setSelection(2);
		run.await("rooms within 10 km", () -> rooms().size() == 3);
		assertEquals("[近馆, 远馆, 外馆]", rooms().toString());
		assertEquals("10", DemoApplication.getInstance().getFilterParams().get("radius"));
	}

	@Test
	public void noRoomsNearClearsTheLists() throws Exception {
		player(ME, "老张", 39.0, 30);
		launch(HERE);
		// Only my own row exists, so the room search returns nothing.
		run.await("no rooms", () -> ShadowToast.showedToast("查询房间没有数据 这一页没有数据"));
		assertTrue(rooms().isEmpty());
		assertTrue(rows().isEmpty());
		assertEquals("", self(R.id.selfdisBetweenRoom));
	}

	@Test
	public void choosingAnotherRoomListsThePlayersAroundIt() throws Exception {
		returningUser();
		((Spinner) run.main.get().findViewById(R.id.spinnerRoom)).setSelection(1);
		// Choosing 远馆 recentres the player search. The player published at its latitude lists at 0
		// m, and my distance becomes about 300 m.
		run.await("players around 远馆", () -> !rows().isEmpty() && rows().get(0).startsWith("阿明 0米"));
		assertEquals("远馆", DemoApplication.myRoomInfo.getTitle());
		assertEquals(300, DemoApplication.myInfo.getDistance(), 1);
	}

	@Test
	public void loadMoreFetchesTheNextPageLeavingMeOut() throws Exception {
		player(ME, "老张", 39.0, 30);
		room(ROOMS, "近馆", 39.9159);
		for (int i = 10; i < 20; i++) {
			// Ten players at latitudes 39.9170 to 39.9179, so 球友19 is farthest from the room and
			// lists last.
			player("8600000000000" + i, "球友" + i, 39.9160 + i * 0.0001, 1);
		}
		launch(HERE);
		// page 0 holds me and nine others: ten players to show in all
		run.await("first page", () -> rows().size() == 9);
		assertEquals(10, run.list.totalItemInTable);
		assertEquals(View.VISIBLE, run.list.loadMoreView.getVisibility());
		run.list.loadMoreViewTextView.performClick();
		// Page index 1 brings the last of the eleven rows. All ten others are then shown and the
		// load-more view hides.
		run.await("second page", () -> rows().size() == 10);
		assertEquals("1", DemoApplication.getInstance().getFilterParams().get("page_index"));
		assertTrue(rows().get(9).startsWith("球友19"));
		assertEquals(View.INVISIBLE, run.list.loadMoreView.getVisibility());
	}

	@Test
	public void longPressOnAPlayerTextsThem() throws Exception {
		returningUser();
		ListView lv = run.list.getListView();
		// Position 0 is the nearest online player, whose number 13900000004 comes from its IMEI.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		Intent sms = shadowOf(run.list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13900000004", sms.getDataString());
		assertEquals("来打球啊!", sms.getStringExtra("sms_body"));
	}

	@Test
	public void mapShowsMePlayersAndRoomAndTalksToTaps() throws Exception {
		returningUser();
		BaiduMap map = run.showMap().mBaiduMap;
		// Five markers: mine at index 0, the three players, and the chosen room last.
		assertEquals(5, map.overlays.size());
		Marker me = (Marker) map.overlays.get(0), ming = null, hong = null, room = (Marker) map.overlays.get(4);
		for (Object o : map.overlays) {
			String title = ((ContentModel) ((Marker) o).getExtraInfo().get("content")).getTitle();
			ming = "阿明".equals(title) ? (Marker) o : ming;
			hong = "阿红".equals(title) ? (Marker) o : hong;
		}
		assertTrue(me.draggable);
		assertEquals(R.drawable.icon_geo, me.icon.resourceId);
		assertEquals(R.drawable.icon_marka, ming.icon.resourceId);
		assertEquals(R.drawable.icon_marka_offline, hong.icon.resourceId);
		assertEquals(R.drawable.room, room.icon.resourceId);
		assertEquals(39.9159, map.target.latitude, 1e-9);

		// Tapping my own marker opens no window, and the room's window closes on a tap without
		// starting anything. Only a player's window starts a text message, and a map tap closes an
		// open window.
		map.markerClickListener.onMarkerClick(me);
		assertNull(map.infoWindow);
		map.markerClickListener.onMarkerClick(room);
		map.infoWindow.listener.onInfoWindowClick();
		assertNull(map.infoWindow);
		assertNull(shadowOf(run.map).getNextStartedActivity());
		map.markerClickListener.onMarkerClick(ming);
		assertEquals("阿明", ((TextView) map.infoWindow.bitmapDescriptor.view).getText().toString());
		map.mapClickListener.onMapClick(ming.getPosition());
		assertNull(map.infoWindow);
		map.markerClickListener.onMarkerClick(ming);
		map.infoWindow.listener.onInfoWindowClick();
		assertEquals("smsto:13900000002", shadowOf(run.map).getNextStartedActivity().getDataString());
	}

	@Test
	public void draggingMyMarkerMovesMe() throws Exception {
		returningUser();
		BaiduMap map = run.showMap().mBaiduMap;
		Marker me = (Marker) map.overlays.get(0);
		// Ending the drag turns automatic location off. The new latitude 39.9177 is 0.0018 degree,
		// about 200 m, from 近馆, and the position reaches my row on the server.
		me.position = new LatLng(39.9177, 116.404);
		map.markerDragListener.onMarkerDragEnd(me);
		assertFalse(LBSLocation.autoLocationFlag);
		assertEquals(200, DemoApplication.myInfo.getDistance(), 1);
		run.await("my row moved", () -> myRow().getJSONArray("location").getDouble(1) == 39.9177);
	}

	@Test
	public void modifyInfoUpdatesMyRow() throws Exception {
		returningUser();
		run.menu().findViewById(R.id.modifyInfo).performClick();
		// An empty phone number is refused with a toast and sends nothing. The second, complete
		// attempt changes both name and phone in my row.
		run.fillDialog("修改服务端您的用户名和电话，方便他人联络您", R.id.editTextName, "张三", R.id.editTextPhonenum, "");
		run.await("toast", () -> ShadowToast.showedToast("不要填空的信息..."));
		run.menu().findViewById(R.id.modifyInfo).performClick();
		run.fillDialog("修改服务端您的用户名和电话，方便他人联络您", R.id.editTextName, "张三", R.id.editTextPhonenum, "13811112222");
		run.await("renamed", () -> "张三".equals(myRow().getString("title")) && "13811112222".equals(myRow().getString("phoneNum")));
	}

	@Test
	public void addRoomSendsItAtMyPositionOrWhereTheMarkerIsDragged() throws Exception {
		returningUser();
		run.menu().findViewById(R.id.userAddRoom).performClick();
		Intent intent = shadowOf(run.main.get()).getNextStartedActivity();
		UserAddRoomActivity add = Robolectric.buildActivity(UserAddRoomActivity.class, intent).setup().get();
		BaiduMap map = ((com.baidu.mapapi.map.MapView) add.findViewById(R.id.bmapView_user)).getMap();
		Marker marker = (Marker) map.overlays.get(0);
		assertTrue(marker.draggable);
		map.markerClickListener.onMarkerClick(marker);
		// The table count 六 is not a number, so the row arrives with tableQuant 0; it also carries
		// my IMEI.
		run.fillDialog("请输入这个活动室的名称", R.id.editTextRoomName, "新馆", R.id.editTextTableNum, "六");
		run.await("room sent", () -> ShadowToast.showedToast("插入活动室临时表成功!"));
		JSONObject sent = search("nearby?geotable_id=" + ROOMS_TEMP + "&location=116.404,39.915&radius=1")
				.getJSONArray("contents").getJSONObject(0);
		assertEquals("新馆", sent.getString("title"));
		assertEquals("0", sent.getString("tableQuant"));
		assertEquals(ME, sent.getString("imei"));

		// After the drag, the second room is sent at the marker's new latitude 39.93 rather than
		// at my position, so a 1 km search there finds it.
		marker.position = new LatLng(39.93, 116.404);
		map.markerDragListener.onMarkerDragEnd(marker);
		map.markerClickListener.onMarkerClick(marker);
		run.fillDialog("请输入这个活动室的名称", R.id.editTextRoomName, "拖馆", R.id.editTextTableNum, "3");
		run.await("dragged room sent", () -> search("nearby?geotable_id=" + ROOMS_TEMP + "&location=116.404,39.93&radius=1").getInt("total") == 1);
		Menu options = new RoboMenu(add);
		add.onCreateOptionsMenu(options);
		assertTrue(add.onOptionsItemSelected(options.findItem(R.id.action_settings)));
	}

	@Test
	public void aServerErrorIsToldAndRefreshes() throws Exception {
		// The server is stopped and cleared, so @After stops nothing. The app's first request, the
		// search for my own row, then fails with a network error toast.
		run.server.stop();
		run.server = null;
		launch(HERE);
		run.await("error toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("网络出错 查找自己时抛异常"));
	}
}
