package com.brisato.lib.controller;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under one tag.
 */
public final class GlobalLog
{
  /**
   * All three levels use this tag, so one logcat filter shows every message.
   */
  public static final String TAG = "ControllerSdk";

  public static void d(String message)
  {
    Log.d(TAG, message);
  }

  public static void v(String message)
  {
    Log.v(TAG, message);
  }

  public static void e(String message)
  {
    Log.e(TAG, message);
  }
}
