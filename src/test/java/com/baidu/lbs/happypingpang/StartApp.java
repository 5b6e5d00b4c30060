/*
 * Runs the app for a person to watch rather than to check. launch takes the IMEI and fix from
 * system properties and starts no server, so the app talks to whatever lbscloud.host names. The
 * main looper runs one task at a time for the given seconds, while show prints each new toast and
 * dialog and answers a registration dialog. The map tab is then shown, and the own panel,
 * spinners, list rows and map markers are printed.
 */
package com.baidu.lbs.happypingpang;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.baidu.mapapi.map.Marker;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app (see README): the device's IMEI and GPS fix come from -Dimei and -Dgps=lat,lng,
 * a first-run registration is answered with -Dname and -Dphone, and the main looper runs for
 * -Dseconds while the screens' toasts and dialogs are printed, then what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private int toasts = 0;
	private AlertDialog dialog = null;
	private AppRun run;

	@Test
	public void start() throws Exception {
		// -Dgps must hold two comma-separated numbers, latitude first, or parsing fails.
		String[] gps = System.getProperty("gps", "39.915,116.404").split(",");
		run = AppRun.launch(System.getProperty("imei", "860000000000001"),
				new double[] {Double.parseDouble(gps[0]), Double.parseDouble(gps[1])}, null);
		System.out.println("LBS cloud at " + System.getProperty("lbscloud.host"));
		long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "8"));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (System.currentTimeMillis() < end) {
			show();
			// Running one task at a time lets show catch a toast or dialog right after the task
			// that made it. When the looper is idle, the sleep gives the worker thread time to
			// deliver.
			if (looper.isIdle()) {
				Thread.sleep(20);
			} else {
				looper.runOneTask();
			}
		}
		run.showMap();
		show();
		View panel = run.list.getWindow().getDecorView();
		System.out.println("own panel: " + texts(panel, R.id.selfName, R.id.selfdisBetweenRoom, R.id.selflastLogin,
				R.id.selfLastConnected, R.id.selfIsOnline));
		Spinner distance = run.main.get().findViewById(R.id.spinnerDistance);
		Spinner room = run.main.get().findViewById(R.id.spinnerRoom);
		System.out.println("distance: " + distance.getSelectedItem() + "   room: " + room.getSelectedItem() + " of "
				+ run.main.get().allRoomNames);
		ListView list = run.list.getListView();
		// Rows are built through the adapter for each person in the shared list, as on screen.
		for (int i = 0; i < DemoApplication.getInstance().getListPerson().size(); i++) {
			System.out.println("list row: " + texts(list.getAdapter().getView(i, null, list), R.id.userName, R.id.distance,
					R.id.lastLoginTime, R.id.lastConTime, R.id.isOnLine));
		}
		for (Object overlay : run.map.mBaiduMap.overlays) {
			Marker marker = (Marker) overlay;
			System.out.println("map marker: " + run.map.getResources().getResourceEntryName(marker.icon.resourceId) + " "
					+ ((ContentModel) marker.getExtraInfo().get("content")).getTitle() + " at "
					+ marker.getPosition().latitude + "," + marker.getPosition().longitude + (marker.draggable ? " (draggable)" : ""));
		}
		System.out.println("map centre: " + run.map.mBaiduMap.target.latitude + "," + run.map.mBaiduMap.target.longitude);
		run.close();
	}

	/** Prints each new toast and dialog, and answers the first-run registration. */
	private void show() throws Exception {
		// Toasts are counted so each is printed once. A dialog is printed only when it is a new
		// instance that is still showing.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		if (latest != null && latest != dialog && latest.isShowing()) {
			dialog = latest;
			System.out.println("dialog: " + shadowOf(latest).getTitle());
			// Only a dialog with the name field is filled, and only when -Dname is given;
			// fillDialog waits for the title and presses OK.
			if (latest.findViewById(R.id.editTextName) != null && System.getProperty("name") != null) {
				System.out.println("  filled with " + System.getProperty("name") + ", " + System.getProperty("phone"));
				run.fillDialog(shadowOf(latest).getTitle().toString(), R.id.editTextName, System.getProperty("name"),
						R.id.editTextPhonenum, System.getProperty("phone"));
			}
		}
	}

	/**
	 * Returns the texts of the given views in order, as a bracketed list.
	 */
	private static String texts(View parent, int... ids) {
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			texts[i] = AppRun.text(parent, ids[i]);
		}
		return Arrays.toString(texts);
	}
}
