package com.brisato.lib.controller;

/**
 * Stick positions made simple: each axis is -1, 0 or 1.
 */
public interface OnSimpleStickListener
{
  /**
   * Both methods are called on every move event, even when nothing changed.
   */
  void onLeftStickChanged(int playerId, float x, float y);

  void onRightStickChanged(int playerId, float x, float y);
}
