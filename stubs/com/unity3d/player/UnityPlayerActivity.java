/*
 * Stand-in for Unity's player activity. Unity is an engine and is not rebuilt here: the game's
 * activity only needs a plain Activity to extend.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
