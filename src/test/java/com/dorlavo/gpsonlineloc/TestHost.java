package com.dorlavo.gpsonlineloc;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.HostCatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The React host of the tests: the bridge stand-in with the given packages, recording JS calls. */
public class TestHost
{
  public final HostCatalystInstance host;
  public final List<Object[]> calls = new ArrayList<>();

  private TestHost(List<ReactPackage> packages)
  {
    host = new HostCatalystInstance(new ReactApplicationContext(RuntimeEnvironment.getApplication()),
        packages);
    host.setJSSide((module, method, args) -> calls.add(
        new Object[]{module, method, args == null ? new Object[0] : args}));
    host.initialize();
  }

  public static TestHost start(ReactPackage... packages)
  {
    // React's choreographer is kept statically, with a frame posted in the previous test's looper.
    ShadowChoreographer.setPaused(false);
    ReflectionHelpers.setStaticField(ReactChoreographer.class, "sInstance", null);
    // So are the display metrics, which differ between tests of other densities.
    DisplayMetricsHolder.initDisplayMetrics(RuntimeEnvironment.getApplication());
    return new TestHost(Arrays.asList(packages));
  }

  public ReactApplicationContext context()
  {
    return host.getReactContext();
  }

  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(String name)
  {
    return (T) host.getModule(name);
  }

  @SuppressWarnings("unchecked")
  public <T extends ViewManager> T viewManager(String name)
  {
    return (T) host.getViewManager(name);
  }

  /** The host resumes with the activity, as the app's activity does; view events flow from then. */
  public void resume(Activity activity)
  {
    // From here React's frame callback posts itself every frame: frames must wait for the clock.
    ShadowChoreographer.setPaused(true);
    context().onHostResume(activity);
    idle();
  }

  /** The data of each RCTDeviceEventEmitter.emit(name, data) so far. */
  public List<Object> events(String name)
  {
    idle();
    List<Object> result = new ArrayList<>();
    for (Object[] call : calls)
    {
      Object[] args = (Object[]) call[2];
      if ("emit".equals(call[1]) && name.equals(args[0]))
      {
        result.add(args.length > 1 ? args[1] : null);
      }
    }
    return result;
  }

  /** The event maps of each RCTEventEmitter.receiveEvent(viewTag, name, map) so far. */
  public List<WritableMap> viewEvents(int viewTag, String name)
  {
    idle();
    List<WritableMap> result = new ArrayList<>();
    for (Object[] call : calls)
    {
      Object[] args = (Object[]) call[2];
      if ("receiveEvent".equals(call[1]) && args[0].equals(viewTag) && name.equals(args[1]))
      {
        result.add((WritableMap) args[2]);
      }
    }
    return result;
  }

  /** Runs the main looper, delayed messages and frame callbacks included. */
  public static void idle()
  {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
  }

  /**
   * The system's part for a service that the code binds: creates it and answers bindService for
   * its component with its onBind binder.
   */
  public static <T extends Service> T bindable(Class<T> cls)
  {
    Application app = RuntimeEnvironment.getApplication();
    T service = Robolectric.buildService(cls).create().get();
    Intent intent = new Intent(app, cls);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName(app, cls), service.onBind(intent));
    return service;
  }

  /** A promise that keeps how it was settled. */
  public static class Result implements Promise
  {
    public boolean resolved;
    public boolean rejected;
    public Object value;
    public String code;
    public String message;
    public Throwable error;

    @Override public void resolve(Object value)
    {
      resolved = true;
      this.value = value;
    }

    private void fail(String code, String message, Throwable e)
    {
      rejected = true;
      this.code = code;
      this.message = message;
      this.error = e;
    }

    @Override public void reject(String code, String message)
    {
      fail(code, message, null);
    }

    @Override public void reject(String code, Throwable e)
    {
      fail(code, e == null ? null : e.getMessage(), e);
    }

    @Override public void reject(String code, String message, Throwable e)
    {
      fail(code, message, e);
    }

    @Override public void reject(String message)
    {
      fail(null, message, null);
    }

    @Override public void reject(Throwable e)
    {
      fail(null, e == null ? null : e.getMessage(), e);
    }
  }
}
