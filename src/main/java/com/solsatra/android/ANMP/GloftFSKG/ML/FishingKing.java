/*
 * Hosts the game as a full-screen activity whose content is a DemoGLSurfaceView, and loads the
 * native library when the class loads. onCreate may first redirect to the installer. Otherwise it
 * publishes itself and the screen size in static fields that the view and renderer read, sends
 * locale, device and OS details to native code, and starts listening for call state. Key-ups and
 * sensor readings go to native code. Call state can push the task to the back, and onPause waits
 * for native code to allow interruption before pausing the view.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML;

import android.app.Activity;
import android.content.Intent;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.solsatra.android.ANMP.GloftFSKG.ML.installer.GameInstaller;

import java.io.File;
import java.util.Locale;

public class FishingKing extends Activity implements SensorListener 
{
	/**
	 * Display size in pixels. It is written here, by the view on focus changes and by the renderer
	 * on the GL thread.
	 */
	public static int screenH = 0;
	public static int screenW = 0;
	/**
	 * The current activity, which the view, renderer and listener use without null checks; the
	 * renderer sets it to null before exiting.
	 */
	public static FishingKing m_sInstance;
	public static GLSurfaceView mGLView;	
	
	static {
	    System.out.println("--loadLibrary --");
	    System.loadLibrary("fish");	    
	}
	private static native void nativeAccelerator(float x, float y, float z);
	private static native int nativeCanInterrupt();
	private static native void nativeOnKeyDown(int dir);
	private static native void nativeOnKeyUp(int dir);
	private static native void nativeOrientation(float x, float y, float z);
	public static native void nativeGetInfo(String pCountryCode, String pDeviceID, String pDeviceModel, String pAVSystem);
    /**
     * Last state seen by mPhoneStateListener; onResume reads it to decide whether to resume GL.
     */
    static int m_callState = TelephonyManager.CALL_STATE_IDLE;
	private SensorManager mSensorManager;
	public static TelephonyManager m_TelephonyManager = null;
	/**
	 * Returns false for every key-down, so default handling stays in place and only key-ups reach
	 * native code.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		System.out.println("=====================Key code= " + keyCode);
		boolean bHandled = false;

		// Volume and camera keys return false, so the system still handles them; every other key
		// code is forwarded unchanged and reported as handled.
		switch(keyCode)        
		{
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_CAMERA:
			break;

		default:
			nativeOnKeyUp(keyCode);
			bHandled = true;
			break;
		}


		return bHandled;
	}

     @Override
     protected void onCreate(Bundle savedInstanceState) 
     {
    	 super.onCreate(savedInstanceState);

    	 // When GameInstaller has not started, a missing marker file sends control to the
    	 // installer activity and finishes this one. An existing marker is deleted, so the next
    	 // launch in that state goes to the installer again. Any exception from the file check is
    	 // ignored and startup continues.
    	 if ( GameInstaller.sbStarted == false )
    	 {
    		 File f = new File("/sdcard/solsatra/games/FishingKing/checkInst.dat");
    		 try {
    			 if ( !f.exists() )
    			 {
    				 final Intent i = new Intent();
    				 i.setClassName(this.getPackageName(), this.getPackageName() + ".installer.GameInstaller");
    				 startActivity(i);
    				 finish();
    				 return;
    			 }
    			 else
    			 {
    				 f.delete();
    			 }
    		 }
    		 catch (final Exception e){}
    	 }
		 
		String str_StartBy =  getIntent().getStringExtra("StartBy");
		// Removing the extra means a later read of this intent sees null.
		getIntent().removeExtra("StartBy");
		
		System.out.println("onCreate Avatar======================================" +" str_StartBy = "+str_StartBy);
		if ((m_sInstance == null) && (str_StartBy != null) ){
			if(str_StartBy == null){
			}else if(str_StartBy.startsWith("GameInstaller")){
				
			}
		}//end if
		
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ,
         WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
         // requestWindowFeature must come before setContentView, or the platform throws.
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         
         m_sInstance = this;
     	System.out.println("new mGLView======================================"+android.os.Build.MODEL);
     	mGLView = new DemoGLSurfaceView(this);
     	// Set the content view to that glview
         setContentView(mGLView);

 		Display mDisplay = FishingKing.m_sInstance.getWindowManager().getDefaultDisplay();  			
 		FishingKing.screenW = mDisplay.getWidth();
 		FishingKing.screenH = mDisplay.getHeight();
 		
     	// The arguments are country code, device ID, manufacturer and model joined by an
     	// underscore, and OS release.
     	nativeGetInfo(
     			Locale.getDefault().getCountry(), 	//0
     			(((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId()), //1
    			android.os.Build.MANUFACTURER+"_"+android.os.Build.MODEL,	//2
    			android.os.Build.VERSION.RELEASE //3
 		);
 		
    	m_TelephonyManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	// This registration is undone in onDestroy.
    	m_TelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
     }

	/**
	 * Stores every state in m_callState; on ringing it logs the state with the incoming number and
	 * moves the task to the back.
	 */
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

		
		public void onCallStateChanged(int state, String incomingNumber) {
			String callState = "UNKNOWN";
			m_callState = state;
			switch (state) {
		case TelephonyManager.CALL_STATE_IDLE: {
			callState = "IDLE";
			break;
		}
		case TelephonyManager.CALL_STATE_OFFHOOK: {
			callState = "Offhook";
			break;
		}
		case TelephonyManager.CALL_STATE_RINGING: {
			callState = "Ringing (" + incomingNumber + ")";
			
			System.out.println("examplecoder onCallStateChanged ======= " + callState);
			FishingKing.m_sInstance.moveTaskToBack(true);
			break;
		}
		}
		System.out.println("examplecoder onCallStateChanged ======= " + callState);
		super.onCallStateChanged(state, incomingNumber);
		}

	};
    
    @Override
    protected void onStart() {
            System.out.println("onStart");
            super.onStart();
            System.out.println("END onStart");
    }

    @Override
    protected void onRestart() {
        System.out.println("onRestart");
            super.onRestart();
            System.out.println("END onRestart");
    }
    @Override
    protected void onStop() {
            System.out.println("onStop");
            super.onStop();
            System.out.println("END onStop");
    }

 	private boolean sensorOk = false;

	/**
	 * sensorOk gates onSensorChanged. Accuracy below medium blocks readings until a later callback
	 * raises it.
	 */
	public void onAccuracyChanged(int sensorId, int accuracy) {
		// Samsung devices are always trusted regardless of reported accuracy
		String manufacturer = android.os.Build.MANUFACTURER; 
		if (manufacturer.equals("Samsung") || manufacturer.equals("samsung")) {
			sensorOk = true;
			return;
		}

		if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM || accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) 
			sensorOk = true;
		else 
			sensorOk = false;
	}

	public void onSensorChanged(int sensor, float[] values) {
		// Synchronized on the activity; only the first three values of each reading are forwarded.
		synchronized (this) {
			if (sensor == SensorManager.SENSOR_ACCELEROMETER && sensorOk) {
				nativeAccelerator(values[0], values[1], values[2]);
			} 
			else if(sensor == SensorManager.SENSOR_ORIENTATION && sensorOk){
				nativeOrientation(values[0], values[1], values[2]);
			}
		}
	}

    @Override
    protected void onPause()
    {
    	System.out.println("currentPosition = " + MyVideoView.currentPosition);
    	// Polls every 20 ms with no timeout, so onPause does not return until native code returns
    	// nonzero.
    	while( nativeCanInterrupt() == 0 ) {
    		System.out.println("--can not interrupt --");
    		try { Thread.sleep(20); } catch(Exception e) {}
    	}

        super.onPause();
        mGLView.onPause();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
        }
        System.out.println("--onPause--");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    	
    	// While a call is off-hook, the task goes straight to the back and both mGLView.onResume
    	// and sensor registration are skipped.
    	if(m_callState==TelephonyManager.CALL_STATE_OFFHOOK)
    {
		m_sInstance.moveTaskToBack(true);
    }else{
        mGLView.onResume();
     
    
        // Runs on each resume, since pause unregisters and clears the manager. Only the
        // accelerometer is registered.
        if (mSensorManager == null) {
            mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
            boolean accelSupported = mSensorManager.registerListener(this, 
                            SensorManager.SENSOR_ACCELEROMETER,
                            SensorManager.SENSOR_DELAY_GAME);
            // If registration fails, the listener is removed but mSensorManager stays set, so no
            // retry happens until a pause clears it.
            if(!accelSupported) {
                    System.out.println("--!accelSupported--");
                    mSensorManager.unregisterListener(this, 
                                    SensorManager.SENSOR_ACCELEROMETER);
            }
        }
        System.out.println("--onResume--");
    	
    }//end if

    
    }
    
    
    @Override
    protected void onDestroy(){
        System.out.println("onDestroy");
        // Stops call-state callbacks, so the listener no longer fires after the activity is
        // destroyed.
        if (m_TelephonyManager != null)
            m_TelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
        System.out.println("END onDestroy");
    }

}
