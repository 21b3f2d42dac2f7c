/*
 * Static helpers that share one Context, stored by setContext and passed on to Tracker, and
 * cleared again by release. The helpers that read assets or system settings, or that send
 * broadcasts, use that context directly, so setContext must run first; getContext only logs an
 * error when the context is unset. Also covers logging under the "AutoUpdater" tag, splitting a
 * text asset into lines, picking a random int in a range and reading or switching aeroplane mode.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/*
 * Simple utilities: logging, asset access, aeroplane mode set/get and so on.
 */
public class SUtils implements Config {

    /**
     * Null until setContext runs and again after release.
     */
    private static Context currentContext = null;

    public static Context getContext() {
        if (currentContext == null) {
            GLDebug.debugMessage(GLDebug.LOG_ERROR, "AutoUpdater", "SUtils getContext currentContext NOT PREVIOUSLY SET!!!");
        }
        return currentContext;
    }

    /**
     * Returns null when the asset cannot be opened, because the IOException is logged instead of
     * thrown.
     */
    public static InputStream getResourceAsStream(String path) {
        InputStream inputStream = null;

        AssetManager mngr = currentContext.getAssets();
        try {
            inputStream = mngr.open(path);
        } catch (IOException e) {
            SUtils.log(e);
        }
        return inputStream;
    }

    /**
     * Both bounds are inclusive: with min 1 and max 6 the span is 6, so nextDouble times 6 lies in
     * [0,6), adding 1 gives [1,7), and the int cast yields 1 to 6.
     */
    protected static int getUniqueCode(int minNum, int maxNum) {
        Random rand = new Random();

        // nextDouble is exclusive of the top value so need to add 1
        int randomNum = (int) (rand.nextDouble() * (maxNum - minNum + 1) + minNum);

        return randomNum;
    }

    /*
     * Is aeroplane mode enabled ?
     */
    public static boolean isAirplaneModeOn() {
        return Settings.System.getInt(currentContext.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * A null argument logs a placeholder message, an Exception is logged at error level with its
     * stack trace, and any other object is logged through toString at debug level.
     */
    public static void log(Object o) {
        if (o == null) {
            Log.d("AutoUpdater", "can't log o, is null");
        } else if (o instanceof Exception) {
            Exception error = (Exception) o;
            Log.e("AutoUpdater", error.toString(), error);
        } else {
            Log.d("AutoUpdater", o.toString());
        }
    }

    /**
     * Toast.makeText needs a thread with a Looper, usually the UI thread.
     */
    protected static void logWindowMessage(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * toString is called on every element, so each element must be non-null; an empty array gives
     * an empty array.
     */
    protected static String[] objectArrayToStringArray(Object[] objArray) {
        String[] strArray = new String[objArray.length];

        for (int iter = 0; iter < strArray.length; iter++) {
            strArray[iter] = objArray[iter].toString();
        }

        return strArray;
    }

    /**
     * The buffer is sized from available() and filled by a single read. A missing asset makes is
     * null, and that case ends in the generic catch, so the method returns null.
     */
    protected static String[] readTextFile(String strFilePath, String encoding) {
        String strFileContent = null;
        InputStream is = getResourceAsStream(strFilePath);

        try {
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            strFileContent = new String(buffer, encoding);
            is.close();
        } catch (IOException e) {
            SUtils.log(e);
        } catch (Exception e) {
            SUtils.log(e);
        }

        String[] stringArray = null;
        if (strFileContent != null) {
            Vector<String> vStrings = new Vector<String>();
            String name = "";

            // Splits on '\n' only, so a '\r' stays at the end of a line. For example "a\n\nb"
            // gives ["a", "", "b"].
            for (int i = 0; i < strFileContent.length(); i++) {
                char ch = strFileContent.charAt(i);
                if (ch == '\n') {
                    vStrings.addElement(name);
                    name = "";
                } else {
                    name += ch;
                }
            }
            // Keeps a last line that has no newline after it, without adding an empty entry after
            // a trailing newline: "a\nb\n" gives ["a", "b"].
            if (name.length() > 0)
                vStrings.addElement(name);

            stringArray = new String[vStrings.size()];
            vStrings.copyInto(stringArray);
        }
        return stringArray;
    }

    /**
     * Clears Tracker's context as well as this class's context.
     */
    public static void release() {
        log("******* SUtils ******** Release context");
        Tracker.release();
        currentContext = null;
    }

    /*
     * Switches the aeroplane mode on/off,
     */
    public static void setAirplaneMode(boolean setOn) {
        // The setting is written and the broadcast sent only when the state actually changes. The
        // boolean "state" extra mirrors the value that was written.
        boolean isOn = isAirplaneModeOn();

        if (isOn && !setOn) { // Turn off if on
            Settings.System.putInt(currentContext.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0);
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", false);
            currentContext.sendBroadcast(intent);
        } else if (!isOn && setOn) { // Turn on if off
            Settings.System.putInt(currentContext.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 1);
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", true);
            currentContext.sendBroadcast(intent);
        }
    }

    /**
     * Must be called before any asset, settings or preference helper, because those use the stored
     * context without checking it.
     */
    public static void setContext(Context context) {
        log("******* SUtils ********  Set context");

        currentContext = context;

        Tracker.setContext(context);
    }
}
