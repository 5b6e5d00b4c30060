/*
 * Runs a background worker thread with its own message loop that carries out every network call to
 * the LBS cloud geodata and geosearch endpoints for the main thread. Messages posted to
 * childThrHandler are dispatched by their what code to the insert, update or search methods. Each
 * of these builds a URL with getRequestURLBegin, adds query text with getRequestURLEnd or form
 * fields with getPostParams, and sends the request through a fresh client from getHttpClient. The
 * outcome goes back to the main thread's handler as a message whose obj is a status text or the
 * raw JSON body. Settings and the last request URL live in static fields shared by all calls, and
 * childThrHandler is null until run has created it.
 */
package com.baidu.lbs.happypingpang.bdapi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.baidu.lbs.happypingpang.ContentModel;
import com.baidu.lbs.happypingpang.DemoApplication;
import com.baidu.lbs.happypingpang.MainActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LBSCloudRW extends Thread{
	/**
	 * The lbscloud.host system property can override the host; all endpoint constants below are
	 * built from it once, at class load.
	 */
	private static final String HOST = System.getProperty("lbscloud.host", "http://api.map.baidu.com"); // LBS云服务器
	private static final String POST_URI_CREATE = HOST + "/geodata/v3/poi/create";
	private static final String POST_URI_UPDATE = HOST + "/geodata/v3/poi/update";
	private static final String SEARCH_URI_NEARBY = HOST + "/geosearch/v3/nearby?";
	private static final String SEARCH_URI_LOCAL = HOST + "/geosearch/v3/local?";
	/**
	 * Every request method overwrites this before use, so it only ever holds the most recently
	 * built URL.
	 */
	private static String requestURL = ""; //HTTP请求的URL
	/**
	 * Counts calls for the whole life of the process and is only ever incremented, so from the
	 * fifth call on insertSelfInfo stops sending requests.
	 */
	private static int insertCount = 0; // 已经插入自己这一条记录的次数   用这变量是为了预防卡在这里死掉
	// 使用Baidu提供的应用API，必须先申请Baidu ak
	private static String ak = "YOUR_BAIDU_AK";
	private static String userInfo_geotable_id = "80096";  // Baidu用户信息表的ID
	private static String roomInfo_geotable_id = "81007";  // Baidu活动室表的ID
	/**
	 * Room records are inserted into this table, while room searches read roomInfo_geotable_id.
	 */
	private static String roomInfo_temp_geotable_id = "84629";  // Baidu活动室表的ID  临时数据接收和发布用
	/**
	 * Used as both the connect and the read timeout in getHttpClient, in milliseconds, so 6000
	 * means six seconds each.
	 */
	private static int TIME_OUT = 6000;
	/**
	 * Attempt count for updateSelfInfo and searchOnePage; insertSelfInfo and insertRoomtemp send
	 * only one request per call.
	 */
	private static int retry = 3; // 联网失败后 最多尝试3次
	
	/**
	 * Written on the worker thread inside run and read by other threads, so it stays null until
	 * run has executed past its creation.
	 */
	public Handler childThrHandler = null;
	@Override
	public void run(){
		// Must come before new Handler(), because the no-argument Handler constructor binds to the
		// calling thread's looper and fails if there is none.
		Looper.prepare();
		
        // 此处写创建一个新的Handler 
		childThrHandler = new Handler() {

			// 规范用法 就是 重写这个方法
			@Override
			public void handleMessage(Message msg) {

				// process incoming messages here
				if (msg.what == MainActivity.MSG_LOCATION_SELF_OK) {
					// The sender must put the model under the "ContentModel" key; a missing key
					// gives null here.
					ContentModel cm = (ContentModel) (msg.getData()
							.getSerializable("ContentModel"));
					// Searches by the device imei tag; the JSON reply goes to the main thread as
					// MSG_NET_SEARCH_SELF_OK.
					searchOnePage(null,OperType.SEARCH_TYPE_MYSELF, cm);    // 查询自己在Baidu上的信息
				} else if (msg.what == MainActivity.MSG_NEEDTO_INSERT_SELFINFO) {
					ContentModel cm = (ContentModel) (msg.getData()
							.getSerializable("ContentModel"));
					insertSelfInfo(cm);
				} else if (msg.what == MainActivity.MSG_NEEDTO_UPDATE_SELFINFO || msg.what == MainActivity.MSG_NEEDTO_UPDATE_SELFNAME_PHO) {
					ContentModel cm = (ContentModel) (msg.getData()
							.getSerializable("ContentModel"));
					updateSelfInfo(cm);
				}else if (msg.what == MainActivity.MSG_NEEDTO_SEARCH_USERS) {
					Bundle b = msg.getData();
					 
					ContentModel cm = (ContentModel) (b.getSerializable("ContentModel"));
					// filterParams may be null; getRequestURLEnd then falls back to default radius
					// and page values.
					Hashtable<String,String> filterParams = (Hashtable<String, String>) b.getSerializable("filterParams");
					searchOnePage(filterParams, OperType.SEARCH_TYPE_ALLUSER,cm);
				}else if (msg.what == MainActivity.MSG_NEEDTO_SEARCH_ALLROOMS) {
					Bundle b = msg.getData();
					 
					ContentModel cm = (ContentModel) (b.getSerializable("ContentModel"));
					Hashtable<String,String> filterParams = (Hashtable<String, String>) b.getSerializable("filterParams");
					searchOnePage(filterParams, OperType.SEARCH_TYPE_ALLROOM,cm);
				}else if(msg.what == MainActivity.MSG_NEEDTO_INSERT_ROOMTEMP){
					ContentModel cm = (ContentModel) (msg.getData()
							.getSerializable("ContentModel"));
					insertRoomtemp(cm);
				}else {
					// An unknown code is only printed; the message is dropped and the sender gets
					// no reply.
					System.err.println("得到的消息号是:"+msg.what+"不认识!");
				}
			}
		};

		// 声明关于异常处理的方法
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// This is installed as the process-wide default, so it sees uncaught exceptions from every
		// thread. It prints the message, then passes the exception to the default that was set
		// before.
		Thread.UncaughtExceptionHandler uncaughtException = new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				System.err.print("快乐乒乓 子线程" + ex.getMessage());
				if (previousHandler != null)
					previousHandler.uncaughtException(thread, ex); // 交给原来的处理方法报错
			}
		};
		// 并将该异常处理方法 作为 默认的异常处理方法
		// 也就是说 所有没有经过检查的异常都先经过这里
		Thread.setDefaultUncaughtExceptionHandler(uncaughtException);
		// 通知主线程 子线程的Handler已经生成
		obtainAndSendMsg(DemoApplication.getInstance().getMainThreHandler(), MainActivity.MSG_CHILDHANDLER_OK, "子线程的Handler生成了");
		// Blocks for the life of the thread and hands messages to handleMessage one at a time, so
		// requests run in the order they were posted and never overlap.
		Looper.loop();
	}

	/**
	 * @Description 包装一个消息然后发送 无论成功还是失败都是一样的
     */
	private static void obtainAndSendMsg(Handler handler, int msgType,
			String obj) {
		// handler must be non-null; obtainMessage binds the message to it, so sendToTarget
		// delivers it on that handler's thread.
		Message msgTmp;
		msgTmp = handler.obtainMessage(msgType);
		msgTmp.obj = obj;
		msgTmp.sendToTarget();
	}

	/**
	 * @Description 一次插入自己的位置
	 */
	private static Boolean insertSelfInfo(ContentModel cm) {
		// The count goes up before the check. Calls 1 to 4 send a request; on the fifth, 4 becomes
		// 5, 5 >= 5 holds, and only the error is reported and false returned.
		insertCount++;
		Boolean success = true;
		if (insertCount >= 5) {
			obtainAndSendMsg(DemoApplication.getInstance().getMainThreHandler(), MainActivity.MSG_NET_STATUS_ERROR,
					"插入自己这一条记录  多次尝试都失败! 请退出程序");
			success = false;
		} else {
			// 第一步获得URL
			requestURL = getRequestURLBegin(OperType.INSERT_TYPE_MYSELF);
			// 第二步获得 参数
			List<BasicNameValuePair> list = getPostParams(OperType.INSERT_TYPE_MYSELF,cm);
			try {
				HttpPost httpPost;
				HttpResponse httpResponse;
				HttpClient httpclient;
				httpPost = new HttpPost(requestURL);

				httpPost.setEntity(new UrlEncodedFormEntity(list, "utf-8"));
				// A new DefaultHttpClient with its own settings is built for every request;
				// nothing is reused between calls.
				httpclient = getHttpClient();
				httpResponse = httpclient.execute(httpPost);

				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// After a 200 reply the self record is searched again, so the main thread
					// receives the stored record through MSG_NET_SEARCH_SELF_OK instead of a
					// separate insert message. The method still returns true if that search fails.
					searchOnePage(null,OperType.SEARCH_TYPE_MYSELF, cm);
				} else {
					// Releases the connection without reading the response body.
					httpPost.abort();
					obtainAndSendMsg(DemoApplication.getInstance().getMainThreHandler(), MainActivity.MSG_NET_STATUS_ERROR,
							"HttpStatus error 插入自己这一条记录失败!");
					success = false;
				}
			} catch (Exception e) {
				// String.valueOf turns a null exception message into the text "null" before it is
				// logged.
				Log.e("快乐乒乓", String.valueOf(e.getMessage()));
				System.err.println("快乐乒乓" + e.getMessage());
				obtainAndSendMsg(DemoApplication.getInstance().getMainThreHandler(), MainActivity.MSG_NET_STATUS_ERROR,
						"插入自己信息不成功! 抛异常: " + e.getMessage());
				success = false;
			}
		}
		return success;
	}

	/**
	 * @Description 插入临时表中
	 */
	private static Boolean insertRoomtemp(ContentModel cm) {
		// 第一步获得URL
		requestURL = getRequestURLBegin(OperType.INSERT_TYPE_ROOMTEMP);
		// 第二步获得 参数
		List<BasicNameValuePair> list = getPostParams(OperType.INSERT_TYPE_ROOMTEMP,cm);
		try {
			HttpPost httpPost;
			HttpResponse httpResponse;
			HttpClient httpclient;
			httpPost = new HttpPost(requestURL);

			httpPost.setEntity(new UrlEncodedFormEntity(list, "utf-8"));
			httpclient = getHttpClient();
			httpResponse = httpclient.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// There is no retry and no follow-up search here; success is reported directly as
				// MSG_NET_INSERT_ROOMTEMP_OK.
				obtainAndSendMsg(DemoApplication.getInstance().getMainThreHandler(), MainActivity.MSG_NET_INSERT_ROOMTEMP_OK, "插入活动室临时表成功!");
			} else {
				httpPost.abort();
				obtainAndSendMsg(DemoApplication.getInstance().getMainThreHandler(), MainActivity.MSG_NET_STATUS_ERROR,
						"HttpStatus error 插入临时活动室记录失败!");
				return false;
			}
		} catch (Exception e) {
			Log.e("快乐乒乓", String.valueOf(e.getMessage()));
			System.err.println("快乐乒乓" + e.getMessage());
			obtainAndSendMsg(DemoApplication.getInstance().getMainThreHandler(), MainActivity.MSG_NET_STATUS_ERROR,
					"插入临时活动室不成功! 抛异常: " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * @Description 更新自己的信息
	 */
	private static Boolean updateSelfInfo(ContentModel cm) {
		// Up to retry (3) attempts are made, rebuilding the URL and the form fields from the same
		// cm on each pass.
		int retryTmp = retry;
		String errorStr = null;
		while (retryTmp > 0) {
			requestURL = getRequestURLBegin(OperType.UPDATE_TYPE_MYSELF);
			List<BasicNameValuePair> list = getPostParams(OperType.UPDATE_TYPE_MYSELF,cm);
			try {
				HttpPost httpPost;
				HttpResponse httpResponse;
				HttpClient httpclient;
				httpPost = new HttpPost(requestURL);

				httpPost.setEntity(new UrlEncodedFormEntity(list, "utf-8"));
				httpclient = getHttpClient();
				httpResponse = httpclient.execute(httpPost);

				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					obtainAndSendMsg(DemoApplication.getInstance().getMainThreHandler(), MainActivity.MSG_NET_UPDATE_SELF_OK,
							"更新自己信息成功!");
					// break leaves retryTmp at 1 or more, and the check after the loop relies on
					// that to tell success from exhaustion. For example, success on the third
					// attempt leaves it at 1.
					break;
				} else {
					httpPost.abort();
					// Only the last failure's text is kept for the final report.
					errorStr = "服务端有问题";
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("快乐乒乓  updateSelfInfo" + e.getMessage());
				Log.e("快乐乒乓", String.valueOf(e.getMessage()));
				errorStr = e.getMessage();
			}
			retryTmp--;
		}
		Boolean success = true;
		// retryTmp reaches 0 only when every attempt failed; the last errorStr is then sent as
		// MSG_NET_STATUS_ERROR.
		if (retryTmp <= 0) {
			if (DemoApplication.getInstance().getMainThreHandler() != null) {
				obtainAndSendMsg(DemoApplication.getInstance().getMainThreHandler(), MainActivity.MSG_NET_STATUS_ERROR,
						"更新自己信息  错误。" + errorStr);
				success = false;
			}
		}
		return success;
	}

	/**
	 * @Description 根据查找类型 查询Baidu上的记录
	 * @return 返回该类型方法查找到的记录数量
	 */
	private static int searchOnePage(Hashtable<String, String> filterParams,OperType searchType,ContentModel cm) {
		// Returns the reply's total on success, -1 after a non-200 reply or a body without total,
		// and -2 after an exception; the value from the last attempt is kept.
		int retryTmp = retry;
		int recordSum = 0;
		String errorStr = null;
		while (retryTmp > 0) {
			// The URL is rebuilt on every attempt from the same filterParams and cm.
			String requestURLBegin = getRequestURLBegin(searchType);
			requestURL = getRequestURLEnd(requestURLBegin,searchType,filterParams,cm);

			HttpGet httpGet = new HttpGet(requestURL);
			HttpClient httpClient = null;
			HttpResponse httpResponse;
			String resultStr = "";
			try {
				httpClient = getHttpClient();
				httpResponse = httpClient.execute(httpGet);

				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					resultStr = EntityUtils.toString(httpResponse.getEntity(),
							"utf-8");
					JSONObject json = new JSONObject(resultStr);
					// A 200 reply whose body lacks "total" counts as a failed attempt, and the
					// body itself becomes the error text.
					if (!json.has("total")) {
						// 返回内容不含 total 时 重试
						httpGet.abort();
						recordSum = -1;
						errorStr = resultStr;
						// continue skips the decrement at the bottom of the loop, so this counts
						// the attempt exactly once.
						retryTmp--;
						continue;
					}
					recordSum = json.getInt("total");
					// Each search type has its own success code, and the whole JSON text goes
					// along as obj for the main thread to parse.
					if(searchType.equals(OperType.SEARCH_TYPE_MYSELF))
						obtainAndSendMsg(DemoApplication
								.getInstance().getMainThreHandler(), MainActivity.MSG_NET_SEARCH_SELF_OK, resultStr);
					else if(searchType.equals(OperType.SEARCH_TYPE_ALLUSER))
						obtainAndSendMsg(DemoApplication
								.getInstance().getMainThreHandler(), MainActivity.MSG_NET_SEARCH_USERS_OK, resultStr);// 查找附近用户的返回
					else if(searchType.equals(OperType.SEARCH_TYPE_ALLROOM))
						obtainAndSendMsg(DemoApplication
								.getInstance().getMainThreHandler(), MainActivity.MSG_NET_SEARCH_ROOM_OK, resultStr);// 查找附近活动室的返回
					break;
				} else {
					httpGet.abort();
					recordSum = -1;
					errorStr = searchType.GetExplain()+" 查询失败，服务端有问题";
				}
			} catch (Exception e) {
				Log.e("快乐乒乓", searchType.GetExplain()+"时抛异常！"+e.getMessage());
				httpGet.abort();
				recordSum = -2;
				System.err.println("快乐乒乓  searchOnePage" + e.getMessage());
				errorStr = searchType.GetExplain()+"时抛异常 ！"+e.getMessage();
			} 
			retryTmp--;
		}
		// A successful break leaves retryTmp at 1 or more, so the error is sent only after every
		// attempt has failed.
		if (retryTmp <= 0 && (DemoApplication.getInstance().getMainThreHandler() != null)) {
			obtainAndSendMsg(DemoApplication.getInstance().getMainThreHandler(),
					MainActivity.MSG_NET_STATUS_ERROR, errorStr);// 查找错误消息在UI上提示。
		}
		return recordSum;
	}
	
	private static HttpClient getHttpClient() throws Exception {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BROWSER_COMPATIBILITY);
		httpclient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, TIME_OUT);// 连接超时
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				TIME_OUT);// 读取超时
		// Turns off Expect: 100-continue, so a POST body goes out with its headers without waiting
		// for an interim reply.
		HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), false);
		// networkType picks an HTTP proxy for the two named access point types; any other value
		// gets a direct connection.
		if (DemoApplication.networkType.equals("cmwap")) {
			// CMWAP接入点代理。中国移动CMWAP接入方式示例代码
			HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
			httpclient.getParams().setParameter(
					ConnRoutePNames.DEFAULT_PROXY, proxy);
		} else if (DemoApplication.networkType.equals("ctwap")) {
			// CTWAP接入点代理。中国电信CTWAP接入方式
			HttpHost proxy = new HttpHost("10.0.0.200", 80, "http");
			httpclient.getParams().setParameter(
					ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		return httpclient;
	}
	/**
	 * @Description 根据查找类型，添加URL前部分
	 */
	private final static String getRequestURLBegin(OperType type) {
		// Room and user searches share the nearby endpoint and differ only in the geotable and
		// parameters added by getRequestURLEnd; both inserts share the create endpoint.
		if (type == OperType.SEARCH_TYPE_ALLUSER||type == OperType.SEARCH_TYPE_ALLROOM) {
			return SEARCH_URI_NEARBY; // 周边检索
		} else if (type == OperType.SEARCH_TYPE_MYSELF) {
			return SEARCH_URI_LOCAL; // 本地检索
		} else if (type == OperType.UPDATE_TYPE_MYSELF) {
			return POST_URI_UPDATE; // 更新
		} else if (type == OperType.INSERT_TYPE_MYSELF || type == OperType.INSERT_TYPE_ROOMTEMP) {
			return POST_URI_CREATE; // 创建
		} else
			return null;
	}

	/**
	 * @Description 根据查找类型，添加URL后部分
	 */
	private final static String getRequestURLEnd(String urlBegin,
			OperType type,Hashtable<String,String> filterParams,ContentModel cm) {
		// Relies on urlBegin already ending in "?", as both search constants do, so ak becomes the
		// first query parameter.
		StringBuilder sb = new StringBuilder(urlBegin);
		sb.append("ak=").append(ak).append("&geotable_id=");
		String urlEnd = null;
		
		if(type == OperType.SEARCH_TYPE_ALLROOM){
			sb.append(roomInfo_geotable_id);
			// location is written as longitude then latitude, separated by a comma.
			sb.append("&").append("location=").append(cm.getLongitude()).append(",")
			.append(cm.getLatitude());
			String radius = null;
			if(filterParams != null)
				radius = filterParams.get("radius");
			// The filter radius is in kilometres and is turned into metres. For example, "3"
			// becomes "3000", and a missing or empty value becomes "2000". A non-numeric value
			// throws NumberFormatException, which searchOnePage catches as a failed attempt.
			if(radius == null || radius.length() == 0)
				radius = "2000";
			else
				radius = ""+Integer.parseInt(radius)*1000; // 公里换算为米
			sb.append("&radius=").append(radius);
			urlEnd = new String(sb);
		}else if (type == OperType.SEARCH_TYPE_MYSELF) { //根据imei来本地检索
			sb.append(userInfo_geotable_id);
			// Matches the tags field that getPostParams sets to the imei on insert, which is how
			// the user's own record is found.
			sb.append("&tags=").append(cm.getImei()); // 后面是tags  前面都是写固定的东西 对应的是 http://api.map.baidu.com/geosearch/v3/local
			urlEnd = new String(sb);
		}
		else if (type == OperType.SEARCH_TYPE_ALLUSER) {
			sb.append(userInfo_geotable_id);
			String pageIndex = "0";
			if(filterParams != null)
				pageIndex = filterParams.get("page_index");
			if(pageIndex == null || pageIndex.length() ==0)
				pageIndex = "0";
			// location, the 10000 m radius, page_index (default "0") and the distance sort are
			// added only when both coordinates are positive; otherwise the URL carries just ak and
			// geotable_id.
			if(cm.getLongitude()>0 && cm.getLatitude()>0)
			sb.append("&location=").append(cm.getLongitude()).append(",")
					.append(cm.getLatitude())
					// 附近10公里之内
					.append("&radius=").append(10000)
					.append("&page_index=").append(pageIndex)
					.append("&sortby=distance:1");
			urlEnd = new String(sb);
		}
		// Null for the update and insert types, which never reach this method.
		return urlEnd;
	}

	/**
	 * @Description 根据操作类型 返回POST的参数
	 */
	private static List<BasicNameValuePair> getPostParams(OperType type,ContentModel cm) {
		// Search types fall through every branch and get an empty list.
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		if (type == OperType.INSERT_TYPE_MYSELF) {
			// 插入自己的信息  http://api.map.baidu.com/geodata/v3/poi/create
			list.add(new BasicNameValuePair("imei", cm.getImei()));
			// The imei is sent both as its own field and as tags, so the local search by tags can
			// find the record.
			list.add(new BasicNameValuePair("tags", cm.getImei()));
            list.add(new BasicNameValuePair("phoneNum",cm.getPhoneNum()));
			list.add(new BasicNameValuePair("title", cm.getTitle()));
			list.add(new BasicNameValuePair("latitude", String.valueOf(cm
					.getLatitude())));
			list.add(new BasicNameValuePair("longitude", String.valueOf(cm
					.getLongitude())));
			list.add(new BasicNameValuePair("coord_type", "3"));
			list.add(new BasicNameValuePair("lastConTime", cm.getLastConTime()));
			list.add(new BasicNameValuePair("lastLoginTime", cm.getLastLoginTime()));
			list.add(new BasicNameValuePair("geotable_id", userInfo_geotable_id));
			list.add(new BasicNameValuePair("ak", ak));
		} else if (type == OperType.UPDATE_TYPE_MYSELF) {
			// 更新自己的信息  http://api.map.baidu.com/geodata/v3/poi/update
			list.add(new BasicNameValuePair("id", String.valueOf(cm.getUid())));
			list.add(new BasicNameValuePair("tags", cm.getImei()));
            list.add(new BasicNameValuePair("phoneNum",cm.getPhoneNum()));
			list.add(new BasicNameValuePair("title", cm.getTitle()));
			list.add(new BasicNameValuePair("latitude", String.valueOf(cm
					.getLatitude())));
			list.add(new BasicNameValuePair("longitude", String.valueOf(cm
					.getLongitude())));
			list.add(new BasicNameValuePair("coord_type", "3"));
			list.add(new BasicNameValuePair("lastConTime", cm.getLastConTime()));
			list.add(new BasicNameValuePair("lastLoginTime", cm.getLastLoginTime()));
			list.add(new BasicNameValuePair("geotable_id", userInfo_geotable_id));
			list.add(new BasicNameValuePair("ak", ak));
		} else if (type == OperType.INSERT_TYPE_ROOMTEMP) {
			// 插入活动室的临时信息
			list.add(new BasicNameValuePair("imei", cm.getImei()));
			list.add(new BasicNameValuePair("address", cm.getAddress()));
			list.add(new BasicNameValuePair("title", cm.getTitle()));
			// tableQuant is turned into text by string concatenation.
			list.add(new BasicNameValuePair("tableQuant", ""+cm.getTableQuant()));
			list.add(new BasicNameValuePair("latitude", String.valueOf(cm.getLatitude())));
			list.add(new BasicNameValuePair("longitude", String.valueOf(cm.getLongitude())));
			list.add(new BasicNameValuePair("coord_type", "3"));
			list.add(new BasicNameValuePair("lastConTime", cm.getLastConTime()));
			list.add(new BasicNameValuePair("lastLoginTime", cm.getLastLoginTime()));
			// Room inserts target the temporary table, not the table that room searches read.
			list.add(new BasicNameValuePair("geotable_id", roomInfo_temp_geotable_id));
			list.add(new BasicNameValuePair("ak", ak));
		}
		return list;
	}

	private enum OperType {
		SEARCH_TYPE_MYSELF("查找自己"), 
		SEARCH_TYPE_ALLUSER("查找所有人"),
		SEARCH_TYPE_ALLROOM("查找活动室"),
		UPDATE_TYPE_MYSELF("更新自己"), 
		INSERT_TYPE_MYSELF("把自己信息插入表中"), 
		INSERT_TYPE_ROOMTEMP("把活动室信息插入临时表中");
		private String explain;

		/**
		 * Picks a constant by its declaration position, so valueOf(2) is SEARCH_TYPE_ALLROOM; a
		 * negative or too-large ordinal throws IndexOutOfBoundsException.
		 */
		public static OperType valueOf(int ordinal) {
			if (ordinal < 0 || ordinal >= values().length) {
				throw new IndexOutOfBoundsException("Invalid ordinal");
			}
			return values()[ordinal];
		}

		private OperType(String explain) {
			this.explain = explain;
		}

		/**
		 * This text is used in searchOnePage's log and error messages to name the failing
		 * operation.
		 */
		public String GetExplain() {
			return explain;
		}
	};
}
