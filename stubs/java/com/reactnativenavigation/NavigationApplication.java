/*
 * Stand-in for the navigation library's NavigationApplication (react-native-navigation 1.x cannot
 * be built from the reachable registries). Forwards activity lifecycle calls to the app's
 * ActivityCallbacks and, when asked, starts the React host stand-in with the app's packages.
 */
package com.reactnativenavigation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.HostCatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.reactnativenavigation.controllers.ActivityCallbacks;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public abstract class NavigationApplication extends Application
{
  private ActivityCallbacks activityCallbacks = new ActivityCallbacks();
  private HostCatalystInstance host;

  @Override public void onCreate()
  {
    super.onCreate();
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
    {
      @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState)
      {
        activityCallbacks.onActivityCreated(activity, savedInstanceState);
      }

      @Override public void onActivityStarted(Activity activity)
      {
        activityCallbacks.onActivityStarted(activity);
      }

      @Override public void onActivityResumed(Activity activity)
      {
        activityCallbacks.onActivityResumed(activity);
      }

      @Override public void onActivityPaused(Activity activity)
      {
        activityCallbacks.onActivityPaused(activity);
      }

      @Override public void onActivityStopped(Activity activity)
      {
        activityCallbacks.onActivityStopped(activity);
      }

      @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState)
      {
      }

      @Override public void onActivityDestroyed(Activity activity)
      {
        activityCallbacks.onActivityDestroyed(activity);
      }
    });
  }

  public void setActivityCallbacks(ActivityCallbacks callbacks)
  {
    activityCallbacks = callbacks;
  }

  public abstract boolean isDebug();

  @Nullable
  public abstract List<ReactPackage> createAdditionalReactPackages();

  /** Starts the React host once, with the app's packages; later calls return the same host. */
  public HostCatalystInstance startReactHost()
  {
    if (host == null)
    {
      List<ReactPackage> packages = new ArrayList<>();
      List<ReactPackage> additional = createAdditionalReactPackages();
      if (additional != null)
      {
        packages.addAll(additional);
      }
      host = new HostCatalystInstance(new ReactApplicationContext(this), packages);
      host.initialize();
    }
    return host;
  }

  @Nullable
  public HostCatalystInstance getReactHost()
  {
    return host;
  }
}
