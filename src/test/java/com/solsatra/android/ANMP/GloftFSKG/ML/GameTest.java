/*
 * Drives the FishingKing activity through Robolectric and checks what reaches the native engine,
 * the system and other activities. setUp resets the device through Host.device and clears
 * Recorders.done. It also stores the current length of the engine call log in mark, so engine()
 * returns only lines logged after it; tests move mark themselves before a step they want on its
 * own. start() launches the game as the installer does. tearDown restores the locale, manufacturer
 * string and call state that tests overwrite.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML;

import static com.solsatra.android.ANMP.GloftFSKG.ML.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.solsatra.android.ANMP.GloftFSKG.ML.installer.GameInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

/**
 * The qualifiers give an 800 by 480 landscape screen at mdpi, where one dp is one pixel, so
 * screenW and screenH come out as 800 and 480.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameTest {
	/**
	 * A start without the installer flag proceeds only while this file exists, and the game
	 * deletes it as it starts.
	 */
	static final File MARKER = new File(SDCARD, "checkInst.dat");
	final List<String> gl = new ArrayList<>();
	/**
	 * A dynamic proxy records every GL10 call as its name plus Arrays.toString of its arguments,
	 * for example "glViewport [0, 0, 640, 480]", and returns null. This lets the renderer be
	 * driven without a GL context.
	 */
	final GL10 gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				gl.add(method.getName() + " " + Arrays.toString(args));
				return null;
			});
	ActivityController<FishingKing> controller;
	int mark;
	/**
	 * Captured when the test object is built, so tearDown can put back what a test changed.
	 */
	Locale locale = Locale.getDefault();
	String manufacturer = Build.MANUFACTURER;

	@Before
	public void setUp() throws Exception {
		device();
		Recorders.done.clear();
		mark = calls().size();
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
		ReflectionHelpers.setStaticField(FishingKing.class, "m_callState", TelephonyManager.CALL_STATE_IDLE);
	}

	/** The game as the installer starts it. */
	FishingKing start() {
		// With this flag cleared by Host.device and no marker file, a start finishes at once and
		// opens the installer, as coldStartNeedsTheInstallerMarker shows.
		GameInstaller.sbStarted = true;
		controller = Robolectric.buildActivity(FishingKing.class, new Intent().putExtra("StartBy", "GameInstaller"))
				.setup();
		return controller.get();
	}

	DemoRenderer renderer() {
		// The renderer is reached only through the static mGLView, so it exists only after a
		// start.
		return ((DemoGLSurfaceView) FishingKing.mGLView).mRenderer;
	}

	List<String> engine() throws Exception {
		return callsSince(mark);
	}

	@Test
	public void startedByInstallerShowsGlViewAndHandsOnDeviceInfo() throws Exception {
		FishingKing game = start();
		assertSame(game, FishingKing.m_sInstance);
		assertTrue(FishingKing.mGLView instanceof DemoGLSurfaceView);
		assertSame(game, FishingKing.mGLView.getContext());
		assertEquals(800, FishingKing.screenW);
		assertEquals(480, FishingKing.screenH);
		// The line holds the country, the literal null, manufacturer_model and the release,
		// separated by spaces.
		assertTrue(engine().contains("nativeGetInfo " + Locale.getDefault().getCountry() + " null "
				+ Build.MANUFACTURER + "_" + Build.MODEL + " " + Build.VERSION.RELEASE));
	}

	@Test
	public void coldStartNeedsTheInstallerMarker() throws Exception {
		// The installer flag is cleared in setUp and the marker file does not exist yet.
		FishingKing game = Robolectric.buildActivity(FishingKing.class).setup().get();
		assertTrue(game.isFinishing());
		assertEquals(PACKAGE + ".installer.GameInstaller",
				shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		assertNull(FishingKing.m_sInstance);

		MARKER.getParentFile().mkdirs();
		MARKER.createNewFile();
		game = Robolectric.buildActivity(FishingKing.class).setup().get();
		assertFalse(game.isFinishing());
		// Starting consumes the marker, so a later cold start would need a new one.
		assertFalse(MARKER.exists());
		assertSame(game, FishingKing.m_sInstance);
	}

	@Test
	public void keyReleasesAndTouchesReachTheEngine() throws Exception {
		FishingKing game = start();
		// Volume and camera releases are left to the system and reported unhandled. The centre
		// key's press is not forwarded; its release is handled and reaches the engine as
		// nativeOnKeyUp 23.
		assertFalse(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA)));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
		// Touch coordinates reach the engine as ints, so 12.7 becomes 12. The first number is 1
		// for down, 2 for move and 0 for up.
		FishingKing.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12.7f, 34, 0));
		FishingKing.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 20, 40, 0));
		FishingKing.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 21, 41, 0));
		List<String> calls = engine();
		// Other engine calls in the same period are dropped so the order of key and touch calls
		// can be compared exactly.
		calls.removeIf(call -> !call.startsWith("nativeOnKey") && !call.startsWith("nativeOnTouch"));
		assertEquals(Arrays.asList("nativeOnKeyUp 23", "nativeOnTouch 1 12 34 0", "nativeOnTouch 2 20 40 0",
				"nativeOnTouch 0 21 41 0"), calls);
	}

	@Test
	public void sensorValuesWaitForAnAccuracyTheGameTrusts() throws Exception {
		FishingKing game = start();
		float[] values = { 1, 2, 3 };
		// Readings before any accuracy report and after LOW are dropped. MEDIUM lets accelerometer
		// and orientation readings through. The later UNRELIABLE report, though given for the
		// accelerometer, blocks the orientation reading 7 8 9 as well.
		game.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, values);
		game.onAccuracyChanged(SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		game.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, values);
		game.onAccuracyChanged(SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
		game.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, values);
		game.onSensorChanged(SensorManager.SENSOR_ORIENTATION, new float[] { 4, 5, 6 });
		game.onAccuracyChanged(SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_STATUS_UNRELIABLE);
		game.onSensorChanged(SensorManager.SENSOR_ORIENTATION, new float[] { 7, 8, 9 });
		// With the manufacturer string changed, an UNRELIABLE report no longer blocks readings, so
		// 0.5 0 -1 is forwarded.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
		game.onAccuracyChanged(SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_STATUS_UNRELIABLE);
		game.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { 0.5f, 0, -1 });
		List<String> calls = engine();
		calls.removeIf(call -> !call.startsWith("nativeAccel") && !call.startsWith("nativeOrient"));
		assertEquals(Arrays.asList("nativeAccelerator 1 2 3", "nativeOrientation 4 5 6", "nativeAccelerator 0.5 0 -1"),
				calls);
	}

	@Test
	public void accelerometerListensOnlyWhileTheGameIsResumed() throws Exception {
		GameInstaller.sbStarted = true;
		// Built step by step so the accelerometer can be added to the shadow SensorManager after
		// create and before resume registers the listener.
		controller = Robolectric.buildActivity(FishingKing.class).create();
		SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller.start().resume();
		// Exactly one listener while resumed and none while paused, so pause must unregister it
		// and resume register it again.
		assertEquals(1, shadowOf(sensors).getListeners().size());
		controller.pause();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		controller.resume();
		assertEquals(1, shadowOf(sensors).getListeners().size());
	}

	@Test
	public void callsSendTheTaskBackAndPauseWaitsForTheEngine() throws Exception {
		FishingKing game = start();
		TelephonyManager phone = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call sends the task back at once, recorded by the Recorders.TaskActivity
		// shadow.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
		assertEquals(Arrays.asList("moveTaskToBack"), Recorders.done);
		controller.pause();
		assertTrue(engine().contains("nativeCanInterrupt"));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// Resuming while the call is off hook sends the task back again. Once the phone is idle, a
		// pause and resume add nothing, so the count stays at two.
		controller.resume();
		assertEquals(Arrays.asList("moveTaskToBack", "moveTaskToBack"), Recorders.done);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		controller.pause().resume();
		assertEquals(2, Recorders.done.size());
	}

	@Test
	public void focusPausesAndResumesTheEngineOrReopensGLive() throws Exception {
		FishingKing game = start();
		// Copies the game data so the music file for index 1 exists when playSoundBig loads it.
		installData();
		renderer().onSurfaceCreated(gl10, null);
		ReflectionHelpers.callStaticMethod(GLMediaPlayer.class, "playSoundBig",
				ReflectionHelpers.ClassParameter.from(int.class, 1),
				ReflectionHelpers.ClassParameter.from(float.class, 1f),
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
		assertTrue(GLMediaPlayer.isMediaPlaying(1));
		// Moved so engine() returns only the calls caused by the focus changes.
		mark = calls().size();
		FishingKing.mGLView.onWindowFocusChanged(false);
		// Losing focus releases the music player in slot 1 and pauses the engine. Regaining focus
		// resumes it, and the exact list shows no other engine call.
		assertNull(GLMediaPlayer.mSounds[1]);
		FishingKing.mGLView.onWindowFocusChanged(true);
		assertEquals(Arrays.asList("nativePause", "nativeResume"), engine());

		GLMediaPlayer.OpenGLive(LangDefines.LANG_DE_IDX);
		// Drains the GLiveMain start made by OpenGLive itself, so the next intent read is the one
		// caused by the focus change.
		shadowOf(game).getNextStartedActivity();
		mark = calls().size();
		FishingKing.mGLView.onWindowFocusChanged(true);
		Intent glive = shadowOf(game).getNextStartedActivity();
		assertEquals(PACKAGE + ".GLiveMain", glive.getComponent().getClassName());
		assertEquals(LangDefines.LANG_DE_IDX, glive.getIntExtra("language", -1));
		// While GLive is open, regaining focus starts GLiveMain again with the same language
		// instead of resuming the engine.
		assertFalse(engine().contains("nativeResume"));
	}

	@Test
	public void rendererInitialisesEngineAndMediaAndQueuesTheIntro() throws Exception {
		FishingKing game = start();
		// With two sound files present, the engine is told there are 2 sounds and mSounds gets
		// length 2.
		new File(SDCARD, "data/sound").mkdirs();
		new File(SDCARD, "data/sound/raw_000.ogg").createNewFile();
		new File(SDCARD, "data/sound/raw_001.ogg").createNewFile();
		mark = calls().size();
		renderer().onSurfaceCreated(gl10, null);
		assertEquals(Arrays.asList("nativeInit 800 480 1", "nativeInit 0", "nativeGetTotalSounds 2",
				"nativeGetTotalSoundsOfSameInstance"), engine());
		assertEquals(2, GLMediaPlayer.mSounds.length);
		Intent movie = shadowOf(game).getNextStartedActivity();
		assertEquals(PACKAGE + ".MyVideoView", movie.getComponent().getClassName());
		assertEquals("sdcard/solsatra/games/FishingKing/data/intro/logo.mp4", movie.getStringExtra("video_name"));

		renderer().onSurfaceChanged(gl10, 800, 480);
		assertTrue(engine().contains("nativeResize 800 480"));
		// screenW is changed behind the renderer. The first 20 frames keep 640 and set a viewport
		// 640 wide. The 21st puts back 800 and sets the viewport to it, and every one of the 21
		// frames calls nativeRender.
		FishingKing.screenW = 640;
		for (int frame = 1; frame <= 20; frame++)
			renderer().onDrawFrame(gl10);
		assertEquals(640, FishingKing.screenW);
		renderer().onDrawFrame(gl10);
		assertEquals(800, FishingKing.screenW);
		assertEquals("glViewport [0, 0, 640, 480]", gl.get(19));
		assertEquals("glViewport [0, 0, 800, 480]", gl.get(20));
		assertEquals(21, engine().stream().filter("nativeRender"::equals).count());

		// With the intro marked complete, a new surface no longer queues the movie.
		ReflectionHelpers.setStaticField(MyVideoView.class, "sVideoCompleted", true);
		renderer().onSurfaceCreated(gl10, null);
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void introMoviePlaysAndReportsItsEnd() {
		start();
		Intent intent = new Intent().putExtra("video_name", "sdcard/solsatra/games/FishingKing/data/intro/logo.mp4");
		MyVideoView movie = Robolectric.buildActivity(MyVideoView.class, intent).setup().get();
		// onCreate sets the VideoView as the content view, so it is the first child of the content
		// frame.
		VideoView video = (VideoView) ((android.view.ViewGroup) movie.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("sdcard/solsatra/games/FishingKing/data/intro/logo.mp4", shadowOf(video).getVideoPath());
		assertEquals(0, GLMediaPlayer.isLogoFinished());
		// Seeking to 700 before completion makes onCompletion copy 700 into currentPosition.
		// isLogoFinished follows isVideoCompleted from 0 to 1.
		video.seekTo(700);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(1, MyVideoView.isVideoCompleted());
		assertEquals(1, GLMediaPlayer.isLogoFinished());
		assertEquals(700, MyVideoView.currentPosition);
		assertTrue(movie.isFinishing());
	}

	@Test
	public void engineCallbacksReachTheSystem() {
		FishingKing game = start();
		Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
		// A positive duration vibrates for that many milliseconds, and 0 cancels the vibration.
		GLMediaPlayer.Vibration(150);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(150, shadowOf(vibrator).getMilliseconds());
		GLMediaPlayer.Vibration(0);
		assertTrue(shadowOf(vibrator).isCancelled());

		GLMediaPlayer.openBrowser("http://www.publisher.example/fishingking");
		assertEquals("http://www.publisher.example/fishingking", shadowOf(game).getNextStartedActivity().getDataString());
		GLMediaPlayer.openTwitter("http://twitter.example/fishingking");
		assertEquals(Intent.ACTION_VIEW, shadowOf(game).peekNextStartedActivity().getAction());
		assertEquals("http://twitter.example/fishingking", shadowOf(game).getNextStartedActivity().getDataString());
		// Empty and null addresses start no activity.
		GLMediaPlayer.openBrowser("");
		GLMediaPlayer.openTwitter(null);
		assertNull(shadowOf(game).getNextStartedActivity());

		// Paused sends the task back, while PausedVideo starts the home screen instead.
		GLMediaPlayer.Paused();
		assertEquals(Arrays.asList("moveTaskToBack"), Recorders.done);
		GLMediaPlayer.PausedVideo();
		assertTrue(shadowOf(game).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		// ExitGame ends in System.exit. Host's ExitGuard turns that into a SecurityException and
		// counts it in exits. The activity was already finishing before the exit was attempted.
		int before = exits;
		try {
			GLMediaPlayer.ExitGame();
			fail("ExitGame returned");
		} catch (SecurityException expected) {
		}
		assertTrue(game.isFinishing());
		assertEquals(before + 1, exits);
	}

	@Test
	public void phoneLanguageAndManufacturerCodes() {
		// Each pair is a locale language and the value detectPhoneLang must return. ko and nl give
		// the same value as en.
		String[][] languages = { { "fr", "0" }, { "de", "1" }, { "it", "2" }, { "es", "3" }, { "ja", "4" },
				{ "en", "5" }, { "pt", "7" }, { "ko", "5" }, { "nl", "5" } };
		for (String[] language : languages) {
			Locale.setDefault(new Locale(language[0]));
			assertEquals(language[0], Integer.parseInt(language[1]), GLMediaPlayer.detectPhoneLang());
		}
		// Matching is case-sensitive: the same name gives 1 when capitalised and 0 in lowercase.
		String[][] makers = { { "HTC", "2" }, { "Motorola", "1" }, { "motorola", "0" }, { "samsung", "0" } };
		for (String[] maker : makers) {
			ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker[0]);
			assertEquals(maker[0], Integer.parseInt(maker[1]), GLMediaPlayer.detectPhoneManufacturer());
		}
	}

	@Test
	public void gliveOpensWithTheLanguageAndClearsItsFlagWhenClosed() {
		FishingKing game = start();
		// OpenGLive sets gIsRunning before GLiveMain is created. It is false again once the
		// activity is destroyed.
		GLMediaPlayer.OpenGLive(LangDefines.LANG_JP_IDX);
		assertTrue(GLiveMain.gIsRunning);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(LangDefines.LANG_JP_IDX, intent.getIntExtra("language", -1));
		ActivityController<GLiveMain> glive = Robolectric.buildActivity(GLiveMain.class, intent).setup();
		assertTrue(GLiveMain.gIsRunning);
		glive.pause().stop().destroy();
		assertFalse(GLiveMain.gIsRunning);
	}
}
