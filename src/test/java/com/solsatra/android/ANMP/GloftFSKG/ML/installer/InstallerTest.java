/*
 * Drives the installer activity under Robolectric through its screens, as a user would from the
 * launcher. Each test launches it, waits for a named layout, taps buttons by resource id and then
 * checks files on the card, preferences, the lines the server printed and the activity started at
 * the end. setUp prepares the device, points requests at a default server and records the exit
 * count. tearDown restores the proxy and ends the installer's thread through stop. A relaunch
 * replaces controller, so tests that relaunch a still-running installer call stop first.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML.installer;

import static com.solsatra.android.ANMP.GloftFSKG.ML.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils.EncryptFile;
import com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
	/**
	 * Encrypted file in the app data folder that the installer keeps its free-try state in;
	 * freeTries decrypts it.
	 */
	static final File FREE_FILE = new File(APP_DATA, "armdkf.bin");
	/**
	 * Encrypted licence file; writeLicense puts a device id in it, and a first start without a
	 * licence must not create it.
	 */
	static final File LICENSE_FILE = new File(APP_DATA, "drwmfl.bin");
	/**
	 * Relative paths that exist both under GAME_DATA (the source) and under SDCARD (where the
	 * installer writes); several tests pick entries by index.
	 */
	static final String[] FILES = { "data/intro/logo.mp4", "data/sound/raw_000.ogg", "data/sound/raw_001.ogg",
			"data/sound/raw_002.ogg" };
	/**
	 * Controller of the most recent launch only; stop and tearDown act on this one.
	 */
	ActivityController<GameInstaller> controller;
	int exitsBefore;

	@Before
	public void setUp() throws Exception {
		device();
		proxy(publisher());
		// Snapshot of the shared exit counter, so assertEndedWithoutGame waits for an exit made by
		// this test and not one left from an earlier test.
		exitsBefore = exits;
	}

	@After
	public void tearDown() {
		restoreProxy();
		// Runs after every test, even a failed one, so no installer thread is left to start the
		// game during the next test.
		stop();
	}

	/** Ends the installer's thread without the game. */
	void stop() {
		// controller is still null when a test fails before launching, and tearDown calls this
		// regardless.
		if (controller != null) {
			ReflectionHelpers.setField(controller.get(), "launchGame", false);
			ReflectionHelpers.setField(controller.get(), "mGameStarted", true);
		}
	}

	GameInstaller launch() {
		// setup() takes the activity through create, start and resume with the launcher intent,
		// the way the system starts an app.
		controller = Robolectric.buildActivity(GameInstaller.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		return controller.get();
	}

	static int freeTries() throws Exception {
		// Only the first 512 decrypted bytes are read, which covers offset 12.
		byte[] content = new byte[512];
		new EncryptFile(FREE_FILE.getPath()).read(content);
		// The byte the tests compare with the number of starts made without a licence: 1 after the
		// first launch, 2 after the second.
		return content[12];
	}

	static String text(GameInstaller installer, String id) {
		return ((TextView) view(installer, id)).getText().toString();
	}

	/** Waits for the installer to end; the activity it started, or null. */
	static Intent ended(final GameInstaller installer) {
		waitFor("the installer to end", installer::isFinishing);
		// getNextStartedActivity removes the intent it returns, so a second call yields the next
		// one or null; newVersionYesOpensTheDownloadAndNoPlays relies on this.
		return shadowOf(installer).getNextStartedActivity();
	}

	static void assertGameStarted(GameInstaller installer) {
		Intent game = ended(installer);
		assertNotNull("the game was not started", game);
		assertEquals(PACKAGE + ".FishingKing", game.getComponent().getClassName());
		// sbStarted is static and stays set across launches, so tests that relaunch clear it
		// before asserting again.
		assertTrue(GameInstaller.sbStarted);
	}

	void assertEndedWithoutGame(GameInstaller installer) {
		assertNull(ended(installer));
		// The installer ends the process with System.exit on this path; the wait succeeds once the
		// exit counter passes the value taken in setUp.
		waitFor("System.exit", () -> exits > exitsBefore);
	}

	static void assertDataInstalled() throws Exception {
		// Byte-for-byte comparison of each source file with the copy the installer wrote, with the
		// file name as the failure message.
		for (String name : FILES)
			assertArrayEquals(name, Files.readAllBytes(new File(GAME_DATA, name).toPath()),
					Files.readAllBytes(new File(SDCARD, name).toPath()));
	}

	static void writeLicense(String deviceId) throws Exception {
		new EncryptFile(LICENSE_FILE.getPath()).write(deviceId.getBytes());
	}

	@Test
	public void launcherFallsToFreeTryAndShowsLogo() throws Exception {
		GameInstaller installer = launch();
		waitForLayout(installer, "gi_layout_logo");
		// One free try is counted, no licence file appears, and the server has logged a licence
		// request, which it refuses.
		assertEquals(1, freeTries());
		assertFalse(LICENSE_FILE.exists());
		assertFalse(published("LICENCE").isEmpty());
		stop();
		// Every later start without a licence counts one more free try.
		installer = launch();
		waitForLayout(installer, "gi_layout_logo");
		assertEquals(2, freeTries());
	}

	@Test
	public void licenceOfAnotherDeviceShowsInvalidLicence() throws Exception {
		// A device id other than the test device's, so the stored licence does not match.
		writeLicense("354956030047121");
		GameInstaller installer = launch();
		waitForLayout(installer, "gi_layout_license_info");
		assertEquals("This copy of FishingKing is licensed to another device.", text(installer, "txMessageLicense"));
		tap(installer, "bt_ly_license_info_ok");
		assertEndedWithoutGame(installer);
	}

	@Test
	public void freeTryThatCannotBeWrittenAsksForValidation() throws Exception {
		// With the app data folder gone, the free-try file cannot be written, and the installer
		// asks for validation online.
		delete(APP_DATA);
		GameInstaller installer = launch();
		waitForLayout(installer, "gi_layout_license_info");
		assertTrue(text(installer, "txMessageLicense").startsWith("FishingKing needs a connection"));
	}

	@Test
	public void missingSdCardAndFullSdCardShowTheSpaceScreen() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		GameInstaller installer = launch();
		waitForLayout(installer, "gi_layout_sd_space_info");
		assertEquals("No SD card found. Insert an SD card with 1 MB free and try again.",
				text(installer, "txSdSpaceText"));
		stop();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 100000 blocks with 0 free and 0 available, so the mounted card reports no
		// space at all.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
		installer = launch();
		waitForLayout(installer, "gi_layout_sd_space_info");
		assertEquals("Not enough space on the SD card. Free 1 MB more and try again.",
				text(installer, "txSdSpaceText"));
		tap(installer, "bt_ly_sd_space_ok");
		assertEndedWithoutGame(installer);
	}

	@Test
	public void downloadOnWifiInstallsEveryFileAndStartsTheGame() throws Exception {
		String[] events = { "TRACK GameLaunchedForTheFirstTime", "TRACK ResourcesFirstDownloadStart",
				"TRACK ResourcesFileDownloaded" };
		int[] sent = new int[events.length];
		// Counts taken before the launch, so sent[i] is both the number of older lines and the
		// index of the first line this install adds.
		for (int i = 0; i < events.length; i++)
			sent[i] = published(events[i]).size();
		GameInstaller installer = launch();
		waitForLayout(installer, "gi_layout_download_files_question");
		tap(installer, "bt_ly_download_files_question_yes");
		waitForLayout(installer, "gi_layout_success_downloaded");
		// The layout can appear before the state changes, so the state is awaited as well before
		// the files are checked.
		waitFor("the download-done event", () -> installer.mState == installer.GI_STATE_DOWNLOAD_FILES_SUCCESFUL);
		assertDataInstalled();
		assertEquals("The game data is installed.", text(installer, "txtMessageInfo"));
		tap(installer, "bt_ly_success_downloaded_ok");
		assertGameStarted(installer);
		// Each event once per install, with the device's fields and the serial key.
		for (int i = 0; i < events.length; i++) {
			assertEquals(events[i], sent[i] + 1, published(events[i]).size());
			// The server prints game, model and d from the query; d=null shows that the request
			// carried no d parameter.
			assertTrue(published(events[i]).get(sent[i]).endsWith(" game=FKIP model=robolectric d=null"));
		}
		// The downloaded-resources tracking flag is stored only after the event was sent.
		assertTrue(installer.getSharedPreferences(Tracker.PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getBoolean(Tracker.PREFERENCES_TRACKING_RES_DOWNLOADED, false));
	}

	@Test
	public void fileAlreadyValidIsSteppedOver() throws Exception {
		installData();
		// Two files are removed and the other two are left in place, so only some files need
		// writing.
		new File(SDCARD, FILES[0]).delete();
		new File(SDCARD, FILES[3]).delete();
		File kept = new File(SDCARD, FILES[1]);
		// A fixed timestamp on a file left in place; if the installer rewrote the file, its
		// modification time would change.
		kept.setLastModified(1000000000000L);
		GameInstaller installer = launch();
		waitForLayout(installer, "gi_layout_download_files_question");
		tap(installer, "bt_ly_download_files_question_yes");
		waitForLayout(installer, "gi_layout_success_downloaded");
		assertDataInstalled();
		assertEquals(1000000000000L, kept.lastModified());
	}

	@Test
	public void atcDeviceDownloadsTheAtcPackage() throws Exception {
		String manufacturer = android.os.Build.MANUFACTURER;
		// Build.MANUFACTURER is set by reflection so that the installer chooses the ATC data
		// package; the finally restores it because the field is static and later tests share it.
		ReflectionHelpers.setStaticField(android.os.Build.class, "MANUFACTURER", "HTC");
		try {
			int atc = published("DATA installer_res_atc").size();
			GameInstaller installer = launch();
			waitForLayout(installer, "gi_layout_download_files_question");
			tap(installer, "bt_ly_download_files_question_yes");
			waitForLayout(installer, "gi_layout_success_downloaded");
			assertDataInstalled();
			// Exactly one new request for the ATC list reached the server.
			assertEquals(atc + 1, published("DATA installer_res_atc").size());
		} finally {
			ReflectionHelpers.setStaticField(android.os.Build.class, "MANUFACTURER", manufacturer);
		}
	}

	@Test
	public void failedDownloadShowsErrorAndRetries() throws Exception {
		// Port of a working server, kept for the retry. The second server reads data from a folder
		// that does not exist, so packing fails and it answers 500.
		int good = publisher();
		proxy(publisher("--data", "/nonexistent"));
		GameInstaller installer = launch();
		waitForLayout(installer, "gi_layout_download_files_question");
		tap(installer, "bt_ly_download_files_question_yes");
		waitForLayout(installer, "gi_layout_download_files_error");
		// Switched before tapping retry, so only the retried download reaches the working server.
		proxy(good);
		tap(installer, "bt_ly_download_files_error_yes");
		waitForLayout(installer, "gi_layout_success_downloaded");
		assertDataInstalled();
	}

	/** The download question answered Yes on a carrier's network. */
	GameInstaller noWifiQuestion() {
		network(ConnectivityManager.TYPE_MOBILE);
		GameInstaller installer = launch();
		waitForLayout(installer, "gi_layout_download_files_question");
		tap(installer, "bt_ly_download_files_question_yes");
		waitForLayout(installer, "gi_layout_download_files_no_wifi_question");
		return installer;
	}

	@Test
	public void withoutWifiLaterEndsOnDownloadAnytime() throws Exception {
		GameInstaller installer = noWifiQuestion();
		// The "no" button of this screen reads "Later".
		assertEquals("Later", text(installer, "bt_ly_download_files_no_wifi_question_no"));
		tap(installer, "bt_ly_download_files_no_wifi_question_no");
		waitForLayout(installer, "gi_layout_download_anytime");
		tap(installer, "bt_ly_download_anytime_ok");
		assertEndedWithoutGame(installer);
	}

	@Test
	public void withoutWifiSettingsOpenAndDownloadFollowsOnReturn() throws Exception {
		GameInstaller installer = noWifiQuestion();
		tap(installer, "bt_ly_download_files_no_wifi_question_yes");
		// peekNextStartedActivity leaves the intent in place, so the check can run repeatedly
		// while waiting.
		waitFor("the Wi-Fi settings", () -> {
			Intent next = shadowOf(installer).peekNextStartedActivity();
			return next != null && Settings.ACTION_WIFI_SETTINGS.equals(next.getAction());
		});
		network(ConnectivityManager.TYPE_WIFI);
		// Pausing and resuming stands for the return from the settings screen; the installer
		// checks the network again and, now on Wi-Fi, downloads.
		controller.pause().resume();
		waitForLayout(installer, "gi_layout_success_downloaded");
		assertDataInstalled();
	}

	@Test
	public void cancelDuringDownloadAsksAndYesEndsIt() throws Exception {
		// Tracking already recorded, and a data server that sends half of the data, then stalls.
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		app.getSharedPreferences(Tracker.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(Tracker.PREFERENCES_TRACKING_FIRST_RUN, true)
				.putBoolean(Tracker.PREFERENCES_TRACKING_RES_DOWNLOAD_START, true).commit();
		// Fetches the full data stream from the default server set in setUp, so the stalling
		// server can send exactly half of the real bytes.
		HttpURLConnection data = (HttpURLConnection) new URL(
				"http://data.publisher.example/fishingking/pvrt/data.bin").openConnection();
		final byte[] packed;
		try (InputStream in = data.getInputStream()) {
			packed = readAll(in);
		}
		// Port 0 lets the system pick a free port, which is then given to proxy.
		final ServerSocket stalling = new ServerSocket(0);
		// Copy-on-write list, because the server thread adds sockets while the cleanup thread
		// iterates over them.
		final java.util.List<Socket> clients = new java.util.concurrent.CopyOnWriteArrayList<>();
		Thread server = new Thread(() -> {
			try {
				while (true) {
					Socket client = stalling.accept();
					clients.add(client);
					try {
						OutputStream out = client.getOutputStream();
						// The header announces the full length but only half is sent, so the
						// client's read blocks instead of ending.
						out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + packed.length + "\r\n\r\n").getBytes());
						out.write(Arrays.copyOf(packed, packed.length / 2));
						out.flush();
					} catch (Exception e) {
						// the reach probe hangs up at once; the next client is still served
					}
				}
			} catch (Exception e) {
			}
		});
		// Daemon, so the accept loop cannot keep the JVM alive after the test.
		server.setDaemon(true);
		server.start();
		try {
			proxy(stalling.getLocalPort());
			GameInstaller installer = launch();
			waitForLayout(installer, "gi_layout_download_files_question");
			tap(installer, "bt_ly_download_files_question_yes");
			waitForLayout(installer, "gi_layout_download_files");
			// A file appearing on the card shows that the download is under way when cancel is
			// tapped.
			waitFor("the first file", () -> new File(SDCARD, FILES[1]).exists());
			tap(installer, "bt_ly_download_files_cancel");
			waitForLayout(installer, "gi_layout_download_files_cancel_question");
			// The stalled connection drops soon after; the closing stream waits for it here.
			new Thread(() -> {
				try {
					// Closing after 500 ms gives the installer time to start ending the download
					// before its blocked read fails.
					Thread.sleep(500);
					for (Socket client : clients)
						client.close();
				} catch (Exception e) {
				}
			}).start();
			tap(installer, "bt_ly_download_files_cancel_question_yes");
			waitForLayout(installer, "gi_layout_download_anytime");
			// After the sockets drop, the installer must stay on the "download anytime" screen;
			// the pause and idle give a late error or success screen time to appear.
			Thread.sleep(1500);
			idle();
			assertEquals("gi_layout_download_anytime", layout(installer));
			tap(installer, "bt_ly_download_anytime_ok");
			assertEndedWithoutGame(installer);
		} finally {
			// Closing the server socket makes accept throw, which ends the server thread through
			// its outer catch.
			stalling.close();
		}
	}

	static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until end of stream; each chunk can be shorter than the 4096-byte buffer.
		for (int n = in.read(buffer); n != -1; n = in.read(buffer))
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/**
	 * URL the server returns as DOWNLOAD_URL; the "Yes" update path must open it.
	 */
	static final String NEW_APK = "http://downloads.publisher.example/FishingKing.apk";

	static void assertInstallTimeIsNow() throws Exception {
		// InsTime holds seconds since the epoch before the first '/'; the test accepts up to 60
		// seconds of difference from now.
		long time = Long.parseLong(new String(Files.readAllBytes(new File(SDCARD, "InsTime").toPath())).split("/")[0]);
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - time) < 60);
	}

	/** Installed eight days ago, with the update server on this port. */
	GameInstaller launchWithUpdateDue(int updateServer) throws Exception {
		installData();
		// Eight days back, one day past the seven-day wait, so a launch checks for an update.
		installedDaysAgo(8);
		proxy(updateServer);
		return launch();
	}

	@Test
	public void updateCheckWaitsSevenDaysFromTheFirstRun() throws Exception {
		installData();
		int checks = published("UPDATE").size();
		assertGameStarted(launch());
		// The first run records the install time.
		assertInstallTimeIsNow();
		installedDaysAgo(6);
		GameInstaller.sbStarted = false;
		assertGameStarted(launch());
		// Six days is inside the wait, so no UPDATE request reached the server.
		assertEquals(checks, published("UPDATE").size());
		// An install time lost to a failed write starts the seven days again.
		Files.write(new File(SDCARD, "InsTime").toPath(), new byte[0]);
		GameInstaller.sbStarted = false;
		assertGameStarted(launch());
		assertInstallTimeIsNow();
		assertEquals(checks, published("UPDATE").size());
	}

	@Test
	public void sameVersionShowsNoNewVersionThenPlays() throws Exception {
		// The server offers version 1.0.1, which the installer answers with the "latest version"
		// message and a new install time.
		GameInstaller installer = launchWithUpdateDue(publisher("--version", "1.0.1", "--url", NEW_APK));
		waitForLayout(installer, "gi_layout_success_downloaded");
		assertEquals("You already have the latest version.", text(installer, "txtMessageInfo"));
		assertInstallTimeIsNow();
		tap(installer, "bt_ly_success_downloaded_ok");
		assertGameStarted(installer);
	}

	@Test
	public void newVersionYesOpensTheDownloadAndNoPlays() throws Exception {
		GameInstaller installer = launchWithUpdateDue(publisher("--version", "1.0.2", "--url", NEW_APK));
		waitForLayout(installer, "gi_layout_confirm_update");
		tap(installer, "bt_ly_confirm_update_yes");
		Intent download = ended(installer);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(NEW_APK, download.getDataString());
		// ended already took the download intent, so null here means the game was not started as
		// well.
		assertNull(shadowOf(installer).getNextStartedActivity());

		// The install time is set back again so that the next launch is also due for a check.
		installedDaysAgo(8);
		installer = launch();
		waitForLayout(installer, "gi_layout_confirm_update");
		tap(installer, "bt_ly_confirm_update_no");
		assertGameStarted(installer);
	}

	@Test
	public void updateServerWithoutAnswerOffersRetry() throws Exception {
		// Nothing answers on a closed port, so the check fails and the retry screen appears; the
		// proxy is switched before the retry is tapped.
		GameInstaller installer = launchWithUpdateDue(closedPort());
		waitForLayout(installer, "gi_layout_retry_update_version");
		proxy(publisher("--version", "1.0.1", "--url", NEW_APK));
		tap(installer, "bt_ly_retry_update_yes");
		waitForLayout(installer, "gi_layout_success_downloaded");
		tap(installer, "bt_ly_success_downloaded_ok");
		assertGameStarted(installer);
	}
}
