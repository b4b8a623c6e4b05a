package com.brisato.lib.utils;

/**
 * What the SDK knows of the device. Nothing here installs a driver, so driverInstalled stays false.
 */
public final class SdkState
{
  /**
   * Made when the class loads, so getInstance always returns the same object.
   */
  private static final SdkState instance = new SdkState();

  public volatile boolean driverInstalled = false;

  public static SdkState getInstance()
  {
    return instance;
  }
}
