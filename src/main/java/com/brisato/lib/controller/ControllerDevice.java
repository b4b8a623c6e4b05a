package com.brisato.lib.controller;

/**
 * A controller as the state listener gets it. Type 4 is a gamepad, the only type that the keymap
 * matches by name.
 */
public class ControllerDevice
{
  public static final int TYPE_GAMEPAD = 4;

  private final String deviceName;
  private final int type;

  public ControllerDevice(String deviceName, int type)
  {
    this.deviceName = deviceName;
    this.type = type;
  }

  public String getDeviceName()
  {
    return this.deviceName;
  }

  public int getType()
  {
    return this.type;
  }
}
