package com.brisato.lib.controller;

import android.util.SparseIntArray;

/**
 * A controller as the state listener gets it, with the table that maps its Android key codes to
 * the codes that the game gets. Type 4 is a gamepad, the only type that the keymap matches by name.
 */
public class ControllerDevice
{
  public static final int TYPE_GAMEPAD = 4;

  private final String deviceName;
  private final int type;
  private final SparseIntArray keys;

  /**
   * A controller that the keymap lacks: its table is empty.
   */
  public ControllerDevice(String deviceName, int type)
  {
    // Every code then maps to itself.
    this(deviceName, type, new SparseIntArray());
  }

  public ControllerDevice(String deviceName, int type, SparseIntArray keys)
  {
    this.deviceName = deviceName;
    this.type = type;
    // The table is kept, not copied, so later changes to it show in mapKeyCode.
    this.keys = keys;
  }

  public String getDeviceName()
  {
    return this.deviceName;
  }

  public int getType()
  {
    return this.type;
  }

  /**
   * A code that the table lacks is kept as it is.
   */
  public int mapKeyCode(int keyCode)
  {
    // Example: with {96: 99}, 96 gives 99 and 97 gives 97.
    return this.keys.get(keyCode, keyCode);
  }
}
