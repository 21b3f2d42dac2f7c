/*
 * Records three one-time tracking events, first run, resource download start and resources
 * downloaded, each guarded by a boolean flag in the "FKIPTInfo" shared preferences. Each event
 * returns true at once if its flag is set. Otherwise it builds a new Device and XPlayer, sends the
 * request and blocks the calling thread, polling every 50 ms until the matching handler returns
 * true. It then stores the flag only if XPlayer's last error code is ERROR_NONE, so a failed event
 * is retried on the next call. Every preference access and the serial key lookup need setContext,
 * which SUtils.setContext also calls.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.solsatra.android.ANMP.GloftFSKG.ML.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class Tracker {
	/**
	 * Dereferenced by every preference helper and by GetSerialKey.
	 */
	private static Context currentContext = null;
	
	public static final String PREFERENCES_NAME = "FKIPTInfo";
	public static final String PREFERENCES_TRACKING_FIRST_RUN = "PREFERENCES_TRACKING_FIRST_RUN";
	public static final String PREFERENCES_TRACKING_RES_DOWNLOADED = "PREFERENCES_TRACKING_RES_DOWNLOADED";
	public static final String PREFERENCES_TRACKING_RES_DOWNLOAD_START = "PREFERENCES_TRACKING_RES_DOWNLOAD_START";

	/**
	 * Replaced on each tracking call that is not skipped by its flag.
	 */
	static Device mDevice;
	static XPlayer mXPlayer;
    /**
     * Holds the result of the most recent GetSerialKey call.
     */
    private static String serialkey = "";

    /**
     * Function to get serialKey from serialkey raw resource file
     **/
    public static String GetSerialKey()
    {    	
    	// Only the first line of the raw resource is read. An empty resource, a missing context or
    	// any other failure yields the literal string "null", so callers never get a Java null.
    	try 
    	{
    		InputStream raw = currentContext.getResources().openRawResource(R.raw.serialkey);
        	Reader reader = new InputStreamReader(raw, Charset.forName("UTF-8"));
        	BufferedReader bufferedReader = new BufferedReader(reader);
        	serialkey = bufferedReader.readLine();
        	bufferedReader.close();
        	if(serialkey == null) serialkey = "null";
    	}
    	catch (Exception e) {
    		serialkey = "null"; 
    	}
    	    	
    	return serialkey;
    }
    
	/**
	 * A stored flag short-circuits to true, so after one recorded success no further request is
	 * sent.
	 */
	public static boolean TrackingRegisterFirstRun()
	{
		if(getPreferenceBoolean(PREFERENCES_TRACKING_FIRST_RUN, false)) return true;

		GLDebug.debugMessage(GLDebug.LOG_INFO, "Tracker", "Starting Tracking for First Run" );
		
		mDevice = new Device();
		mXPlayer = new XPlayer(mDevice);
		mXPlayer.sendTrackingRegisterFirstRunRequest();
		
		// The loop ends only when the handler returns true. The 50 ms sleep spaces out the checks,
		// and an interrupt is swallowed.
		while ( !mXPlayer.handleTrackingRegisterFirstRunRequest() )
		{
			try 
			{
				Thread.sleep(50);
			} 
			catch (Exception e) {}
		}
			
		// The result is read from a static error code on XPlayer, not from mXPlayer.
		if ( XPlayer.getLastErrorCode() == XPlayer.ERROR_NONE )
		{
			GLDebug.debugMessage(GLDebug.LOG_INFO, "Tracker", "Tracking for First Run successfully recorded" );
			setPreference(PREFERENCES_TRACKING_FIRST_RUN, true);

			return true;
		}
		else 
		{
			GLDebug.debugMessage(GLDebug.LOG_INFO, "Tracker", "Failing at the recording process of First Run" );

			return false;
		}
	}
	
	/**
	 * Follows the same send, poll and flag pattern as TrackingRegisterFirstRun, with its own
	 * preference key.
	 */
	public static boolean TrackingResourcesDownloadStart() {
		if(getPreferenceBoolean(PREFERENCES_TRACKING_RES_DOWNLOAD_START, false)) return true;
		
		GLDebug.debugMessage(GLDebug.LOG_INFO, "Tracker", "TrackingResourcesDownloadStart" );
		mDevice = new Device();
		mXPlayer = new XPlayer(mDevice);
		mXPlayer.sendTrackingResourcesDownloadStartRequest();
		
		while ( !mXPlayer.handleTrackingResourcesDownloadStart() )
		{
			try 
			{
				Thread.sleep(50);
			} 
			catch (Exception e) {}
		}
			
		if ( XPlayer.getLastErrorCode() == XPlayer.ERROR_NONE )
		{
			GLDebug.debugMessage(GLDebug.LOG_INFO, "Tracker", "Tracking for Resources Download Start successfully recorded" );
			setPreference(PREFERENCES_TRACKING_RES_DOWNLOAD_START, true);

			return true;
		}
		else 
		{
			GLDebug.debugMessage(GLDebug.LOG_INFO, "Tracker", "Failing at the recording process of Tracking for Resources Download Start" );

			return false;
		}
	}
	
	/**
	 * Same pattern again, keyed by PREFERENCES_TRACKING_RES_DOWNLOADED, with no log message before
	 * the request is sent.
	 */
	public static boolean TrackingResourcesDownloaded() {
		if(getPreferenceBoolean(PREFERENCES_TRACKING_RES_DOWNLOADED, false)) return true;
		
		mDevice = new Device();
		mXPlayer = new XPlayer(mDevice);
		mXPlayer.sendTrackingResourcesDownloadedRequest();
		
		while ( !mXPlayer.handleTrackingResourcesDownloaded() )
		{
			try 
			{
				Thread.sleep(50);
			} 
			catch (Exception e) {}
		}
			
		if ( XPlayer.getLastErrorCode() == XPlayer.ERROR_NONE )
		{
			GLDebug.debugMessage(GLDebug.LOG_INFO, "Tracker", "Tracking for Resources Downloaded successfully recorded" );
			setPreference(PREFERENCES_TRACKING_RES_DOWNLOADED, true);

			return true;
		}
		else 
		{
			GLDebug.debugMessage(GLDebug.LOG_INFO, "Tracker", "Failing at the recording process of Tracking for Resources Downloaded" );
			
			return false;
		}
	}
	
    /**
     * Any exception, including a null context, returns false rather than defaultValue. So a call
     * with defaultValue true and no context returns false.
     */
    protected static boolean getPreferenceBoolean( String strKey, boolean defaultValue )
    {
        boolean b = false;
        
        try
        {
        	b = currentContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean( strKey, defaultValue );
        }
        catch (Exception e)
        {            
        }
        
        return b;
    }
    
    /**
     * Unlike getPreferenceBoolean, this and the next two helpers let exceptions escape. A null
     * context fails, and SharedPreferences throws ClassCastException if the key holds a value of
     * another type.
     */
    protected static int getPreferenceInt( String strKey, int defaultValue )
    {
    	return currentContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt( strKey, defaultValue );
    }
    
    protected static long getPreferenceLong( String strKey, long defaultValue )
    {
    	return currentContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getLong( strKey, defaultValue );
    }
    
    /**
     * A missing key returns an empty string.
     */
    protected static String getPreferenceString( String strKey )
    {
    	return currentContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString( strKey, "" );

    }

	public static boolean hasContext() {
		if (currentContext == null) {
			SUtils.log("NO CONTEXT ON TRACKER!!!");
		}

		return (currentContext != null);
	}

	/**
	 * Only the context is cleared; mDevice and mXPlayer keep their last instances.
	 */
	public static void release() {
		SUtils.log("*******LicenceManagement********* Release context");
		currentContext = null;
	}
	
	public static void setContext(Context context) {
		SUtils.log("*******Tracker********* Set Context");
		currentContext = context;
	}

    /**
     * A value that is not a String, Integer, Boolean or Long adds no change before commit. commit
     * writes synchronously, and its boolean result is ignored.
     */
    protected static void setPreference( String strKey, Object objValue )
    {
        SharedPreferences.Editor editor = currentContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit(); 
        
        if ( objValue instanceof String )
            editor.putString( strKey , (String) objValue );
        else if ( objValue instanceof Integer )
            editor.putInt( strKey , (Integer) objValue );
        else if ( objValue instanceof Boolean )
            editor.putBoolean( strKey , (Boolean) objValue );
        else if ( objValue instanceof Long )
            editor.putLong( strKey , (Long) objValue );
        
        editor.commit();
    }
}
