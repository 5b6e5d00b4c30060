/*
 * Main tabbed screen that links a background cloud read/write worker (lbsCloudRw) with the list
 * and map tabs through shared state in DemoApplication: the room and person lists, the filter
 * table, myInfo and myRoomInfo. Spinner changes, menu dialogs and replies arriving on mHandler
 * send request codes to the worker's handler. Each request carries a Bundle with the shared
 * "filterParams" table and a cloned ContentModel. The worker's replies come back as MSG_NET_*
 * codes. Their JSON is parsed by parseOnePage, and refreshDisplay then redraws whatever its bit
 * flags select. Replies also chain further requests: a self-update reply starts a room search, and
 * a room-search reply starts a user search for the chosen room.
 */
package com.baidu.lbs.happypingpang;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.lbs.happypingpang.bdapi.LBSCloudRW;
import com.baidu.lbs.happypingpang.bdapi.LBSLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends TabActivity {
	/**
	 * Codes in the 200s are requests sent to the worker's handler, except that
	 * MSG_LOCATION_SELF_OK is also sent from the edit-info dialog when no uid is known; the codes
	 * below in the 100s are replies handled by mHandler.
	 */
	public static final int MSG_LOCATION_SELF_OK = 201;
	public static final int MSG_NEEDTO_INSERT_SELFINFO = 202;
	public static final int MSG_NEEDTO_UPDATE_SELFINFO = 203;
	public static final int MSG_NEEDTO_UPDATE_SELFNAME_PHO = 204;
	public static final int MSG_NEEDTO_SEARCH_USERS = 205;
	public static final int MSG_NEEDTO_SEARCH_ALLROOMS = 206;
	public static final int MSG_NEEDTO_INSERT_ROOMTEMP = 207;

	public static final int MSG_NET_SEARCH_SELF_OK = 105;
	public static final int MSG_NET_INSERT_SELF_OK = 106;
	public static final int MSG_NET_UPDATE_SELF_OK = 107;
	public static final int MSG_NET_SEARCH_ROOM_OK = 108;
	public static final int MSG_NET_SEARCH_USERS_OK = 109;
	public static final int MSG_NET_INSERT_ROOMTEMP_OK = 110;

	public static final int MSG_CHILDHANDLER_OK = 101;
	public static final int MSG_NET_STATUS_ERROR = 103;

	/**
	 * Distinct bits, so callers OR them together: RE_ROOM_LIST | RE_MY_INFO is 6, and
	 * refreshDisplay tests each bit with &.
	 */
	public static final int RE_PERSON_LIST = 1;
	public static final int RE_ROOM_LIST = 2;
	public static final int RE_MY_INFO     = 4;

	/**
	 * Both flags start true so that the first onItemSelected callback of each spinner is swallowed
	 * instead of firing a search.
	 */
	private boolean isSDistanceFirstSelected = true;
	private boolean isSRoomFirstSelected = true;
	private Context context;
	private RelativeLayout progress;
	private SDKReceiver mReceiver;
	ArrayAdapter<CharSequence> adapterRoom;
	ArrayAdapter<CharSequence> adapterDistance;
	TabHost tabHost = null;
	LBSCloudRW lbsCloudRw = new LBSCloudRW();
	ImageButton ib = null;
	/**
	 * Backing list of adapterRoom; the adapter's clear and add calls change this list.
	 */
	ArrayList<CharSequence> allRoomNames = new ArrayList<CharSequence>();

	Spinner sDistance = null; // 公里
	Spinner sRoom = null;

	/*
	 * 刷新界面显示
	 */
	public void refreshDisplay(int flag) {
		// Any exception outside the inner try aborts the remaining sections and is only printed,
		// so a failing room section also skips my-info and the map markers.
		try {
			if ((flag & RE_ROOM_LIST) != 0) {
				// Rebuilds the room spinner in the same order as getListRoom, so spinner position
				// i always matches room i, which the sRoom listener relies on; the entry whose
				// title equals myRoomInfo's title is selected.
				adapterRoom.clear();

				for (int i = 0; i < DemoApplication.getInstance()
						.getListRoom().size(); i++) {
					adapterRoom.add(DemoApplication.getInstance()
							.getListRoom().get(i).getTitle());
					if (DemoApplication.myRoomInfo != null
							&& DemoApplication.myRoomInfo.getTitle() != null
							&& DemoApplication.myRoomInfo.getTitle().length() != 0
							&& sRoom != null
							&& DemoApplication.myRoomInfo.getTitle().equals(
									DemoApplication.getInstance()
											.getListRoom().get(i).getTitle())) {

						sRoom.setSelection(i, true);
					}
				}

				adapterRoom.notifyDataSetChanged();
			}

			// Kept in its own try so that a failure in the person-list section still lets
			// RE_MY_INFO and the map refresh run.
			try {
				if ((flag & RE_PERSON_LIST) != 0
						&& DemoApplication.getInstance().getlistviewAdapter() != null) {
					DemoApplication.getInstance().getlistviewAdapter()
							.notifyDataSetInvalidated();

					// Hides "load more" once every row has arrived and shows it while rows remain;
					// e.g. total 25 with 10 loaded shows it, while 25 loaded hides it; with an
					// empty list its visibility is left as it was.
					if (DemoApplication.getInstance().getListPerson().size() >= DemoApplication
							.getInstance().getListActivity().totalItemInTable) {
						DemoApplication.getInstance().getListActivity().loadMoreView
								.setVisibility(View.INVISIBLE);
					} else if (DemoApplication.getInstance().getListPerson()
							.size() > 0
							&& DemoApplication.getInstance().getListPerson()
									.size() < DemoApplication.getInstance()
									.getListActivity().totalItemInTable) {
						DemoApplication.getInstance().getListActivity().loadMoreView
								.setVisibility(View.VISIBLE);
					}
				}

			} catch (Exception e) {
				System.err.print("快乐乒乓 "+ "flag & RE_PERSON_LIST" + e.getMessage());
			}

			// These views belong to the list tab's activity, so this section needs that activity
			// to exist; if it does not, the outer catch swallows the error.
			if ((flag & RE_MY_INFO) != 0) {
				// set self info
				TextView selfNameTV = (TextView) DemoApplication
						.getInstance().getListActivity()
						.findViewById(R.id.selfName);
				selfNameTV.setText(DemoApplication.myInfo.getTitle());

				TextView selfDistanceTV = (TextView) DemoApplication
						.getInstance().getListActivity()
						.findViewById(R.id.selfdisBetweenRoom);
				// adjustMyAndMyroomDis stores -1 when a coordinate is unknown, and that shows as
				// blank; 350 would show as "350米".
				if (DemoApplication.myInfo.getDistance() <= 0) {
					selfDistanceTV.setText("");
				} else {
					selfDistanceTV.setText(DemoApplication.myInfo
							.getDistance() + "米");
				}

				TextView selflastLoginTV = (TextView) DemoApplication
						.getInstance().getListActivity()
						.findViewById(R.id.selflastLogin);
				selflastLoginTV.setText(DemoApplication.myInfo
						.getLastLoginTime());

				TextView selfLastConnectedTV = (TextView) DemoApplication
						.getInstance().getListActivity()
						.findViewById(R.id.selfLastConnected);
				selfLastConnectedTV.setText(DemoApplication.myInfo
						.getLastConTime());

				TextView selfIsOnlineTV = (TextView) DemoApplication
						.getInstance().getListActivity()
						.findViewById(R.id.selfIsOnline);
				selfIsOnlineTV.setText(DemoApplication.myInfo.getStatus());

			}

			// Markers are rebuilt only when tab 1, the map tab added second in initTabHost, is
			// showing.
			if (tabHost != null && tabHost.getCurrentTab() == 1) {
				DemoApplication.getInstance().getMapActivity()
						.removeAllMarker();
				DemoApplication.getInstance().getMapActivity()
						.addAllMarker();
			}
		} catch (Exception e) {
			System.err.print("快乐乒乓 "+ " refreshDisplay" + e.getMessage());
		}
	}

	/**
	 * Created in a field initializer on the activity, so it is bound to the main thread's looper;
	 * the worker posts results here through setMainThreHandler.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every reply, whatever its code, ends the busy indicator shown in onCreate.
			progress.setVisibility(View.INVISIBLE);

			String messStr;
			switch (msg.what) {
			case MainActivity.MSG_NET_UPDATE_SELF_OK:
				refreshDisplay(RE_MY_INFO);
				try {
					// prepareSearchAllRooms also writes the radius into filterParams, and it
					// starts location instead of returning true when position or name is missing.
					if (prepareSearchAllRooms()
							&& DemoApplication.getInstance()
									.getchildThreHandler() != null
							&& lbsCloudRw.isAlive()) {
						Message msgTmp = DemoApplication.getInstance()
								.getchildThreHandler()
								.obtainMessage(MSG_NEEDTO_SEARCH_ALLROOMS);
						Bundle bundle = new Bundle();
						bundle.putSerializable("filterParams",
								DemoApplication.getInstance()
										.getFilterParams());
						// A clone is sent rather than the shared myInfo object that the main
						// thread keeps changing.
						ContentModel cm = (ContentModel) DemoApplication.myInfo
								.clone();
						bundle.putSerializable("ContentModel", cm);
						msgTmp.setData(bundle);
						msgTmp.sendToTarget();
					}

				} catch (Exception e) {
					System.err.print("快乐乒乓 "+ "MSG_NET_UPDATE_SELF_OK:"
							+ e.getMessage());
				}
				break;

			case MSG_NET_STATUS_ERROR:
				// The worker must put a non-null obj in error messages; its text is appended to
				// the toast.
				Toast.makeText(context, "网络出错 " + msg.obj.toString(),
						Toast.LENGTH_LONG).show();
				refreshDisplay(RE_ROOM_LIST | RE_PERSON_LIST | RE_MY_INFO);

				break;

			// Three outcomes follow: no record, where the user registers or the local record is
			// re-uploaded; exactly one record, which is merged; and more than one record, where
			// only the display is refreshed.
			case MSG_NET_SEARCH_SELF_OK:
				messStr = msg.obj.toString();
				try {
					JSONObject json = new JSONObject(messStr);
					List<ContentModel> rList = new ArrayList<ContentModel>();
					StringBuffer sb = new StringBuffer();
					int resultStatus = parseOnePage(json, rList, sb);
					final String resultString = new String(sb);

					// parseOnePage returns -1 when "total" is missing or parsing fails, so a
					// missing total, a zero total and an empty page all land here.
					if (resultStatus <= 0 || rList.size() <= 0) {
						Toast.makeText(context,
								"查询自己没有数据 " + resultString,
								Toast.LENGTH_SHORT).show();
						// No local name yet means first run, so a dialog collects name and phone
						// before the record is inserted.
						if (DemoApplication.myInfo.getTitle() == null
								|| DemoApplication.myInfo.getTitle().length() == 0) {
							// not input title
							LayoutInflater factory = LayoutInflater
									.from(MainActivity.this);
							final View textEntryView = factory.inflate(
									R.layout.register, null);
							final EditText editTextName = (EditText) textEntryView
									.findViewById(R.id.editTextName);
							final EditText editTextPhonenum = (EditText) textEntryView
									.findViewById(R.id.editTextPhonenum);
							AlertDialog.Builder adb = new AlertDialog.Builder(
									MainActivity.this);
							adb.setTitle("第一次运行请提供用户名和电话，方便他人联络您");
							adb.setIcon(android.R.drawable.ic_dialog_info);
							adb.setView(textEntryView);

							adb.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Both fields must be non-empty; otherwise a toast
											// asks again and nothing is sent.
											if (editTextName.getText()
													.toString() != null
													&& editTextName.getText()
															.toString()
															.length() != 0
													&& editTextPhonenum
															.getText()
															.toString() != null
													&& editTextPhonenum
															.getText()
															.length() != 0) {
												DemoApplication.myInfo.setTitle(editTextName
														.getText().toString());
												DemoApplication.myInfo
														.setPhoneNum(editTextPhonenum
																.getText()
																.toString());
												// On first registration, status, login time and
												// last-connection time are all set locally before
												// the insert request.
												SimpleDateFormat sdf = new SimpleDateFormat(
														"yyyy-MM-dd HH:mm:ss");
												DemoApplication.myInfo
														.setStatus("在线");
												DemoApplication.myInfo
														.setLastLoginTime(sdf
																.format(new Date()));
												DemoApplication.myInfo
														.setLastConTime(sdf
																.format(new Date()));
												try {
													Message msgTmp = DemoApplication
															.getInstance()
															.getchildThreHandler()
															.obtainMessage(
																	MainActivity.MSG_NEEDTO_INSERT_SELFINFO);

													Bundle bundle = new Bundle();

													bundle.putSerializable(
															"filterParams",
															DemoApplication.getInstance()
																	.getFilterParams());
													ContentModel cm = (ContentModel) DemoApplication.myInfo
															.clone();
													bundle.putSerializable(
															"ContentModel",
															cm);
													msgTmp.setData(bundle);
													msgTmp.sendToTarget();
												} catch (Exception e) {
													e.printStackTrace();
													System.err
															.println("快乐乒乓 "
																	+ e.getMessage());
												}
											} else {
												Toast.makeText(
														context,
														"不要填空的信息...",
														Toast.LENGTH_SHORT)
														.show();
											}

										}
									});
							adb.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									});
							adb.show();

						} else {
							// reinput into baiduyun
							updateSelfInfo();
						}
						// Breaks out of the switch, so the refreshDisplay(RE_MY_INFO) after the
						// try does not run on this path.
						break;
					} else if (rList.size() == 1) {
						try {
							// Location and distance come from this device, not the stored record,
							// so the local values overwrite the server's before merging.
							rList.get(0).setLatitude(
									DemoApplication.myInfo.getLatitude());
							rList.get(0).setLongitude(
									DemoApplication.myInfo
											.getLongitude());
							rList.get(0).setDistance(
									DemoApplication.myInfo.getDistance());

							// A locally entered name and phone win over the server's copy; if
							// either is empty locally, the server's values are kept.
							if (DemoApplication.myInfo.getTitle() != null
									&& DemoApplication.myInfo.getTitle()
											.length() != 0
									&& DemoApplication.myInfo
											.getPhoneNum() != null
									&& DemoApplication.myInfo
											.getPhoneNum().length() != 0) {
								// 如果界面上用户
								// 填写了，而服务器存的为空
								//或者不一致，那么
								// 上传服务
								// 端用本地的
								rList.get(0).setTitle(
										DemoApplication.myInfo.getTitle());
								rList.get(0)
										.setPhoneNum(
												DemoApplication.myInfo
														.getPhoneNum());

							}

							// The merged server record replaces myInfo, and updateSelfInfo then
							// uploads it with fresh timestamps.
							DemoApplication.myInfo = (ContentModel) rList
									.get(0).clone();

							updateSelfInfo();
						} catch (Exception e) {
							e.printStackTrace();
							System.err.println("快乐乒乓 "
									+ e.getMessage());
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					System.err.println("快乐乒乓 "
							+ e.getMessage());
				}
				refreshDisplay(RE_MY_INFO);

				break;

			// The worker reports that its looper and handler are ready; storing the handler in the
			// application lets every later request reach it.
			case MSG_CHILDHANDLER_OK:
				// 子线程创建成功后，直接放到全局变量中供调用
				DemoApplication.getInstance().setchildThreHandler(
						lbsCloudRw.childThrHandler);
				// Location is started only when no latitude has been obtained yet, i.e. latitude
				// is at most zero.
				if (DemoApplication.myInfo.getLatitude() <= 0) {
					// 自己没有获取位置
					LBSLocation.getInstance(DemoApplication.getInstance())
							.startLocation();
					Toast.makeText(context, "起动定位...", Toast.LENGTH_SHORT)
							.show();
				}

				break;

			case MSG_NET_SEARCH_ROOM_OK:
				messStr = msg.obj.toString();
				try {
					JSONObject json = new JSONObject(messStr);
					List<ContentModel> rList = new ArrayList<ContentModel>();
					StringBuffer sb = new StringBuffer();
					int resultStatus = parseOnePage(json, rList, sb);
					final String resultString = new String(sb);

					// With no usable total, every dependent piece of state is reset: rooms,
					// people, my room, paging and the self-seen flag.
					if (resultStatus <= 0) {
						// 清空房间列表
						DemoApplication.getInstance().getListRoom()
								.clear();
						// 清空同组人员列表
						DemoApplication.getInstance().getListPerson()
								.clear();

						DemoApplication.myRoomInfo = new ContentModel();

						// Recomputes the distance against the new, empty room model.
						adjustMyAndMyroomDis();

						DemoApplication.getInstance().getListActivity().hasEncounterSelf = false;

						DemoApplication.getInstance().getListActivity().totalItemInTable = 0;

						Toast.makeText(context,
								"查询房间没有数据 " + resultString,
								Toast.LENGTH_SHORT).show();
						refreshDisplay(RE_ROOM_LIST | RE_PERSON_LIST | RE_MY_INFO);
						// Returning instead of breaking skips nothing, because no code follows the
						// switch.
						return;

					}

					else if (resultStatus > 0) {
						// 清空房间列表
						DemoApplication.getInstance().getListRoom()
								.clear();
						// Tracks whether the room currently chosen, matched by title, is still
						// among the search results.
						boolean myRoomInList = false;
						for (int i = 0; i < rList.size(); i++) {
							DemoApplication.getInstance().getListRoom()
									.add(rList.get(i));

							if (DemoApplication.myRoomInfo != null
									&& DemoApplication.myRoomInfo.getTitle() != null
									&& DemoApplication.myRoomInfo.getTitle()
											.equals(rList.get(i).getTitle())) {
								myRoomInList = true;
							}
						}

						if (DemoApplication.getInstance().getListRoom()
								.size() > 1) {
							// Ordering comes from ContentModel's own compareTo.
							Collections.sort(DemoApplication.getInstance()
									.getListRoom());
						}

						// If the total is positive but the page held no rows, the room list is
						// empty, get(0) throws, and the catch below resets the room state.
						if (!myRoomInList) {
							// 如果自己的房间不在列表中，改用列表第一个房间
							DemoApplication.myRoomInfo = (ContentModel) DemoApplication
									.getInstance().getListRoom().get(0)
									.clone();

							// 计算出房间和自己的距离
							adjustMyAndMyroomDis();
						}

						// Paging is reset before the first page of users is requested for the
						// chosen room, so earlier rows cannot mix in.
						DemoApplication.getInstance().getListPerson()
								.clear();
						DemoApplication.getInstance().getListActivity().totalItemInTable = 0;
						DemoApplication.getInstance().getListActivity().hasEncounterSelf = false;
						DemoApplication.getInstance().getFilterParams()
								.put("page_index", "0");
						refreshDisplay(RE_ROOM_LIST | RE_PERSON_LIST | RE_MY_INFO);

						Message msgTmp = DemoApplication.getInstance()
								.getchildThreHandler()
								.obtainMessage(MSG_NEEDTO_SEARCH_USERS);
						Bundle bundle = new Bundle();
						bundle.putSerializable("filterParams",
								DemoApplication.getInstance()
										.getFilterParams());

						// 下次查询的话就用这个房间了
						ContentModel cm = (ContentModel) DemoApplication.myRoomInfo
								.clone();
						bundle.putSerializable("ContentModel", cm);
						msgTmp.setData(bundle);
						msgTmp.sendToTarget();
					}

				} catch (Exception e) {
					System.err.println("快乐乒乓 MSG_NET_SEARCH_ROOM_OK"
							+ e.getMessage());
					// 清空房间列表
					DemoApplication.getInstance().getListRoom().clear();
					DemoApplication.myRoomInfo = new ContentModel();

					adjustMyAndMyroomDis();

					refreshDisplay(RE_ROOM_LIST | RE_MY_INFO);
				}

				break;

			// A page_index of "0" marks a first-page request, so earlier rows are dropped; the key
			// is set before every first-page request in this class.
			case MSG_NET_SEARCH_USERS_OK:
				// 如果是取最新页，先清空以前的，避免重复显示
				if (DemoApplication.getInstance().getFilterParams()
						.get("page_index").equals("0")) {
					DemoApplication.getInstance().getListPerson().clear();
				}

				messStr = msg.obj.toString();
				try {
					JSONObject json = new JSONObject(messStr);
					List<ContentModel> rList = new ArrayList<ContentModel>();
					StringBuffer sb = new StringBuffer();
					int resultStatus = parseOnePage(json, rList, sb);

					final String resultString = new String(sb);

					// The server total counts this device too, so one is subtracted once self is
					// seen; e.g. total 12 with self on page 0 gives 11 there, and the page-1 reply
					// again gives 12, then 11 through hasEncounterSelf.
					DemoApplication.getInstance().getListActivity().totalItemInTable = resultStatus;
					if (resultStatus > 0) {
						// 把自己剔除，不能显示在自己列表上
						if (DemoApplication.getInstance().getListActivity().hasEncounterSelf) {
							DemoApplication.getInstance().getListActivity().totalItemInTable--;
						}
					} else {
						Toast.makeText(context,
								"这次查询人没有数据 " + resultString,
								Toast.LENGTH_SHORT).show();
						refreshDisplay(RE_PERSON_LIST);

						return;
					}

					// Only rows whose IMEI differs from this device's are listed; if either IMEI
					// is null the row is dropped without changing the count.
					for (int i = 0; i < rList.size(); i++) {
						if (rList.get(i).getImei() != null
								&& DemoApplication.myInfo.getImei() != null
								&& !rList.get(i).getImei()
										.equals(DemoApplication.myInfo.getImei())) {
							DemoApplication.getInstance().getListPerson()
									.add(rList.get(i));
						} else if (rList.get(i).getImei() != null
								&& DemoApplication.myInfo.getImei() != null
								&& rList.get(i).getImei()
										.equals(DemoApplication.myInfo.getImei())) {
							// 把自己剔除，不能显示在自己列表上
							DemoApplication.getInstance().getListActivity().totalItemInTable--;
							DemoApplication.getInstance().getListActivity().hasEncounterSelf = true;
						}

					}

					if (DemoApplication.getInstance().getListPerson()
							.size() > 1) {
						Collections.sort(DemoApplication.getInstance()
								.getListPerson());
					}

				} catch (JSONException e) {
					System.err.println("快乐乒乓 " + e.getMessage());
					DemoApplication.getInstance().getListPerson().clear();
					DemoApplication.getInstance().getListActivity().hasEncounterSelf = false;
					DemoApplication.getInstance().getListActivity().totalItemInTable = 0;
				}
				refreshDisplay(RE_PERSON_LIST);

				break;

			// The room-insert reply and any unknown code show the obj text and redraw everything.
			case MSG_NET_INSERT_ROOMTEMP_OK:
			default:
				Toast.makeText(context, msg.obj.toString(),
						Toast.LENGTH_LONG).show();
				refreshDisplay(RE_ROOM_LIST | RE_PERSON_LIST | RE_MY_INFO);

				break;
			}
		}
	};

	/*
	 * 更新自己的在线状态和时间，并通知子线程上传
	 */
	private void updateSelfInfo() {
		// Every failure, including a stored time that does not parse, is caught and printed, and
		// then no update is sent.
		try {
			Date currentDate = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			DemoApplication.myInfo.setStatus("在线");

			if (DemoApplication.myInfo.getLastLoginTime() != null
					&& DemoApplication.myInfo.getLastLoginTime().length() != 0
					&& DemoApplication.myInfo.getLastConTime() != null
					&& DemoApplication.myInfo.getLastConTime().length() != 0) {
				Date dateLastCon = sdf.parse(DemoApplication.myInfo
						.getLastConTime());
				// The gap between now and the last stored connection time decides whether a new
				// session starts.
				long diffTime = currentDate.getTime() - dateLastCon.getTime();
				// 距上次连接超过6分钟，记为新的登录时间
				if (Math.abs(diffTime) > 360000L) {
					DemoApplication.myInfo.setLastLoginTime(sdf
							.format(currentDate));
				}
			}

			DemoApplication.myInfo.setLastConTime(sdf.format(currentDate));

			// On the first run there is no login time, so it copies the connection time just set.
			if (DemoApplication.myInfo.getLastLoginTime() == null
					|| DemoApplication.myInfo.getLastLoginTime().length() == 0) {
				DemoApplication.myInfo.setLastLoginTime(DemoApplication.myInfo
						.getLastConTime());
			}

			Message msgTmp = DemoApplication.getInstance()
					.getchildThreHandler()
					.obtainMessage(MSG_NEEDTO_UPDATE_SELFINFO);
			Bundle bundle = new Bundle();
			// Resets paging in the shared table before sending, so later user searches start from
			// page 0.
			DemoApplication.getInstance().getFilterParams()
					.put("page_index", "0");
			bundle.putSerializable("filterParams",
					DemoApplication.getInstance().getFilterParams());
			ContentModel cm = (ContentModel) DemoApplication.myInfo.clone();
			bundle.putSerializable("ContentModel", cm);
			msgTmp.setData(bundle);
			msgTmp.sendToTarget();

			refreshDisplay(RE_MY_INFO);
		} catch (Exception e) {
			System.err.println("快乐乒乓 updateSelfInfo " + e.getMessage());
		}
	}

	/**
	 * 构造广播监听类，监听 SDK key 验证以及网络异常广播
	 */

	public class SDKReceiver extends BroadcastReceiver {
		/**
		 * Handles the two actions registered in onCreate; any other action is ignored.
		 */
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if (s.equals("permission check error")) {
				Toast.makeText(
						context,
						"key 验证出错! 请在 AndroidManifest.xml 文件中检查 key 设置",
						Toast.LENGTH_SHORT).show();
			} else if (s.equals("network error")) {
				Toast.makeText(context, "下载地图时,网络出错", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		context = this;

		// Order matters: views and the receiver first, then the tabs and spinners, then the
		// handler is registered, and last the worker is started.
		setContentView(R.layout.activity_main);

		ib = (ImageButton) findViewById(R.id.pics_menus);

		ib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 获取LayoutInflater对象
				LayoutInflater inflater = LayoutInflater
						.from(MainActivity.this);

				// 由layout文件的布局建立View对象
				View layout1;
				// Which menu layout is used depends on whether automatic location is on; the
				// re-locate entry is null-checked below, so a layout may leave it out.
				if (!LBSLocation.autoLocationFlag) {
					layout1 = inflater.inflate(R.layout.menu2, null);

				} else {
					layout1 = inflater.inflate(R.layout.menu1, null);
				}

				final PopupWindow pop = new PopupWindow(layout1,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				// 下面的View为上面建立的View对象layout1(即popupwindow要显示的内容)
				TextView modifyInfoView = (TextView) layout1
						.findViewById(R.id.modifyInfo);
				TextView feedBackView = (TextView) layout1
						.findViewById(R.id.feedBack);
				TextView reAutoLocaView = (TextView) layout1
						.findViewById(R.id.reAutoLoca);
				TextView userAddRoomView = (TextView) layout1
						.findViewById(R.id.userAddRoom);
				TextView exitProView = (TextView) layout1
						.findViewById(R.id.exitPro);

				modifyInfoView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						LayoutInflater factory = LayoutInflater
								.from(MainActivity.this);
						final View textEntryView = factory.inflate(
								R.layout.register, null);
						final EditText editTextName = (EditText) textEntryView
								.findViewById(R.id.editTextName);
						final EditText editTextPhonenum = (EditText) textEntryView
								.findViewById(R.id.editTextPhonenum);
						AlertDialog.Builder adb = new AlertDialog.Builder(
								MainActivity.this);
						adb.setTitle("修改服务端您的用户名和电话，方便他人联络您");
						adb.setIcon(android.R.drawable.ic_menu_edit);
						adb.setView(textEntryView);

						adb.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										if (editTextName.getText().toString() != null
												&& editTextName.getText()
														.toString().length() != 0
												&& editTextPhonenum.getText()
														.toString() != null
												&& editTextPhonenum.getText()
														.length() != 0) {
											DemoApplication.myInfo
													.setTitle(editTextName
															.getText()
															.toString());
											DemoApplication.myInfo
													.setPhoneNum(editTextPhonenum
															.getText()
															.toString());
											Message msgTmp = null;

											// A known non-zero uid means the record already exists
											// on the server, so only name and phone are updated;
											// otherwise MSG_LOCATION_SELF_OK is sent instead.
											if (DemoApplication.myInfo.getUid() != null
													&& DemoApplication.myInfo
															.getUid() != 0) {
												msgTmp = DemoApplication
														.getInstance()
														.getchildThreHandler()
														.obtainMessage(
																MSG_NEEDTO_UPDATE_SELFNAME_PHO);
											} else {
												msgTmp = DemoApplication
														.getInstance()
														.getchildThreHandler()
														.obtainMessage(
																MSG_LOCATION_SELF_OK);
											}
											Bundle bundle = new Bundle();
											bundle.putSerializable(
													"filterParams",
													DemoApplication
															.getInstance()
															.getFilterParams());
											// If cloning fails, a null model goes into the bundle
											// and the request is still sent.
											ContentModel cm = null;
											try {
												cm = (ContentModel) DemoApplication.myInfo
														.clone();
											} catch (Exception e) {
												System.err
														.print("克隆myInfo出错"
																+ e.getMessage());
											}

											bundle.putSerializable(
													"ContentModel", cm);
											msgTmp.setData(bundle);
											msgTmp.sendToTarget();
										} else {
											Toast.makeText(context, "不要填空的信息...",
													Toast.LENGTH_SHORT).show();
										}
									}
								});
						adb.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

									}
								});
						adb.show();

					}
				});

				feedBackView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Opens a mail composer with a preset recipient, subject and body.
						Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SENDTO);
						emailIntent.setData(Uri
								.parse("mailto:feedback@mail.example"));
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
								"请发邮件到feedback@mail.example或用qq联系:123456789");
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
								"如下内容请作者注意:");
						startActivity(emailIntent);
					}
				});

				if (reAutoLocaView != null) {
					reAutoLocaView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The flag is set before location starts so the next menu uses the
							// matching layout.
							LBSLocation.autoLocationFlag = true;

							LBSLocation.getInstance(
									DemoApplication.getInstance())
									.startLocation();
						}
					});
				}

				userAddRoomView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						Intent intent = new Intent(MainActivity.this,
								UserAddRoomActivity.class);

						// add user room
						startActivity(intent);

					}
				});

				exitProView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						exit();

					}
				});

				// With a background drawable and outside touches enabled, a touch outside closes
				// the popup; focusable lets it take key events.
				pop.setBackgroundDrawable(new BitmapDrawable());
				pop.setOutsideTouchable(true);
				pop.setFocusable(true);
				pop.showAsDropDown(v);

			}

		});

		progress = (RelativeLayout) findViewById(R.id.progress);
		progress.setVisibility(View.VISIBLE);

		// Each create installs a fresh empty filter table; the same table object is put into every
		// request bundle.
		Hashtable<String, String> map = new Hashtable<String, String>();
		DemoApplication.getInstance().setFilterParams(map);

		// 主线程的异常处理
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Prints the message and then passes the exception on to the handler that was installed
		// before, if any.
		Thread.UncaughtExceptionHandler uncaughtException = new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				System.err.print("快乐乒乓 " + "主线程" + ex.getMessage());
				if (previousHandler != null)
					previousHandler.uncaughtException(thread, ex);
			}
		};

		// This replaces the process-wide default handler, so an uncaught exception on any thread
		// without its own handler is printed and then handed on to the handler it replaced.
		Thread.setDefaultUncaughtExceptionHandler(uncaughtException);

		// 注册 SDK 广播监听者
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("permission check error");
		iFilter.addAction("network error");
		mReceiver = new SDKReceiver();
		// The matching unregisterReceiver is in onDestroy.
		registerReceiver(mReceiver, iFilter);

		initTabHost();
		initSpinner();
		// Set before the worker starts so that the worker's ready message has a handler to reach.
		DemoApplication.getInstance().setMainThreHandler(mHandler);

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// This IMEI is what the user search compares against to leave this device out of the list.
		DemoApplication.myInfo.setImei(tm.getDeviceId());
		/**
		 * 启动子线程
		 */
		lbsCloudRw.start();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		// Quitting the worker's looper ends its message loop; if the handler never appeared,
		// nothing is stopped.
		if (lbsCloudRw.childThrHandler != null)
			lbsCloudRw.childThrHandler.getLooper().quit(); // 结束子线程

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the non-UP part of a Back press opens the exit dialog and is consumed, so one press
		// opens it once; the release goes to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() != KeyEvent.ACTION_UP) {
			exit();
			return true;
		}
		return super.dispatchKeyEvent(event);

	}

	private void initTabHost() {

		tabHost = getTabHost();

		try {

			// Tab order is meaningful: index 0 is the list and index 1 the map, which
			// refreshDisplay checks.
			tabHost.addTab(tabHost
					.newTabSpec("tab1")
					.setIndicator(getString(R.string.tab_1_text))
					.setContent(new Intent(this, LBSListActivity.class)));

			tabHost.addTab(tabHost
					.newTabSpec("tab2")
					.setIndicator(getString(R.string.tab_2_text))
					.setContent(new Intent(this, LBSMapActivity.class)));
		} catch (Exception e) {
			Log.e("快乐乒乓 initTabHost", String.valueOf(e.getMessage()));
		}

		TabWidget tabWidget = tabHost.getTabWidget();

		for (int i = 0; i < tabWidget.getChildCount(); i++) {

			View child = tabWidget.getChildAt(i);

			TextView tv = (TextView) child.findViewById(android.R.id.title);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv
					.getLayoutParams();

			// Passing 0 removes ALIGN_PARENT_BOTTOM, and RelativeLayout.TRUE turns
			// CENTER_IN_PARENT on. The cast assumes the tab title sits in a RelativeLayout.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);

			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

			// Sets each tab's height to 60 pixels.
			child.getLayoutParams().height = 60;

		}
	}

	private void initSpinner() {
		if (sDistance == null) {
			sDistance = (Spinner) findViewById(R.id.spinnerDistance);
		}
		// Entries come from R.array.nearby; setRequestParams later strips their last two
		// characters to get the radius.
		adapterDistance = ArrayAdapter.createFromResource(this, R.array.nearby,
				android.R.layout.simple_spinner_item);
		adapterDistance
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sDistance.setAdapter(adapterDistance);

		if (sRoom == null) {
			sRoom = (Spinner) findViewById(R.id.spinnerRoom);
		}
		adapterRoom = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, allRoomNames);
		adapterRoom
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sRoom.setAdapter(adapterRoom);

		// spinner选择响应
		sDistance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// java在初始化一个spinner的时候会触发一次onItemSelected就是默认选择第一项

				if (isSDistanceFirstSelected == true) {
					isSDistanceFirstSelected = false;
				} else {
					try {
						if (prepareSearchAllRooms()
								&& DemoApplication.getInstance()
										.getchildThreHandler() != null
								&& lbsCloudRw.isAlive()) {
							Message msgTmp = DemoApplication.getInstance()
									.getchildThreHandler()
									.obtainMessage(MSG_NEEDTO_SEARCH_ALLROOMS);
							Bundle bundle = new Bundle();
							bundle.putSerializable("filterParams",
									DemoApplication.getInstance()
											.getFilterParams());
							ContentModel cm = (ContentModel) DemoApplication.myInfo
									.clone();
							bundle.putSerializable("ContentModel", cm);
							msgTmp.setData(bundle);
							msgTmp.sendToTarget();

						}
					} catch (Exception e) {
						System.err.print("快乐乒乓 sDistance onItemSelected"
								+ e.getMessage());
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		sRoom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// java在初始化一个spinner的时候会触发一次onItemSelected就是默认选择第一项

				if (isSRoomFirstSelected == true) {
					isSRoomFirstSelected = false;
				} else {
					try {
						// position indexes getListRoom directly, which holds because
						// refreshDisplay fills adapterRoom in list order.
						DemoApplication app = DemoApplication.getInstance();
						if (app.getListActivity().loadMoreView != null) {
							app.getListActivity().loadMoreView
									.setVisibility(View.INVISIBLE);
						}

						if (adapterRoom.getCount() > 0
								&& DemoApplication.getInstance()
										.getchildThreHandler() != null) {

							// The chosen room becomes myRoomInfo, its distance is recomputed, and
							// paging resets before its first page of users is requested.
							DemoApplication.myRoomInfo = (ContentModel) DemoApplication
									.getInstance().getListRoom()
									.get(position).clone();

							// 计算出房间和自己的距离
							adjustMyAndMyroomDis();

							DemoApplication.getInstance().getListPerson()
									.clear();
							DemoApplication.getInstance().getListActivity().totalItemInTable = 0;
							DemoApplication.getInstance().getListActivity().hasEncounterSelf = false;
							DemoApplication.getInstance().getFilterParams()
									.put("page_index", "0");
							refreshDisplay(RE_MY_INFO | RE_PERSON_LIST);

							Message msgTmp = DemoApplication.getInstance()
									.getchildThreHandler()
									.obtainMessage(MSG_NEEDTO_SEARCH_USERS);
							Bundle bundle = new Bundle();
							bundle.putSerializable("filterParams",
									DemoApplication.getInstance()
											.getFilterParams());
							ContentModel cm = (ContentModel) DemoApplication
									.getInstance().getListRoom()
									.get(position).clone();
							bundle.putSerializable("ContentModel", cm);
							msgTmp.setData(bundle);
							msgTmp.sendToTarget();
						}
					} catch (Exception e) {
						System.err.print("快乐乒乓  sRoom" + e.getMessage());
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	private void setRequestParams() {
		if (sDistance == null) {
			sDistance = (Spinner) findViewById(R.id.spinnerDistance);
		}

		// For an entry such as "5公里", dropping the two-character unit gives a radius of "5"; an
		// entry of two or fewer characters falls back to "2".
		String sRoomDistance = sDistance.getSelectedItem().toString();
		if (sRoomDistance.length() > 2) {

			sRoomDistance = sRoomDistance.substring(0,
					sRoomDistance.length() - 2);
			DemoApplication.getInstance().getFilterParams()
					.put("radius", sRoomDistance);
		} else {
			DemoApplication.getInstance().getFilterParams()
					.put("radius", "2");
		}
	}

	/**
	 * Returns true only when position, name and a live worker are all present; without a fix
	 * (latitude at most 0.001) or a name it starts location and returns false.
	 */
	private boolean prepareSearchAllRooms() {
		boolean result = false;
		try {
			DemoApplication app = DemoApplication.getInstance();

			setRequestParams();
			if (DemoApplication.myInfo == null
					|| DemoApplication.myInfo.getLatitude() <= 0.001
					|| DemoApplication.myInfo.getTitle() == null
					|| DemoApplication.myInfo.getTitle().length() == 0) {
				LBSLocation.getInstance(DemoApplication.getInstance())
						.startLocation();
				return result;

			} else {
				if (app.getListActivity().loadMoreView != null) {
					app.getListActivity().loadMoreView
							.setVisibility(View.INVISIBLE);
				}
				if (DemoApplication.getInstance().getchildThreHandler() != null
						&& lbsCloudRw.isAlive()) {
					// The room names are cleared and redrawn from getListRoom before the new
					// search is sent.
					adapterRoom.clear();

					refreshDisplay(RE_ROOM_LIST);

					result = true;
				}
			}
		} catch (Exception e) {
			System.err
					.print("快乐乒乓 sDistance prepareSearchAllRooms" + e.getMessage());
		}

		return result;

	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true whatever the base class reports.
		super.onOptionsItemSelected(item);

		return true;
	}

	private void exit() {

		// Nothing closes until the user confirms; cancelling leaves the app running.
		new AlertDialog.Builder(this).setMessage(R.string.exit_confirm)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// killProcess ends the whole process, the child thread included.
						MainActivity.this.finish();
						// 彻底退出
						android.os.Process.killProcess(android.os.Process
								.myPid());

					}
				}).setNegativeButton(R.string.button_cancel, null).show();
	}

	/**
	 * Returns the server's "total" across all pages, not the row count of this page, or -1 when
	 * "total" is missing or parsing throws; the rows go into rList and a status text into
	 * resultString. E.g. {"total":3,"contents":[a,b,c]} returns 3 with three models, and
	 * {"total":0,"contents":[]} returns 0 with the empty-page text.
	 */
	private int parseOnePage(JSONObject json, List<ContentModel> rList,
			StringBuffer resultString) {

		int resultStatus = 0;
		try {

			if (!json.has("total")) {
				resultStatus = -1;
			} else {
				resultStatus = json.getInt("total");

			}

			// getJSONArray throws when "contents" is missing; the catch then turns that into -1
			// with an emptied list.
			JSONArray jsonArray = json.getJSONArray("contents");
			if (jsonArray == null || jsonArray.length() <= 0) {
				// The buffer is emptied before the empty-page text, whereas the success text is
				// appended to whatever the caller passed in.
				resultString.setLength(0);
				resultString.append("这一页没有数据");
				return resultStatus;
			} else {
				int rowsInThisPage = jsonArray.length();
				for (int i = 0; i < rowsInThisPage; i++) {
					// An element that is not an object makes this cast throw, and the catch then
					// clears every row added so far.
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					ContentModel content = new ContentModel();
					content.parse(jsonObject);
					rList.add(content);

				}
				resultString.append("解析成功,查的这一页有数据");

			}
		} catch (Exception e) {

			Log.e("快乐乒乓 parseOnePage  时抛异常！", String.valueOf(e.getMessage()));
			// The caller receives no partial page after an error.
			rList.clear();
			resultString.setLength(0);
			resultString.append("快乐乒乓 parseOnePage  时抛异常！" + e.getMessage());
			resultStatus = -1;
			System.err.println("快乐乒乓  parseOnePage"
					+ e.getMessage());

		}
		return resultStatus;
	}

	/**
	 * Writes the straight-line distance between me and my room, in whole meters, into both models;
	 * e.g. 1234.7 m is stored as 1234.
	 */
	private void adjustMyAndMyroomDis() {
		// Location.distanceBetween writes the distance in meters into slot 0 of this array.
		float results[] = new float[1];
		if (DemoApplication.myRoomInfo != null
				&& DemoApplication.myRoomInfo.getLongitude() > 0
				&& DemoApplication.myInfo != null
				&& DemoApplication.myInfo.getLongitude() > 0) {
			Location.distanceBetween(DemoApplication.myInfo.getLatitude(),
					DemoApplication.myInfo.getLongitude(),
					DemoApplication.myRoomInfo.getLatitude(),
					DemoApplication.myRoomInfo.getLongitude(), results);

			// 米
			DemoApplication.myInfo.setDistance((int) results[0]);

			// 米
			DemoApplication.myRoomInfo.setDistance((int) results[0]);

		} else {
			// When either longitude is zero or negative, both distances are set to -1, which
			// refreshDisplay shows as blank.
			if (DemoApplication.myRoomInfo.getLongitude() <= 0
					|| DemoApplication.myInfo.getLongitude() <= 0) {
				DemoApplication.myInfo.setDistance(-1);
				DemoApplication.myRoomInfo.setDistance(-1);
			}
		}

	}
}
