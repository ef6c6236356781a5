/*
 * Stand-in for the LED controller's vendor JNI class: the ring is a device and is not here. It keeps
 * the level written to each channel selector during a seek session and logs what the ring shows
 * when the session stops or the ring is turned off.
 */
package com.example.elcapi;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class jnielc {
  private static final String TAG = "jnielc";
  private static final Map<Integer, Integer> levels = new TreeMap<>();

  public static synchronized void seekstart() {}

  public static synchronized void ledseek(int channel, int level) {
    levels.put(channel, level);
  }

  public static synchronized void seekstop() {
    Log.i(TAG, "ring " + levels.values());
  }

  public static synchronized void ledoff() {
    levels.replaceAll((channel, level) -> 0);
    Log.i(TAG, "ring off " + levels.values());
  }
}
