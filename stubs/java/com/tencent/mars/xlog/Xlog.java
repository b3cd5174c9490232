/*
 * Stand-in for Tencent Mars xlog's native appender: writes each line at or above the opened level
 * to <logDir>/<prefix>.xlog, and to the console while console logging is open.
 */
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog implements Log.LogImp
{
  public static final int LEVEL_INFO = Log.LEVEL_INFO;

  public static final int AppednerModeAsync = 0;

  private static final String[] NAMES = {"V", "D", "I", "W", "E"};

  private static int sLevel = Log.LEVEL_NONE;
  private static boolean sConsole = true;
  private static Writer sWriter;

  public static synchronized void appenderOpen(int level, int mode, String cacheDir, String logDir,
      String namePrefix, String pubKey)
  {
    // mode, cacheDir and pubKey are ignored, and plain text goes to one file, unlike Mars xlog,
    // which compresses its log, encrypts it when given a public key, and names its files by date.
    closeWriter();
    sLevel = level;
    File dir = new File(logDir);
    dir.mkdirs();
    try
    {
      sWriter = new FileWriter(new File(dir, namePrefix + ".xlog"), true);
    } catch (IOException e)
    {
      sWriter = null;
    }
  }

  public static void setConsoleLogOpen(boolean open)
  {
    sConsole = open;
  }

  @Override public synchronized void log(int level, String tag, String msg)
  {
    if (level < sLevel)
    {
      return;
    }
    if (sConsole)
    {
      android.util.Log.println(level + 2, tag, msg);
    }
    if (sWriter != null)
    {
      try
      {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        sWriter.write("[" + NAMES[Math.min(level, NAMES.length - 1)] + "][" + time + "][" + tag + "] "
            + msg + "\n");
        sWriter.flush();
      } catch (IOException ignored)
      {
      }
    }
  }

  @Override public void appenderClose()
  {
    closeWriter();
  }

  private static synchronized void closeWriter()
  {
    if (sWriter != null)
    {
      try
      {
        sWriter.close();
      } catch (IOException ignored)
      {
      }
      sWriter = null;
    }
  }
}
