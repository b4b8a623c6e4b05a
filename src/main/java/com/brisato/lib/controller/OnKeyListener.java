/*
 * Receives mapped controller keys on press and release, with players numbered from one.
 */
package com.brisato.lib.controller;

public interface OnKeyListener
{
  void onControllerKeyDown(int playerId, int keyCode, ControllerKeyEvent event);

  void onControllerKeyUp(int playerId, int keyCode, ControllerKeyEvent event);
}
