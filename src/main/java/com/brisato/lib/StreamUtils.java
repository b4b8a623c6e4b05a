/*
 * Turns keymap JSON either into its time alone or into ControllerDevice entries whose key tables,
 * with the time and version, go to a KeymapManager. Both public methods go through readJson, which
 * reads the whole stream as UTF-8 text before parsing. Each wraps its parse errors in IOException,
 * so callers handle one exception type.
 */
package com.brisato.lib;

import android.util.SparseIntArray;

import com.brisato.lib.controller.ControllerDevice;
import com.brisato.lib.utils.KeymapManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the keymap file: {"time": MS, "version": N, "devices": [{"name": "...", "type": 4,
 * "keys": {"ANDROID_KEY_CODE": CODE_THE_GAME_GETS, ...}}, ...]}. Both readers close the stream.
 */
public final class StreamUtils
{
  /**
   * Only the time field is read, so a file whose devices are malformed still gives its time, as
   * long as the whole text is valid JSON.
   */
  public static long readTimestamp(InputStream in) throws IOException
  {
    try
    {
      return readJson(in).getLong("time");
    }
    catch (JSONException e)
    {
      throw new IOException(e);
    }
  }

  /**
   * Hands the file's time, version and entries to the manager. A malformed file changes nothing
   * and comes out as an IOException.
   */
  public static void parseKeymap(InputStream in, KeymapManager manager) throws IOException
  {
    try
    {
      JSONObject json = readJson(in);
      long time = json.getLong("time");
      int version = json.getInt("version");
      JSONArray devices = json.getJSONArray("devices");
      List<ControllerDevice> list = new ArrayList<ControllerDevice>();
      for (int i = 0; i < devices.length(); i++)
      {
        JSONObject device = devices.getJSONObject(i);
        JSONObject keys = device.getJSONObject("keys");
        SparseIntArray table = new SparseIntArray();
        Iterator<String> names = keys.keys();
        while (names.hasNext())
        {
          String name = names.next();
          // Each key is an Android key code written as a string: for example, "96": 99 puts 96 to
          // 99. A key that is not a number throws NumberFormatException, caught below.
          table.put(Integer.parseInt(name), keys.getInt(name));
        }
        list.add(new ControllerDevice(device.getString("name"), device.getInt("type"), table));
      }
      manager.setTime(time);
      manager.setVersion(version);
      manager.updateDeviceList(list);
    }
    catch (JSONException | NumberFormatException e)
    {
      throw new IOException(e);
    }
  }

  private static JSONObject readJson(InputStream in) throws IOException, JSONException
  {
    try
    {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    finally
    {
      // Closing in finally releases the stream even when reading or parsing throws.
      in.close();
    }
  }
}
