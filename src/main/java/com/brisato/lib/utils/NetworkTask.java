package com.brisato.lib.utils;

import com.brisato.lib.controller.GlobalLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One GET request to a server, run by a NetworkTaskQueue. It ends in state 0 with the response,
 * or -1 when the request fails; -2 means cancelled. Until then the state is 1.
 */
public class NetworkTask
  implements Runnable
{
  public int type;
  /**
   * Volatile because the worker sets it while other threads read it or cancel.
   */
  public volatile int state = 1;
  public String token;
  public volatile boolean queued;
  public String key;
  protected final String url;
  private final Map<String, String> params = new LinkedHashMap<String, String>();
  private volatile String response;
  protected NetworkTaskQueue queue;

  public NetworkTask(int type, String url, String token)
  {
    this.type = type;
    this.url = url;
    this.token = token;
  }

  /**
   * A copy of the task as it is now, which later changes to the task do not touch.
   */
  public NetworkTask(NetworkTask task)
  {
    // The queue is not copied, so the copy ends without telling any queue.
    this(task.type, task.url, task.token);
    this.state = task.state;
    this.queued = task.queued;
    this.key = task.key;
    this.params.putAll(task.params);
    this.response = task.response;
  }

  /**
   * Sent as a query parameter.
   */
  public synchronized void setParam(String name, String value)
  {
    this.params.put(name, value);
  }

  public String getResponse()
  {
    return this.response;
  }

  public void attach(NetworkTaskQueue queue)
  {
    this.queue = queue;
  }

  public void cancel()
  {
    this.state = -2;
  }

  @Override
  public void run()
  {
    try
    {
      // Any failure, including a status other than 200, ends in -1.
      InputStream in = open().getInputStream();
      try
      {
        this.response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      finally
      {
        in.close();
      }
      // Called after the response is stored, so a thread that reads state 0 also reads the
      // response.
      end(0);
    }
    catch (IOException e)
    {
      GlobalLog.e("TASK FAILED: " + this + " " + e);
      end(-1);
    }
  }

  /**
   * Sets the ending state and tells the queue. A cancelled task ends without telling it, since
   * the queue has already moved on.
   */
  protected void end(int endState)
  {
    // This also keeps a late result from replacing -2.
    if (this.state == -2)
      return;
    this.state = endState;
    if (this.queue != null)
      this.queue.onTaskStateChanged(this.type, this);
  }

  /**
   * Opens the GET request, with the parameters and the key in its query. A status other than 200
   * is an IOException.
   */
  protected HttpURLConnection open() throws IOException
  {
    StringBuilder query = new StringBuilder(this.url);
    // Only the parameters are read under the lock; the request itself runs outside it.
    synchronized (this)
    {
      // Put into params, so a later call replaces the key rather than sending it twice.
      if (this.key != null)
        this.params.put("key", this.key);
      char separator = this.url.indexOf('?') < 0 ? '?' : '&';
      Iterator<Map.Entry<String, String>> entries = this.params.entrySet().iterator();
      while (entries.hasNext())
      {
        Map.Entry<String, String> entry = entries.next();
        // String.valueOf turns a null value into the text "null".
        query.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        separator = '&';
      }
    }
    HttpURLConnection connection = (HttpURLConnection)new URL(query.toString()).openConnection();
    // In milliseconds: 10 s to connect and 30 s per read.
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(30000);
    // getResponseCode sends the request, so a failed connection throws here as an IOException.
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
      throw new IOException("HTTP " + connection.getResponseCode() + " from " + this.url);
    return connection;
  }

  @Override
  public String toString()
  {
    return "NetworkTask[type=" + this.type + " token=" + this.token + " state=" + this.state + " url=" + this.url + "]";
  }
}
