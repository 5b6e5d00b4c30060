/*
 * Checks, with no server running, what the app does on start, from the menu, on the back key, on
 * two broadcasts and on an error in the worker thread. Each test launches afresh in @Before with
 * no GPS fix and no server. @After closes the run, which destroys the main screen.
 */
package com.baidu.lbs.happypingpang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;

import com.baidu.lbs.happypingpang.bdapi.LBSLocation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The jobs that need no server: start, menu, feedback, automatic location, exit, map SDK alerts, uncaught errors. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private AppRun run;
	private MainActivity main;

	@Before
	public void launch() throws Exception {
		run = AppRun.launch("860000000000001", null, null);
		main = run.main.get();
	}

	@After
	public void close() {
		run.close();
	}

	@Test
	public void startShowsTheTabsAndSpinnersAndStartsLocation() {
		assertEquals(LBSListActivity.class.getName(), AppRun.tabIntent(main, "tab1").getComponent().getClassName());
		assertEquals(LBSMapActivity.class.getName(), AppRun.tabIntent(main, "tab2").getComponent().getClassName());
		assertEquals("2公里", ((Spinner) main.findViewById(R.id.spinnerDistance)).getSelectedItem());
		assertEquals(0, ((Spinner) main.findViewById(R.id.spinnerRoom)).getCount());
		// launch set this IMEI on the shadow TelephonyManager, and the app copied it into its own
		// record.
		assertEquals("860000000000001", DemoApplication.myInfo.getImei());
		assertSame(run.list, DemoApplication.getInstance().getListActivity());
		assertEquals("起动定位...", ShadowToast.getTextOfLatestToast());
		// With autoLocationFlag true from launch, the location client runs from the start.
		assertTrue(LBSLocation.getInstance(DemoApplication.getInstance()).mLocationClient.isStarted());
		// the worker's reply ended the pending request
		assertEquals(View.INVISIBLE, main.findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void menuOffersReAutoLocateOnlyAfterManualLocation() {
		View menu1 = run.menu();
		assertNotNull(menu1.findViewById(R.id.modifyInfo));
		assertNull(menu1.findViewById(R.id.reAutoLoca));

		// Turning automatic location off and stopping the client mimics a manual location. After
		// that, the menu offers the re-auto item, and clicking it restarts location.
		LBSLocation.autoLocationFlag = false;
		LBSLocation.getInstance(DemoApplication.getInstance()).stopLocation();
		run.menu().findViewById(R.id.reAutoLoca).performClick();
		assertTrue(LBSLocation.autoLocationFlag);
		assertTrue(LBSLocation.getInstance(DemoApplication.getInstance()).mLocationClient.isStarted());
	}

	@Test
	public void feedbackOpensAMailToTheAuthor() {
		run.menu().findViewById(R.id.feedBack).performClick();
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@mail.example", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("feedback@mail.example"));
	}

	@Test
	public void exitAsksFirstAndEndsTheProcessOnOk() throws Exception {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.exit_confirm), shadowOf(confirm).getMessage());
		// Cancelling must leave the activity running and the process alive.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run.await("the dialog closed", () -> !confirm.isShowing());
		assertFalse(main.isFinishing());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// The same confirmation is reached through the menu; OK there both finishes the main
		// screen and kills the process.
		run.menu().findViewById(R.id.exitPro).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.await("finish", () -> main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void uncaughtErrorsGoOnToTheHandlerBeforeTheApp() throws Exception {
		// The run from @Before is closed first. The app is launched again only after the default
		// handler is replaced, so the error can only be reported through the replacement. finally
		// restores the handler for later tests.
		run.close();
		List<Throwable> reported = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// stands for the handler Android installs, which reports the crash and ends the process
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reported.add(e));
		try {
			run = AppRun.launch("860000000000001", null, null);
			RuntimeException error = new RuntimeException("on the worker");
			// The Runnable throws on the worker thread itself. await keeps the main looper running
			// until the handler has recorded that same exception.
			run.main.get().lbsCloudRw.childThrHandler.post(() -> {
				throw error;
			});
			run.await("the report", () -> reported.contains(error));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void mapSdkAlertsBecomeToasts() throws Exception {
		// Each broadcast action must show its own toast. await is needed because delivery goes
		// through the main looper.
		main.sendBroadcast(new Intent("permission check error"));
		run.await("key toast", () -> ShadowToast.showedToast("key 验证出错! 请在 AndroidManifest.xml 文件中检查 key 设置"));
		main.sendBroadcast(new Intent("network error"));
		run.await("network toast", () -> ShadowToast.showedToast("下载地图时,网络出错"));
	}
}
