/*
 * Parses a minimal search row with ContentModel and checks the status it derives from lastConTime.
 * Five minutes ago gives online, while seven minutes ago, seven minutes ahead or no time at all
 * give offline. A row without the flag has roomManFlag 0.
 */
package com.baidu.lbs.happypingpang;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rule under the lists' status: a player is online within six minutes of the last connection. */
@RunWith(RobolectricTestRunner.class)
public class ContentModelTest {
	private static ContentModel parse(String extra) throws Exception {
		ContentModel cm = new ContentModel();
		// uid, title and location are always present, so only the appended fields vary.
		cm.parse(new JSONObject("{\"uid\":7,\"title\":\"t\",\"location\":[116.404,39.915]" + extra + "}"));
		return cm;
	}

	private static String lastConnected(int seconds) {
		return ",\"lastConTime\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date(System.currentTimeMillis() - seconds * 1000L)) + "\"";
	}

	@Test
	public void aPlayerIsOnlineOnlyWithinSixMinutesOfTheLastConnection() throws Exception {
		assertEquals("在线", parse(lastConnected(5 * 60)).getStatus());
		assertEquals("离线", parse(lastConnected(7 * 60)).getStatus());
		assertEquals("离线", parse(lastConnected(-7 * 60)).getStatus());
		assertEquals("离线", parse("").getStatus());
		assertEquals(0, parse("").getRoomManFlag());
	}
}
