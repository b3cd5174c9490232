/*
 * Stand-in for Tencent Mars xlog's Log (no registry serves Mars). Formats printf-style messages
 * and hands them to the implementation set with setLogImp; until then they go to android.util.Log.
 */
package com.tencent.mars.xlog;

public class Log
{
  public static final int LEVEL_VERBOSE = 0;
  public static final int LEVEL_DEBUG = 1;
  public static final int LEVEL_INFO = 2;
  public static final int LEVEL_WARNING = 3;
  public static final int LEVEL_ERROR = 4;
  public static final int LEVEL_NONE = 5;

  public interface LogImp
  {
    void log(int level, String tag, String msg);

    void appenderClose();
  }

  private static final LogImp CONSOLE = new LogImp()
  {
    @Override public void log(int level, String tag, String msg)
    {
      android.util.Log.println(level + 2, tag, msg);
    }

    @Override public void appenderClose()
    {
    }
  };

  private static LogImp imp = CONSOLE;

  public static void setLogImp(LogImp logImp)
  {
    imp = logImp == null ? CONSOLE : logImp;
  }

  public static void appenderClose()
  {
    imp.appenderClose();
  }

  public static void d(String tag, String format, Object... args)
  {
    log(LEVEL_DEBUG, tag, format, args);
  }

  public static void i(String tag, String format, Object... args)
  {
    log(LEVEL_INFO, tag, format, args);
  }

  public static void w(String tag, String format, Object... args)
  {
    log(LEVEL_WARNING, tag, format, args);
  }

  public static void e(String tag, String format, Object... args)
  {
    log(LEVEL_ERROR, tag, format, args);
  }

  private static void log(int level, String tag, String format, Object... args)
  {
    String msg = format;
    if (format != null && args != null && args.length > 0)
    {
      try
      {
        msg = String.format(format, args);
      } catch (RuntimeException e)
      {
        msg = format;
      }
    }
    imp.log(level, tag, String.valueOf(msg));
  }
}
