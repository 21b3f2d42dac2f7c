/*
 * Tests the installer's utility classes under Robolectric: tracking requests through Tracker and
 * XPlayer, encrypted files, the airplane-mode setting, HttpClient and timers. setUp gives SUtils
 * the application context and clears the tracking preferences, so each test starts with no event
 * recorded. tearDown restores the proxy the tests change.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils;

import static com.solsatra.android.ANMP.GloftFSKG.ML.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	/**
	 * Path the server's tracking handler matches; a request without an action gets FAILURE|2.
	 */
	static final String TRACKING = "http://tracking.example/php5/tryandbuy/notifications/";
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		device();
		SUtils.setContext(app);
		app.getSharedPreferences(Tracker.PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}

	@After
	public void tearDown() {
		restoreProxy();
	}

	static void await(java.util.function.BooleanSupplier handled) {
		waitFor("the reply", handled);
	}

	@Test
	public void trackingEventIsStoredOnlyOnSuccessAndSentOncePerInstall() throws Exception {
		// A closed port makes sending fail; the call returns false and stores no flag.
		proxy(closedPort());
		assertFalse(Tracker.TrackingRegisterFirstRun());
		assertFalse(Tracker.getPreferenceBoolean(Tracker.PREFERENCES_TRACKING_FIRST_RUN, false));
		proxy(publisher());
		int sent = published("TRACK GameLaunchedForTheFirstTime").size();
		assertTrue(Tracker.TrackingRegisterFirstRun());
		assertTrue(Tracker.getPreferenceBoolean(Tracker.PREFERENCES_TRACKING_FIRST_RUN, false));
		// The flag is already stored, so the call returns true without sending again; the count
		// below rises by one, not two.
		assertTrue(Tracker.TrackingRegisterFirstRun());
		assertEquals(sent + 1, published("TRACK GameLaunchedForTheFirstTime").size());
		assertTrue(Tracker.hasContext());
		// release drops the context Tracker uses.
		SUtils.release();
		assertFalse(Tracker.hasContext());
	}

	@Test
	public void trackingRepliesAreParsed() throws Exception {
		proxy(publisher());
		XPlayer player = new XPlayer(new Device());
		player.sendTrackingResourcesDownloadStartRequest();
		await(player::handleTrackingResourcesDownloadStart);
		assertEquals(XPlayer.ERROR_NONE, XPlayer.getLastErrorCode());

		// The query has a game but no action, so the server replies FAILURE|2, which the handler
		// reports as error code 2.
		XPlayer.whttp.sendByGet(TRACKING, "game=FKIP");
		await(player::handleTrackingResourcesDownloaded);
		assertEquals(2, XPlayer.getLastErrorCode());

		for (String reply : new String[] { "FAILURE", "OK|1" }) {
			XPlayer.setLastErrorMessage(XPlayer.ERROR_INIT);
			// The reply is set directly, without a request; both replies are malformed for this
			// handler, which returns true but records ERROR_BAD_RESPONSE.
			XPlayer.whttp.m_response = reply;
			assertTrue(player.handleTrackingRegisterFirstRunRequest());
			assertEquals(reply, XPlayer.ERROR_BAD_RESPONSE, XPlayer.getLastErrorCode());
		}
	}

	@Test
	public void encryptFileReadsBackWhatItWroteUnderItsOwnName() throws Exception {
		File file = new File(APP_DATA, "test.bin");
		byte[] data = new byte[512];
		// i * 7 wraps past 127, so the test pattern covers negative byte values as well.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		new EncryptFile(file.getPath()).write(data);
		byte[] read = new byte[512];
		int count = new EncryptFile(file.getPath()).read(read);
		assertTrue(count > 12);
		assertArrayEquals(Arrays.copyOf(data, count), Arrays.copyOf(read, count));
		File moved = new File(APP_DATA, "other.bin");
		// After a rename, reading with the new path gives different bytes, showing that the file's
		// path feeds its key.
		file.renameTo(moved);
		byte[] wrongKey = new byte[512];
		new EncryptFile(moved.getPath()).read(wrongKey);
		assertFalse(Arrays.equals(Arrays.copyOf(data, count), Arrays.copyOf(wrongKey, count)));
	}

	@Test
	public void airplaneModeIsWrittenAndBroadcastOnlyOnChange() {
		SUtils.setAirplaneMode(true);
		// The second call repeats the current state, so it neither writes nor broadcasts.
		SUtils.setAirplaneMode(true);
		assertTrue(SUtils.isAirplaneModeOn());
		SUtils.setAirplaneMode(false);
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, -1));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Two broadcasts: one for turning the mode on, one for turning it off.
		assertEquals(2, sent.size());
		assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, sent.get(0).getAction());
		assertTrue(sent.get(0).getBooleanExtra("state", false));
		assertFalse(sent.get(1).getBooleanExtra("state", true));
	}

	@Test
	public void httpClientStreamsAndTimersMeasure() throws Exception {
		proxy(publisher());
		HttpClient client = new HttpClient();
		InputStream in = client.getInputStream("http://data.publisher.example/fishingking/atc/data.bin");
		assertTrue(in.read() >= 0);
		client.close();
		// Ending a timer that was never started yields 0.
		assertEquals(0, Utils.endTimer("never started"));
		Utils.initTimer("wait");
		Thread.sleep(30);
		assertTrue(Utils.endTimer("wait") >= 30);
	}
}
