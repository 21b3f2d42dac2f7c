package com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectionTimer extends TimerTask
{
  private static Timer timer;

  public static void start(long delay)
  {
    timer = new Timer();
    timer.schedule(new ConnectionTimer(), delay);
  }

  public static void stop()
  {
    timer.cancel();
  }

  // Fires when the connection takes too long: aborts the pending request and flags it as failed.
  @Override
  public void run()
  {
    XPlayer.whttp.cancel();
    XPlayer.whttp.m_bError = true;
    XPlayer.whttp.m_bInProgress = false;
  }
}
