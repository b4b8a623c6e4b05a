package com.brisato.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept across runs, in the SharedPreferences of one name.
 */
public class PrefsStore
{
  private final SharedPreferences prefs;

  public PrefsStore(Context context, String name)
  {
    this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  /**
   * 0 when the value was never set.
   */
  public long getLong(String key)
  {
    return this.prefs.getLong(key, 0L);
  }

  public void putLong(String key, long value)
  {
    // apply writes in the background. The value reads back at once, but may be lost if the process
    // dies first.
    this.prefs.edit().putLong(key, value).apply();
  }
}
