/*
 * Stand-in for React Native's CatalystInstance (its JS engine and bridge are native). Holds the
 * native modules and view managers of the given packages, refuses a module with two @ReactMethods
 * of one name as React Native 0.52 does, creates the UIManagerModule with its event dispatcher, and
 * answers getJSModule with a proxy that hands every call to the JS side of the host. All queues run
 * on the main looper.
 */
package com.facebook.react.bridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.queue.MessageQueueThreadSpec;
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.uimanager.UIImplementationProvider;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostCatalystInstance implements CatalystInstance
{
  /** The JS side of the host: receives every call made on a JavaScriptModule. */
  public interface JSSide
  {
    void call(String module, String method, Object[] args);
  }

  private static final JSSide PRINT = new JSSide()
  {
    @Override public void call(String module, String method, Object[] args)
    {
      StringBuilder line = new StringBuilder("JS <- ").append(module).append('.').append(method);
      for (Object arg : args == null ? new Object[0] : args)
      {
        line.append(' ').append(arg);
      }
      System.out.println(line);
    }
  };

  private final ReactApplicationContext mContext;
  private final ReactQueueConfiguration mQueues;
  private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
  private final Map<String, ViewManager> mViewManagers = new LinkedHashMap<>();
  private JSSide mJSSide = PRINT;
  private boolean mDestroyed;

  public HostCatalystInstance(ReactApplicationContext context, List<ReactPackage> packages)
  {
    mContext = context;
    mQueues = ReactQueueConfigurationImpl.create(
        ReactQueueConfigurationSpec.builder()
            .setJSQueueThreadSpec(MessageQueueThreadSpec.mainThreadSpec())
            .setNativeModulesQueueThreadSpec(MessageQueueThreadSpec.mainThreadSpec())
            .build(),
        new QueueThreadExceptionHandler()
        {
          @Override public void handleException(Exception e)
          {
            throw new RuntimeException(e);
          }
        });
    ReactChoreographer.initialize();
    context.initializeWithInstance(this);
    List<ViewManager> viewManagers = new ArrayList<>();
    for (ReactPackage reactPackage : packages)
    {
      for (NativeModule module : reactPackage.createNativeModules(context))
      {
        addModule(module);
      }
      for (ViewManager viewManager : reactPackage.createViewManagers(context))
      {
        mViewManagers.put(viewManager.getName(), viewManager);
        viewManagers.add(viewManager);
      }
    }
    addModule(new UIManagerModule(context, viewManagers, new UIImplementationProvider(), -1));
  }

  private void addModule(NativeModule module)
  {
    List<String> names = new ArrayList<>();
    for (Method method : module.getClass().getDeclaredMethods())
    {
      if (method.getAnnotation(ReactMethod.class) != null)
      {
        if (names.contains(method.getName()))
        {
          throw new IllegalArgumentException("Java Module " + module.getName()
              + " method name already registered: " + method.getName());
        }
        names.add(method.getName());
      }
    }
    mModules.put(module.getName(), module);
  }

  public void setJSSide(JSSide jsSide)
  {
    mJSSide = jsSide == null ? PRINT : jsSide;
  }

  public ReactApplicationContext getReactContext()
  {
    return mContext;
  }

  public NativeModule getModule(String name)
  {
    return mModules.get(name);
  }

  public ViewManager getViewManager(String name)
  {
    return mViewManagers.get(name);
  }

  /** Calls the @ReactMethod of that name with the given, already converted, arguments. */
  public Object invoke(String module, String method, Object... args) throws Exception
  {
    Method m = findMethod(module, method);
    if (m == null)
    {
      throw new IllegalArgumentException("no @ReactMethod " + module + "." + method);
    }
    return m.invoke(mModules.get(module), args);
  }

  /** The @ReactMethod of that name, or null. */
  public Method findMethod(String module, String method)
  {
    NativeModule target = mModules.get(module);
    if (target != null)
    {
      for (Method m : target.getClass().getMethods())
      {
        if (m.getName().equals(method) && m.getAnnotation(ReactMethod.class) != null)
        {
          return m;
        }
      }
    }
    return null;
  }

  @Override public void initialize()
  {
    for (NativeModule module : mModules.values())
    {
      module.initialize();
    }
  }

  @Override public <T extends JavaScriptModule> T getJSModule(final Class<T> jsInterface)
  {
    return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(),
        new Class[]{jsInterface}, (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class)
          {
            return method.invoke(this, args);
          }
          // React Native queues JS module calls for the JS thread, but here the call reaches the
          // JS side at once and returns null.
          mJSSide.call(jsInterface.getSimpleName(), method.getName(), args);
          return null;
        }));
  }

  @Override public <T extends NativeModule> boolean hasNativeModule(Class<T> nativeModuleInterface)
  {
    return getNativeModule(nativeModuleInterface) != null;
  }

  @Override public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface)
  {
    for (NativeModule module : mModules.values())
    {
      if (nativeModuleInterface.isInstance(module))
      {
        return nativeModuleInterface.cast(module);
      }
    }
    return null;
  }

  @Override public Collection<NativeModule> getNativeModules()
  {
    return mModules.values();
  }

  @Override public ReactQueueConfiguration getReactQueueConfiguration()
  {
    return mQueues;
  }

  /**
   * This only marks the instance and notifies the modules, while React Native's destroy also tears
   * down its queues.
   */
  @Override public void destroy()
  {
    mDestroyed = true;
    for (NativeModule module : mModules.values())
    {
      module.onCatalystInstanceDestroy();
    }
  }

  @Override public boolean isDestroyed()
  {
    return mDestroyed;
  }

  /**
   * Loads nothing, whereas React Native runs the JS bundle here. hasRunJSBundle below still
   * answers true.
   */
  @Override public void runJSBundle()
  {
  }

  @Override public boolean hasRunJSBundle()
  {
    return true;
  }

  @Override public String getSourceURL()
  {
    return null;
  }

  /**
   * Callback results are dropped here, while React Native passes them to the JS callback with that
   * id.
   */
  @Override public void invokeCallback(int callbackID, NativeArray arguments)
  {
  }

  @Override public void callFunction(String module, String method, NativeArray arguments)
  {
    mJSSide.call(module, method, new Object[]{arguments});
  }

  /**
   * The registry argument is ignored and no modules are added, unlike React Native, which extends
   * its registry with them.
   */
  @Override public void extendNativeModules(NativeModuleRegistry modules)
  {
  }

  @Override public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener)
  {
  }

  @Override public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener)
  {
  }

  @Override public void registerSegment(int segmentId, String path)
  {
  }

  @Override public void setGlobalVariable(String propName, String jsonValue)
  {
  }

  @Override public JavaScriptContextHolder getJavaScriptContextHolder()
  {
    return null;
  }

  @Override public void handleMemoryPressure(int level)
  {
  }
}
