/*
 * Exercises GLMediaPlayer's music players, one MediaPlayer per sound index in mSounds, and its
 * SoundPool effects, calling them as the engine does. setUp creates 124 empty raw_NNN.ogg files,
 * starts the game with the installer flag set and calls GLMediaPlayer.init. It then clears
 * Recorders.done and marks the call log. Assertions on stream ids and on Recorders.done rely on
 * the RecordingSoundPool shadow, which numbers each playback and records pool calls.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML;

import static com.solsatra.android.ANMP.GloftFSKG.ML.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.solsatra.android.ANMP.GloftFSKG.ML.installer.GameInstaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

/** GLMediaPlayer called as the engine calls it, after GLMediaPlayer.init(). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SoundTest {
	FishingKing game;
	int mark;

	@Before
	public void setUp() throws Exception {
		device();
		File sounds = new File(SDCARD, "data/sound");
		sounds.mkdirs();
		// 124 files, so the highest index played, 123, has a file too.
		for (int i = 0; i < 124; i++)
			new File(sounds, String.format("raw_%03d.ogg", i)).createNewFile();
		GameInstaller.sbStarted = true;
		game = Robolectric.buildActivity(FishingKing.class, new Intent()).setup().get();
		GLMediaPlayer.init();
		Recorders.done.clear();
		mark = calls().size();
	}

	/** Calls a GLMediaPlayer method the way the engine does, private or not. */
	static Object engine(String name, Object... args) throws Exception {
		// Matches by name and argument count only, taking the first match. Boxed Integer and Float
		// arguments are unboxed by invoke.
		for (Method method : GLMediaPlayer.class.getDeclaredMethods())
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				try {
					return method.invoke(null, args);
				} catch (InvocationTargetException e) {
					// Rethrows the method's own exception rather than the reflective wrapper, so a
					// test sees what the engine would see.
					throw (Exception) e.getCause();
				}
			}
		throw new NoSuchMethodException(name);
	}

	static void play(int index, float volume, boolean loop) {
		GLMediaPlayer.playSoundBig(index, volume, loop);
	}

	static MediaPlayer player(int index) {
		return GLMediaPlayer.mSounds[index];
	}

	@Test
	public void musicPlaysFromItsFileAndPausesResumesAndStops() throws Exception {
		for (int index : new int[] { 7, 42, 123 }) {
			// Only index 7 loops. Its left volume is 0.5, and setVolumeBig later sets the right
			// volume to 0.25 as well.
			play(index, 0.5f, index == 7);
			assertEquals(DataSource.toDataSource(String.format(GLMediaPlayer.SOUND_DIR + "raw_%03d.ogg", index)),
					shadowOf(player(index)).getDataSource());
			assertTrue(GLMediaPlayer.isMediaPlaying(index));
		}
		assertEquals(0.5f, shadowOf(player(7)).getLeftVolume(), 0);
		assertTrue(player(7).isLooping());
		assertFalse(player(42).isLooping());
		engine("setVolumeBig", 7, 0.25f);
		assertEquals(0.25f, shadowOf(player(7)).getRightVolume(), 0);

		engine("pauseSoundBig", 7);
		assertFalse(GLMediaPlayer.isMediaPlaying(7));
		assertEquals(GLMediaPlayer.STATE_PAUSED, GLMediaPlayer.mSoundsStates[7]);
		engine("resumeSoundBig", 7);
		assertTrue(GLMediaPlayer.isMediaPlaying(7));
		MediaPlayer first = player(7);
		// Pause and resume keep the same player, but stop discards it and sets STATE_END, so the
		// next play of index 7 creates a new MediaPlayer.
		engine("stopSoundBig", 7);
		assertNull(player(7));
		assertEquals(GLMediaPlayer.STATE_END, GLMediaPlayer.mSoundsStates[7]);
		play(7, 1, false);
		assertNotSame(first, player(7));
		assertTrue(GLMediaPlayer.isMediaPlaying(7));

		// A data source that throws IOException leaves the slot null, and isSoundLoadedBig then
		// reports -1.
		ShadowMediaPlayer.addException(DataSource.toDataSource(GLMediaPlayer.SOUND_DIR + "raw_010.ogg"),
				new IOException("unreadable"));
		play(10, 1, false);
		assertNull(player(10));
		assertEquals(-1, engine("isSoundLoadedBig", 10));
	}

	@Test
	public void silentAndVibrateRingerModesPlayNoMusic() {
		AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
		// Silent and vibrate modes load nothing, leaving the slots null; normal mode plays again.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		play(3, 1, false);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		play(4, 1, false);
		assertNull(player(3));
		assertNull(player(4));
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		play(4, 1, false);
		assertTrue(GLMediaPlayer.isMediaPlaying(4));
	}

	@Test
	public void thirteenthLoadFreesIdlePlayersButKeepsLoopingOnes() throws Exception {
		// Twelve players are loaded: index 0 looping and playing, 1 to 11 paused. Loading a 13th
		// frees the eleven paused, non-looping players and keeps the looping one, so
		// totalSoundLoaded falls from 12 to 2.
		play(0, 1, true);
		for (int index = 1; index < 12; index++) {
			play(index, 1, false);
			engine("pauseSoundBig", index);
		}
		assertEquals(12, GLMediaPlayer.totalSoundLoaded);
		play(12, 1, false);
		assertTrue(GLMediaPlayer.isMediaPlaying(0));
		assertTrue(GLMediaPlayer.isMediaPlaying(12));
		for (int index = 1; index < 12; index++)
			assertNull("player " + index, player(index));
		assertEquals(2, GLMediaPlayer.totalSoundLoaded);
	}

	@Test
	public void completionTellsTheEngineWhichMusicEnded() throws Exception {
		play(4, 1, false);
		play(9, 1, false);
		// Completion sends nativeSetStopOnMusic with that player's index and marks only its slot
		// PLAYBACK_COMPLETED; index 9 stays STARTED.
		shadowOf(player(4)).invokeCompletionListener();
		assertEquals(Arrays.asList("nativeSetStopOnMusic 4"), callsSince(mark));
		assertEquals(GLMediaPlayer.STATE_PLAYBACK_COMPLETED, GLMediaPlayer.mSoundsStates[4]);
		assertEquals(GLMediaPlayer.STATE_STARTED, GLMediaPlayer.mSoundsStates[9]);
	}

	@Test
	public void pauseAllAndStopAllActOnEveryPlayer() {
		play(2, 1, false);
		play(5, 1, true);
		GLMediaPlayer.pauseAllSoundBig();
		assertEquals(GLMediaPlayer.STATE_PAUSED, GLMediaPlayer.mSoundsStates[2]);
		assertEquals(GLMediaPlayer.STATE_PAUSED, GLMediaPlayer.mSoundsStates[5]);
		GLMediaPlayer.stopAllSounds();
		assertNull(player(2));
		assertNull(player(5));
	}

	@Test
	public void soundEffectsPlayOnTracks() throws Exception {
		// First play of index 5 loads its sample and puts the new stream in track 0. Playing on
		// track 3 grows the vector to four entries, fills tracks 1 and 2 with -1 and stores the
		// next stream. Playing track 0 again stops the old stream and stores a third one.
		// loadSound on an index already loaded keeps its sample id.
		engine("playSound", 5, 0, 0.8f);
		assertTrue(GLMediaPlayer.mSoundPoolIndexLoad[5] > 0);
		assertTrue(shadowOf(GLMediaPlayer.mSoundPool).wasPathPlayed(GLMediaPlayer.SOUND_DIR + "raw_005.ogg"));
		Vector<Integer> tracks = GLMediaPlayer.mSoundPoolIndexPlay[5];
		int first = tracks.get(0);
		engine("playSound", 5, 3, 1f);
		assertEquals(Arrays.asList(first, -1, -1, first + 1), tracks);
		engine("playSound", 5, 0, 1f);
		assertEquals(Arrays.asList("stop " + first), Recorders.done);
		assertEquals(first + 2, (int) tracks.get(0));
		int sample = GLMediaPlayer.mSoundPoolIndexLoad[5];
		engine("loadSound", 5, 0, null);
		assertEquals(sample, GLMediaPlayer.mSoundPoolIndexLoad[5]);
	}

	@Test
	public void soundEffectStreamsPauseResumeStopAndChangePitchAndVolume() throws Exception {
		engine("playSound", 8, 0, 1f);
		engine("playSound", 8, 2, 1f);
		// Tracks 0 and 2 hold streams and track 1 holds -1.
		int stream = GLMediaPlayer.mSoundPoolIndexPlay[8].get(0);
		Recorders.done.clear();
		engine("pauseSound", 8, 0);
		engine("resumeSound", 8, 0);
		engine("setPitch", 8, 0, 1.5f);
		engine("setVolume", 8, 0, 0.3f);
		engine("stopSound", 8, 0);
		// Track 1 (-1), track 7 (past the end) and index 9 (never played) record nothing, as do
		// the later setVolume and setPitch calls. Only the five calls on track 0 appear, and the
		// volume is applied to both channels.
		for (String name : new String[] { "pauseSound", "resumeSound", "stopSound" }) {
			engine(name, 8, 1);
			engine(name, 8, 7);
			engine(name, 9, 0);
		}
		engine("setVolume", 8, 1, 0.5f);
		engine("setPitch", 9, 0, 2f);
		assertEquals(Arrays.asList("pause " + stream, "resume " + stream, "setRate " + stream + " 1.5",
				"setVolume " + stream + " 0.3 0.3", "stop " + stream), Recorders.done);
	}

	@Test
	public void stopAllPoolSparesTheGivenIndex() throws Exception {
		engine("playSound", 5, 0, 1f);
		engine("playSound", 6, 0, 1f);
		engine("playSound", 6, 1, 1f);
		Vector<Integer> six = GLMediaPlayer.mSoundPoolIndexPlay[6];
		Recorders.done.clear();
		// Every stream of the other indices is stopped, here both of index 6, and index 5's stream
		// is spared.
		engine("stopAllPool", 5);
		assertEquals(Arrays.asList("stop " + six.get(0), "stop " + six.get(1)), Recorders.done);
	}

	@Test
	public void destroySoundPoolReleasesAllAndInitBuildsAgain() throws Exception {
		engine("playSound", 5, 0, 1f);
		play(2, 1, false);
		int sample = GLMediaPlayer.mSoundPoolIndexLoad[5];
		// A second init keeps the samples already loaded.
		GLMediaPlayer.init();
		assertEquals(sample, GLMediaPlayer.mSoundPoolIndexLoad[5]);
		Recorders.done.clear();
		// Teardown unloads each loaded sample, then releases the pool. It also nulls mSoundPool
		// and the music players. After that, init resets the load table to -1 and builds a pool
		// that plays again.
		GLMediaPlayer.destroySoundPool();
		assertEquals(Arrays.asList("unload " + sample, "release"), Recorders.done);
		assertNull(GLMediaPlayer.mSoundPool);
		assertNull(player(2));
		GLMediaPlayer.init();
		assertEquals(-1, GLMediaPlayer.mSoundPoolIndexLoad[5]);
		engine("playSound", 5, 0, 1f);
		assertTrue(shadowOf(GLMediaPlayer.mSoundPool).wasPathPlayed(GLMediaPlayer.SOUND_DIR + "raw_005.ogg"));
	}
}
