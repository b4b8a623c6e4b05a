package com.brisato.lib.utils;

/**
 * Gives the key that a task of a type sends to its server.
 */
public interface KeyProviderFactory
{
  /**
   * Called with the type of the task that needs the key.
   */
  String create(int type);
}
