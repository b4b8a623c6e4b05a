package com.brisato.lib;

import android.util.SparseIntArray;

import com.brisato.lib.controller.ControllerDevice;

/**
 * One entry of the keymap: a controller with the table that maps its Android key codes to the
 * codes that the game gets.
 */
public class ControllerDevice2 extends ControllerDevice
{
  private final SparseIntArray keys;

  public ControllerDevice2(String deviceName, int type, SparseIntArray keys)
  {
    super(deviceName, type);
    this.keys = keys;
  }

  /**
   * A code that the table lacks is kept as it is.
   */
  public int mapKeyCode(int keyCode)
  {
    return this.keys.get(keyCode, keyCode);
  }
}
