package com.brisato.lib.controller;

import android.content.Context;

public final class Controller
{
  /**
   * Makes the controller service for an activity.
   */
  public static ControllerService getControllerService(Context context)
  {
    // Each call makes a new service. The context must be an Activity, or the constructor's cast
    // throws.
    return new ControllerService(context);
  }
}
