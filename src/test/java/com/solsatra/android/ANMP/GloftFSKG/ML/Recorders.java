/*
 * Robolectric shadows that append to the shared done list what the game asked of Activity and
 * SoundPool. Each call becomes one string, such as "setVolume 3 0.3 0.3" or "moveTaskToBack".
 * Tests clear done before the step they check and compare it with an exact list. Each recording
 * method replaces the real behaviour; only _play still reaches the default shadow.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML;

import android.app.Activity;
import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.List;

/** Shadows that record what the system was asked to do where Robolectric keeps no record. */
public final class Recorders {
	public static final List<String> done = new ArrayList<>();

	@Implements(Activity.class)
	public static class TaskActivity extends ShadowActivity {
		@Implementation
		protected boolean moveTaskToBack(boolean nonRoot) {
			done.add("moveTaskToBack");
			// Nothing is moved: the activity keeps running and only the request is recorded.
			return true;
		}
	}

	@Implements(SoundPool.class)
	public static class RecordingSoundPool extends ShadowSoundPool {
		/**
		 * Shared by every pool and only ever incremented, so tests compare stream ids relative to
		 * the first one they read.
		 */
		static int streams = 0;

		// Each playback gets a stream id of its own (the other _play comes here too).
		@Override
		@Implementation
		protected int _play(int soundID, float left, float right, int priority, int loop, float rate) {
			// A failed play, 0 from the default shadow, stays 0 and uses no id. Otherwise the
			// first play gets 1, the next 2, and so on.
			return super._play(soundID, left, right, priority, loop, rate) == 0 ? 0 : ++streams;
		}

		@Implementation
		protected void pause(int streamID) {
			done.add("pause " + streamID);
		}

		@Implementation
		protected void resume(int streamID) {
			done.add("resume " + streamID);
		}

		@Implementation
		protected void stop(int streamID) {
			done.add("stop " + streamID);
		}

		@Implementation
		protected void setRate(int streamID, float rate) {
			done.add("setRate " + streamID + " " + rate);
		}

		@Implementation
		protected void setVolume(int streamID, float left, float right) {
			done.add("setVolume " + streamID + " " + left + " " + right);
		}

		@Implementation
		protected boolean unload(int soundID) {
			done.add("unload " + soundID);
			return true;
		}

		@Implementation
		protected void release() {
			done.add("release");
		}
	}
}
