package com.brisato.lib.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import com.brisato.lib.controller.GlobalLog;

/**
 * A GET request whose body is written to filePath. The queue is told 101 as it starts, then 103
 * when the file is written, or -3 when the download fails.
 */
public class DownloadTask extends NetworkTask
{
  public String filePath;
  public long totalSize;
  public int progress;

  public DownloadTask(int type, String url, String token, String filePath)
  {
    super(type, url, token);
    this.filePath = filePath;
  }

  @Override
  public void run()
  {
    // Sent before connecting, so 101 comes even for a download that then fails.
    end(101);
    try
    {
      HttpURLConnection connection = open();
      // -1 when the server sends no length. progress then stays 0.
      this.totalSize = connection.getContentLengthLong();
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(this.filePath);
      try
      {
        byte[] buffer = new byte[8192];
        long done = 0L;
        int count;
        while ((count = in.read(buffer)) > 0)
        {
          out.write(buffer, 0, count);
          done += count;
          if (this.totalSize > 0L)
            this.progress = (int)(done * 100L / this.totalSize);
        }
      }
      finally
      {
        in.close();
        out.close();
      }
      end(103);
    }
    catch (IOException e)
    {
      GlobalLog.e("DOWNLOAD FAILED: " + this + " " + e);
      end(-3);
    }
  }
}
