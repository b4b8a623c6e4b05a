package com.brisato.lib.utils;

import android.content.Context;
import android.os.Handler;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The keymap server's requests: its keymap time (type 11) and the keymap file (type 10). The
 * server needs no key, so no key provider is handed to the queue.
 */
public class KeymapRequest extends NetworkTaskQueue
{
  /**
   * The server's address, ending with a slash. It is read from keymapUrl in config.properties,
   * and a caller may set it.
   */
  public static String keymapUrl = readKeymapUrl();

  private final Context mContext;

  private KeymapRequest(Handler handler, Context context)
  {
    super(context, handler, null);
    this.mContext = context;
  }

  public static KeymapRequest create(Handler handler, Context context)
  {
    return new KeymapRequest(handler, context);
  }

  /**
   * Queues the request for the server's keymap time, answered as {"controllerKeyMapTime": MS}.
   */
  public void request()
  {
    // Built at call time, so a keymapUrl set later is used by the next request. The path is
    // appended, so keymapUrl must end with a slash.
    addTask(new NetworkTask(11, keymapUrl + "time", "keymap_time"), false);
  }

  /**
   * Starts the download of the keymap file into the app's cache folder. The answer is that of
   * startDownload: false for a repeat or after release.
   */
  public boolean startRequest()
  {
    // The same cache file every time, so a new download writes over the last.
    String filePath = new File(this.mContext.getCacheDir(), "keymap_download.json").getPath();
    return startDownload(new DownloadTask(10, keymapUrl + "keymap", "keymap_download", filePath));
  }

  private static String readKeymapUrl()
  {
    Properties properties = new Properties();
    // Looked up at the root of the classpath.
    InputStream in = KeymapRequest.class.getResourceAsStream("/config.properties");
    try
    {
      if (in != null)
      {
        properties.load(in);
        in.close();
      }
    }
    catch (IOException e)
    {
      GlobalLog.e("CONFIG NOT READ: " + e);
    }
    // trim drops the spaces that a properties file keeps at the end of a value.
    return properties.getProperty("keymapUrl", "").trim();
  }
}
