/*
 * Drives native rendering from the GL thread. onSurfaceCreated reads the display size into
 * FishingKing, may background or end the activity, and then initialises native code and
 * GLMediaPlayer. onSurfaceChanged passes the surface size to native code. onDrawFrame sets the
 * viewport from the cached size and asks native code to draw. The static count and mContext are
 * shared by every instance.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.Display;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DemoRenderer implements GLSurfaceView.Renderer {
    public static boolean logo = true;
    private static native void nativeInit(int screenW, int screenH, int resX);
    private static native void nativeResize(int w, int h);
    private static native void nativeRender();
    private static native void nativeDone();

	public static int count = 0;
	public static Context mContext = null;
    public DemoRenderer(Context context)
    {
    	mContext = context;
    }
    
    public void onDrawFrame(GL10 gl) {
    	// Throttles display queries: count climbs from 0 to 20 and is then reset, so the size is
    	// re-read once every 21 frames.
    	if(count < 20){
    		count++;
    	}else{
    		count = 0;
			Display mDisplay = FishingKing.m_sInstance.getWindowManager().getDefaultDisplay();  			
			FishingKing.screenW = mDisplay.getWidth();
			FishingKing.screenH = mDisplay.getHeight();
    	}
    	// The viewport uses the cached FishingKing size, not the w and h given to
    	// onSurfaceChanged.
    	gl.glViewport(0, 0, FishingKing.screenW, FishingKing.screenH);  	
        nativeRender();
    }

    public void onSurfaceChanged(GL10 gl, int w, int h) {
    	nativeResize(w, h);    	
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		count = 0;
		Display mDisplay = FishingKing.m_sInstance.getWindowManager().getDefaultDisplay();  			
		FishingKing.screenW = mDisplay.getWidth();
		FishingKing.screenH = mDisplay.getHeight();   	
    	System.out.println("============onSurfaceCreated1==============================================");
    	// For any height other than 480, the task is sent to the back if GLiveMain is running. If
    	// it is not running and isVideoCompleted returns 0, the activity is finished, m_sInstance
    	// is cleared and the process exits.
    	if(FishingKing.screenH !=480){
	    	if(GLiveMain.gIsRunning){
	    		FishingKing.m_sInstance.moveTaskToBack(true);
	  
        	}else{
    	    	if(MyVideoView.isVideoCompleted()==0){  	
    	    		FishingKing.m_sInstance.finish();    	    		 	
    	    		FishingKing.m_sInstance=null;
    	    		System.exit(0);
    	    	}
        	}//end if     	
    	}//end if
    	

    	System.out.println("============onSurfaceCreated1");
    	nativeInit(FishingKing.screenW, FishingKing.screenH, 1);
    	System.out.println("============onSurfaceCreated2");
    	GLMediaPlayer.init();
    	// The intro movie is queued only while isVideoCompleted returns 0, the same test that
    	// gates the exit above.
    	if(MyVideoView.isVideoCompleted()==0)
    		GLMediaPlayer.loadMovie("sdcard/solsatra/games/FishingKing/data/intro/logo.mp4");

    }
}
