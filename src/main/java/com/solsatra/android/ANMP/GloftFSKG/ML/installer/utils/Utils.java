/*
 * Keeps named wall-clock timers in a static map, and also wraps Toast display and full-screen
 * window setup. initTimer records a start time under a name, and endTimer returns and logs the
 * milliseconds elapsed since then.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import java.util.HashMap;

public class Utils {
	/**
	 * Entries are never removed by endTimer, so ending the same name twice measures both times
	 * from one start.
	 */
	static HashMap<String, Long> mTimers = new HashMap<String, Long>();
	
	/**
	 * For example, a start at 1000 ms and an end at 1250 ms return 250 and log "name 250". An
	 * unknown name returns 0.
	 */
	public static long endTimer(String timerName) {
		long ret = 0;
		if (mTimers.containsKey(timerName)) {
			Long saveTime = mTimers.get(timerName);
			long timeStarted = saveTime.longValue();
			ret = System.currentTimeMillis()-timeStarted;
			print(timerName+" "+ret);
		} else {
			print("FOUND NOT TIMER "+timerName);
		}
		return ret;
	}
	
	public static void initTimer(String timerName) {
		// Restarting a name discards its old start time.
		if (mTimers.containsKey(timerName)) {
			mTimers.remove(timerName);
		}
		mTimers.put(timerName, System.currentTimeMillis());
	}
	
	public static void print(String log) {
		Log.d("Utils", log);
	}

	public static void showDialog(Context context, String textMsg) {
		Toast.makeText(context, textMsg, Toast.LENGTH_SHORT).show();
	}
	
	public static void showDialog(Context context, String TextMsg, int duration) {
		Toast.makeText(context, TextMsg, duration).show();
	}
	
	/**
	 * Call this before the activity sets its content view, because requestWindowFeature is
	 * rejected after that. A null activity is ignored.
	 */
	public static void windowFullScreen(Activity context){
		
		if (context != null) {
			Window window = context.getWindow();
			window.setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
			context.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
	}
}
