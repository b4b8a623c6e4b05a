/*
 * Receives the server's keymap time response with its type and task state.
 */
package com.brisato.lib.utils;

public interface KeymapResultListener
{
  void onServerTimeReceived(int type, String response, int state, NetworkTask task);
}
