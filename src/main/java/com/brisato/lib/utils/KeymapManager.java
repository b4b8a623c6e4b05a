/*
 * Keeps one shared manager that holds the controller devices read from a keymap file on disk and
 * keeps that file current against a time reported by the server. loadKeymap may send a request
 * through KeymapRequest. onServerTimeReceived compares the server's controllerKeyMapTime with the
 * timestamp read from the local file, and starts a download when the server's is newer.
 * onDownloadResult moves the finished file into place and forces a reload. KeymapLoadThread parses
 * the file in the background and reports on the Handler. The downloading flag and lastCheckTime
 * are shared by these paths so that a second download is not started within a set window.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.brisato.lib.StreamUtils;
import com.brisato.lib.controller.ControllerDevice;
import com.brisato.lib.controller.ControllerFiles;
import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeymapManager
  implements DownloadListener, KeymapResultListener
{
  /**
   * The shared instance: newInstance creates it once, and exit sets it to null so that the next
   * newInstance builds a fresh manager.
   */
  private static KeymapManager instance;
  private List<ControllerDevice> deviceList = new ArrayList<ControllerDevice>();
  /**
   * Set true only by a download result in state 101, and cleared by a finish or a failure; the two
   * retry paths also clear it once lastCheckTime is 60 s or 10 min old, so a stuck flag cannot
   * block downloads for good.
   */
  private boolean downloading = false;
  private KeymapRequest keymapRequest;
  /**
   * Wall-clock time in milliseconds of the last download start; it ages the downloading flag.
   */
  private long lastCheckTime = 0L;
  private KeymapLoadListener loadListener;
  private Context mContext;
  private Handler mHandler;
  private KeymapLoadThread loadThread = null;
  private PrefsStore prefs;
  /**
   * time and version are filled through setTime and setVersion and are only written to the log
   * when a load finishes.
   */
  private long time;
  private int version;

  private KeymapManager(Context context, Handler handler)
  {
    init(context, handler);
  }

  public static boolean hasKeymapFile(Context context)
  {
    return new File(ControllerFiles.getKeymapDir(context) + ControllerFiles.KEYMAP_FILE_NAME).exists();
  }

  /**
   * Does nothing when context is null, which leaves the earlier fields as they were. Each call
   * with a context creates a new KeymapRequest and registers this manager as both its download
   * listener and its result listener.
   */
  private void init(Context context, Handler handler)
  {
    if (context != null)
    {
      this.mContext = context;
      this.mHandler = handler;
      this.keymapRequest = KeymapRequest.create(this.mHandler, this.mContext);
      this.keymapRequest.addListener(this);
      this.keymapRequest.addCompleteListener(this);
      this.prefs = new PrefsStore(this.mContext, "brisato_sdk");
    }
  }

  public static synchronized KeymapManager newInstance(Context context, Handler handler)
  {
    if (instance == null)
      instance = new KeymapManager(context, handler);
    // init runs even when the instance already exists, so the latest context and handler replace
    // the old ones and a new request is created.
    instance.init(context, handler);
    return instance;
  }

  /**
   * Detaches from the request and drops the context, so later callbacks that test mContext do
   * nothing; since instance becomes null, the next newInstance builds a new manager instead of
   * reusing this one.
   */
  public final void exit()
  {
    this.mContext = null;
    this.keymapRequest.removeListener(this);
    this.keymapRequest.removeCompleteListener(this);
    this.keymapRequest = null;
    this.deviceList.clear();
    instance = null;
  }

  /**
   * This searches a copy of deviceList, so a concurrent updateDeviceList cannot break the
   * iteration. Only devices of type 4 are matched. Names are compared after trimming, and
   * name must not be null.
   */
  public final synchronized ControllerDevice findDeviceByName(String name)
  {
    ArrayList<ControllerDevice> devices = new ArrayList<ControllerDevice>();
    devices.addAll(this.deviceList);
    Iterator<ControllerDevice> iterator = devices.iterator();
    while (iterator.hasNext())
    {
      ControllerDevice device = iterator.next();
      // Devices with a null name are skipped; for example, a device named " Pad" matches the
      // argument "Pad ".
      if ((device.getDeviceName() != null) && (device.getType() == ControllerDevice.TYPE_GAMEPAD) && (TextUtils.equals(device.getDeviceName().trim(), name.trim())))
        return device;
    }
    return null;
  }

  /**
   * When force is true, every check is skipped and a new load thread always starts. The
   * download callback passes true once a new file has been moved into place.
   */
  public final void loadKeymap(boolean force)
  {
    if (!force)
    {
      // A load thread that is both marked running and still alive means a load is under way, so a
      // second call without force returns without starting another thread.
      if ((this.loadThread != null) && (this.loadThread.running) && (this.loadThread.isAlive()))
      {
        GlobalLog.d("LOADING CONTROLLER EXIST");
        return;
      }
      // Time of the last full check; together with the file check below it decides whether the
      // server is asked at all.
      long lastFullCheck = this.prefs.getLong("last_check_keymap_time");
      checkFromNet:
      {
        // The server is asked when no keymap file exists or the last full check is more than 30
        // minutes old (1800000 ms), and only if the network is connected; for example, a file with
        // a check 20 minutes ago skips the network, while one from 40 minutes ago is checked.
        if (((!hasKeymapFile(this.mContext)) || ((this.prefs != null) && (System.currentTimeMillis() - lastFullCheck > 1800000L))) && (this.mContext != null) && (KeymapRequest.isNetworkConnected(this.mContext)))
        {
          GlobalLog.d("check key map from net");
          if (this.prefs != null)
          {
            // check_keymap_time is written in onServerTimeReceived, both on a reply and on state
            // -1.
            long lastCheck = this.prefs.getLong("check_keymap_time");
            // skip the server check if the last one was less than three minutes ago
            if (System.currentTimeMillis() - lastCheck < 180000L)
              break checkFromNet;
          }
          // A fresh request replaces the current one, and this manager registers on it again so
          // that its results reach onDownloadResult and onServerTimeReceived.
          this.keymapRequest = KeymapRequest.create(this.mHandler, this.mContext);
          if (this.keymapRequest != null)
          {
            this.keymapRequest.addListener(this);
            this.keymapRequest.addCompleteListener(this);
            this.keymapRequest.request();
          }
        }
      }
      // Reached whether or not the server was asked: if devices are already loaded, the listener
      // is told at once on the caller's thread and no load thread starts.
      if ((this.deviceList != null) && (this.deviceList.size() > 0) && (!force))
      {
        GlobalLog.d("DEVICE LIST IS NOT EMPTY, NO NEED LOADING AGAIN");
        if (this.loadListener != null)
          this.loadListener.onKeymapLoaded();
        return;
      }
    }
    // Clearing running on the old thread makes it skip its completion callback and skip clearing
    // loadThread, so only the newest thread reports.
    if (this.loadThread != null)
      this.loadThread.running = false;
    this.loadThread = new KeymapLoadThread();
    this.loadThread.start();
  }

  @Override
  public final void onDownloadResult(int type, int state, DownloadTask task)
  {
    // Only results of type 10 are handled, and only while the manager still holds a context.
    if ((task != null) && (this.mContext != null) && (type == 10))
    {
      // State 103 is treated as a finished download: the file is renamed over the keymap path and
      // a forced load parses it again; if the rename fails, nothing is reloaded and the old file
      // stays.
      if (state == 103)
      {
        this.downloading = false;
        File downloadedFile = new File(task.filePath);
        if (downloadedFile.exists())
        {
          String keymapDir = ControllerFiles.getKeymapDir(this.mContext);
          File keymapFile = new File(keymapDir + ControllerFiles.KEYMAP_FILE_NAME);
          ControllerFiles.prepareFile(keymapFile.getParentFile());
          ControllerFiles.prepareFile(keymapFile);
          if (downloadedFile.renameTo(keymapFile))
            loadKeymap(true);
        }
      }
      else if ((state != -2) && (state != -3))
      {
        // State 101 marks a download as running; any other state apart from -2 and -3 leaves the
        // flag unchanged.
        if (state == 101)
          this.downloading = true;
      }
      else
      {
        // States -2 and -3 are treated as failure and clear the flag, so the next check may start
        // a new download.
        this.downloading = false;
        GlobalLog.e("DOWNLOAD CONTROLLER KEYMAP FILE FAILED");
      }
    }
  }

  @Override
  public final void onServerTimeReceived(int type, String response, int state, NetworkTask task)
  {
    // Only type 11 is handled: state 0 carries a reply body, and state -1 still records the check
    // time, so a failing server is not asked again within the three-minute window in loadKeymap.
    if (type == 11)
    {
      if (state == 0)
      {
        if ((task != null) && (task.getResponse() != null) && (this.mContext != null))
        {
          // The time is recorded before parsing, so even a reply that cannot be parsed counts
          // toward that window.
          if (this.prefs != null)
            this.prefs.putLong("check_keymap_time", System.currentTimeMillis());
          final String body = task.getResponse();
          if ((body != null) && (this.mHandler != null))
          {
            // Parsing, reading the file and the decision run on the Handler's thread, not on the
            // thread that delivered the reply.
            this.mHandler.post(new Runnable()
            {
              @Override
              public final void run()
              {
                // Stays -1 when the key is missing or null or the body is not valid JSON; with a
                // fileTime of 0, the test -1 > 0 then fails and no download starts.
                long serverTime = -1L;
                JSONObject json = new JSONObject();
                try
                {
                  json = new JSONObject(body);
                  if (!json.isNull("controllerKeyMapTime"))
                    serverTime = json.getLong("controllerKeyMapTime");
                }
                catch (JSONException e)
                {
                  e.printStackTrace();
                }
                // The timestamp stored in the local file, read with StreamUtils.readTimestamp; it
                // is 0 when the directory or the file is missing or reading throws, so any
                // positive server time then starts a download.
                long fileTime;
                try
                {
                  String keymapDir = ControllerFiles.getKeymapDir(KeymapManager.this.mContext);
                  if (keymapDir != null)
                  {
                    File keymapFile = new File(keymapDir + ControllerFiles.KEYMAP_FILE_NAME);
                    if (keymapFile.exists())
                      fileTime = StreamUtils.readTimestamp(new FileInputStream(keymapFile));
                    else
                      fileTime = 0L;
                  }
                  else
                  {
                    fileTime = 0L;
                  }
                }
                catch (Exception e)
                {
                  e.printStackTrace();
                  fileTime = 0L;
                }
                // Example: a server time of 1700 against a file time of 1500 starts a download,
                // while 1500 against 1500 only logs that there is no update.
                if ((serverTime > fileTime) && (KeymapManager.this.keymapRequest != null))
                {
                  GlobalLog.d("DOWNLOAD CONTRONLLER KEYMAP FILE: File time: " + fileTime + " Server time: " + serverTime);
                  // Here a downloading flag set more than 60 s after the last start is treated as
                  // stale and cleared.
                  if (System.currentTimeMillis() - KeymapManager.this.lastCheckTime > 60000L)
                    KeymapManager.this.downloading = false;
                  if (!KeymapManager.this.downloading)
                  {
                    KeymapManager.this.lastCheckTime = System.currentTimeMillis();
                    // downloading only becomes true through a state-101 download result, so a
                    // false return keeps it clear and the next reply may try again.
                    if (!KeymapManager.this.keymapRequest.startRequest())
                      KeymapManager.this.downloading = false;
                  }
                }
                else
                {
                  GlobalLog.d("NO UPDATE CONTROLLER KEYMAP TIME: " + serverTime);
                }
              }
            });
          }
        }
      }
      else if ((state == -1) && (this.prefs != null))
      {
        this.prefs.putLong("check_keymap_time", System.currentTimeMillis());
      }
    }
  }

  /**
   * The listener is called on the Handler's thread after a thread load, or directly from
   * loadKeymap when devices are already present.
   */
  public final void setLoadListener(KeymapLoadListener listener)
  {
    this.loadListener = listener;
  }

  public final void setTime(long time)
  {
    this.time = time;
  }

  public final void setVersion(int version)
  {
    this.version = version;
  }

  /**
   * A null or empty list is ignored, so an empty result keeps the earlier devices; locking this
   * object matches the synchronized copy taken in findDeviceByName.
   */
  public final void updateDeviceList(List<ControllerDevice> devices)
  {
    synchronized (this)
    {
      if ((devices != null) && (devices.size() > 0))
      {
        this.deviceList.clear();
        this.deviceList.addAll(devices);
      }
    }
  }

  /**
   * Reads the keymap file on its own thread, or requests a download when no usable file exists.
   */
  final class KeymapLoadThread extends Thread
  {
    /**
     * Set true when run begins; it is cleared by run at the end or by loadKeymap when a newer
     * thread replaces this one.
     */
    public boolean running = false;

    KeymapLoadThread()
    {
    }

    @Override
    public final void run()
    {
      // Without a context the thread ends at once with running still false, so loadKeymap's busy
      // check does not block later loads.
      if (KeymapManager.this.mContext != null)
      {
        this.running = true;
        try
        {
          String keymapDir = ControllerFiles.getKeymapDir(KeymapManager.this.mContext);
          FileInputStream in;
          if (keymapDir != null)
          {
            File keymapFile = new File(keymapDir + ControllerFiles.KEYMAP_FILE_NAME);
            if (keymapFile.exists())
            {
              // only a regular file above the size threshold is used, anything else is deleted
              if ((!keymapFile.isDirectory()) && (keymapFile.length() > 20000L))
              {
                ControllerFiles.prepareFile(keymapFile.getParentFile());
                ControllerFiles.prepareFile(keymapFile);
                in = new FileInputStream(keymapFile);
              }
              else
              {
                // Example: a file of 15000 bytes is deleted and in stays null, which leads to the
                // download path below.
                keymapFile.delete();
                in = null;
              }
            }
            else
            {
              in = null;
            }
          }
          else
          {
            in = null;
          }
          if (in == null)
          {
            // With no usable file, this manager registers on the request again and a download
            // starts unless one began less than 10 minutes ago. Either way the thread returns
            // without telling the listener or clearing loadThread, and loadKeymap's isAlive test
            // keeps that from blocking later loads.
            if (KeymapManager.this.keymapRequest != null)
            {
              KeymapManager.this.keymapRequest.addListener(KeymapManager.this);
              KeymapManager.this.keymapRequest.addCompleteListener(KeymapManager.this);
              // This path waits 10 minutes (600000 ms) before treating the flag as stale, longer
              // than the 60 s used after a server reply.
              if (System.currentTimeMillis() - KeymapManager.this.lastCheckTime > 600000L)
                KeymapManager.this.downloading = false;
              if (!KeymapManager.this.downloading)
              {
                KeymapManager.this.lastCheckTime = System.currentTimeMillis();
                KeymapManager.this.keymapRequest.startRequest();
                return;
              }
            }
            return;
          }
          // StreamUtils.parseKeymap receives the stream and this manager as its target.
          StreamUtils.parseKeymap(in, KeymapManager.this);
        }
        catch (IOException e)
        {
          // An IOException is only logged; the thread still goes on to report, so listeners are
          // told even when parsing failed.
          e.printStackTrace();
        }
        if (KeymapManager.this.deviceList != null)
        {
          GlobalLog.d("LOAD CONTROLLER MAP COMPLETE:  devicelist: " + KeymapManager.this.deviceList.size() + " time: " + KeymapManager.this.time + " ver: " + KeymapManager.this.version);
        }
        else
        {
          GlobalLog.d("LOAD CONTROLLER MAP FAILED");
        }
        // Only a thread that loadKeymap has not replaced tells the listener; the loadThread ==
        // this test keeps it from clearing a newer thread's reference.
        if (this.running)
        {
          this.running = false;
          if (KeymapManager.this.mHandler != null)
          {
            KeymapManager.this.mHandler.post(new Runnable()
            {
              @Override
              public final void run()
              {
                if (KeymapManager.this.loadListener != null)
                  KeymapManager.this.loadListener.onKeymapLoaded();
              }
            });
          }
          if (KeymapManager.this.loadThread == this)
            KeymapManager.this.loadThread = null;
        }
      }
    }
  }

  /**
   * Signals that a load finished; it carries no result, and devices are then read through
   * findDeviceByName.
   */
  public interface KeymapLoadListener
  {
    void onKeymapLoaded();
  }
}
