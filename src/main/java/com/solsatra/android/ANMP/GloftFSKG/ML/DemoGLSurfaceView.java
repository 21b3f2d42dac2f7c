/*
 * Forwards touch events and window focus changes from the GL view to native code, and owns the
 * DemoRenderer that draws each frame. On every focus change it re-reads the display size into the
 * shared FishingKing fields. Gaining focus either reopens the GLMediaPlayer live overlay, when
 * GLiveMain reports it running, or resumes native code. Losing focus stops all sounds and pauses
 * native code. FishingKing.m_sInstance must be set before any focus event arrives.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.MotionEvent;

class DemoGLSurfaceView extends GLSurfaceView {
    DemoRenderer mRenderer;

    public DemoGLSurfaceView(Context context) {
        super(context);
        mRenderer = new DemoRenderer(context);
        setRenderer(mRenderer);
    }
    private static native void nativeOnTouch(int event, int x, int y, int id);
    private static native void nativePause();
    private static native void nativeResume();
    public boolean onTouchEvent(final MotionEvent event)
    {
        // Native receives view pixels truncated to int.
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        // Only down, up and move map to native codes 1, 0 and 2, and the pointer id passed is
        // always 0; other actions, such as cancel or extra pointers, make no native call.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                nativeOnTouch(1, x, y, 0);
                break;

            case MotionEvent.ACTION_UP:
                nativeOnTouch(0, x, y, 0);
                break;

            case MotionEvent.ACTION_MOVE:
                nativeOnTouch(2, x, y, 0);
                break;
        }

        // Returning true even for unmapped actions keeps the view receiving the rest of each
        // gesture.
        return true;
    }
    
    
    @Override
	public void onWindowFocusChanged(boolean hasFocus) { 
    	System.out.println("Focus11 " + hasFocus);
    	Display mDisplay = FishingKing.m_sInstance.getWindowManager().getDefaultDisplay();
		FishingKing.screenW = mDisplay.getWidth();
		FishingKing.screenH = mDisplay.getHeight();
		
		// The ringing check only logs; it does not change which pause or resume branch runs below.
		if(FishingKing.m_TelephonyManager!=null){
			if(FishingKing.m_TelephonyManager.getCallState()==TelephonyManager.CALL_STATE_RINGING){
				System.out.println("Move to back MM===========");
			}
		}
    	if(hasFocus){
    		System.out.println("nativeResume");
    		if(GLiveMain.gIsRunning){
	    		GLMediaPlayer.OpenGLive(GLMediaPlayer.m_GLLiveLanguage); 
    		}else{  		
    			nativeResume(); 			
    		}
    	}
    	else{ 		
    		GLMediaPlayer.stopAllSounds();
    		nativePause();   		  		
    	}
    }
}
