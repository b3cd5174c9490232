/*
 * Stand-in for Tencent Mars's StnLogic (no registry serves Mars; its network layer is native code).
 * A real network layer in Java: the long link is one TCP connection whose frames are a 4-byte cmd
 * id, a 4-byte sequence, a 4-byte body length and the body, all big-endian; the short link is an
 * HTTP POST. Every link goes to the host named by the JVM setting mars.host (127.0.0.1 when unset),
 * never to the host the app sets. Sockets run on threads of their own; every callback is made on
 * the main looper, in the order the network gave the events.
 */
package com.tencent.mars.stn;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class StnLogic
{
  public static final int ECHECK_NOW = 0;
  public static final int ECHECK_NEXT = 1;

  public static final int RESP_FAIL_HANDLE_NORMAL = 0;
  public static final int RESP_FAIL_HANDLE_TASK_END = -14;

  // Mars's error types for onTaskEnd
  private static final int ECT_OK = 0;
  private static final int ECT_DIAL = 2;
  private static final int ECT_SOCKET = 4;
  private static final int ECT_HTTP = 5;
  private static final int ECT_ENDECODE = 7;

  // Mars's network states for reportConnectInfo
  private static final int SERVER_FAILED = 2;
  private static final int CONNECTING = 3;
  private static final int CONNECTED = 4;
  private static final int SERVER_DOWN = 5;

  private static final int CHANNEL_SHORT = 1;
  private static final int LOGIN_SEQ = 0;
  private static final int HEADER = 12;
  private static final int TIMEOUT = 10000;

  public static class Task
  {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(0);

    public int taskID;
    public int cmdID;
    public int channelSelect;
    public String cgi;
    public ArrayList<String> shortLinkHostList;
    public boolean sendOnly;
    public boolean needAuthed;
    public boolean networkStatusSensitive;
    public int priority;
    public int serverProcessCost;

    public Task(int channelselect, int cmdid, String cgi, ArrayList<String> shortLinkHostList)
    {
      this.taskID = NEXT_ID.incrementAndGet();
      this.channelSelect = channelselect;
      this.cmdID = cmdid;
      this.cgi = cgi;
      this.shortLinkHostList = shortLinkHostList;
    }
  }

  public interface ICallBack
  {
    boolean makesureAuthed();

    String[] onNewDns(String host);

    void onPush(int cmdid, int taskid, byte[] data);

    boolean req2Buf(int taskID, Object userContext, ByteArrayOutputStream reqBuffer, int[] errCode,
        int channelSelect);

    int buf2Resp(int taskID, Object userContext, byte[] respBuffer, int[] errCode, int channelSelect);

    int onTaskEnd(int taskID, Object userContext, int errType, int errCode);

    void trafficData(int send, int recv);

    void reportConnectInfo(int status, int longlinkstatus);

    int getLongLinkIdentifyCheckBuffer(ByteArrayOutputStream identifyReqBuf,
        ByteArrayOutputStream hashCodeBuffer, int[] reqRespCmdID);

    boolean onLongLinkIdentifyResp(byte[] buffer, byte[] hashCodeBuffer);

    void requestDoSync();

    String[] requestNetCheckShortLinkHosts();

    boolean isLogoned();

    void reportTaskProfile(String taskString);
  }

  // Touched on the main looper only.
  private static ICallBack callBack = null;
  private static int[] longLinkPorts = null;
  private static int shortLinkPort = 0;
  private static LongLink link = null;
  private static final List<Task> waitingLogin = new ArrayList<>();
  private static final Map<Integer, Task> waitingAnswer = new HashMap<>();
  private static final Map<Integer, Task> shortLinkTasks = new HashMap<>();

  public static void setCallBack(ICallBack callback)
  {
    callBack = callback;
  }

  /** The host is not used: every link goes to the host of the mars.host setting. */
  public static void setLonglinkSvrAddr(String host, int[] ports)
  {
    // The host argument is dropped here, unlike Mars, which dials the host it is given.
    longLinkPorts = ports;
  }

  public static void setShortlinkSvrAddr(int port)
  {
    shortLinkPort = port;
  }

  public static void makesureLongLinkConnected()
  {
    post(new Runnable()
    {
      @Override public void run()
      {
        if (link == null)
        {
          connect();
        }
      }
    });
  }

  public static void startTask(final Task task)
  {
    post(new Runnable()
    {
      @Override public void run()
      {
        if (task.channelSelect == CHANNEL_SHORT)
        {
          shortLink(task);
          return;
        }
        // needAuthed is never checked and makesureAuthed is never called here, unlike Mars, which
        // asks makesureAuthed before sending a task that needs auth.
        waitingLogin.add(task);
        if (link == null)
        {
          connect();
        } else if (link.identified)
        {
          sendWaiting();
        }
      }
    });
  }

  /** The task ends without a callback. */
  public static void stopTask(final int taskID)
  {
    post(new Runnable()
    {
      @Override public void run()
      {
        for (Iterator<Task> it = waitingLogin.iterator(); it.hasNext(); )
        {
          if (it.next().taskID == taskID)
          {
            it.remove();
          }
        }
        waitingAnswer.remove(taskID);
        shortLinkTasks.remove(taskID);
      }
    });
  }

  /** Closes the long link and forgets every task, with no callback (BaseEvent.onDestroy). */
  public static void reset()
  {
    Runnable reset = new Runnable()
    {
      @Override public void run()
      {
        if (link != null)
        {
          link.close();
          link = null;
        }
        waitingLogin.clear();
        waitingAnswer.clear();
        shortLinkTasks.clear();
      }
    };
    if (Looper.myLooper() == Looper.getMainLooper())
    {
      reset.run();
    } else
    {
      post(reset);
    }
  }

  private static String host()
  {
    return System.getProperty("mars.host", "127.0.0.1");
  }

  private static void post(Runnable r)
  {
    new Handler(Looper.getMainLooper()).post(r);
  }

  private static void connect()
  {
    if (callBack == null || longLinkPorts == null)
    {
      return;
    }
    link = new LongLink(longLinkPorts.clone());
    callBack.reportConnectInfo(CONNECTING, CONNECTING);
    link.start();
  }

  private static void onConnected(LongLink l)
  {
    if (l != link)
    {
      return;
    }
    ByteArrayOutputStream req = new ByteArrayOutputStream();
    ByteArrayOutputStream hash = new ByteArrayOutputStream();
    int[] cmd = new int[1];
    if (callBack.getLongLinkIdentifyCheckBuffer(req, hash, cmd) == ECHECK_NOW)
    {
      l.loginCmd = cmd[0];
      l.hash = hash.toByteArray();
      write(l, cmd[0], LOGIN_SEQ, req.toByteArray());
    } else
    {
      loggedIn(l);
    }
  }

  private static void loggedIn(LongLink l)
  {
    l.identified = true;
    callBack.reportConnectInfo(CONNECTED, CONNECTED);
    sendWaiting();
  }

  private static void sendWaiting()
  {
    while (link != null && !waitingLogin.isEmpty())
    {
      Task task = waitingLogin.remove(0);
      ByteArrayOutputStream req = new ByteArrayOutputStream();
      int[] errCode = new int[1];
      if (!callBack.req2Buf(task.taskID, null, req, errCode, task.channelSelect))
      {
        callBack.onTaskEnd(task.taskID, null, ECT_ENDECODE, errCode[0]);
        continue;
      }
      if (!task.sendOnly)
      {
        waitingAnswer.put(task.taskID, task);
        write(link, task.cmdID, task.taskID, req.toByteArray());
      } else if (write(link, task.cmdID, task.taskID, req.toByteArray()))
      {
        callBack.onTaskEnd(task.taskID, null, ECT_OK, 0);
      } else
      {
        callBack.onTaskEnd(task.taskID, null, ECT_SOCKET, -1);
      }
    }
  }

  private static boolean write(LongLink l, int cmd, int seq, byte[] body)
  {
    try
    {
      DataOutputStream out = new DataOutputStream(l.socket.getOutputStream());
      out.writeInt(cmd);
      out.writeInt(seq);
      out.writeInt(body.length);
      out.write(body);
      out.flush();
    } catch (IOException e)
    {
      lost(l, SERVER_DOWN);
      return false;
    }
    callBack.trafficData(HEADER + body.length, 0);
    return true;
  }

  private static void onFrame(LongLink l, int cmd, int seq, byte[] body)
  {
    if (l != link)
    {
      return;
    }
    callBack.trafficData(0, HEADER + body.length);
    if (!l.identified && seq == LOGIN_SEQ && cmd == l.loginCmd)
    {
      if (callBack.onLongLinkIdentifyResp(body, l.hash))
      {
        loggedIn(l);
      } else
      {
        lost(l, SERVER_FAILED);
      }
      return;
    }
    Task task = waitingAnswer.remove(seq);
    if (task != null)
    {
      int[] errCode = new int[1];
      int handle = callBack.buf2Resp(task.taskID, null, body, errCode, task.channelSelect);
      if (handle == RESP_FAIL_HANDLE_NORMAL)
      {
        callBack.onTaskEnd(task.taskID, null, ECT_OK, 0);
      } else
      {
        callBack.onTaskEnd(task.taskID, null, ECT_ENDECODE, handle);
      }
    } else if (cmd == 8)
    {
      callBack.requestDoSync();
    } else
    {
      callBack.onPush(cmd, seq, body);
    }
  }

  /** A refused or lost link: the status goes out, and each task on the long link ends failed. */
  private static void lost(LongLink l, int status)
  {
    if (l != link)
    {
      return;
    }
    l.close();
    link = null;
    callBack.reportConnectInfo(status, status);
    int errType = l.identified ? ECT_SOCKET : ECT_DIAL;
    List<Task> failed = new ArrayList<>(waitingAnswer.values());
    failed.addAll(waitingLogin);
    waitingAnswer.clear();
    waitingLogin.clear();
    for (Task task : failed)
    {
      callBack.onTaskEnd(task.taskID, null, errType, -1);
    }
  }

  private static class LongLink extends Thread
  {
    private final int[] ports;
    private volatile Socket socket = null;
    private boolean closed = false;
    private boolean identified = false;
    private int loginCmd = -1;
    private byte[] hash = new byte[0];

    LongLink(int[] ports)
    {
      super("mars-longlink");
      this.ports = ports;
      setDaemon(true);
    }

    @Override public void run()
    {
      final LongLink self = this;
      Socket connected = null;
      for (int i = 0; i < ports.length && connected == null; i++)
      {
        connected = new Socket();
        try
        {
          connected.connect(new InetSocketAddress(host(), ports[i]), TIMEOUT);
        } catch (IOException e)
        {
          connected = null;
        }
      }
      synchronized (this)
      {
        socket = connected;
        if (closed)
        {
          close();
          return;
        }
      }
      if (connected == null)
      {
        post(new Runnable()
        {
          @Override public void run()
          {
            lost(self, SERVER_FAILED);
          }
        });
        return;
      }
      post(new Runnable()
      {
        @Override public void run()
        {
          onConnected(self);
        }
      });
      try
      {
        DataInputStream in = new DataInputStream(connected.getInputStream());
        while (true)
        {
          final int cmd = in.readInt();
          final int seq = in.readInt();
          final byte[] body = new byte[in.readInt()];
          in.readFully(body);
          post(new Runnable()
          {
            @Override public void run()
            {
              onFrame(self, cmd, seq, body);
            }
          });
        }
      } catch (IOException e)
      {
        post(new Runnable()
        {
          @Override public void run()
          {
            lost(self, SERVER_DOWN);
          }
        });
      }
    }

    synchronized void close()
    {
      closed = true;
      try
      {
        if (socket != null)
        {
          socket.close();
        }
      } catch (IOException e)
      {
      }
    }
  }

  /** POSTs the request to the short-link port; the answer body goes to buf2Resp. */
  private static void shortLink(final Task task)
  {
    ByteArrayOutputStream req = new ByteArrayOutputStream();
    int[] errCode = new int[1];
    if (!callBack.req2Buf(task.taskID, null, req, errCode, task.channelSelect))
    {
      callBack.onTaskEnd(task.taskID, null, ECT_ENDECODE, errCode[0]);
      return;
    }
    final byte[] body = req.toByteArray();
    // task.shortLinkHostList and onNewDns go unused, so the URL always names the mars.host host,
    // unlike Mars, which picks the host from the task's host list.
    final String url = "http://" + host() + ":" + shortLinkPort + task.cgi;
    shortLinkTasks.put(task.taskID, task);
    new Thread("mars-shortlink")
    {
      @Override public void run()
      {
        int errType = ECT_OK;
        int errCode = 0;
        byte[] resp = null;
        try
        {
          HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
          conn.setConnectTimeout(TIMEOUT);
          conn.setReadTimeout(TIMEOUT + task.serverProcessCost);
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Content-Type", "application/octet-stream");
          conn.setDoOutput(true);
          OutputStream out = conn.getOutputStream();
          out.write(body);
          out.close();
          if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
          {
            errType = ECT_HTTP;
            errCode = conn.getResponseCode();
          } else
          {
            resp = readAll(conn.getInputStream());
          }
          conn.disconnect();
        } catch (ConnectException e)
        {
          errType = ECT_DIAL;
          errCode = -1;
        } catch (IOException e)
        {
          errType = ECT_SOCKET;
          errCode = -1;
        }
        final int type = errType;
        final int code = errCode;
        final byte[] answer = resp;
        post(new Runnable()
        {
          @Override public void run()
          {
            if (shortLinkTasks.remove(task.taskID) == null)
            {
              return;
            }
            if (answer == null)
            {
              callBack.onTaskEnd(task.taskID, null, type, code);
              return;
            }
            int[] errCode = new int[1];
            int handle = callBack.buf2Resp(task.taskID, null, answer, errCode, task.channelSelect);
            if (handle == RESP_FAIL_HANDLE_NORMAL)
            {
              callBack.onTaskEnd(task.taskID, null, ECT_OK, 0);
            } else
            {
              callBack.onTaskEnd(task.taskID, null, ECT_ENDECODE, handle);
            }
          }
        });
      }
    }.start();
  }

  private static byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0; )
    {
      out.write(buf, 0, n);
    }
    in.close();
    return out.toByteArray();
  }
}
