/*
 * Stand-in for the app's server (it cannot be reached from here): plays the long-link server and
 * the short-link HTTP server on 127.0.0.1. The long link speaks the frames of the Mars stand-in
 * (4-byte cmd id, 4-byte sequence, 4-byte body length, body; big-endian). It answers the login and
 * every task by sequence, prints what it gets, and pushes from lines typed on its standard input:
 *
 *   137 <text>                       kick-off push with that text
 *   138 <thirdId> <thirdName> <text> bind request from the third party, with that message
 *   sync                             sync notice (cmd 8)
 *   close                            drops the connected links
 *
 * Start: java -cp target/classes standin.MarsServer --version <name> --url <apk url> --code <n>
 *        [--long <port>] [--short <port>]   (ports default to DebugMarsServiceProfile's)
 */
package standin;

import com.dorlavo.gpsonlineloc.mars.service.DebugMarsServiceProfile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MarsServer
{
  private final String version;
  private final String url;
  private final int code;
  private final PrintStream out;
  private final ServerSocket longLink;
  private final HttpServer shortLink;
  private final List<DataOutputStream> clients = new CopyOnWriteArrayList<>();
  private int pushSeq = 0x100000;
  private int bindRequests = 0;

  /** Port 0 takes a free port. */
  public MarsServer(int longPort, int shortPort, String version, String url, int code, PrintStream out)
      throws IOException
  {
    this.version = version;
    this.url = url;
    this.code = code;
    this.out = out;
    InetAddress loopback = InetAddress.getByName("127.0.0.1");
    longLink = new ServerSocket(longPort, 50, loopback);
    shortLink = HttpServer.create(new InetSocketAddress(loopback, shortPort), 0);
    shortLink.createContext("/", this::answerShortLink);
  }

  public int longPort()
  {
    return longLink.getLocalPort();
  }

  public int shortPort()
  {
    return shortLink.getAddress().getPort();
  }

  public MarsServer start()
  {
    shortLink.start();
    Thread accept = new Thread(() -> {
      try
      {
        while (true)
        {
          Socket socket = longLink.accept();
          new Thread(() -> serve(socket), "long-link client").start();
        }
      } catch (IOException e)
      {
        // closed
      }
    }, "long-link accept");
    accept.setDaemon(true);
    accept.start();
    print("listening: long link 127.0.0.1:%d, short link 127.0.0.1:%d", longPort(), shortPort());
    return this;
  }

  public void stop() throws IOException
  {
    longLink.close();
    shortLink.stop(0);
    close();
  }

  /** Handles one line of the console: a push to every connected client, or close. */
  public void command(String line) throws IOException
  {
    String[] words = line.trim().split(" ", 4);
    if (words[0].equals("137"))
    {
      push(137, (words.length > 1 ? line.trim().substring(4) : "").getBytes(StandardCharsets.UTF_8));
    } else if (words[0].equals("138") && words.length == 4)
    {
      push(138, bindRequest(words[1], words[2], words[3]));
    } else if (words[0].equals("sync"))
    {
      push(8, new byte[0]);
    } else if (words[0].equals("close"))
    {
      close();
    } else
    {
      print("unknown command: %s", line);
    }
  }

  private void close() throws IOException
  {
    for (DataOutputStream client : clients)
    {
      client.close();
    }
    clients.clear();
  }

  private synchronized void push(int cmd, byte[] body) throws IOException
  {
    int seq = ++pushSeq;
    for (DataOutputStream client : clients)
    {
      write(client, cmd, seq, body);
    }
    print("push cmd %d seq %d (%d bytes) to %d client(s)", cmd, seq, body.length, clients.size());
  }

  /**
   * The layout RCTMarsModule reads: id, msgType, senderId, senderType, senderName,
   * senderPortrait, thirdId, thirdType, thirdName, thirdPortrait, message, result (strings as a
   * 2-byte length and UTF-8), then create and result time (23 characters each) and the badge.
   */
  private byte[] bindRequest(String thirdId, String thirdName, String text) throws IOException
  {
    bindRequests++;
    String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(buf);
    writeString(data, "bind-" + bindRequests);
    data.writeByte(1);
    writeString(data, thirdId);
    data.writeByte(1);
    writeString(data, thirdName);
    writeString(data, "");
    writeString(data, thirdId);
    data.writeByte(1);
    writeString(data, thirdName);
    writeString(data, "");
    writeString(data, text);
    data.writeByte(0);
    data.write(now.getBytes(StandardCharsets.UTF_8));
    data.write(now.getBytes(StandardCharsets.UTF_8));
    data.writeByte(bindRequests);
    return buf.toByteArray();
  }

  private static void writeString(DataOutputStream data, String s) throws IOException
  {
    byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    data.writeShort(bytes.length);
    data.write(bytes);
  }

  private void serve(Socket socket)
  {
    print("client connected from %s", socket.getRemoteSocketAddress());
    DataOutputStream client = null;
    try
    {
      client = new DataOutputStream(socket.getOutputStream());
      clients.add(client);
      DataInputStream in = new DataInputStream(socket.getInputStream());
      while (true)
      {
        int cmd = in.readInt();
        int seq = in.readInt();
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        byte[] answer = answer(cmd, body);
        if (answer != null)
        {
          write(client, cmd, seq, answer);
        }
      }
    } catch (IOException e)
    {
      clients.remove(client);
      print("client gone");
    }
  }

  private void write(DataOutputStream client, int cmd, int seq, byte[] body) throws IOException
  {
    synchronized (client)
    {
      client.writeInt(cmd);
      client.writeInt(seq);
      client.writeInt(body.length);
      client.write(body);
      client.flush();
    }
  }

  /** Prints one request and builds its answer; null for the answers to pushes. */
  private byte[] answer(int cmd, byte[] body) throws IOException
  {
    switch (cmd)
    {
      case 1:
        print("login %s", login(body));
        return new byte[]{0};
      case 2:
        print("position %s", position(body, 0));
        return new byte[]{0};
      case 4:
        print("missing position imei %s %s", hex(body, 0, 8).replaceFirst("^0+", ""), position(body, 8));
        return new byte[]{0};
      case 14:
        print("check version: answer %s %s %d", version, url, code);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(buf);
        byte[] v = version.getBytes(StandardCharsets.UTF_8);
        data.writeByte(v.length);
        data.write(v);
        writeString(data, url);
        data.writeInt(code);
        return buf.toByteArray();
      case 124:
      case 127:
        print("answer %d to push seq %d", cmd, new DataInputStream(
            new java.io.ByteArrayInputStream(body)).readInt());
        return null;
      default:
        print("cmd %d: %s", cmd, hex(body, 0, body.length));
        return new byte[]{0};
    }
  }

  /** Key (8 bytes), 1 0 1, device type, 0 1, udid, device name. */
  private static String login(byte[] b)
  {
    int typeLen = b[11] & 0xff;
    int nameLen = 0;
    while (nameLen < b.length && (b[b.length - nameLen - 1] & 0xff) != nameLen)
    {
      nameLen++;
    }
    int udidStart = 12 + typeLen + 2;
    return String.format("key %s, device type %s, udid %s, device name %s", hex(b, 0, 8),
        new String(b, 12, typeLen, StandardCharsets.UTF_8),
        new String(b, udidStart, b.length - nameLen - 1 - udidStart, StandardCharsets.UTF_8),
        new String(b, b.length - nameLen, nameLen, StandardCharsets.UTF_8));
  }

  private static String position(byte[] b, int o)
  {
    int flags = b[o + 6] & 0xff;
    double lat = (int) be(b, o + 7) / 1800000.0 * ((flags & 0x40) != 0 ? -1 : 1);
    double lon = (int) be(b, o + 11) / 1800000.0 * ((flags & 0x80) != 0 ? -1 : 1);
    return String.format("time 20%02d-%02d-%02d %02d:%02d:%02d, latitude %.6f, longitude %.6f,"
            + " source %d, satellites %d, battery %d, signal %d", b[o] & 0xff, b[o + 1] & 0xff,
        b[o + 2] & 0xff, b[o + 3] & 0xff, b[o + 4] & 0xff, b[o + 5] & 0xff, lat, lon, flags & 0x3f,
        b[o + 16] & 0xff, b[o + 42] & 0xff, b[o + 43] & 0xff);
  }

  private static long be(byte[] b, int o)
  {
    return ((b[o] & 0xffL) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
  }

  private static String hex(byte[] b, int o, int n)
  {
    StringBuilder s = new StringBuilder();
    for (int i = o; i < o + n; i++)
    {
      s.append(String.format("%02x", b[i]));
    }
    return s.toString();
  }

  /** A channel-1 request: the answer is text built from the form fields that came. */
  private void answerShortLink(HttpExchange exchange) throws IOException
  {
    InputStream in = exchange.getRequestBody();
    String form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    Map<String, String> fields = new LinkedHashMap<>();
    for (String pair : form.split("&"))
    {
      int eq = pair.indexOf('=');
      if (eq > 0)
      {
        fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    String path = exchange.getRequestURI().getPath();
    print("short link %s %s", path, fields);
    StringBuilder text = new StringBuilder(path + " ok");
    for (Map.Entry<String, String> field : fields.entrySet())
    {
      text.append(String.format("; %s: %s", field.getKey(), field.getValue()));
    }
    byte[] answer = text.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    exchange.sendResponseHeaders(200, answer.length);
    OutputStream body = exchange.getResponseBody();
    body.write(answer);
    body.close();
  }

  private void print(String format, Object... args)
  {
    synchronized (out)
    {
      out.println(String.format(format, args));
      out.flush();
    }
  }

  public static void main(String[] args) throws IOException
  {
    Map<String, String> options = new LinkedHashMap<>();
    for (int i = 0; i + 1 < args.length; i += 2)
    {
      options.put(args[i], args[i + 1]);
    }
    if (!options.containsKey("--version") || !options.containsKey("--url") || !options.containsKey("--code"))
    {
      System.err.println("usage: standin.MarsServer --version <name> --url <apk url> --code <n>"
          + " [--long <port>] [--short <port>]");
      System.exit(2);
    }
    DebugMarsServiceProfile profile = new DebugMarsServiceProfile();
    MarsServer server = new MarsServer(
        Integer.parseInt(options.getOrDefault("--long", "" + profile.longLinkPorts()[0])),
        Integer.parseInt(options.getOrDefault("--short", "" + profile.shortLinkPort())),
        options.get("--version"), options.get("--url"), Integer.parseInt(options.get("--code")),
        System.out).start();
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = console.readLine()) != null; )
    {
      if (!line.trim().isEmpty())
      {
        server.command(line);
      }
    }
    server.stop();
  }
}
