/*
 * Stand-in for the navigation library's ActivityCallbacks: lifecycle hooks that do nothing unless
 * overridden.
 */
package com.reactnativenavigation.controllers;

import android.app.Activity;
import android.os.Bundle;

public class ActivityCallbacks
{
  public void onActivityCreated(Activity activity, Bundle savedInstanceState)
  {
  }

  public void onActivityStarted(Activity activity)
  {
  }

  public void onActivityResumed(Activity activity)
  {
  }

  public void onActivityPaused(Activity activity)
  {
  }

  public void onActivityStopped(Activity activity)
  {
  }

  public void onActivityDestroyed(Activity activity)
  {
  }
}
