/*
 * Stand-in for the Unity player (part of the Unity engine, not rebuilt): it writes each message
 * meant for the game to the Android log under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
  public static Activity currentActivity;

  /**
   * Logs the call under the tag "Unity" instead of delivering it to the game object, as Unity
   * does.
   */
  public static void UnitySendMessage(String gameObject, String methodName, String message)
  {
    Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
  }
}
