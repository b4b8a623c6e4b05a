/*
 * Empty listener type with no methods, registered through addStatusListener.
 */
package com.brisato.lib.utils;

interface StatusListener
{
}
