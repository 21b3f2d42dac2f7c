/*
 * Acts as a static bridge that native game code calls for sound, vibration, video and opening
 * other activities. Short effects go through one SoundPool: mSoundPoolIndexLoad maps a sound index
 * to its loaded sample id, and mSoundPoolIndexPlay keeps the stream id of each track. Longer
 * sounds use one MediaPlayer per index in mSounds, with a hand-kept state in mSoundsStates.
 * soundLoaded and totalSoundLoaded cap the SD-card-backed players at 12. Most sound calls need
 * init to have run first, since the arrays are created there. destroySoundPool tears it all down
 * and clears m_bInit, so a later init rebuilds it.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import java.util.Locale;
import java.util.Vector;

class GLMediaPlayer {
	public static final String SDCARD_FOLDER = "/sdcard/solsatra/games/FishingKing";
	public static final String SOUND_DIR = SDCARD_FOLDER + "/data/sound/";
	public static final int STATE_ERROR = 2;

	private static native int nativeGetTotalSounds();

	private static native int nativeGetTotalSoundsOfSameInstance();

	private static native void nativeInit(int data_store_path);

	private static native void nativeSetStopOnMusic(int soundIndex);

	/**
	 * For each sound index, holds the SoundPool sample id returned by load, or -1 while not
	 * loaded. isSoundLoaded, loadSound and playSound all decide by the sign of this value.
	 */
	static int[] mSoundPoolIndexLoad;
	/**
	 * For each sound index, holds a list of SoundPool stream ids indexed by track number. Entries
	 * of -1 fill the gaps left when a track beyond the current size is played first (see
	 * playSound).
	 */
	static Vector<Integer>[] mSoundPoolIndexPlay;
	public static final int SP_LOAD_INDEX = 0;
	public static final int SP_PLAY_INDEX = 1;

	public static final int SP_PROPERTIES = 2;
	public static final int SP_STEAM_TYPE = AudioManager.STREAM_MUSIC;
	public static final int SP_SOUND_QUALITY = 0;

	public static final int SP_MAX_STEAMS = 20;

	public static final float SP_LEFT_VOLUME = 1;
	public static final float SP_RIGHT_VOLUME = 1;
	public static final float SP_SOUND_RATE = 1;

	public static SoundPool mSoundPool;
	/**
	 * Set by initSoundPoolArray and cleared only by destroySoundPool. While it is false, the
	 * SoundPool load, play, pause, resume, rate, volume and stop calls return early or do nothing.
	 */
	static boolean m_bInit = false;

	/**
	 * Set by loadSoundBig to the index whose completion listener was attached most recently.
	 */
	static int currentIndex = 0;
	static String sound_Name = "";

	public static boolean isSoundSDCard = true;

	/**
	 * These are hand-kept player states that follow MediaPlayer's lifecycle; STATE_ERROR (2) sits
	 * between END and PREPARING. The load, play, pause, stop and reset methods check these values
	 * rather than asking the player.
	 */
	public static final int STATE_IDLE = 0x0;
	public static final int STATE_END = 0x1;
	public static final int STATE_PREPARING = 0x3;
	public static final int STATE_INITIALIZED = 0x4;
	public static final int STATE_PREPARED = 0x5;
	public static final int STATE_STARTED = 0x6;
	public static final int STATE_STOPPED = 0x7;
	public static final int STATE_PAUSED = 0x8;
	public static final int STATE_PLAYBACK_COMPLETED = 0x9;

	/**
	 * Holds one state per sound index and is read together with mSounds; a null player with
	 * STATE_ERROR marks a load that failed.
	 */
	public static int[] mSoundsStates;

	public static int mTotalSounds;
	public static int mTotalSoundsSameInstance;

	public static MediaPlayer[] mSounds;

	/**
	 * Slots holding the sound indices of SD-card MediaPlayers, with -1 for a free slot. init
	 * creates 12 slots, and totalSoundLoaded counts the used ones.
	 */
	public static int[] soundLoaded;
	public static int totalSoundLoaded = 0;
	
	public static String mMovieName = null;
	public static int m_GLLiveLanguage = -1;

	/**
	 * Finishes the activity, then ends the whole process.
	 */
	public static void ExitGame() {
		System.out.println("Exit Gameeeeeeeeeee= ");
		FishingKing.m_sInstance.finish();
		System.exit(0);

	}

	/**
	 * Stores the language for later reads and marks GLiveMain as running. It then starts GLiveMain
	 * in a new task with the language and name extras.
	 */
	public static void OpenGLive(int language) {
		m_GLLiveLanguage = language;

		 GLiveMain.gIsRunning = true;
		 Intent naIntent = new
		 Intent(DemoRenderer.mContext,GLiveMain.class);
		 System.out.println("OpenGLive language = " + language);
		 naIntent.putExtra("language", language);
		 naIntent.putExtra("gginame", "GGI_NAME_PLACEHOLDER");
		 naIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 DemoRenderer.mContext.startActivity(naIntent);

	}

	/**
	 * Sends the game's task to the back without finishing it.
	 */
	public static void Paused() {
		System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa notifyPaused");
		
		FishingKing.m_sInstance.moveTaskToBack(true);
	}

	/**
	 * Starts the home-screen intent, which leaves the game running behind it.
	 */
	public static void PausedVideo() {
		System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa notifyPaused");

		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		DemoRenderer.mContext.startActivity(startMain);
	}

	/**
	 * A positive msec vibrates for that many milliseconds; zero or a negative value cancels any
	 * vibration in progress.
	 */
	public static void Vibration(int msec) {
		System.out.println("Vibration =============+ " + msec);
		Vibrator vibrator = (Vibrator) FishingKing.m_sInstance.getSystemService(Context.VIBRATOR_SERVICE);
		System.out.println("Vibration FishingKing ==+  " + msec);
		if (msec > 0) {
			vibrator.vibrate(msec);
		} else
			vibrator.cancel();
	}

	/**
	 * The order matters. stopAllSounds first stops and releases the MediaPlayers, then
	 * releaseSoundPool unloads every sample and drops the track lists, and only then is the pool
	 * released. Clearing m_bInit makes the next init() reallocate all arrays.
	 */
	public static void destroySoundPool() {
		stopAllSounds();
		if (mSoundPool != null) {
			releaseSoundPool();
			mSoundPool.release();
			mSoundPool = null;
		}
		m_bInit = false;
	}

	/**
	 * Maps the three-letter ISO 639-2 code of the default locale to a LangDefines index. Both
	 * "bra" and "por" give LANG_BR_IDX, and any other language, Korean included, falls back to
	 * English. For example, a "deu" locale returns LANG_DE_IDX (1).
	 */
	public static int detectPhoneLang() {
		String currentLang;
		currentLang = Locale.getDefault().getISO3Language();
		System.out.println("****************currentLang= " + currentLang);
		return currentLang.equals(LangDefines.LANG_EN_STR) ? LangDefines.LANG_EN_IDX : currentLang
				.equals(LangDefines.LANG_FR_STR) ? LangDefines.LANG_FR_IDX : currentLang
				.equals(LangDefines.LANG_DE_STR) ? LangDefines.LANG_DE_IDX : currentLang
				.equals(LangDefines.LANG_IT_STR) ? LangDefines.LANG_IT_IDX : currentLang
				.equals(LangDefines.LANG_SP_STR) ? LangDefines.LANG_SP_IDX : currentLang
				.equals(LangDefines.LANG_JP_STR) ? LangDefines.LANG_JP_IDX : currentLang
				.equals(LangDefines.LANG_BR_STR)
				|| currentLang.equals(LangDefines.LANG_PO_STR) ? LangDefines.LANG_BR_IDX
				: LangDefines.LANG_EN_IDX;
	}

	/**
	 * Returns 2 for HTC, 1 for Motorola and 0 for anything else; Build.MANUFACTURER must match
	 * exactly, with the same case.
	 */
	public static int detectPhoneManufacturer() {
		int manufacturerCode = 0;
		System.out
				.println("detectPhoneManufacturer======================================"
						+ Build.MODEL);
		System.out
				.println("detectPhoneManufacturer======================================"
						+ Build.PRODUCT);
		System.out
				.println("detectPhoneManufacturer======================================/"
						+ Build.MANUFACTURER + "/");
		if ("HTC".equals(Build.MANUFACTURER)) {
			System.out.println("new =============================HTC");
			manufacturerCode = 2;
		} else if ("Motorola".equals(Build.MANUFACTURER)) {
			System.out.println("new =============================Motorola");
			manufacturerCode = 1;
		}
		return manufacturerCode;
	}

	/**
	 * Counts come from native code. The sample, track and MediaPlayer arrays and the SoundPool are
	 * created only on the first call or after destroySoundPool. soundLoaded is reset every time.
	 */
	static void init() {
		System.out.println("===============Init GLMediaPlayer1");
		nativeInit(0);
		
		// totalSoundLoaded is not reset here; loadSoundBig recounts it from these slots after each
		// load.
		soundLoaded = new int[12];
		
		for(int i=0;i<12;i++)
		{
			soundLoaded[i] = -1;
		}

		mTotalSounds = nativeGetTotalSounds();
		mTotalSoundsSameInstance = nativeGetTotalSoundsOfSameInstance();

		// When init runs again, this guard keeps the existing players and samples and refreshes
		// only the counts, so the arrays keep the length they got on the first call.
		if (!m_bInit) {
			mSoundPoolIndexLoad = new int[mTotalSounds];
			mSoundPoolIndexPlay = new Vector[mTotalSounds];
			mSounds = new MediaPlayer[mTotalSounds];
			mSoundsStates = new int[mTotalSounds];
			initSoundPoolArray();
		}
		m_bInit = true;

		System.out.println("===============End Init GLMediaPlayer");

	}

	/**
	 * Does the same setup as init() but with counts given by the caller and no m_bInit check, so
	 * it reallocates every array and builds a fresh SoundPool on each call.
	 */
	public static void init(int iTotalSounds, int iTotalSoundsSameInstance) {
		System.out.println("===============Init GLMediaPlayer2");
		mTotalSounds = iTotalSounds;
		mTotalSoundsSameInstance = iTotalSoundsSameInstance;

		mSoundPoolIndexLoad = new int[mTotalSounds];
		mSoundPoolIndexPlay = new Vector[mTotalSounds];

		mSounds = new MediaPlayer[mTotalSounds];
		mSoundsStates = new int[mTotalSounds];

		initSoundPoolArray();
	}

	/**
	 * 20 streams, stream type STREAM_MUSIC, quality 0. Every index starts unloaded (-1) with
	 * no tracks.
	 */
	static void initSoundPoolArray() {
		mSoundPool = new SoundPool(SP_MAX_STEAMS, SP_STEAM_TYPE,
				SP_SOUND_QUALITY);
		for (int i = 0; i < mTotalSounds; i++) {
			mSoundPoolIndexLoad[i] = -1;
			mSoundPoolIndexPlay[i] = new Vector<Integer>();
		}
		// Setting the flag here lets the init(int, int) path enable the SoundPool calls as well.
		m_bInit = true;

	}

	/**
	 * Returns 1 once MyVideoView reports any nonzero completion value, else 0.
	 */
	public static int isLogoFinished() {
		int iRet = 0;
		if (MyVideoView.isVideoCompleted() == 0) {
			iRet = 0;
		} else {
			iRet = 1;
		}
		return iRet;
	}

	/**
	 * A player marked STATE_ERROR is reported as not playing without the player being queried.
	 */
	public static boolean isMediaPlaying(int index) {
		if (mSounds[index] != null
				&& !(mSoundsStates[index] == STATE_ERROR)) {
			return mSounds[index].isPlaying();
		} else {
			return false;
		}
	}

	/**
	 * Only the index matters. Returns 0 when a sample id is stored, and -1 when nothing is loaded
	 * or init has not run.
	 */
	private static int isSoundLoaded(int index, int sound_id) {
		if (!m_bInit)
			return -1;
		else
			return mSoundPoolIndexLoad[index] < 0 ? -1 : 0;
	}

	/**
	 * Returns 0 only for a player in PREPARING, PREPARED, STARTED, PAUSED or PLAYBACK_COMPLETED. A
	 * player that is idle, initialized, stopped, ended or in error counts as not loaded.
	 */
	private static int isSoundLoadedBig(int nSoundIndex) {
		boolean isSoundLoaded = false;
		if (mSounds[nSoundIndex] != null
				&& mSoundsStates[nSoundIndex] != STATE_IDLE
				&& mSoundsStates[nSoundIndex] != STATE_END
				&& mSoundsStates[nSoundIndex] != STATE_INITIALIZED
				&& mSoundsStates[nSoundIndex] != STATE_STOPPED 
				&& mSoundsStates[nSoundIndex] != STATE_ERROR) {
			isSoundLoaded = true;
		}

		if (isSoundLoaded) {
			return 0;
		}

		return -1;
	}
	
	/**
	 * Starts MyVideoView with the movie name as the "video_name" extra; any failure to start it is
	 * printed and swallowed.
	 */
	public static void loadMovie(String movieName)
	{
		System.out.println("movieName = "+ movieName);
		
		if(FishingKing.m_sInstance != null) System.out.println("m_sInstance true ");

		try {
			Intent tostart = new Intent(FishingKing.m_sInstance, MyVideoView.class);
			if(tostart != null)	System.out.println("Intent !null");
				tostart.putExtra("video_name", movieName);
				System.out.println("tostart.putExtra");
				FishingKing.m_sInstance.startActivity(tostart);


		} catch (Exception e) {
			e.printStackTrace();
			Log.i("GLMediaPlayer", "****************Player ERROR");
		}


	}

	private static void loadSound(int iSoundIndex, int iAudioTrack) {
		loadSound(iSoundIndex, iAudioTrack, null);
	}

	/**
	 * Builds the file name from the index, zero-padded to three digits: index 7 loads SOUND_DIR +
	 * "raw_007.ogg". context and iAudioTrack are unused, and an index that already has an id of 0
	 * or more is not loaded again.
	 */
	public static void loadSound(int iSoundIndex, int iAudioTrack,
			Context context) {
		try {
			if (!m_bInit || mSoundPoolIndexLoad[iSoundIndex] >= 0)
				return;
			mSoundPoolIndexLoad[iSoundIndex] = mSoundPool.load(SOUND_DIR + String.format("raw_%03d.ogg", iSoundIndex), 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a MediaPlayer for the index from the SD card and prepares it synchronously. An
	 * existing player is reused, or prepared again when it is in STATE_STOPPED.
	 */
	private static void loadSoundBig(int iSoundIndex) {
		try {
			if (iSoundIndex > mTotalSounds)
				return;
			if (mSounds[iSoundIndex] == null) {
				if (isSoundSDCard) {
					// At most 12 sounds stay loaded; when full, free the ones that are idle
					if (totalSoundLoaded >= 12) {
						// Eviction pass: a slot whose player is already null is simply freed. A
						// slot whose player is neither playing nor looping is stopped, released
						// and marked STATE_END. If all 12 slots hold playing or looping sounds,
						// none is freed, and the new player below gets no slot.
						for(int i = 0; i < 12; i++)
						{
							if(soundLoaded[i] != -1 && mSounds[soundLoaded[i]] == null)
							{
								soundLoaded[i] = -1;
								totalSoundLoaded--;
							}
							else if(soundLoaded[i] != -1 && !mSounds[soundLoaded[i]].isPlaying() && !(mSounds[soundLoaded[i]].isLooping()))
							{
								System.out.println("$$$$$$$$$$$Reload Sound to save memory index = "+iSoundIndex+"=========") ;
								try
								{			
									mSounds[soundLoaded[i]].stop();
									mSounds[soundLoaded[i]].release();
									mSounds[soundLoaded[i]] = null;
									mSoundsStates[soundLoaded[i]] = STATE_END;				
									soundLoaded[i] = -1;
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
								
								totalSoundLoaded--;
							}
						}
					}
					try {
						mSounds[iSoundIndex] = new MediaPlayer();
						mSoundsStates[iSoundIndex] = STATE_IDLE;
						// Uses the same three-digit name as loadSound: 5 gives raw_005.ogg, 42
						// gives raw_042.ogg and 123 gives raw_123.ogg.
						if (iSoundIndex < 10) {
							sound_Name = "raw_00" + iSoundIndex + ".ogg";
						} else if (iSoundIndex < 100) {
							sound_Name = "raw_0" + iSoundIndex + ".ogg";
						} else {
							sound_Name = "raw_" + iSoundIndex + ".ogg";
						}
						System.out.println("sound_Name = "+ sound_Name);
						mSounds[iSoundIndex].setDataSource(SOUND_DIR + sound_Name);
						mSoundsStates[iSoundIndex] = STATE_INITIALIZED;
						// prepare() is synchronous, so the player is ready when it returns. If it
						// throws, the player is released and mSounds stays null.
						mSounds[iSoundIndex].prepare();
					} catch (Exception e) {
						
						e.printStackTrace();
						mSounds[iSoundIndex].release();
						mSounds[iSoundIndex] = null;
						mSoundsStates[iSoundIndex] = STATE_ERROR;
					}		
					
					// The index takes the first free slot even when the load failed and the player
					// is null; the next eviction pass frees such slots.
					for(int i=0;i<12;i++)
					{
						if(soundLoaded[i] == -1)
						{
							soundLoaded[i] = iSoundIndex;
							totalSoundLoaded++;		
							break;
						}
					}

					// totalSoundLoaded is recounted from the slots rather than trusted, so it
					// matches them after any uneven decrement in the eviction pass.
					int count = 0;
					for (int i = 0; i < 12; i++) {
						if (soundLoaded[i] != -1) {
							count++;
						}
					}					
					
					totalSoundLoaded = count;
				} else {
					System.out.println("create sound");
				}
				if (mSounds[iSoundIndex] != null) {
					// The listener reports the index of its own player, whichever index was
					// loaded last.
					currentIndex = iSoundIndex;
					final int iPlayerIndex = iSoundIndex;
					mSounds[iSoundIndex]
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								
								@Override
								public void onCompletion(MediaPlayer mp) {
									nativeSetStopOnMusic(iPlayerIndex);
									mSoundsStates[iPlayerIndex] = STATE_PLAYBACK_COMPLETED;									
								}
							});

					// The player is marked prepared only after prepare returned and the listener
					// was attached; a failed load keeps STATE_ERROR.
					mSoundsStates[iSoundIndex] = STATE_PREPARED;
				}
			} else if (mSoundsStates[iSoundIndex] == STATE_STOPPED) {
				mSounds[iSoundIndex].prepare();
				mSoundsStates[iSoundIndex] = STATE_PREPARED;
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * Only prepares again a player that is in STATE_STOPPED; it never creates a player, and
	 * context is unused.
	 */
	public static void loadSoundBig(int iSoundIndex, Context context) {
		try {
			if (mSounds[iSoundIndex] == null) {
				if (mSounds[iSoundIndex] != null) {
					currentIndex = iSoundIndex;
					mSounds[iSoundIndex]
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								
								@Override
								public void onCompletion(MediaPlayer mp) {
									mSoundsStates[currentIndex] = STATE_PLAYBACK_COMPLETED;
								}
							});

					mSoundsStates[iSoundIndex] = STATE_PREPARED;
				}
			} else if (mSoundsStates[iSoundIndex] == STATE_STOPPED) {
				mSounds[iSoundIndex].prepare();
				mSoundsStates[iSoundIndex] = STATE_PREPARED;
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * Opens the URI with ACTION_VIEW. A null or empty URI does nothing, and a failure such as no
	 * matching activity is printed, not thrown.
	 */
	public static void openBrowser(String uri) {
		if (uri != null && uri.length() > 0)
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				DemoRenderer.mContext.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Behaves exactly like openBrowser: ACTION_VIEW on the URI, with null or empty ignored.
	 */
	public static void openTwitter(String uri) {
		if (uri != null && uri.length() > 0)
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				DemoRenderer.mContext.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Covers every index; pauseSoundBig skips players that are null or not started.
	 */
	public static void pauseAllSoundBig() {
		for (int i = 0; i < mTotalSounds; i++) {
			pauseSoundBig(i);
		}
	}

	/**
	 * All the SoundPool track methods share this guard: init done, a track list present, the track
	 * within range and a stream id above 0. Gap entries of -1 and zero ids are skipped.
	 */
	private static void pauseSound(int iSoundIndex, int iAudioTrack) {
		try {
			if (m_bInit && mSoundPoolIndexPlay[iSoundIndex] != null
					&& mSoundPoolIndexPlay[iSoundIndex].size() > 0
					&& iAudioTrack < mSoundPoolIndexPlay[iSoundIndex]
							.size()
					&& mSoundPoolIndexPlay[iSoundIndex].elementAt(iAudioTrack) > 0) {
				mSoundPool
						.pause(mSoundPoolIndexPlay[iSoundIndex]
								.elementAt(iAudioTrack));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a started or completed player that is still playing gets paused and marked
	 * STATE_PAUSED. A completed player that is no longer playing keeps its state.
	 */
	private static void pauseSoundBig(int iSoundIndex) {
		System.out.println("pauseSoundBig = index = " + iSoundIndex);
		try {
			if (mSounds[iSoundIndex] != null
					&& (mSoundsStates[iSoundIndex] == STATE_STARTED 
					|| mSoundsStates[iSoundIndex] == STATE_PLAYBACK_COMPLETED)) {
				System.out.println("pauseSoundBig = index = "
						+ iSoundIndex + " ===========Paused");
				if (mSounds[iSoundIndex].isPlaying()) {
					mSounds[iSoundIndex].pause();
					mSoundsStates[iSoundIndex] = STATE_PAUSED;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Track slots grow on demand: playing track 3 on an empty list adds -1 for tracks 0 to 2, then
	 * the new stream id at index 3. For an existing track, the old stream is stopped before the
	 * new id replaces it. The volume applies to both channels, with no loop and the normal rate.
	 */
	public static void playSound(int iSoundIndex, int iAudioTrack,
			float fVolume) {
		try {
			if (m_bInit && mSoundPoolIndexPlay != null
					&& mSoundPoolIndexPlay[iSoundIndex] != null) {
				// loadSound stores the sample id at once, so the play below runs in the same call.
				if (mSoundPoolIndexLoad[iSoundIndex] < 0) {

					loadSound(iSoundIndex, iAudioTrack);
				}
				if (mSoundPoolIndexLoad[iSoundIndex] > -1) {
					if (iAudioTrack >= mSoundPoolIndexPlay[iSoundIndex]
							.size()) {
						while (iAudioTrack > mSoundPoolIndexPlay[iSoundIndex]
								.size()) {
							mSoundPoolIndexPlay[iSoundIndex].addElement(-1);
						}
						mSoundPoolIndexPlay[iSoundIndex].addElement(mSoundPool
								.play(mSoundPoolIndexLoad[iSoundIndex],
										fVolume, fVolume, 0, 0,
										SP_SOUND_RATE));
					} else {
						stopSound(iSoundIndex, iAudioTrack);
						mSoundPoolIndexPlay[iSoundIndex].setElementAt(
								mSoundPool.play(
										mSoundPoolIndexLoad[iSoundIndex],
										fVolume, fVolume, 0, 0,
										SP_SOUND_RATE), iAudioTrack);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Silent and vibrate ringer modes suppress playback entirely. Otherwise it loads the player if
	 * needed, applies volume and looping, and starts it. If the load left a null player, the
	 * resulting exception is caught and printed.
	 */
	public static void playSoundBig(int iSoundIndex, float fVolume,
			boolean bLoop) {
		AudioManager am = (AudioManager) FishingKing.m_sInstance
				.getSystemService(Context.AUDIO_SERVICE);
		if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT
				|| am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
			return;

		if (iSoundIndex > mTotalSounds)
			return;

		try {
			loadSoundBig(iSoundIndex);
			 mSounds[iSoundIndex].setVolume(fVolume, fVolume);
			mSounds[iSoundIndex].setLooping(bLoop);
			mSounds[iSoundIndex].start();
			mSoundsStates[iSoundIndex] = STATE_STARTED;

		} catch (Exception e) {
			System.out.println("============== error playSoundBig");
			e.printStackTrace();
		}
	}

	/**
	 * Unloads every loaded sample, then clears the track lists and sets them to null. The
	 * SoundPool track methods then do nothing until initSoundPoolArray runs again.
	 */
	static void releaseSoundPool() {
		int i;
		for (i = 0; i < mTotalSounds; i++) {
			if (mSoundPoolIndexLoad[i] > -1)
				unloadSound(i, 0);
		}
		for (i = 0; i < mTotalSounds; i++) {
			mSoundPoolIndexPlay[i].clear();
			mSoundPoolIndexPlay[i] = null;
		}

	}

	/**
	 * Rewinds to the start without changing the state or starting playback, and only in the states
	 * where seekTo is allowed.
	 */
	private static void resetSound(int iSoundIndex) {

		try {
			if (mSounds[iSoundIndex] != null
					&& (mSoundsStates[iSoundIndex] == STATE_PREPARED
							|| mSoundsStates[iSoundIndex] == STATE_STARTED 
							|| mSoundsStates[iSoundIndex] == STATE_PAUSED
							|| mSoundsStates[iSoundIndex] == STATE_PLAYBACK_COMPLETED)) {
				mSounds[iSoundIndex].seekTo(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void resumeAllSoundBig() {
		for (int i = 0; i < mTotalSounds; i++) {
			resumeSoundBig(i);
		}
	}

	private static void resumeSound(int iSoundIndex, int iAudioTrack) {
		try {
			if (m_bInit && mSoundPoolIndexPlay[iSoundIndex] != null
					&& mSoundPoolIndexPlay[iSoundIndex].size() > 0
					&& iAudioTrack < mSoundPoolIndexPlay[iSoundIndex]
							.size()
					&& mSoundPoolIndexPlay[iSoundIndex].elementAt(iAudioTrack) > 0) {
				mSoundPool.resume(mSoundPoolIndexPlay[iSoundIndex]
						.elementAt(iAudioTrack));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The state becomes STATE_STARTED before the ringer check, so in silent or vibrate mode the
	 * player stays paused while marked started.
	 */
	private static void resumeSoundBig(int iSoundIndex) {
		System.out.println("resumeSoundBig index = "+ iSoundIndex);
		try {
			if (mSounds[iSoundIndex] != null
					&& mSoundsStates[iSoundIndex] == STATE_PAUSED) {
				System.out.println("Resume soundBig index = "+ iSoundIndex);
				mSoundsStates[iSoundIndex] = STATE_STARTED;
				AudioManager am = (AudioManager) FishingKing.m_sInstance
				.getSystemService(Context.AUDIO_SERVICE);
				System.out.println("am.getRingerMode()= "+ am.getRingerMode());		
				if ((am.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE && (am
						.getRingerMode() != AudioManager.RINGER_MODE_SILENT))) {
				
					mSounds[iSoundIndex].start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Changes the playback rate of a single track's stream, under the shared track guard.
	 */
	private static void setPitch(int iSoundIndex, int iAudioTrack, float fRate) {
		try {
			if (m_bInit && mSoundPoolIndexPlay[iSoundIndex] != null
					&& mSoundPoolIndexPlay[iSoundIndex].size() > 0
					&& iAudioTrack < mSoundPoolIndexPlay[iSoundIndex]
							.size()
					&& mSoundPoolIndexPlay[iSoundIndex].elementAt(iAudioTrack) > 0) {
				mSoundPool.setRate(
						mSoundPoolIndexPlay[iSoundIndex].elementAt(iAudioTrack),
						fRate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void setVolume(int iSoundIndex, int iAudioTrack,
			float fVolume) {
		try {
			if (m_bInit && mSoundPoolIndexPlay[iSoundIndex] != null
					&& mSoundPoolIndexPlay[iSoundIndex].size() > 0
					&& iAudioTrack < mSoundPoolIndexPlay[iSoundIndex]
							.size()
					&& mSoundPoolIndexPlay[iSoundIndex].elementAt(iAudioTrack) > 0) {
				mSoundPool.setVolume(
						mSoundPoolIndexPlay[iSoundIndex].elementAt(iAudioTrack),
						fVolume, fVolume);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Indexes above mTotalSounds, negative indexes and indexes without a player are ignored.
	 */
	private static void setVolumeBig(int iSoundIndex, float fVolume) {
		System.out.println("===================================");
		System.out.println("- GLMediaPlayer::setVolumeBig() -index= "
				+ iSoundIndex);
		System.out.println("- GLMediaPlayer::setVolumeBig() -vol= "
				+ fVolume);

		if (iSoundIndex > mTotalSounds || iSoundIndex < 0)
			return;
		try {
			if (mSounds[iSoundIndex] == null)
				return;
			mSounds[iSoundIndex].setVolume(fVolume, fVolume);
			System.out
					.println("- GLMediaPlayer::setVolumeBig() Sound-index= "
							+ iSoundIndex + "not loaded");
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("===================================");
	}

	/**
	 * iExceptIndex is ignored; stopSoundBig runs for every MediaPlayer index.
	 */
	private static void stopAllBig(int iExceptIndex) {
		System.out.println("stopAllBig mTotalSounds =" + mTotalSounds);
		for (int i = 0; i < mTotalSounds; i++) {
			System.out.println("stopAllBig i =" + i);
			stopSoundBig(i);
		}
	}

	/**
	 * Stops every track of every loaded sample except iExceptIndex; passing -1 excludes none.
	 */
	private static void stopAllPool(int iExceptIndex) {
		if (!m_bInit)
			return;
		int iSize, i, ii;

		for (i = 0; i < mTotalSounds; i++) {
			if (i != iExceptIndex) {
				if (mSoundPoolIndexLoad != null && mSoundPoolIndexLoad[i] > -1
						&& mSoundPoolIndexPlay != null
						&& mSoundPoolIndexPlay[i] != null) {
					iSize = mSoundPoolIndexPlay[i].size();
					for (ii = 0; ii < iSize; ii++) {
						stopSound(i, ii);
					}
				}
			}
		}
	}

	/**
	 * Only MediaPlayer sounds are stopped; SoundPool streams keep playing.
	 */
	public static void stopAllSounds() {
		stopAllBig(-1);
	}

	private static void stopSound(int iSoundIndex, int iAudioTrack) {
		try {
			if (m_bInit && mSoundPoolIndexPlay[iSoundIndex] != null
					&& mSoundPoolIndexPlay[iSoundIndex].size() > 0
					&& iAudioTrack < mSoundPoolIndexPlay[iSoundIndex]
							.size()
					&& mSoundPoolIndexPlay[iSoundIndex].elementAt(iAudioTrack) > 0) {
				mSoundPool.stop(mSoundPoolIndexPlay[iSoundIndex]
						.elementAt(iAudioTrack));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stopping also releases the player: the slot is set to null with STATE_END, so the next
	 * playSoundBig loads the file again. Players in other states are left as they are.
	 */
	private static void stopSoundBig(int iSoundIndex) {
		if (iSoundIndex > mTotalSounds || iSoundIndex < 0
				|| mSounds == null || mSounds[iSoundIndex] == null)
			return;
		System.out.println("stopSoundBig index = " + iSoundIndex);
		System.out.println("stopSoundBig mSoundsStates[index] = "
				+ mSoundsStates[iSoundIndex]);
		if (mSoundsStates[iSoundIndex] == STATE_PREPARED
				|| mSoundsStates[iSoundIndex] == STATE_STARTED 
				|| mSoundsStates[iSoundIndex] == STATE_PAUSED
				|| mSoundsStates[iSoundIndex] == STATE_PLAYBACK_COMPLETED) {
			System.out.println("stopSoundBig index = " + iSoundIndex);
			try {
				// stop is called only on a player that is playing or looping; release follows in
				// either case.
				if(mSounds[iSoundIndex].isPlaying() || mSounds[iSoundIndex].isLooping())
				{
					mSounds[iSoundIndex].stop();
				}
				mSounds[iSoundIndex].release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mSounds[iSoundIndex] = null;
			mSoundsStates[iSoundIndex] = STATE_END;
		}
	}

	/**
	 * Only the index matters, and iAudioTrack is unused. After unloading, the index reads as not
	 * loaded, and loadSound can load it again.
	 */
	private static void unloadSound(int iSoundIndex, int iAudioTrack) {
		try {
			if (mSoundPoolIndexLoad[iSoundIndex] > -1) {
				mSoundPool.unload(mSoundPoolIndexLoad[iSoundIndex]);
				mSoundPoolIndexLoad[iSoundIndex] = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases without checking the state; a null player throws, the exception is printed, and the
	 * state is left unchanged.
	 */
	private static void unloadSoundBig(int iSoundIndex) {
		try {
			mSounds[iSoundIndex].release();
			mSounds[iSoundIndex] = null;
			mSoundsStates[iSoundIndex] = STATE_END;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
