/*
 * Stand-in for the navigation library's ViewUtils: the window height in pixels.
 */
package com.reactnativenavigation.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ViewUtils
{
  public static float getWindowHeight(Activity activity)
  {
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    return metrics.heightPixels;
  }
}
