package com.brisato.lib.controller;

import android.view.KeyEvent;

/**
 * A controller's key, carrying the KeyEvent it stands for.
 */
public class ControllerKeyEvent
{
  /**
   * This is the KeyEvent as received, so its key code is the one before mapping.
   */
  public final KeyEvent keyEvent;

  public ControllerKeyEvent(KeyEvent keyEvent)
  {
    this.keyEvent = keyEvent;
  }
}
