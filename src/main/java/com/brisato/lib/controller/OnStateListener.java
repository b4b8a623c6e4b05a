package com.brisato.lib.controller;

public interface OnStateListener
{
  /**
   * The only values passed as state.
   */
  int STATE_DISCONNECTED = 0;
  int STATE_CONNECTED = 1;

  /**
   * A controller joined (STATE_CONNECTED) or left (STATE_DISCONNECTED) the list of connected
   * controllers. playerOrder is its number in that list, from 1.
   */
  void onControllerStateChanged(int playerOrder, int state, ControllerDevice device);

  /**
   * The Bluetooth adapter's state, as BluetoothAdapter.EXTRA_STATE gives it.
   */
  void onBluetoothStateChanged(int state);
}
