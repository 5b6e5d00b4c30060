/*
 * Drives the app under Robolectric for the tests. launch resets the static state that survives
 * between runs, sets the device's IMEI and GPS fix, creates MainActivity and builds the list tab
 * from the intent in its TabHost spec. It then starts the main screen and waits for the worker's
 * Handler. On a launched run, await pumps the main looper while background threads go on, and menu
 * and fillDialog act on the UI. publish and search talk HTTP to the server named by lbscloud.host,
 * which the static block fixes once per JVM.
 */
package com.baidu.lbs.happypingpang;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.lbs.happypingpang.bdapi.LBSLocation;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lbscloud.LBSCloudServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Starts the app as Android does, with the host's part of the TabHost (each tab's activity started
 * from its spec's intent), against the LBS cloud stand-in on this machine.
 */
public class AppRun {
	static {
		// Only when no address was given: binding port 0 lets the system pick a free port. The
		// port is recorded and released when the socket closes, so server() can bind it later.
		if (System.getProperty("lbscloud.host") == null) {
			try (ServerSocket socket = new ServerSocket(0)) {
				System.setProperty("lbscloud.host", "http://127.0.0.1:" + socket.getLocalPort());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static final String USERS = "80096", ROOMS = "81007", ROOMS_TEMP = "84629";
	public LBSCloudServer server;
	public ActivityController<MainActivity> main;
	public LBSListActivity list;
	public LBSMapActivity map;

	/** The server stand-in, on the port that lbscloud.host names. */
	public static LBSCloudServer server() throws IOException {
		LBSCloudServer server = new LBSCloudServer(Integer.parseInt(System.getProperty("lbscloud.host").replaceAll(".*:", "")));
		server.start();
		return server;
	}

	/** A device with this IMEI and GPS fix (none when fix is null) launches the app. */
	public static AppRun launch(String imei, double[] fix, LBSCloudServer server) throws Exception {
		// Statics outlive a test in the same JVM, so the shared records, the auto-location flag
		// and LBSLocation's private location field are reset before each launch.
		DemoApplication.myInfo = new ContentModel();
		DemoApplication.tempRoom = new ContentModel();
		DemoApplication.myRoomInfo = null;
		LBSLocation.autoLocationFlag = true;
		Field location = LBSLocation.class.getDeclaredField("location");
		location.setAccessible(true);
		location.set(null, null);

		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		if (fix != null) {
			fix(fix);
		}
		AppRun run = new AppRun();
		run.server = server;
		// MainActivity is created but not yet started, so its TabHost exists when the tab1 intent
		// is read. The list tab is fully set up before the main screen is started and resumed.
		run.main = Robolectric.buildActivity(MainActivity.class).create();
		run.list = Robolectric.buildActivity(LBSListActivity.class, tabIntent(run.main.get(), "tab1")).setup().get();
		run.main.start().resume().visible();
		// The worker sets the child Handler only once it runs, and tests post to that Handler, so
		// launch returns only after it exists.
		run.await("the worker", () -> DemoApplication.getInstance().getchildThreHandler() != null);
		return run;
	}

	public static void fix(double[] fix) {
		Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setLatitude(fix[0]);
		gps.setLongitude(fix[1]);
		gps.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(gps);
	}

	public static Intent tabIntent(MainActivity main, String tag) {
		Object spec = shadowOf(main.getTabHost()).getSpecByTag(tag);
		return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
	}

	/** Shows the map tab, as a tap on it does. */
	public LBSMapActivity showMap() {
		main.get().getTabHost().setCurrentTab(1);
		map = Robolectric.buildActivity(LBSMapActivity.class, tabIntent(main.get(), "tab2")).setup().get();
		return map;
	}

	/** Runs the main looper until the condition holds, with the worker and the server working meanwhile. */
	public void await(String what, Condition condition) throws Exception {
		// Each pass runs every due main-looper task, then sleeps 20 ms so the worker and server
		// threads can progress. It fails after 20 seconds, and an exception thrown by the
		// condition ends the wait at once.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Opens the menu, as a tap on its button does, and gives the popup's view. */
	public View menu() {
		main.get().findViewById(R.id.pics_menus).performClick();
		// The application's latest popup is taken as the menu; the run fails if that popup is not
		// showing.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (!pop.isShowing()) {
			throw new AssertionError("the menu is not showing");
		}
		return pop.getContentView();
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Waits for the dialog with this title, fills its two fields and presses OK. */
	public AlertDialog fillDialog(String title, int firstId, String first, int secondId, String second) throws Exception {
		// A showing dialog with another title does not count; the wait holds until the latest
		// dialog carries this title.
		await("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(firstId)).setText(first);
		((EditText) dialog.findViewById(secondId)).setText(second);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	/** Publishes a row (names and values in turn) into a table of the server, as a client outside the app does. */
	public static void publish(String table, String... fields) throws Exception {
		// Names are appended as given and only values are URL-encoded. Fields must come in pairs,
		// or the loop reads past the array. Setting doOutput makes the request a POST.
		StringBuilder body = new StringBuilder("ak=test&geotable_id=" + table);
		for (int i = 0; i < fields.length; i += 2) {
			body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("lbscloud.host") + "/geodata/v3/poi/create").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		// Any status other than 0 in the JSON reply counts as failure.
		if (new JSONObject(read(c)).getInt("status") != 0) {
			throw new IOException("not published: " + body);
		}
	}

	/** The server's answer to a search, such as "local?geotable_id=80096&tags=IMEI". */
	public static JSONObject search(String call) throws Exception {
		return new JSONObject(read((HttpURLConnection) new URL(System.getProperty("lbscloud.host") + "/geosearch/v3/" + call).openConnection()));
	}

	private static String read(HttpURLConnection c) throws IOException {
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Stops the server and destroys the main screen, which ends the worker thread. */
	public void close() {
		// Either may be unset when launch failed or was never called, hence the null checks.
		if (server != null) {
			server.stop();
		}
		if (main != null) {
			main.destroy();
		}
	}
}
