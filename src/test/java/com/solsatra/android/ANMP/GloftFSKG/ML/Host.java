package com.solsatra.android.ANMP.GloftFSKG.ML;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.solsatra.android.ANMP.GloftFSKG.ML.installer.GameInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run, as Android and the device would do it: the device folders, SD card,
 * network, media info, an exit that does not end the JVM, the publisher stand-in, and the engine
 * stand-in's call log.
 */
public final class Host {
	public static final String PACKAGE = "com.solsatra.android.ANMP.GloftFSKG.ML";
	public static final File SDCARD = new File("/sdcard/solsatra/games/FishingKing");
	public static final File APP_DATA = new File("/data/data/" + PACKAGE);
	public static final File GAME_DATA = new File("stubs/gamedata");
	static final File CALLS = new File(System.getenv().getOrDefault("FISH_CALLS", "fish-calls.log"));
	static final String PROXY_HOST = System.getProperty("http.proxyHost");
	static final String PROXY_PORT = System.getProperty("http.proxyPort");
	public static final List<String> publisherOutput = Collections.synchronizedList(new ArrayList<String>());
	static final Map<String, Integer> publishers = new HashMap<>();
	public static volatile int exits = 0;

	/** Fresh device folders, a mounted SD card with room, Wi-Fi, media info, and no exit. */
	public static void device() throws IOException {
		delete(SDCARD);
		delete(APP_DATA);
		APP_DATA.mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		network(ConnectivityManager.TYPE_WIFI);
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setNetworkOperatorName("FishTel");
		shadowOf(phone).setSimOperatorName("FishTel");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		if (System.getSecurityManager() == null)
			System.setSecurityManager(new ExitGuard());
		GameInstaller.sbStarted = false;
		GLiveMain.gIsRunning = false;
		FishingKing.m_sInstance = null;
		ReflectionHelpers.setStaticField(MyVideoView.class, "sVideoCompleted", false);
		GLMediaPlayer.m_bInit = false;
	}

	/** The active network: a ConnectivityManager.TYPE_*, or -1 for none. */
	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Copies the placeholder game data into the SD card's game folder. */
	public static void installData() throws IOException {
		for (String name : new String[] { "data/intro/logo.mp4", "data/sound/raw_000.ogg",
				"data/sound/raw_001.ogg", "data/sound/raw_002.ogg" }) {
			File to = new File(SDCARD, name);
			to.getParentFile().mkdirs();
			Files.copy(new File(GAME_DATA, name).toPath(), to.toPath());
		}
	}

	/** A device where the game was first run this many days ago. */
	public static void installedDaysAgo(int days) throws IOException {
		Files.write(new File(SDCARD, "InsTime").toPath(),
				(System.currentTimeMillis() / 1000 - days * 24 * 3600 + "/").getBytes());
	}

	/** Starts the publisher stand-in with these arguments (once per argument list); its port. */
	public static synchronized int publisher(String... args) throws IOException {
		String key = String.join(" ", args);
		Integer port = publishers.get(key);
		if (port != null)
			return port;
		List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("stubs/server/Publisher.java");
		Collections.addAll(command, args);
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String first = out.readLine();
		if (first == null || !first.startsWith("Publisher listening on "))
			throw new IOException("publisher did not start: " + first);
		port = Integer.parseInt(first.substring(first.lastIndexOf(' ') + 1));
		Thread reader = new Thread(() -> {
			try {
				for (String line = out.readLine(); line != null; line = out.readLine())
					publisherOutput.add(line);
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		publishers.put(key, port);
		return port;
	}

	/** Sends the code's hosts to this port on this machine; 0 sends them nowhere. */
	public static void proxy(int port) {
		set("http.proxyHost", port == 0 ? null : "127.0.0.1");
		set("http.proxyPort", port == 0 ? null : "" + port);
	}

	/** A port on this machine where nothing answers. */
	public static int closedPort() throws IOException {
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static void restoreProxy() {
		set("http.proxyHost", PROXY_HOST);
		set("http.proxyPort", PROXY_PORT);
	}

	static void set(String key, String value) {
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}

	/** The publisher lines starting with this prefix. */
	public static List<String> published(String prefix) {
		List<String> lines = new ArrayList<>();
		synchronized (publisherOutput) {
			for (String line : publisherOutput)
				if (line.startsWith(prefix))
					lines.add(line);
		}
		return lines;
	}

	/** The engine stand-in's calls so far, one line each. */
	public static List<String> calls() throws IOException {
		return CALLS.exists() ? Files.readAllLines(CALLS.toPath()) : new ArrayList<String>();
	}

	/** The engine calls made since calls().size() was this mark. */
	public static List<String> callsSince(int mark) throws IOException {
		List<String> all = calls();
		return all.subList(mark, all.size());
	}

	/** Runs what the app's threads posted to the main thread, and lets them go on for a while. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			idle();
		}
	}

	public static String layout(GameInstaller installer) {
		return installer.GetLayoutName((Integer) ReflectionHelpers.getField(installer, "mCurrentLayout"));
	}

	/** Waits until the installer shows this layout. */
	public static void waitForLayout(final GameInstaller installer, final String name) {
		waitFor(name + " (showing " + layout(installer) + ")", () -> name.equals(layout(installer)));
	}

	public static View view(Activity activity, String id) {
		View view = activity.findViewById(activity.getResources().getIdentifier(id, "id", PACKAGE));
		assertNotNull(id, view);
		return view;
	}

	/** Taps the button with this id, as a person would: not at once. */
	public static void tap(Activity activity, String id) {
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}
		idle();
		view(activity, id).performClick();
		idle();
	}

	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	/** Keeps the code's System.exit from ending the JVM; surefire's own exit goes through. */
	static final class ExitGuard extends SecurityManager {
		@Override
		public void checkPermission(java.security.Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			for (StackTraceElement frame : new Throwable().getStackTrace()) {
				String cls = frame.getClassName();
				if (cls.startsWith("java.lang.") || cls.equals(ExitGuard.class.getName()))
					continue;
				if (cls.startsWith("org.apache.maven.surefire."))
					return;
				break;
			}
			exits++;
			throw new SecurityException("System.exit(" + status + ") kept from ending the test JVM");
		}
	}
}
