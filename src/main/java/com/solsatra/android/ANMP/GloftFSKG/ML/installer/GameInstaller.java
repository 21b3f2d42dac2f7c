/*
 * Runs an Android screen whose background thread takes the device through licence checking,
 * resource validation, an optional download of missing resource files and an optional new-version
 * check, then starts the game screen or exits. run() calls update() every SRATE milliseconds and
 * dispatches on mState. setState() performs each state's side effects, usually switching the
 * screen through goToLayout(), which posts to the UI thread. Button clicks in btnOnClickListener
 * run on the UI thread and also call setState, so mState, launchGame and the download cursor
 * fields are shared by both threads without locking. onCreate must read the resource lists and
 * server URL before onStart starts the worker thread.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML.installer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solsatra.android.ANMP.GloftFSKG.ML.R;
import com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils.Device;
import com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils.EncryptFile;
import com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils.GLDebug;
import com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils.HttpClient;
import com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils.SUtils;
import com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils.Tracker;
import com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils.Utils;
import com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils.XPlayer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

public class GameInstaller extends Activity implements Runnable {
    /**
     * Set to true only in run(), just before the game screen is started. Being static, it outlives
     * this activity instance.
     */
    public static boolean sbStarted = false;
    
    /**
     * Stays -1 until a network is picked for the download. It becomes 0 when the user accepts
     * carrier data in the click handler, and 1 when activateWifi finds a usable Wi-Fi link.
     */
    public static int currentNetUsed = -1;
    
    /**
     * Created only in the GI_STATE_INIT_UPDATE_VERSION branch, together with mXPlayer. The later
     * update states dereference mXPlayer, so they must follow that state.
     */
    private Device mDevice; // this device
    private XPlayer mXPlayer;
    static final String GAME_ACTIVITY = "com.solsatra.android.ANMP.GloftFSKG.ML.FishingKing";
    
    /**
     * The app's private data directory. Both record files below are built by plain string
     * concatenation, so the trailing slash is required.
     */
    private static final String RMS_SAVE_PATH = "/data/data/com.solsatra.android.ANMP.GloftFSKG.ML/";
    /**
     * Holds the device id that updateCheckPiracy writes after the server answers. isValidLicense
     * compares it against the current device.
     */
    private static final String RMS_LICENSE_FILE = RMS_SAVE_PATH + "drwmfl.bin";
    /**
     * Holds the free-use record that hasFreeRetry creates or rewrites when the licence server
     * cannot be reached.
     */
    private static final String RMS_FREE_FIlE = RMS_SAVE_PATH + "armdkf.bin";
    /**
     * The number of bytes read from or written to the free record. It is also the buffer size used
     * when reading the licence record.
     */
    private static final int RMS_FIELD_SIZE = 512;
    private static final int MAX_FREE_TRIES = 2;
    

    /**
     * updateCheckPiracy replaces the #KEY#, #PRODUCT_ID# and #IMEI# placeholders in this template
     * before it sends a GET request.
     */
    private static final String SERVER_PIRACY = "http://confirmation.publisher.example/partners/android/validate_key.php?key=#KEY#&product=#PRODUCT_ID#&imei=#IMEI#";

    /**
     * The update check posts a form body of the form key=<serial key> to this address through
     * mXPlayer.
     */
    private static final String SERVER_NEW_VERSION = "http://confirmation.publisher.example/partners/android/update_check.php";
     
    
    /**
     * Result of the licence check. It decides between the licence error screen and the resource
     * checks.
     */
    private boolean mbLicense = false;
    /**
     * String resource id picked by updateCheckPiracy. goToLayout reads it to fill the licence
     * screen, inserting the app name for the two messages it recognises.
     */
    private int miLicenseMessage = 0;

    private final boolean DEBUG = false;
    private final boolean HAS_PIRACY_TEST = true;
    private final boolean USE_TRACKING = true;
    public final boolean USE_TRACKING_EXTENDED = false; 
    private final boolean HAS_AUTO_UPDATE = true;
    private final boolean USE_MINIMAL_VERSION = true;

    /**
     * Set when GI_STATE_FIND_WIFI opens the system Wi-Fi settings. onResume reads it to pick the
     * next state once the user returns, then clears it so that later resumes do nothing.
     */
    private boolean isWifiSettingsOpen = false;
   
    
    /**
     * The maximum number of bytes that one downloadFile call skips or copies, 131072 bytes. This
     * caps the work done per update() tick.
     */
    private final int BUFFER_SIZE = 128 * 1024;
    /**
     * The same id is used to post the notification and to cancel it, so the cancel removes the one
     * that was posted.
     */
    private final int NOTIFICATION_ID = 7176;
    private final boolean HAS_NOTIFICATION = false;

    
    /**
     * Chosen in readInstallerResource by texture format. checkMasterFile downloads from it, and
     * isWifiAlive and isOtherNetAlive probe it.
     */
    private String SERVER_URL;

    /**
     * Resource names are appended directly to this path, so it must end with a slash.
     */
    String DATA_PATH = "/sdcard/solsatra/games/FishingKing/";
    /**
     * Indexes into mResourcesFiles for the files that are missing or have the wrong size.
     * validateFiles appends them in ascending order, and downloadFile relies on that order when it
     * computes how many bytes to skip in the packed stream.
     */
    Vector<Integer> mRequiredResources = new Vector<Integer>();

    private Resources mRes;
    private AssetManager mAssets;
    public TelephonyManager mDeviceInfo;

    /**
     * Sum of the sizes of all listed files, in bytes. It sets the progress bar maximum, because
     * skipped bytes also advance the bar.
     */
    int mTotalSize = 0;
    /**
     * Sum of the sizes of the required files only, in bytes. It is used for the megabyte figures
     * shown to the user.
     */
    int mRequiredSize = 0;
    /**
     * The number of files to download. It is captured from mRequiredResources when the HTTP client
     * is created.
     */
    public int len;
    HttpClient mClientHTTP;
    private InputStream mIS;
    public DataInputStream mDIStream;
    
    /**
     * Parallel arrays: entry i of the first is a file name and entry i of the second is its size
     * in bytes, as decimal text.
     */
    String[] mResourcesFiles;
    String[] mResourcesFilesSize;
    /**
     * Name and list index of the file that Install is currently fetching. downloadFile reads the
     * index to find the size and offset.
     */
    public String mReqRes;
    public int mReqResIndex;
    /**
     * Free space on external storage and space needed, both in whole megabytes. checkSDAvailable
     * compares them, and goToLayout shows them.
     */
    int mbAvailable = 0;
    int mbRequired = 0;

    /**
     * Status codes stored in mStatus and returned by Install. Negative values are failures or work
     * still in progress.
     */
    final int STATUS_NO_ERROR = 0;
    final int STATUS_NETWORK_UNAVALIABLE = -1;
    final int STATUS_FILE_NOT_FOUND = -2;
    final int STATUS_NO_EXTERNAL_STORAGE_FOUND = -3;
    final int STATUS_ERROR = -4;
    final int STATUS_DOWNLOADING = -5;

    /**
     * run() launches the game only if this is still STATUS_NO_ERROR when the loop ends.
     */
    private int mStatus = STATUS_NO_ERROR;

    /**
     * Install waits 1000 ms after each failed download call. After RETRY_MAX consecutive failures
     * it reports STATUS_ERROR.
     */
    final int RETRY_SLEEP_TIME = 1000;
    final int RETRY_MAX = 3;
    int retryCount = 0;

    private boolean mInstallerStarted = false;
    private boolean mGameStarted = false;

    /**
     * Milliseconds the logo screen stays up before update() leaves GI_STATE_SOLSATRA_LOGO.
     */
    private final int GL_LOGO_DELAY = 3000;
    /**
     * After 30000 ms in GI_STATE_WAITING_FOR_WIFI with focus, update() moves the task to the
     * background.
     */
    private final int WAITING_FOR_WIFI_IN_BACKGROUND_DELAY = 30000;
    private long mLogoTimeElapsed = 0;
    private long mWaitingForWifiTimeElapsed = 0;

    /**
     * State ids for mState. update() handles only some of them; the others show a screen in
     * setState and wait for a button to move on.
     */
    public final int GI_STATE_CHECK_PIRACY = 0;
    public final int GI_STATE_PIRACY_ERROR = 1;
    public final int GI_STATE_CHECK_ERRORS = 2;
    public final int GI_STATE_SOLSATRA_LOGO = 3;
    public final int GI_STATE_SOLVE_ERROR = 4;
    public final int GI_STATE_DOWNLOAD_FILES_NO_WIFI_QUESTION = 5;
    public final int GI_STATE_FIND_WIFI = 6;
    public final int GI_STATE_WAITING_FOR_WIFI = 7;
    public final int GI_STATE_CONFIRM_WAITING_FOR_WIFI = 8;
    public final int GI_STATE_DOWNLOAD_FILES_QUESTION = 9;
    public final int GI_STATE_CONFIRM_3G = 10;
    public final int GI_STATE_NO_DATA_CONNECTION_FOUND = 11;
    public final int GI_STATE_DOWNLOAD_FILES = 12;
    public final int GI_STATE_DOWNLOAD_FILES_SUCCESFUL = 13;
    public final int GI_STATE_DOWNLOAD_FILES_ERROR = 14;
    public final int GI_STATE_DOWNLOAD_ANYTIME = 19;
    public final int GI_STATE_FINALIZE = 20;

    public final int GI_STATE_INIT_UPDATE_VERSION = 23;
    public final int GI_STATE_SEND_REQUEST = 24;
    public final int GI_STATE_WAIT_REPONSE = 25;
    public final int GI_STATE_RECEIVE_REQUEST = 26;
    public final int GI_STATE_CONFIRM_UPDATE_VERSION = 27;
    public final int GI_STATE_TRY_UPDATE_VERSION = 28;
    public final int GI_STATE_NO_NEW_VERSION = 29;
    public final int GI_STATE_UPDATE_GET_NEW_VERSION = 30;

    private final int RES_LOAD_SLEEP_TIME = 20;

    /**
     * Sub-steps of GI_STATE_DOWNLOAD_FILES: create the client, open the packed stream, copy files
     * chunk by chunk, or wait on the cancel question.
     */
    public final int SUBSTATE_DOWNLOAD_CREATE_CLIENT = 0;
    public final int SUBSTATE_CHECK_MASTER_FILE = SUBSTATE_DOWNLOAD_CREATE_CLIENT + 1;
    public final int SUBSTATE_DOWNLOAD_DOWNLOAD_FILE = SUBSTATE_DOWNLOAD_CREATE_CLIENT + 2;
    public final int SUBSTATE_DOWNLOAD_FILE_CANCEL_QUESTION = SUBSTATE_DOWNLOAD_CREATE_CLIENT + 3;

    public int NO_ACTION = 0;
    public int ACTION_NO = NO_ACTION + 1;
    public int ACTION_YES = NO_ACTION + 2;
    public int ACTION_CANCEL = NO_ACTION + 3;
    
    /**
     * The current state and sub-step. The previous substate is saved when the cancel question
     * opens and restored when the user declines it.
     */
    public int mState;
    public int mSubstate;
    public int mPrevState;
    public int mPrevSubstate;

    public final int ERROR_NO_SD = 0;
    public final int ERROR_NO_ENOUGH_SPACE = 1;
    public final int ERROR_FILES_NOT_VALID = 2;
    /**
     * One flag per ERROR_ constant, indexed by that constant. A value of 1 means the error is
     * present.
     */
    public int[] errorPresent = {0, 0, 0};
    
    /**
     * Set by activateWifi when it turned Wi-Fi on. setState turns Wi-Fi off again after a
     * successful download when this is set.
     */
    public boolean wasWifiActivatedByAPP = false;
    ConnectivityManager mConnectivityManager;
    WifiManager mWifiManager;
    WifiManager.WifiLock mWifiLock;

    /**
     * Days between update checks. CheckDayToUpdateNewVertion converts it to seconds: 7 * 24 * 3600
     * = 604800.
     */
    public final int DATE_TO_UPDATE_NEW_VERSION = 7;
    /**
     * Index of the first listed file not yet passed in the packed stream. The next file's skip
     * offset is summed from here, and an error retry resets it to 0.
     */
    int lastFile = 0;
    /**
     * Open output file for the resource being written. A null value tells downloadFile to start a
     * new file.
     */
    public FileOutputStream out = null;
    /**
     * Bytes of the current file copied so far, compared against size, which is the file's listed
     * length.
     */
    public int readsize = 0;
    public int size = 0;
    /**
     * Bytes to skip in the packed stream before the current file starts, and bytes already skipped
     * toward that total.
     */
    public int lastFileOffset = 0;
    public int offsetCount = 0;
    /**
     * Cleared while update() runs and set during the sleep between ticks in run().
     */
    public boolean canInterrupt = false;
    /**
     * Becomes true once the update check has been entered, so a later GI_STATE_FINALIZE ends the
     * loop instead of diverting to the check again.
     */
    public boolean checkUpdate = false;
    /**
     * Decides whether run() starts the game at the end. Cancel paths, and opening the update
     * download link, set it to false.
     */
    public boolean launchGame = true;
    public int mStillHasError = 0;
    /**
     * activateWifi's current step and its count of one-second waits. NET_RETRY_MAX caps the waits
     * at 30.
     */
    public int wifiStep = 0;
    public int netLookupRetry = 0;
    public final int NET_RETRY_MAX = 30;
    /**
     * Download progress in KiB, counting both skipped and copied bytes, to match the bar's maximum
     * of mTotalSize/1024+1.
     */
    int mCurrentProgress = 0;

    AssetManager mAssetManager;
    NetworkInfo mNetInfo = null;
    public final int REACH_MAX_TIME = 10000;
    public int m_nLogoStep = 0;
    /**
     * True while the new-version check is running. When false, updateNewVersionStates forces
     * GI_STATE_FINALIZE at the end of every tick.
     */
    private boolean isUpdatingNewVersion = false;

    private final int TEXT_TYPE_PVRT = 0;
    private final int TEXT_TYPE_ATC = 1;

    /**
     * Tracks window focus. It decides whether a finished download brings the app to the front and
     * whether the Wi-Fi wait sends it to the background.
     */
    public boolean mhasFocus = false;
    BroadcastReceiver wifiChangeListener = null;
    /**
     * Set when the Wi-Fi listener is started. A completed download then brings the installer back
     * to the front.
     */
    public boolean m_bDownloadBackground = false;
    public boolean m_bScanningWifi = false;
    /**
     * Makes the Wi-Fi receiver ignore the first broadcast it gets after registering.
     */
    public boolean m_bSkipFirstScan = true;

    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // :: Method Name: GameInstaller
    
    public GameInstaller() {
        // Resets the download list and position before any lifecycle callback runs.
        mRequiredResources.clear();
        currentDownloadFile = 0;
        // Hands this activity to SUtils as its context.
        SUtils.setContext(this);
    }

    /**
     * Each close sits in its own try block, so a failure on one stream still lets the others
     * close. The fields are then set to null, so the next download opens a fresh output file and
     * checkMasterFile must reopen the packed stream.
     */
    public void destroyObjects(){
        try{
            if(mDIStream != null){
                mDIStream.close();
            }
        }catch (Exception e) {
        }
        
        try{
            if(out != null){
                out.close();
            }
        }catch (Exception e) {
        }
        
        try{
            if(this.mClientHTTP != null){
                mClientHTTP.close();
            }
        }catch (Exception e) {
        }

        mDIStream = null;  
        out = null;
        mClientHTTP = null;
    }
    
    @Override
    protected void onStop() {
        DBG("onStop");
        super.onStop();
    }
    
    
    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // :: Method Name: onCreate
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DBG("onCreate");
        super.onCreate(savedInstanceState);
        // Keeps the screen on and full screen, because a long download runs while the installer is
        // in front.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        mWifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        mDeviceInfo = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mConnectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Must run before onStart starts the worker thread, because validateFiles and
        // checkMasterFile use the arrays and SERVER_URL set here.
        readInstallerResource();
        mStatus = STATUS_NO_ERROR;
        // run() sets this back to true when the worker thread starts.
        launchGame = false;
        setContentView(R.layout.gi_main);
        
    }

    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // :: Method Name: readInstallerResource
    // :: Description: Read installer resources from the raw resource file
    public void readInstallerResource() {
        DBG("MANUFACTURER: " + Build.MANUFACTURER);
        DBG("DEVICE: " + Build.DEVICE);
        DBG("MODEL: " + Build.MODEL);

        DBG("PRODUCT: " + Build.PRODUCT);
        DBG("CPU_ABI: " + Build.CPU_ABI);
        DBG("TAGS: " + Build.TAGS);
        
        // The raw resource to read. The device check below replaces it.
        int cfg = -1;
        String mManu = Build.MANUFACTURER.toLowerCase();
        String mModel = Build.MODEL.toLowerCase();
        
        // Manufacturer and model are lowercased, so substring matches ignore case. Listed devices
        // get the ATC package and URL; every other device gets the PVRT ones.
        if (	(mManu.indexOf("htc") != -1 )
             || (mManu.indexOf("sony") != -1 && mModel.indexOf("x10") != -1 )
             || (mManu.indexOf("sharp") != -1 )
             || (mManu.indexOf("lge") != -1 && mModel.indexOf("lg-su660") != -1)
             || (mManu.indexOf("sony") != -1 && mModel.indexOf("r800i") != -1)
             || (mManu.indexOf("toshiba") != -1 && mModel.indexOf("t-01c") != -1)
             || (mManu.indexOf("toshiba") != -1 && mModel.indexOf("is04") != -1) ){
            DBG("Using ATC package");
            cfg = R.raw.installer_res_atc;
            SERVER_URL = getDataServerUrl(TEXT_TYPE_ATC);
        }else{
            DBG("Using PVRT package");
            cfg = R.raw.installer_res;
            SERVER_URL = getDataServerUrl(TEXT_TYPE_PVRT);
        }
        
        // Reads the whole resource as text.
        String mRes = ReadFile(cfg);
        // The resource has two parts separated by the literal "#enter". For example,
        // "a.bin,b.bin#enter100,200" yields names [a.bin, b.bin] and sizes ["100", "200"]. Without
        // a separator, mFields[1] throws.
        String [] mFields = mRes.split("#enter");
        
        mResourcesFiles = mFields[0].split(",");
        mResourcesFilesSize = mFields[1].split(",");
    }

    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // ::	Method Name: getDataServerUrl
    // :: Description: Read the data server URL for the given texture type
    public String getDataServerUrl(int opt) {
        // The data resource holds lines tagged PVRT: and ATC:, each followed by a URL.
        String mRes = ReadFile(R.raw.data);
        
        int confStart = -1;
        
        switch (opt) {
            case TEXT_TYPE_PVRT:
                // 5 and 4 are the lengths of "PVRT:" and "ATC:", so the URL starts right after the
                // tag.
                confStart = mRes.indexOf("PVRT:") + 5;
                break;
            case TEXT_TYPE_ATC:
                confStart = mRes.indexOf("ATC:") + 4;
                break;
        }
        // Character code 13 is a carriage return. The URL runs up to the next one, or to the end
        // of the text when there is none.
        int confEnd = mRes.indexOf(13, confStart);
        String szURL = mRes.substring(confStart, confEnd==-1?mRes.length():confEnd);
        DBG("Data URL " + szURL );
        return szURL;
    }
    
    
    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // :: Method Name: ReadFile
    // :: Description:Read File
    public String ReadFile(int aFile) {
        // Reads the raw resource one byte at a time and decodes it with the platform default
        // charset.
        InputStream inputStream = getResources().openRawResource(aFile);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            int ii;
            // read() returns -1 at end of stream, which ends the copy.
            for (ii = inputStream.read(); ii != -1; ii = inputStream.read()) {
                byteArrayOutputStream.write(ii);
            }
            inputStream.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // After an IOException, returns whatever was read before the failure.
        return byteArrayOutputStream.toString();
    }
    
    public String ReadFile(String aFile) {
        String ret = null;
        InputStreamReader inReader = null;
        FileInputStream inStream = null;
        try {
            // Makes one read() call into a 255-char buffer. The returned string is always 255
            // chars long, with unfilled slots left as the zero char. It returns null if the file
            // cannot be opened.
            char[] inputBuffer = new char[255];
            inStream = new FileInputStream(aFile);
            inReader = new InputStreamReader(inStream);
            // A single read may return fewer chars than the file holds. Nothing beyond the first
            // 255 chars is ever read.
            inReader.read(inputBuffer);
            ret = new String(inputBuffer);
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inReader != null) {
                    inReader.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // Stays null when opening or reading failed.
        return ret;
    }
    
    /**
     * Overwrites aFile with aString using the default charset.
     */
    public boolean WriteFile(String aFile, String aString) {
        FileOutputStream wStream = null;
        OutputStreamWriter outWriter = null;
        try {
            wStream = new FileOutputStream(aFile);
            outWriter = new OutputStreamWriter(wStream);
            outWriter.append(aString);
            outWriter.flush();
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outWriter != null) {
                    outWriter.close();
                }
                if (wStream != null) {
                    wStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // Returns true even when the write failed, so callers cannot detect a failure.
        return true;
        
    }

    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // ::	Method Name: getRealSizeNeddedString
    public String getRealSizeNeddedString(String str) {
        // Replaces every $ with mRequiredSize in whole megabytes plus one. For example, 5,242,880
        // bytes gives 5 + 1 = 6.
        return str.replace("$", "" + ((mRequiredSize) / (1024 * 1024) + 1) );    
    }
    
    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // ::	Method Name: getStringFormated
    public String getStringFormated(int id, String tag, String sValue) {
        // With a null tag, the placeholder {SIZE} is replaced. String.replace swaps every
        // occurrence.
        String szTag = "{SIZE}";
        if(tag != null){
            szTag = tag;
        } 
        return getString(id).replace(szTag, sValue);    
    }
    
    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // ::	Method Name: onStart
    // :: Description: Starts the installer thread the first time
    @Override
    protected void onStart() {
        DBG("onStart");

        DBG("mInstallerStarted: " + mInstallerStarted);
        super.onStart();
        // Starts at most one worker thread per instance. onDestroy clears the guard.
        if (!mInstallerStarted) {
            mInstallerStarted = true;

            this.mAssetManager = getAssets();
            new Thread(this).start();
        }

    }

    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // ::	Method Name: onRestart
    @Override
    protected void onRestart() {
        DBG("onRestart");
        super.onRestart();
    }

    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // ::	Method Name: onResume
    // :: Description: Checks the wifi again when coming back from the wifi settings
    @Override
    protected void onResume() {
        DBG("onResume");
        super.onResume();
        // Runs when the user comes back from the Wi-Fi settings opened by GI_STATE_FIND_WIFI. If
        // Wi-Fi now reaches the server, the download starts; otherwise the no-Wi-Fi question
        // appears.
        if (isWifiSettingsOpen) {
            if (isWifiAlive()) {
                setState(GI_STATE_DOWNLOAD_FILES);
            } else {
                setState(GI_STATE_DOWNLOAD_FILES_NO_WIFI_QUESTION);
            }
            // Cleared so that later resumes do not repeat this choice.
            isWifiSettingsOpen = false;
        }
    }

    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // ::	Method Name: onPause
    @Override
    protected void onPause() {
        DBG("onPause");
        super.onPause();
    }
    

    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // ::	Method Name: onDestroy
    @Override
    protected void onDestroy() {
        DBG("onDestroy");
        super.onDestroy();
        
        // Closes any open download streams, so nothing stays open after the activity goes away.
        destroyObjects();
        
        mInstallerStarted = false;
        mGameStarted = false;

    }
    
    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // ::	Method Name: onWindowFocusChanged
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        this.mhasFocus = hasFocus;
        // Every focus change restarts the 30-second timer that GI_STATE_WAITING_FOR_WIFI measures.
        mWaitingForWifiTimeElapsed = System.currentTimeMillis();

    }
    
    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // ::	Method Name: onKeyDown
    // :: Description: Lets the volume and camera keys through
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume and camera keys return false so the system handles them. Every other key,
        // including Back, is consumed and does nothing.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP |
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN | 
                keyCode == KeyEvent.KEYCODE_CAMERA ){
            return false;
        }else{
            return true;
        }
    }
    
    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // ::	Method Name: onKeyUp
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP |
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN | 
                keyCode == KeyEvent.KEYCODE_CAMERA ){
            return false;
        }else{
            return true;
        }
    }

    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // ::	Method Name: isEnoughInternalSpace
    // :: Description: Only logs the free internal space
    public boolean isEnoughInternalSpace() {
        // Only logs the free megabytes on the data partition and always returns true.
        File path1 = Environment.getDataDirectory();
        StatFs stat1 = new StatFs(path1.getPath());
        long blockSize = stat1.getBlockSize();
        long availableBlocks = stat1.getAvailableBlocks();
        GLDebug.INFO("INFO", "********MB AVAILABLE: " + (availableBlocks * blockSize / (1024 * 1024)) );
        // Callers cannot get false from this method.
        return true;
    }

    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // ::	Method Name: checkSDAvailable
    // :: Description: Return 0 if the SD card has enough free space, 1 otherwise
    public int checkSDAvailable() {
        // Returns 0 or 1 to match the errorPresent flag convention. mbRequired must already be set
        // by validateFiles.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Free space in whole megabytes. For example, 2,000 free blocks of 4096 bytes are
        // 8,192,000 bytes, which gives 7.
        mbAvailable = (int) ((availableBlocks * blockSize) / (1024 * 1024));
        // Check SD Size
        if (mbAvailable >= mbRequired) {
            return 0;
        }
        return 1;
    }

    public void paint() {
    }

    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // ::	Method Name: hasSDCard
    // :: Description:	Return 0 if the SD card is mounted
    public int hasSDCard() {
        File path = Environment.getExternalStorageDirectory();
        String s = Environment.getExternalStorageState();
        // A read-only mount still counts as present and returns 0. Any other storage state returns
        // 1.
        if (Environment.MEDIA_MOUNTED.equals(s) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(s)) {
            return 0;
        } else {
            // no sd card
            return 1;
        }

    }
    
    
    // ::	
    // :: Notification
    // ::	
    void showNotification(){
        // Posts a notification that reopens this activity when tapped.
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String product = getString(R.string.NOTIFY_SOLSATRA_TITTLE);
        String message = getString(R.string.NOTIFY_MESSAGE);
        // FLAG_ACTIVITY_SINGLE_TOP reuses the instance already on top instead of stacking a new
        // one.
        Intent intent = new Intent(this, GameInstaller.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        String tickerText = getString(R.string.NOTIFY_TICKET);
        Notification notification = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());
        notification.setLatestEventInfo(this, product, message, contentIntent);
        mNM.notify(NOTIFICATION_ID, notification);
    }
    
    /**
     * Removes the notification posted with the same NOTIFICATION_ID.
     */
    void cancelNotification(){
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNM.cancel(NOTIFICATION_ID);

    }

    public void run() {
        // Gives the worker thread a Looper, for code on this thread that needs one.
        Looper.prepare();
        DBG("GameInstaller...");
        DBG("mGameStarted: " + mGameStarted);

        DBG("mState != STATE_FINALIZE: " + (mState != GI_STATE_FINALIZE)  );
        // Every run starts at the licence check, whatever state an earlier run reached.
        mState = GI_STATE_CHECK_PIRACY;
        mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
        
        mStatus = STATUS_NO_ERROR;
        launchGame = true;
        // One update() per pass, then a 10 ms sleep. The loop ends on GI_STATE_FINALIZE, which
        // setState reaches only after the update check has run or been skipped.
        while (mState != GI_STATE_FINALIZE && !mGameStarted) {
            canInterrupt = false;
            update();
            // SRATE is a constant 10, so the sleep always happens.
            if (SRATE > 0) {
                try {
                    Thread.sleep(SRATE);
                } catch (Exception e) {
                }
            }
            canInterrupt = true;
        }
        
        // The game starts only if no error is recorded and no path cleared launchGame.
        if ( mStatus == STATUS_NO_ERROR  && launchGame) {
            sbStarted = true;
            // Start Game
            Intent i = new Intent();
            i.setClassName(getPackageName(), GAME_ACTIVITY);
            startActivity(i);
            
            mGameStarted = true;
        }else{
            DBG("Can't Install or Choose not to install");
        }
        
        destroyObjects();
        mAssetManager = null;
        // If the game was not started, the whole process is ended after the activity finishes.
        finish();
        if (!mGameStarted) {
            System.exit(0);
        }
    }

    /**
     * Milliseconds the worker thread sleeps between update() ticks.
     */
    private static final int SRATE = 10;
    private ArrayList<Button> buttonList;

    private int mSavedLayoutToDisplay = 0;
    /**
     * The layout id last set through goToLayout, and the one before it.
     */
    private int mCurrentLayout = 0;
    private int mPrevLayout = 0;
    // ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // ::	Method Name: update
    // :: Description:State-machine method; implements update logic for the current state;	
    public void update() {
        // Runs on the worker thread. Each tick does one step of the current state; states not
        // listed here wait for a button.
        switch (mState) {
            case GI_STATE_DOWNLOAD_FILES:
                updateDownloadFiles();
                break;
            case GI_STATE_CHECK_PIRACY:
                updateCheckPiracy();
                break;
            case GI_STATE_CHECK_ERRORS:
                // hasSDCard returns 1 when no card is mounted, which setErrorPresent stores as
                // present.
                setErrorPresent(ERROR_NO_SD,hasSDCard());
                // validateFiles appends to the list, so it is cleared first to avoid duplicate
                // entries.
                mRequiredResources.clear();
                currentDownloadFile = 0;
                
                // Also sets mRequiredSize, mTotalSize and mbRequired, which the space check and
                // the screens use.
                setErrorPresent(ERROR_FILES_NOT_VALID, validateFiles());
                
                // Free space is checked only when a card exists and files are missing. Otherwise
                // the not-enough-space flag keeps its previous value, which starts at 0.
                if (!getErrorPresent(ERROR_NO_SD) && getErrorPresent(ERROR_FILES_NOT_VALID) ) {
                    setErrorPresent(ERROR_NO_ENOUGH_SPACE,checkSDAvailable());
                }
                
                // With everything in place, the installer goes straight to finalizing. setState
                // may divert that to the update check.
                if (!getErrorPresent(ERROR_NO_SD) && !getErrorPresent(ERROR_NO_ENOUGH_SPACE) && !getErrorPresent(ERROR_FILES_NOT_VALID)) {
                    setState(GI_STATE_FINALIZE);
                } else {
                    setState(GI_STATE_SOLSATRA_LOGO);
                }
                break;

            case GI_STATE_SOLSATRA_LOGO:
                // Waits 3000 ms from the moment setState entered the logo state.
                if (System.currentTimeMillis() - mLogoTimeElapsed > GL_LOGO_DELAY) {
                    
                    if ( !getErrorPresent(ERROR_NO_SD)&& !getErrorPresent(ERROR_NO_ENOUGH_SPACE) ) {

                            setState(GI_STATE_DOWNLOAD_FILES_QUESTION);
                    } else {
                        // else we will show an error screen
                        setState(GI_STATE_SOLVE_ERROR);
                    }

                }
                break;

            case GI_STATE_FIND_WIFI:
                // isWifiAlive also probes SERVER_URL, so this tick blocks until that connection
                // succeeds or fails.
                if (isWifiAlive()) {
                    // Start downloading files
                    setState(GI_STATE_DOWNLOAD_FILES);
                } else {
                    setState(GI_STATE_DOWNLOAD_FILES_NO_WIFI_QUESTION);
                }
                break;

            case GI_STATE_WAITING_FOR_WIFI:
                // Only while the installer has focus. The timer is not reset here, so every later
                // tick after 30 s makes the same call.
                if (mhasFocus) {
                    if (System.currentTimeMillis() - mWaitingForWifiTimeElapsed > WAITING_FOR_WIFI_IN_BACKGROUND_DELAY) {
                        moveTaskToBack(true);

                    }
                }
                break;
                
            // All update-check states go through one handler. It also forces finalization whenever
            // no update is in progress.
            case GI_STATE_INIT_UPDATE_VERSION:
            case GI_STATE_SEND_REQUEST:
            case GI_STATE_WAIT_REPONSE:
            case GI_STATE_CONFIRM_UPDATE_VERSION:
            case GI_STATE_TRY_UPDATE_VERSION:
            case GI_STATE_NO_NEW_VERSION:
            case GI_STATE_UPDATE_GET_NEW_VERSION:
                updateNewVersionStates();
                break;
                     
            default:
                break;
        }
    }

    // ::	
    // :: Set Layout
    // ::	
    public void goToLayout(final int aLayoutID){
        
        DBG("Installer: goToLayout("+GetLayoutName(aLayoutID)+")");
        
        // The list is replaced on the calling thread. The Runnable fills it later on the UI
        // thread, where setContentView and findViewById must run.
        setButtonList(new ArrayList<Button>());
        getButtonList().clear();
        final Context mcontext = getApplicationContext();
        // Views may only be changed on the UI thread, so the layout work is posted there.
        runOnUiThread(new Runnable() {
            public void run() {
         
                try{
                    // Recorded as the current layout only after it has been set.
                    setContentView(aLayoutID);
                    
                    mPrevLayout = mCurrentLayout;
                    mCurrentLayout = aLayoutID;

                    // Collects the buttons each screen shows and fills its dynamic text.
                    switch(aLayoutID){
                        case R.layout.gi_layout_license_info:
                            getButtonList().add((Button) findViewById(R.id.bt_ly_license_info_ok));
                            // Only these two messages get their {GAME_NAME} placeholder filled
                            // with the app name.
                            if (miLicenseMessage == R.string.SERVER_VALIDATE_REQUIRED || miLicenseMessage == R.string.INVALID_LICENSE) {
                                ((TextView) findViewById(R.id.txMessageLicense)).setText(getStringFormated(miLicenseMessage, "{GAME_NAME}",getString(R.string.app_name)));
                            }
                            break;
                        case R.layout.gi_layout_sd_space_info:
                            getButtonList().add((Button) findViewById(R.id.bt_ly_sd_space_ok));
                            // With no card, the full requirement in MB is shown. With too little
                            // space, the shortfall is shown; for example, 120 required and 100
                            // available shows 20.
                            if (getErrorPresent(ERROR_NO_SD)) {
                                ((TextView) findViewById(R.id.txSdSpaceText)).setText(getStringFormated(R.string.NO_EXTERNAL_STORAGE_FOUND, null, "" + mbRequired));
                            } else if(getErrorPresent(ERROR_NO_ENOUGH_SPACE)) {
                                ((TextView) findViewById(R.id.txSdSpaceText)).setText(getStringFormated(R.string.NO_ENOUGH_SPACE_AVAILABLE, null, "" + (mbRequired - mbAvailable)));
                            }
                            break;
                        case R.layout.gi_layout_searching_for_wifi:
                            getButtonList().add((Button) findViewById(R.id.bt_ly_searching_for_wifi_cancel));
                            break;
                        case R.layout.gi_layout_waiting_for_wifi:
                            getButtonList().add((Button) findViewById(R.id.bt_ly_waiting_for_wifi_cancel));
                            getButtonList().add((Button) findViewById(R.id.bt_ly_waiting_for_wifi_ok));
                            break;
                        case R.layout.gi_layout_confirm_waiting_for_wifi:
                            getButtonList().add((Button) findViewById(R.id.bt_ly_confirm_waiting_for_wifi_retry));
                            getButtonList().add((Button) findViewById(R.id.bt_ly_confirm_waiting_for_wifi_carrier));
                            getButtonList().add((Button) findViewById(R.id.bt_ly_confirm_waiting_for_wifi_cancel));
                            break;
                        case R.layout.gi_layout_download_files_question:
                            getButtonList().add((Button) findViewById(R.id.bt_ly_download_files_question_yes));
                            getButtonList().add((Button) findViewById(R.id.bt_ly_download_files_question_no));
                            break;
                        case R.layout.gi_layout_confirm_3g:
                            getButtonList().add((Button) findViewById(R.id.bt_ly_confirm_3g_yes));
                            getButtonList().add((Button) findViewById(R.id.bt_ly_confirm_3g_no));
                            break;
                        case R.layout.gi_layout_no_data_connection_found:
                            getButtonList().add((Button) findViewById(R.id.bt_ly_no_data_connection_found_yes));
                            getButtonList().add((Button) findViewById(R.id.bt_ly_no_data_connection_found_no));
                            break;
                        case R.layout.gi_layout_download_files:
                            // The bar's maximum is the total of all files in KiB plus one. Skipped
                            // bytes also advance mCurrentProgress, so the bar fills across the
                            // whole packed stream. The cancel button stays registered but is
                            // hidden.
                            getButtonList().add((Button) findViewById(R.id.bt_ly_download_files_cancel));
                            ((ProgressBar) findViewById(R.id.donloadProgressBar)).setMax(mTotalSize/1024+1);
                            ((Button) findViewById(R.id.bt_ly_download_files_cancel)).setVisibility(View.INVISIBLE);
                            break;
                        case R.layout.gi_layout_download_files_no_wifi_question:
                            // The no button is relabelled with the LATER string.
                            getButtonList().add((Button) findViewById(R.id.bt_ly_download_files_no_wifi_question_yes));
                            getButtonList().add((Button) findViewById(R.id.bt_ly_download_files_no_wifi_question_no));

                            ((Button) findViewById(R.id.bt_ly_download_files_no_wifi_question_no)).setText(getString(R.string.LATER, mcontext));
                                
                            ((TextView) findViewById(R.id.txtDownloadNoWifiQ)).setText(getString(R.string.ERROR_NO_WIFI_DETECTED_MINIMAL, mcontext));
                            break;
                            
                        case R.layout.gi_layout_download_files_cancel_question:
                            getButtonList().add((Button) findViewById(R.id.bt_ly_download_files_cancel_question_yes));
                            getButtonList().add((Button) findViewById(R.id.bt_ly_download_files_cancel_question_no));
                            break;

                        case R.layout.gi_layout_download_files_error:
                            getButtonList().add((Button) findViewById(R.id.bt_ly_download_files_error_yes));
                            getButtonList().add((Button) findViewById(R.id.bt_ly_download_files_error_no));
                            break;
                            
                        case R.layout.gi_layout_download_anytime:
                            getButtonList().add((Button) findViewById(R.id.bt_ly_download_anytime_ok));

                            ((TextView) findViewById(R.id.txDownloadAnytime)).setText(getString(R.string.DOWNLOAD_ANYTIME_MESSAGE_MINIMAL, mcontext));

                            break;

                        case R.layout.gi_layout_confirm_update:
                            getButtonList().add((Button) findViewById(R.id.bt_ly_confirm_update_yes));
                            getButtonList().add((Button) findViewById(R.id.bt_ly_confirm_update_no));
                            break;
                        case R.layout.gi_layout_retry_update_version:
                            getButtonList().add((Button) findViewById(R.id.bt_ly_retry_update_yes));
                            getButtonList().add((Button) findViewById(R.id.bt_ly_retry_update_no));
                            break;
                        case R.layout.gi_layout_success_downloaded:
                            getButtonList().add((Button) findViewById(R.id.bt_ly_success_downloaded_ok));
                            // When the update check found no new version, the success screen shows
                            // that message instead.
                            if(isUpdatingNewVersion ){
                                ((TextView) findViewById(R.id.txtMessageInfo)).setText(getString(R.string.STATE_NO_NEW_VERSION, mcontext));
                            }
                            break;
                    }
                    
                    // Link listener to the buttons
                    try{
                        // Every collected button shares one listener, which switches on the view
                        // id.
                        for(Button b : getButtonList()){
                            b.setOnClickListener(btnOnClickListener);
                        }
                    }catch (Exception e) {
                        ERR("inner goToLayout "+e.getMessage());
                    }
                }catch (Exception e) {
                    // Any failure while building a screen ends the installer.
                    ERR("[Unrecovery] "+e.getMessage());
                    setState(GI_STATE_FINALIZE);
                }
            }});

    }
    
    // ::	
    // :: Return Layout Name
    // ::	
    public String GetLayoutName(final int aLayoutID){
        // Used only for the log line in goToLayout. Unknown ids include their number.
        String name;
        switch(aLayoutID){
            case R.layout.gi_layout_license_info:
                name = "gi_layout_license_info";
                break;
            case R.layout.gi_layout_sd_space_info:
                name = "gi_layout_sd_space_info";
                break;
            case R.layout.gi_layout_searching_for_wifi:
                name = "gi_layout_searching_for_wifi";
                break;
            case R.layout.gi_layout_waiting_for_wifi:
                name = "gi_layout_waiting_for_wifi";
                break;
            case R.layout.gi_layout_confirm_waiting_for_wifi:
                name = "gi_layout_confirm_waiting_for_wifi";
                break;
            case R.layout.gi_layout_download_files_question:
                name = "gi_layout_download_files_question";
                break;
            case R.layout.gi_layout_confirm_3g:
                name = "gi_layout_confirm_3g";
                break;
            case R.layout.gi_layout_no_data_connection_found:
                name = "gi_layout_no_data_connection_found";
                break;
            case R.layout.gi_layout_download_files:
                name = "gi_layout_download_files";
                break;
            case R.layout.gi_layout_success_downloaded:
                name = "gi_layout_success_downloaded";
                break;
            case R.layout.gi_layout_download_files_no_wifi_question:
                name = "gi_layout_download_files_no_wifi_question";
                break;
            case R.layout.gi_layout_download_files_error:
                name = "gi_layout_download_files_error";
                break;
            case R.layout.gi_layout_download_anytime:
                name = "gi_layout_download_anytime";
                break;
            case R.layout.gi_layout_download_files_cancel_question:
                name = "gi_layout_download_files_cancel_question";
                break;
            case R.layout.gi_layout_logo:
                name = "gi_layout_logo";
                break;
            case R.layout.gi_layout_searching_for_new_version:
                name = "gi_layout_searching_for_new_version";
                break;
            case R.layout.gi_layout_confirm_update:
                name = "gi_layout_confirm_update";
                break;
            case R.layout.gi_layout_retry_update_version:
                name = "gi_layout_retry_update_version";
                break;
            case R.layout.gi_main:
                name =  "gi_main";
                break;
            default:
                name = "Unknown Layout("+aLayoutID+")";
        }
        return name;
    }
    
    /**
     * Replaced by each goToLayout call and filled on the UI thread.
     */
    public ArrayList<Button> getButtonList() {
        return buttonList;
    }

    public void setButtonList(ArrayList<Button> buttonList) {
        this.buttonList = buttonList;
    }
    
    /**
     * Runs on the UI thread. It changes the shared state fields directly, and the worker thread
     * reads them on its next tick.
     */
    public View.OnClickListener btnOnClickListener = new View.OnClickListener() {
        
        public void onClick(View v) {
            
            int View_id = 0;
            try {
                // If the view is not a Button, the cast throws and the id is read through
                // ImageButton instead.
                View_id = ((Button) v).getId();
            } catch (Exception e) {
                View_id = ((ImageButton) v).getId();
            }
            
            switch (View_id) {
                // These OK buttons end the installer without starting the game.
                case R.id.bt_ly_license_info_ok:
                case R.id.bt_ly_sd_space_ok:
                case R.id.bt_ly_download_anytime_ok:
                    launchGame = false;
                    setState(GI_STATE_FINALIZE);
                    break;
                // These cases clear launchGame and then fall through into the shared
                // GI_STATE_DOWNLOAD_ANYTIME transition below.
                case R.id.bt_ly_searching_for_wifi_cancel:
                case R.id.bt_ly_download_files_error_no:
                case R.id.bt_ly_no_data_connection_found_no:
                case R.id.bt_ly_confirm_waiting_for_wifi_cancel:
                    launchGame = false;
                // These "no" answers go to the download-anytime screen. Its OK button then clears
                // launchGame.
                case R.id.bt_ly_confirm_3g_no:
                case R.id.bt_ly_download_files_question_no:
                case R.id.bt_ly_download_files_no_wifi_question_no:
                    setState(GI_STATE_DOWNLOAD_ANYTIME);
                    break;
                case R.id.bt_ly_waiting_for_wifi_cancel:
                    m_bDownloadBackground = false;
                    launchGame = false;
                    setState(GI_STATE_DOWNLOAD_ANYTIME);
                    break;
                case R.id.bt_ly_download_files_no_wifi_question_yes:
                case R.id.bt_ly_confirm_waiting_for_wifi_retry:
                case R.id.bt_ly_no_data_connection_found_yes:
                    setState(GI_STATE_FIND_WIFI);
                    break;
                case R.id.bt_ly_confirm_waiting_for_wifi_carrier:
                case R.id.bt_ly_confirm_3g_yes:
                    // Carrier data: if any network reaches the server, Wi-Fi is turned off so the
                    // download runs over the other network.
                    if (isOtherNetAlive()) {
                        currentNetUsed = 0;
                        mWifiManager.setWifiEnabled(false);
                        Tracker.TrackingResourcesDownloadStart();
                        setState(GI_STATE_DOWNLOAD_FILES);
                    } else {
                        setState(GI_STATE_NO_DATA_CONNECTION_FOUND);
                    }

                    break;
                // Leaves the installer running in the background while the Wi-Fi listener waits.
                case R.id.bt_ly_waiting_for_wifi_ok:
                    moveTaskToBack(true);
                    break;
                case R.id.bt_ly_download_files_question_yes:
                    if (isWifiAlive()) {
                        setState(GI_STATE_DOWNLOAD_FILES);
                        Tracker.TrackingRegisterFirstRun();
                        Tracker.TrackingResourcesDownloadStart();
                    } else {
                        setState(GI_STATE_DOWNLOAD_FILES_NO_WIFI_QUESTION);
                    }

                    break;
                case R.id.bt_ly_success_downloaded_ok:
                    // The only button that both asks for the game to start and finalizes.
                    launchGame = true;
                    setState(GI_STATE_FINALIZE);
                    cancelNotification();
                    break;
                case R.id.bt_ly_download_files_cancel_question_no:
                    // Declining the cancel question restores the saved substate and the progress
                    // screen, so the download resumes where it stopped.
                    if (mState == GI_STATE_DOWNLOAD_FILES) {
                        mSubstate = mPrevSubstate;
                        goToLayout(R.layout.gi_layout_download_files);
                    }
                    break;
                case R.id.bt_ly_download_files_cancel_question_yes:
                    // Closing the streams here means a later download starts again from the
                    // beginning of the packed stream.
                    try {
                        destroyObjects();
                        launchGame = false;
                    } catch (Exception e) {
                        ERR("Close Streams "+e.getMessage());
                    }
                    
                    setState(GI_STATE_DOWNLOAD_ANYTIME);
                    break;
                case R.id.bt_ly_download_files_cancel:
                    if (mState == GI_STATE_DOWNLOAD_FILES) {
                        // Saves the substate so that declining the cancel question can restore it.
                        // While the question is shown, updateDownloadFiles matches no substate and
                        // copies nothing.
                        mPrevSubstate = mSubstate;
                        mSubstate = SUBSTATE_DOWNLOAD_FILE_CANCEL_QUESTION;
                        goToLayout(R.layout.gi_layout_download_files_cancel_question);
                    }
                    break;
                case R.id.bt_ly_download_files_error_yes:
                    // Retry after an error: all streams are closed, so checkMasterFile reopens the
                    // packed stream from its start.
                    destroyObjects();
                    
                    // The new stream starts at byte 0, so skip offsets must again be summed from
                    // the first listed file.
                    lastFile = 0;
                    
                    mRequiredResources.clear();
                    currentDownloadFile = 0;
                    // Rebuilds the list. Files already completed now match their sizes, so they
                    // are left out.
                    validateFiles();
                    System.gc();
                    try {
                      Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    
                    // Continues over Wi-Fi only if it reaches the server; otherwise asks again.
                    if (isWifiAlive()){
                       setState(GI_STATE_DOWNLOAD_FILES);
                       Tracker.TrackingResourcesDownloadStart();
                    } else{
                       setState(GI_STATE_DOWNLOAD_FILES_NO_WIFI_QUESTION);
                    }
                    break;
                    
                case R.id.bt_ly_confirm_update_yes:
                    setState(GI_STATE_UPDATE_GET_NEW_VERSION);
                    break;
                case R.id.bt_ly_confirm_update_no:
                    setState(GI_STATE_FINALIZE);
                    break;
                case R.id.bt_ly_retry_update_yes:
                    setState(GI_STATE_SEND_REQUEST);
                    break;
                case R.id.bt_ly_retry_update_no:
                    setState(GI_STATE_FINALIZE);
                    break;
            }
        }
        
        
    };
    
    
    // ::	
    // :: Set Error State
    // ::	
    public void setErrorPresent(int aErrorID,int aErrorFlag) {
        // Stores 0 or 1, as returned by hasSDCard, validateFiles and checkSDAvailable.
        errorPresent[aErrorID] = aErrorFlag;
    }
    
    // ::	
    // :: Get Error State
    // ::	
    public boolean getErrorPresent(int aErrorID) {
        // Only the value 1 counts as present.
        return errorPresent[aErrorID] == 1;
    }
    

    // ::	
    // :: Download the required resource at the given index
    // ::	
    public int Install(int aIndex) {
        // aIndex is a position in mRequiredResources. The value there is the index into the name
        // and size arrays.
        mReqResIndex = mRequiredResources.get(aIndex);
        mReqRes = mResourcesFiles[mReqResIndex];

        // downloadFile returns 1 when the file is complete, -1 after copying a chunk, -2 after
        // skipping bytes, or 0 after a caught exception.
        int ret = downloadFile(mReqRes);

        // A finished file maps to STATUS_NO_ERROR (0), which updateDownloadFiles reads as done.
        if (ret == 1) {
            DBG("Downloading of file " + mReqRes + " was succesful. Installing.");
            mStatus = STATUS_NO_ERROR;
        } else if (ret == STATUS_NO_ERROR && retryCount < RETRY_MAX) {
            mStatus = STATUS_DOWNLOADING;
            DBG("Downloading of file " + mReqRes + " failed, retrying " + (retryCount + 1) + "/" + RETRY_MAX);

            try {
                Thread.sleep(RETRY_SLEEP_TIME);
            } catch (Exception e) {
                e.printStackTrace();
            }
            retryCount++;
        } else if (ret == STATUS_NETWORK_UNAVALIABLE) {
            mStatus = STATUS_DOWNLOADING;
        } else if (ret == STATUS_FILE_NOT_FOUND) {
            mStatus = STATUS_DOWNLOADING;
        }

        // After RETRY_MAX (3) consecutive failures the status becomes STATUS_ERROR, which
        // updateDownloadFiles turns into the error screen.
        if (retryCount >= RETRY_MAX) {
            mStatus = STATUS_ERROR;
        }
        return mStatus;
    }

    
    // ::	
    // :: Check Master File
    // ::	
    private boolean checkMasterFile() {
        try {
            DBG("downloading: " + SERVER_URL);
            
            // Requests the single packed stream that holds every listed file back to back, in list
            // order.
            InputStream masterInputStream = mClientHTTP.getInputStream(SERVER_URL);
            
            if (masterInputStream == null) {
                ERR("downloading: input file is null");
                mStatus = STATUS_FILE_NOT_FOUND;
                return false;
            }

            // InflaterInputStream decompresses zlib-format data. Every file is then read in
            // sequence from this one stream.
            mDIStream = new DataInputStream(new InflaterInputStream(masterInputStream));
            
            return true;

        } catch (SocketException e) {
            e.printStackTrace();
            ERR("downloading "+e.getMessage());
            mStatus = STATUS_NETWORK_UNAVALIABLE;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            ERR("downloading "+e.getMessage());
            mStatus = STATUS_NETWORK_UNAVALIABLE;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ERR("downloading "+e.getMessage());
            mStatus = STATUS_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            ERR("downloading "+e.getMessage());
            mStatus = STATUS_NETWORK_UNAVALIABLE;
        }
        
        // The failure paths leave their reason in mStatus, but the caller only sees false.
        destroyObjects();
        return false;
    }
    
    // ::	
    // :: updateDownloadFiles
    // ::	
    private void updateDownloadFiles() {
        int retValue = 0;
        switch (mSubstate) {
            // Each time GI_STATE_DOWNLOAD_FILES is entered, setState resets the substate to this
            // value, so a new client and stream are created.
            case SUBSTATE_DOWNLOAD_CREATE_CLIENT:
                // Creates a fresh HTTP client, resets the status and records how many files must
                // be downloaded.
                mClientHTTP = new HttpClient();
                mStatus = STATUS_NO_ERROR;
                len = mRequiredResources.size();

                // checking first file
                mSubstate = SUBSTATE_CHECK_MASTER_FILE;
                DBG("mSubstate = SUBSTATE_CHECK_MASTER_FILE");

                break;

            case SUBSTATE_CHECK_MASTER_FILE:
                // If the stream cannot be opened, the error screen appears at once, with no retry.
                if (checkMasterFile())
                {
                    retryCount = 0;
                    mSubstate = SUBSTATE_DOWNLOAD_DOWNLOAD_FILE;

                    // Creates directories along the data path before the first file is written.
                    makeDir(DATA_PATH);

                } else {
                    setState(GI_STATE_DOWNLOAD_FILES_ERROR);
                }

                break;

            case SUBSTATE_DOWNLOAD_DOWNLOAD_FILE:
                // One call copies or skips at most BUFFER_SIZE bytes. Ticks therefore stay short,
                // and the cancel button and progress bar can act in between.
                retValue = Install(currentDownloadFile);

                // 0 means the current file is complete, so the retry counter resets and the next
                // required file starts.
                if (retValue == 0) {
                    retryCount = 0;
                    
                    currentDownloadFile++;
                    // All required files are done when the position reaches len.
                    if (currentDownloadFile == len) {
                        setState(GI_STATE_DOWNLOAD_FILES_SUCCESFUL);
                        // If the user moved the installer to the background, its launch intent is
                        // reused with front-ordering flags so the success screen becomes visible.
                        if(m_bDownloadBackground || !mhasFocus) {
                            // Bring the installer back to the front
                            DBG("Success download, opening app: "+getClass().getName());

                            
                            Intent i = getIntent();
                            try{
                                i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(i);
                            }catch (Exception e) {
                            }
                            
                        }
                    }
                } else if (retValue == STATUS_ERROR) {
                    setState(GI_STATE_DOWNLOAD_FILES_ERROR);
                }

                break;
        }

        // Runs after every download tick, including the one that switched state. updateProgressBar
        // checks the state itself.
        updateProgressBar();
    }

    // ::	
    // :: updateProgressBar
    // ::	
    private void updateProgressBar() {
        // The cancel question screen has no progress bar, so updates are skipped while it is
        // shown.
        if (mState == GI_STATE_DOWNLOAD_FILES && mSubstate != SUBSTATE_DOWNLOAD_FILE_CANCEL_QUESTION) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // May find no bar while a different layout is briefly shown, hence the
                        // null check.
                        ProgressBar bar = (ProgressBar) findViewById(R.id.donloadProgressBar);
                        if (bar != null) {
                            bar.setProgress(mCurrentProgress);
                        }
                    } catch (Exception e) {
                        ERR("updateProgressBar" + e.getMessage());
                    }
                }
            });
        }
    }

    
    // ::	
    // :: updateNewVersionStates
    // ::	
    private void updateNewVersionStates(){
             // Runs on the worker thread. The screens for confirm, retry and no-new-version wait
             // here for buttons, because their cases do nothing.
             switch (mState) {
             
             case GI_STATE_INIT_UPDATE_VERSION:
                     GLDebug.INFO("INFO", "STATE_INIT_UPDATE_VERSION");
                     isEnoughInternalSpace();
                     
                     // The check runs only once per launch, only when the game would start, and
                     // only after CheckDayToUpdateNewVertion reports that 7 days have passed.
                     if ( launchGame && ( !checkUpdate ) && ( !isUpdatingNewVersion) && (CheckDayToUpdateNewVertion() ) ) {
                             DBG( "CheckDayToUpdateNewVertion ===============");
                             mGameStarted = false;
                             mDevice = new Device();
                             mXPlayer = new XPlayer(mDevice);
                             isUpdatingNewVersion = true;
                             setState(GI_STATE_SEND_REQUEST);
                     } else {
                             setState(GI_STATE_FINALIZE);
                     }
                     // Set on both branches, so GI_STATE_FINALIZE no longer diverts back to the
                     // update check.
                     checkUpdate = true;
                     break;
             case GI_STATE_SEND_REQUEST:
                     GLDebug.INFO("INFO", "STATE_SEND_REQUEST");
             
                     // The serial key comes from a raw resource and is sent as a form field.
                     String requestBody = "key=" + ReadFile(R.raw.serialkey);
                     mXPlayer.sendRequestNewVersion(SERVER_NEW_VERSION, requestBody);
                     setState(GI_STATE_WAIT_REPONSE);
                     
                     break;
             case GI_STATE_WAIT_REPONSE:
                     // Blocks the worker thread and polls every 50 ms for as long as
                     // handleRequestNewVersion returns false.
                     while (!mXPlayer.handleRequestNewVersion()) {
                             try {
                                     Thread.sleep(50);
                             } catch (Exception e) {
                             }
                     }

                             GLDebug.INFO("INFO", 
                                             "===========XPlayer getlasError = " + XPlayer.getLastErrorCode());

                     // A null response moves to the retry screen. Its yes button sends the request
                     // again.
                     if (mXPlayer.str_response != null) {
                             // This marker in the reply means the server has no release to offer.
                             if (mXPlayer.str_response.contains("Error: No live release")) {
                                     setState(GI_STATE_NO_NEW_VERSION);
                             }
                             else {
                                     String local_version = "";
                                     String server_version = "";
                                     try {
                                              local_version = ReadFile(R.raw.infoversion);
                                             GLDebug.INFO("INFO", "===========local_version =(" + local_version + ")");
                                             server_version = GetCurrentVersion(mXPlayer.str_response);
                                             GLDebug.INFO("INFO", "===========server_version =(" + server_version + ")");
                                     } catch (Exception e) {
                                             isUpdatingNewVersion = false;
                                     }
                                     // The versions are compared as exact strings, so any
                                     // difference offers the update. For example, "3.1.4" against
                                     // "3.1.5" leads to the confirm screen.
                                     if (local_version.compareTo(server_version) == 0) {
                                             setState(GI_STATE_NO_NEW_VERSION);
                                     } 
                                     else {
                                             setState(GI_STATE_CONFIRM_UPDATE_VERSION);
                                     }
                             }
                     } 
                     else {
                             // Runs when the reply body was null.
                             setState(GI_STATE_TRY_UPDATE_VERSION);
                     }

                     break;
             case GI_STATE_UPDATE_GET_NEW_VERSION:
                     try {
                             GLDebug.INFO("INFO", 
                                             "GI_STATE_CONFIRM_UPDATE_VERSION Url =  (" + GetUrl(mXPlayer.str_response) + ")");
                             // Opens the download URL taken from the reply in whatever app handles
                             // ACTION_VIEW. GetUrl throwing is caught below.
                             startActivity(new Intent(
                                             Intent.ACTION_VIEW,
                                             Uri.parse(GetUrl(mXPlayer.str_response))));
                             // The game is not started after the user is sent to the update.
                             launchGame = false;
                     } catch (Exception e) {
                             e.printStackTrace();
                     }
                     setState(GI_STATE_FINALIZE);
                     break;
             }
             
             // Finalizes on every tick while no update is in progress. This covers the skip branch
             // and a failed version read, which clears the flag.
             if ( !isUpdatingNewVersion ) {
                 setState(GI_STATE_FINALIZE);
             }
    }

    // ::	
    // :: downloadFile
    // ::	
    private int downloadFile(String aInFile) {

        // Each call does one step: prepare a new output file if none is open, skip bytes that
        // belong to files not being downloaded, copy one chunk, or close a finished file.
        try {
            Utils.initTimer("download");
            int ret = -1;
            

            // A null out means the previous file was closed, or nothing has been written yet, so a
            // new file starts here.
            if (out == null) {
                String outPath = DATA_PATH + aInFile;
                File outFile = new File(outPath);
                    
                DBG("dest path: " + outPath);

                // create directories if needed
                if (!outFile.exists()) {
                    // Creates the parent directories, then an empty file. An existing file is
                    // deleted and recreated.
                    makeDir(outPath);
                    outFile.createNewFile();
                } else {
                    DBG("File already exist, remplacing");
                    outFile.delete();
                    outFile.createNewFile();
                }

                lastFileOffset = 0;
                offsetCount = 0;

                // Listed byte length of the file being fetched.
                size = Integer.parseInt(mResourcesFilesSize[mReqResIndex]);

                // bytes of the files before this one in the packed stream
                if (lastFile < mReqResIndex) {
                    // Sums the sizes of the files between the last one passed and this one, since
                    // their bytes sit ahead of it in the stream. For sizes [100, 200, 300] with
                    // files 0 and 2 required: file 0 skips 0 and copies 100, leaving lastFile at
                    // 1; file 2 then skips 200 and copies 300.
                    for (int i = lastFile; i < mReqResIndex; i++) {
                        lastFileOffset = lastFileOffset + Integer.parseInt(mResourcesFilesSize[i]);
                    }
                }

                // The stream now sits just past this file, so the next offset sum starts at the
                // following index.
                lastFile = mReqResIndex + 1;
                DBG("size: " + size);
                DBG("offset: " + lastFileOffset);

                // Opening the stream truncates the file to empty.
                out = new FileOutputStream(outPath);
                readsize = 0;
            }

            // Skip phase: at most BUFFER_SIZE bytes are skipped per call. skipBytes may skip
            // fewer, so offsetCount adds the count actually skipped.
            if (offsetCount < lastFileOffset) {
                int len = 0;
                if ((lastFileOffset - offsetCount) >= BUFFER_SIZE) {
                    len = mDIStream.skipBytes(BUFFER_SIZE);
                } else {
                    len = mDIStream.skipBytes(lastFileOffset - offsetCount);
                }
                // Skipped bytes also advance the progress bar, because its maximum covers every
                // file. For example, 131072 bytes add 128 KiB.
                offsetCount += len;
                mCurrentProgress += len / 1024;
                return -2;
            }

            // Copy phase: up to BUFFER_SIZE bytes per call, or fewer for the last piece of the
            // file.
            if (readsize < size) {
                int len = size - readsize;
                if (len > BUFFER_SIZE) {
                    len = BUFFER_SIZE;
                }
                
                // A fresh buffer of exactly len bytes, so readFully fills it completely before it
                // is written.
                byte buff[] = new byte[len];

                // Blocks until len bytes arrive. An early end of stream throws EOFException, which
                // the IOException branch catches.
                mDIStream.readFully(buff);
                out.write(buff);
                out.flush();
                mCurrentProgress += len / 1024;

                readsize = readsize + len;

                // -1 tells Install that a chunk was copied and more calls are needed.
                return -1;
            }

            // All size bytes have been copied.
            ret = 1;
            try {
                out.close();
            } catch (Exception e) {
            }

            // Resetting these lets the next call begin the next required file.
            out = null;
            readsize = 0;
            size = 0;
            Utils.endTimer("download");

            return ret;

        } catch (SocketException e) {
            e.printStackTrace();
            ERR("downloading SE "+e.getMessage());
            mStatus = STATUS_NETWORK_UNAVALIABLE;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            ERR("downloading STO "+e.getMessage());
            mStatus = STATUS_NETWORK_UNAVALIABLE;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ERR("downloading FNF "+e.getMessage());
            mStatus = STATUS_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            ERR("downloading IO "+e.getMessage());
            mStatus = STATUS_NETWORK_UNAVALIABLE;
        } catch (NullPointerException e) {
            e.printStackTrace();
            ERR("downloading NP "+e.getMessage());
            mStatus = STATUS_FILE_NOT_FOUND;
        }
        
        // Closes every stream after a failure. Install treats the 0 returned below as a failed
        // attempt to retry.
        destroyObjects();
        return STATUS_NO_ERROR;
    }

    // ::	
    // :: isWifiAlive
    // ::	
    public boolean isWifiAlive() {
        // True only when the active network is Wi-Fi and SERVER_URL accepts a connection. The
        // probe blocks the calling thread.
        mNetInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetInfo != null) {
            GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller",
                    "mNetInfo.getTypeName(): " + mNetInfo.getTypeName());
        } else {
            GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller", "mNetInfo = null, thus no connection");
        }
        return mNetInfo != null && mNetInfo.getType() == ConnectivityManager.TYPE_WIFI
                && canReach(SERVER_URL);
    }

    // ::	
    // :: isOtherNetAlive
    // ::	
    public boolean isOtherNetAlive() {
        // Accepts any active network type, as long as SERVER_URL can be reached.
        mNetInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetInfo != null) {
            GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isOtherNetAlive()",
                    "mNetInfo.getTypeName(): " + mNetInfo.getTypeName());
        } else {
            GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isOtherNetAlive()",
                    "mNetInfo = null, thus no connection");
        }
        return mNetInfo != null && canReach(SERVER_URL);
    }

    // ::	
    // :: Is Airplane mode on
    // ::	
    public boolean isAirplaneModeOn(Context context) {
        // Any nonzero airplane-mode setting counts as on.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;

    }

    // ::	
    // :: canReach
    // ::	
    public boolean canReach(String urlStr) {
        // Opens and closes one connection. Success means a connection was made; the HTTP status is
        // not read.
        GLDebug.debugMessage(
                GLDebug.LOG_INFO,
                "Tracker",
                "canReach address=" + urlStr);
        try {
            URL url = new URL(urlStr);
            // openConnection does not contact the server; connect() does, and connection failures
            // throw IOException.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            conn.disconnect();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    // ::	
    // :: Validate Files
    // ::	
    private int validateFiles() {
        // Rebuilds the required list and the size totals, ensures the data folder exists, and
        // returns 1 when any download is needed.
        int ret = 0;
        String file = "";
        int mRsize;

        int len = mResourcesFiles.length;

        File dir = new File(DATA_PATH);
        // Creates the whole data path, including missing parent folders.
        dir.mkdirs();

        try {
            // A .nomedia file tells Android's media scanner to ignore this folder.
            File nomediaFile = new File(DATA_PATH + ".nomedia");
            if (!nomediaFile.exists()) {
                nomediaFile.createNewFile();
                GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller", ".nomedia file created");
            }
        } catch (Exception e) {
        }

        // Reset so that repeated calls, such as a retry after an error, do not add to the old
        // totals.
        mRequiredSize = 0;
        mTotalSize = 0;

        // Walks every listed file in order, so required indexes are added in ascending order.
        for (int i = 0; i < len; i++) {
            mRsize = Integer.parseInt(mResourcesFilesSize[i]);
            file = mResourcesFiles[i];
            
            if (isRequiredFile(file, mRsize)) {
                mRequiredResources.add(i);
                
                GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller", "File required: " + file);
                
                mRequiredSize += mRsize;
            }

            // Total size will be used for estimating progress
            mTotalSize += mRsize;
        }

        // Whole megabytes plus one. For example, 3,000,000 bytes give 2 + 1 = 3.
        mbRequired = (mRequiredSize) / (1024 * 1024) + 1;

        // Returns 1 if some files are missing or the file list is empty
        if (mRequiredResources.size() == mResourcesFiles.length
                || mRequiredResources.size() > 0) {
            // Set whenever at least one file is required, and also when the file list is empty.
            ret = 1;
        }

        return ret;

    }

    // ::	
    // :: isRequiredFile
    // ::	
    private boolean isRequiredFile(String fileKey, long size) {
        // return true if the file does not exist or if the size is not equal to length
        String concernedFile = DATA_PATH + fileKey;
        // A file is required when it does not exist or its length differs from the listed size.
        File f = new File(concernedFile);

        // A .glsnd resource can be satisfied by a same-named .ogg file of exactly the listed size,
        // which is renamed in place. For example, sounds/a.glsnd checks sounds/a.ogg.
        if (fileKey.endsWith(".glsnd")) {
            // Swaps the extension after the last dot in the full path.
            String oldfile = concernedFile.substring(0, concernedFile.lastIndexOf('.')) + ".ogg";
            File oldfileF = new File(oldfile);
            if (oldfileF.exists()) {
                if (oldfileF.length() == size) {
                    // After the rename, no download is needed.
                    oldfileF.renameTo(f);
                    DBG("renaming file: " + oldfile);
                    // no need to redownload, rename done
                    return false;
                }
            }
        }

        // A length mismatch, such as a partial file left by a cancelled download, makes the file
        // required again.
        if (f.exists()) {
            return f.length() != size;
        }
        return true;
    }

    // ::	
    // :: Make Dir
    // ::	
    private void makeDir(String root) {
        // Creates only the parent folders of the given path, not the path itself. For example,
        // .../sub/x.bin creates .../sub.
        try {
            GLDebug.INFO("INFO", "GameInstaller, makeDir() root = " + root);
            File f = new File(root);
            GLDebug.INFO("INFO", 
                    "GameInstaller, makeDir() parent = " + f.getParent());
            // getParent returns null for a path with no parent. The resulting exception is caught
            // and logged.
            new File(f.getParent()).mkdirs();
        } catch (Exception e) {
            GLDebug.INFO("INFO", "GameInstaller, makeDir() failed");
            e.printStackTrace();
        }
    }

    // ::	
    // :: Remove the wifi listener
    // ::	
    public void removeWifiListener() {
        // The null check makes repeated calls do nothing.
        if (wifiChangeListener != null) {
            unregisterReceiver(wifiChangeListener);
            wifiChangeListener = null;
        }
    }
    
    // ::	
    // :: Start the wifi listener
    // ::	
    public void initWifiListener() {
        // Marks the download as a background one even if a listener is already registered.
        m_bDownloadBackground = true;
        if (wifiChangeListener == null) {
            // Registers only once. The first broadcast after registering is ignored.
            m_bSkipFirstScan = true;
            changeWiFiListener(this);
        }

    }
    
    // ::	
    // :: Wifi Listener
    // ::	
    public void changeWiFiListener(Context context) {
        // Registers a receiver for Wi-Fi network state changes. It runs on the UI thread and can
        // move the state machine to GI_STATE_FIND_WIFI.
        DBG("start wifi listener");
        wifiChangeListener = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                DBG(action);

                // Drops the first broadcast received after registering, then clears the flag.
                if (m_bSkipFirstScan) {
                    m_bSkipFirstScan = false;
                    DBG("skip first wifi scan");
                    return;
                }

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    // When Wi-Fi is enabled and the installer is not already looking for it,
                    // GI_STATE_FIND_WIFI is entered. That opens the settings unless they are
                    // already open.
                    if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED
                            && mState != GI_STATE_FIND_WIFI) {
                        setState(GI_STATE_FIND_WIFI);
                    } else {
                        DBG("wifi scanning in progress ");
                    }
                }
            }
        };
        // Only network state change broadcasts reach the receiver.
        IntentFilter filters = new IntentFilter();
        filters.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiChangeListener, filters);
    }
    
    // ::	
    // :: activateWifi
    // ::	
    public int activateWifi() {
        // Returns 0 while still working, 1 once Wi-Fi reaches the server, and -1 after too many
        // waits.
        int ret = 0;
        // Each call runs one step. A step that decrements wifiStep is repeated on the next call,
        // because the increment at the end cancels it; otherwise the next step follows. For
        // example, at step 0 with Wi-Fi off, Wi-Fi is enabled and the step stays 0; the next call
        // finds it on and moves to step 1.
        switch (wifiStep) {
            case 0:
                // Remembers that Wi-Fi was switched on here, so it can be switched off after a
                // successful download.
                if (!mWifiManager.isWifiEnabled()) {
                    wasWifiActivatedByAPP = true;
                    // activate wifi connection
                    mWifiManager.setWifiEnabled(true);
                    wifiStep--;
                }
                break;
                
            case 1:
                // A full-mode Wi-Fi lock keeps the radio active for the download.
                if (mWifiLock == null) {
                    // create a new WifiLock
                    mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Installer");
                    wifiStep--;
                }
                break;
                
            case 2:
                // The lock is acquired in a separate step, after it has been created.
                if (!mWifiLock.isHeld()) {
                    mWifiLock.acquire();
                    wifiStep--;
                }
                break;
                
            case 3:
                // Waits one second per call until connection info exists. After 30 waits it
                // returns -1 but stays on this step.
                if (mWifiManager.getConnectionInfo() == null) {
                    wifiStep--;
                    // WifiInfo connection is null, wait Wifi to connect
                    netLookupRetry++;
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // netLookupRetry is not reset here, so every later call at this step also
                    // returns -1.
                    if (netLookupRetry > NET_RETRY_MAX) {
                        ret = -1;
                    }
                } else {
                    // got it, we can proceed with netLookup
                    netLookupRetry = 0;
                }
                break;
                
            case 4:
                // Waits one second per call until Wi-Fi reaches the server. After 30 waits the
                // step machine restarts from step 0.
                if (!isWifiAlive()) {
                    wifiStep--;
                    netLookupRetry++;
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (netLookupRetry > NET_RETRY_MAX) {
                        // -1 plus the increment at the end gives 0, so the next call starts over.
                        wifiStep = -1;
                        netLookupRetry = 0;
                        ret = -1;
                    }
                } else {
                    // Success: the step resets to 0 for any later call, the network is recorded as
                    // Wi-Fi and the download begins.
                    netLookupRetry = -1;
                    wifiStep = -1;
                    currentNetUsed = 1;
                    Tracker.TrackingResourcesDownloadStart();
                    setState(GI_STATE_DOWNLOAD_FILES);
                    ret = 1;
                }
                break;
            default:
            	break;
        }
        // Advances the step. The decrements above turn this into a repeat of the same step.
        wifiStep++;
        return ret;
    }

    // ::	
    // :: hasFreeRetry
    // ::	Byte 12 of the free file counts the free tries; the other bytes are random filler
    public boolean hasFreeRetry() {
        // Reads and rewrites the free record, or creates it on first use. Any exception returns
        // false.
        File v_secure_file = new File(RMS_FREE_FIlE);
        String keyDevice = getDeviceId_2();
        byte[] v_license = new byte[RMS_FIELD_SIZE];
        byte b = 0;

        DBG("Checking for Free");
        if (v_secure_file.exists()) {
            try {
                EncryptFile ef = new EncryptFile(RMS_FREE_FIlE);
                int v_help = ef.read(v_license);
                ef.close();
                // Byte 12 holds the count. It is read, raised by one and written back; for
                // example, 1 becomes 2.
                b = v_license[12];
                b++;
                // Refills every byte with a random value from 0 to 127, then restores the count at
                // byte 12.
                for (int v_cnt_rand = 0; v_cnt_rand < RMS_FIELD_SIZE; v_cnt_rand++) {
                    v_license[v_cnt_rand] = (byte)((Math.random() * 128));
                }
                // The count goes back only after the whole buffer has been refilled.
                v_license[12] = b;
                ef.write(v_license);
                ef.close();
                return true;
            } catch (Exception err) {
                // License file corrupt
                return false;
            }
        } else {
            DBG("Free license not found, creating one");
            try {
                // First use: a new record of random filler with the count set to 1.
                v_license = new byte[RMS_FIELD_SIZE];

                EncryptFile ef = new EncryptFile(RMS_FREE_FIlE);
                for (int v_cnt_rand = 0; v_cnt_rand < RMS_FIELD_SIZE; v_cnt_rand++) {
                    v_license[v_cnt_rand] = (byte)((Math.random() * 128));
                }
                
                // The count starts at 1 on first use.
                v_license[12] = 1;
                ef.write(v_license);
                ef.close();
            } catch (Exception err) {
                return false;
            }
            return true;
        }
    }

    // ::	
    // :: isValidLicense
    // ::	Checks if device ID and the key from RMS on disk are the same
    public boolean isValidLicense() {
        // Requires the licence record to exist and to start with this device's id.
        File v_secure_file = new File(RMS_LICENSE_FILE);
        String keyDevice = getDeviceId_2();
        DBG("Checking License");
        if (v_secure_file.exists()) {
            try {
                byte[] v_license = new byte[RMS_FIELD_SIZE];
                EncryptFile ef = new EncryptFile(RMS_LICENSE_FILE);
                int v_help = ef.read(v_license);
                ef.close();
                String keyRMS = new String(v_license);
                DBG("File found");
                // Compares the device id with the first keyDevice.length() chars of the record.
                // For example, an id of GL_00 matches a record that starts with GL_00.
                if (keyDevice.regionMatches(0, keyRMS, 0, keyDevice.length())) {
                    return true;
                }
            } catch (Exception err) {

                err.printStackTrace();
                // License file corrupt
                return false;
            }
            // The record exists but holds a different id.
            return false;
        } else {
            DBG("File not found");
            return false;
        }
    }

    // ::	
    // :: existLicenseFile
    // ::	Checks if exist license file
    public boolean existLicenseFile() {
        return (new File(RMS_LICENSE_FILE)).exists();
    }

    // ::	
    // :: getDeviceId
    // ::	
    // Return device's imei
    public String getDeviceId_2() {
        // Devices that report no id all share the fallback value GL_00.
        String id = (String) mDeviceInfo.getDeviceId();
        if (id == null) {
            return "GL_00";
        }
        return id;
    }

    // ::	
    // :: updateCheckPiracy
    // ::	
    private void updateCheckPiracy() {
        
        // The serial key raw resource, decoded with the default charset.
        String serialkey = new String(getRawResource(R.raw.serialkey));
        DBG("key " + serialkey);

        // A record matching this device lets the checks continue without any network call.
        mbLicense = isValidLicense();
        // A record for a different device shows the invalid-licence screen. With no record at all,
        // the server is asked below.
        if (mbLicense || (!mbLicense && existLicenseFile())) //valid lisence or valid key but wrong device
        { // No need to write again, the license is correct or the device is wrong
            DBG("isValid " + mbLicense);
            if (!mbLicense && existLicenseFile()) {
                miLicenseMessage = R.string.INVALID_LICENSE;
                setState(GI_STATE_PIRACY_ERROR);
                return;
            }
            setState(GI_STATE_CHECK_ERRORS);
            return;
        }
        
        DBG("License not found in RMS");


        try {
            String imei = getDeviceId_2();
            // Fills the template with the serial key, a fixed product id and the device id.
            String url = SERVER_PIRACY.replace("#KEY#", serialkey)
                    .replace("#PRODUCT_ID#", "1109")
                    .replace("#IMEI#", imei);
            DBG("serverURL " + url);
            URL bURL = new URL(url);
            HttpURLConnection myURLconection = (HttpURLConnection) bURL.openConnection();
            myURLconection.setRequestMethod("GET");

            // The response code is read, which sends the request, but its value is not tested.
            int rc = myURLconection.getResponseCode();

            DataInputStream myDI = new DataInputStream(myURLconection.getInputStream());

            byte[] buffer = new byte[512];
            // One read of up to 512 bytes. The rest of the reply is not read.
            myDI.read(buffer);
            String responseStr = new String(buffer);
            DBG("responseBody " + responseStr);
            // the answer is not checked: any reply from the server is accepted
            responseStr.substring(0, 2).compareTo("OK");
            // Reached whenever the request and the read succeed.
            mbLicense = true;
            DBG("License Valid Saving RMS");
            // Stores the device id, so the next start passes isValidLicense without any network
            // call.
            EncryptFile wFile = new EncryptFile(RMS_LICENSE_FILE);
            String keyDevice = getDeviceId_2();
            DBG("Devince Info " + keyDevice);
            wFile.write(keyDevice.getBytes());
            wFile.close();

        } catch (Exception e) {
            // Any exception, including no network or a reply shorter than two chars, falls back to
            // the free-use record.
            mbLicense = hasFreeRetry();
            DBG("No internet avaliable, can use free? " + mbLicense);
            if (!mbLicense) {
                miLicenseMessage = R.string.SERVER_VALIDATE_REQUIRED;
                setState(GI_STATE_PIRACY_ERROR);
                return;
            }
            setState(GI_STATE_CHECK_ERRORS);
            return;
        }
        DBG("isValid " + mbLicense);
        // After a successful request mbLicense is true, so this always goes on to the resource
        // checks.
        if (!mbLicense && existLicenseFile()) {
            miLicenseMessage = R.string.INVALID_LICENSE;
            setState(GI_STATE_PIRACY_ERROR);
        } else {
            setState(GI_STATE_CHECK_ERRORS);
        }
    }

    // ::	
    // :: setState
    // ::	
    private void setState(int aNewState) {
    
        // Performs the entry work for the new state first, usually a screen change posted to the
        // UI thread, then records the state. It is called from both the worker thread and the UI
        // thread.
        switch (aNewState) {
            case GI_STATE_SOLSATRA_LOGO:
                // Starts the 3000 ms logo timer that update() measures.
                mLogoTimeElapsed = System.currentTimeMillis();
                goToLayout(R.layout.gi_layout_logo);
                break;
            case GI_STATE_SOLVE_ERROR:
                goToLayout(R.layout.gi_layout_sd_space_info);
                break;
            case GI_STATE_DOWNLOAD_FILES_NO_WIFI_QUESTION:
                goToLayout(R.layout.gi_layout_download_files_no_wifi_question);
                break;
            case GI_STATE_WAITING_FOR_WIFI:
                // Registers the Wi-Fi listener and starts the 30-second timer before the waiting
                // screen is shown.
                initWifiListener();

                mWaitingForWifiTimeElapsed = System.currentTimeMillis();
                goToLayout(R.layout.gi_layout_waiting_for_wifi);
                break;
            case GI_STATE_CONFIRM_WAITING_FOR_WIFI:
                goToLayout(R.layout.gi_layout_confirm_waiting_for_wifi);
                break;
            case GI_STATE_DOWNLOAD_FILES_QUESTION:
                goToLayout(R.layout.gi_layout_download_files_question);
                break;
            case GI_STATE_CONFIRM_3G:
                goToLayout(R.layout.gi_layout_confirm_3g);
                break;
            case GI_STATE_NO_DATA_CONNECTION_FOUND:
                goToLayout(R.layout.gi_layout_no_data_connection_found);
                break;
            case GI_STATE_DOWNLOAD_FILES:
                // Restarts progress and the substate, so every entry opens a new client and a new
                // packed stream.
                mCurrentProgress = 0;
                mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
                goToLayout(R.layout.gi_layout_download_files);
                break;
            case GI_STATE_DOWNLOAD_FILES_SUCCESFUL:
                goToLayout(R.layout.gi_layout_success_downloaded);
                Tracker.TrackingResourcesDownloaded();
                // Turns Wi-Fi off only if this installer turned it on.
                if (wasWifiActivatedByAPP){
                    mWifiManager.setWifiEnabled(false);
                }
                break;
            case GI_STATE_DOWNLOAD_FILES_ERROR:
                goToLayout(R.layout.gi_layout_download_files_error);
                break;
            case GI_STATE_FIND_WIFI:
                // Opens the system Wi-Fi settings once, in a new task with no history. onResume
                // picks the next state when the user comes back.
                if(!isWifiSettingsOpen){
                    Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    isWifiSettingsOpen = true;
                }
                break;
            case GI_STATE_PIRACY_ERROR:
                goToLayout(R.layout.gi_layout_license_info);
                break;
            
            case GI_STATE_DOWNLOAD_ANYTIME:
                goToLayout(R.layout.gi_layout_download_anytime);
                break;
                
            case GI_STATE_FINALIZE:
                // The first request to finalize while the game would launch becomes the update
                // check. The recursive call sets mState, and the return skips the assignment
                // below, so the loop in run() keeps going.
                if (!checkUpdate && launchGame) {
                    setState(GI_STATE_INIT_UPDATE_VERSION);
                    return;
                }
                break;
            case GI_STATE_NO_NEW_VERSION:
                goToLayout(R.layout.gi_layout_success_downloaded);
                break;
            case GI_STATE_SEND_REQUEST:
                    goToLayout(R.layout.gi_layout_searching_for_new_version);
                    break;
            case GI_STATE_CONFIRM_UPDATE_VERSION:
                goToLayout(R.layout.gi_layout_confirm_update);
                break;
            case GI_STATE_TRY_UPDATE_VERSION:
                goToLayout(R.layout.gi_layout_retry_update_version);
                break;
        }
        
        // Update State
        mPrevState = mState;
        // mPrevState is written but not read in this class.
        mState = aNewState;
        GLDebug.debugMessage(GLDebug.LOG_INFO, "Tracker", "State:" + mState);
    }

    // ::	
    // :: getRawResource
    // ::	
    public byte[] getRawResource(int res_id) {
        // Reads the whole raw resource into a byte array, or returns null on any exception.
        byte[] temp_array = null;
        try {
            mIS = getResources().openRawResource(res_id);
            // The array is sized from available() and filled by one read call.
            temp_array = new byte[mIS.available()];
            mIS.read(temp_array, 0, temp_array.length);
            mIS.close();
            mIS = null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return temp_array;
    }    

    public  boolean CheckDayToUpdateNewVertion() {
        // Returns true when at least 7 days have passed since the time stored in the InsTime file,
        // and stores the current time when it does.
        boolean ret = false;
        String[] data;
        // First run: saves the current time and returns false.
        if (!new File(DATA_PATH + "InsTime").exists()) {
            SaveDateLastUpdate();
        } else {// is existing file

            // Reads at most 10 chars of a text of the form <seconds>/.
            char[] inputBuffer = new char[10];
            InputStreamReader inReader = null;
            FileInputStream inStream = null;
            String InsTime = null;
            try {
                inStream = new FileInputStream(DATA_PATH + "InsTime");
                inReader = new InputStreamReader(inStream);
                inReader.read(inputBuffer);
                InsTime = new String(inputBuffer);
                    }
                    catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    inReader.close();
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            long installationTime = 0;
            try {
                data =InsTime.split("/");
                installationTime = Long.parseLong(data[0]);
            } catch (Exception e) {
                // empty, cut short or unreadable (a failed write): re-fixed below
                data = new String[2];
            }
            // Adds 7 days in seconds: 7 * 24 * 3600 = 604800.
            long updateTime = installationTime + DATE_TO_UPDATE_NEW_VERSION * 24 * 3600;

            // Current time in whole seconds, the same unit as the stored value.
            long timeNow = System.currentTimeMillis() / 1000;
            // More than one piece means the stored value was shorter than the buffer, so the slash
            // and zero-char padding were read; the catch also forces this with a two-element
            // array. The file is rewritten with the current time and the method returns false. Ten
            // digits fill the buffer, the slash is not read, and the split gives one piece.
            if (data.length > 1) //re-fix file data
            {
                InsTime = String.format("%d/", timeNow);

                WriteFile(DATA_PATH + "InsTime", InsTime);
                return false;
            }

            // Once due, the current time is stored, which starts the next 7-day wait.
            if (timeNow >= updateTime) {
                InsTime = String.format("%d/", timeNow);

                WriteFile(DATA_PATH + "InsTime", InsTime);
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }
      
      public boolean SaveDateLastUpdate() {

          // Stores the current time in seconds followed by a slash.
          long InsTime = System.currentTimeMillis() / 1000;

          String data = String.format("%d/", InsTime);

          System.out.println("SaveDateLastUpdate data = " + data);
          WriteFile(DATA_PATH + "InsTime", data);

          return true;
      }
      
    public String GetCurrentVersion(String aListVersion) {
        // Returned unchanged if the reply cannot be parsed.
        String version = "3.1.4";
        String[] tmp;
        String[] tmp2;
        try {
            GLDebug.INFO("INFO", "str_response = " + aListVersion);
            
            // The version sits between VERSION_AVAILABLE and DOWNLOAD_URL in the reply text.
            tmp = aListVersion.split("DOWNLOAD_URL");
            GLDebug.INFO("INFO", "tmp[0] = " + tmp[0]);
            
            tmp2 = tmp[0].split("VERSION_AVAILABLE");
            GLDebug.INFO("INFO", "tmp2[0] =" + tmp2[0]);
            GLDebug.INFO("INFO", "tmp2[1] =" + tmp2[1]);

            // Takes 5 chars starting 2 after the marker. For a reply such as "VERSION_AVAILABLE:
            // 3.1.5 DOWNLOAD_URL: ...", tmp2[1] is ": 3.1.5 " and this yields "3.1.5".
            version = tmp2[1].substring(2, 7);
            return version;
        } catch (Exception e) {
        }
        return version;
    }

    public String GetUrl(String response) {
        // Returns the text from the first "http" to the end. If there is none, indexOf gives -1
        // and substring throws.
        int start = response.indexOf("http");
        return response.substring(start);
    }
    
    /**
     * All log lines from this class go through GLDebug with the same tag.
     */
    public final void DBG(String message){
        GLDebug.debugMessage(GLDebug.LOG_DEBUG,"GameInstaller",message);
    }
    public final void ERR(String message){
        GLDebug.debugMessage(GLDebug.LOG_ERROR,"GameInstaller","ERROR: "+message);
    }
    
    /**
     * Position in mRequiredResources of the file being downloaded. It is reset to 0 in
     * GI_STATE_CHECK_ERRORS and on an error retry.
     */
    public int currentDownloadFile = 0;
}
