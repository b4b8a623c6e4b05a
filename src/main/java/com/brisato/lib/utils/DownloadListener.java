/*
 * Receives a download's type, state and task in one call.
 */
package com.brisato.lib.utils;

public interface DownloadListener
{
  void onDownloadResult(int type, int state, DownloadTask task);
}
