/*
 * Thin wrappers over android.util.Log: four methods with a fixed level, and debugMessage, which
 * picks the Log call from one of the LOG_ constants.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils;

import android.util.Log;

public class GLDebug
{
  public static final boolean DEBUG = true;
  /**
   * These level numbers belong to this class and differ from android.util.Log's priority
   * constants, so debugMessage must be given these.
   */
  public static final int LOG_DEBUG = 0;
  public static final int LOG_ERROR = 3;
  public static final int LOG_INFO = 1;
  public static final int LOG_VERBOSE = 4;
  public static final int LOG_WARN = 2;

  public static void DBG(String tag, String message)
  {
    Log.d(tag, message);
  }

  public static void ERR(String tag, String message)
  {
    Log.e(tag, message);
  }

  public static void INFO(String tag, String message)
  {
    Log.i(tag, message);
  }

  public static void WARN(String tag, String message)
  {
    Log.w(tag, message);
  }

  public static void debugMessage(int level, String tag, String message)
  {
    switch (level)
    {
    case LOG_DEBUG:
      Log.d(tag, message);
      break;
    case LOG_INFO:
      Log.i(tag, message);
      break;
    case LOG_WARN:
      Log.w(tag, message);
      break;
    case LOG_ERROR:
      Log.e(tag, message);
      break;
    case LOG_VERBOSE:
      Log.v(tag, message);
      break;
    // Any other level is dropped without logging.
    default:
      break;
    }
  }
}
