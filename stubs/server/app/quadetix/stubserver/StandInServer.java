/*
 * Stand-in for the app's own servers (the *.example hosts the code calls): one HTTPS server on
 * this machine that serves the endpoints the code calls, from data it makes. The JVM is pointed
 * at it by settings made at run time, so no URL in src/main changes: a ProxySelector sends every
 * *.example host through a small CONNECT tunnel to this server, and the default SSLContext
 * trusts the certificate made for the run (keytool, a fresh key each run).
 */
package app.quadetix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer
{
  /** Handles one request to a host and path prefix that was registered for it. */
  public interface Handler
  {
    void handle(HttpExchange exchange) throws IOException;
  }

  /** The hosts the certificate is made for: every host the code and the stand-ins call. */
  private static final String[] HOSTS = {"maps-data.example", "streetphotos.example",
      "logo-server.example", "downloads.example", "relay.example", "maps.example",
      "app-site.example", "maps-app.example", "cams.example", "updates.example",
      "tiles.example.org"};

  private static StandInServer sInstance;

  private final Map<String, Handler> mHandlers = new ConcurrentHashMap<>();
  private final HttpsServer mServer;
  private final ServerSocket mTunnel;

  /** Starts the server once per JVM and points the JVM's HTTPS at it. */
  public static synchronized StandInServer get()
  {
    if (sInstance == null)
    {
      try
      {
        sInstance = new StandInServer();
      }
      catch (Exception e)
      {
        throw new IllegalStateException("stand-in server did not start", e);
      }
    }
    return sInstance;
  }

  private StandInServer() throws Exception
  {
    final char[] password = "stand-in".toCharArray();
    final File dir = Files.createTempDirectory("stand-in-tls").toFile();
    final File store = new File(dir, "server.p12");
    final StringBuilder san = new StringBuilder("SAN=");
    for (String host : HOSTS)
      san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
    final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
        "-dname", "CN=stand-in", "-ext", san.toString(), "-validity", "2",
        "-keystore", store.getPath(), "-storetype", "PKCS12",
        "-storepass", new String(password), "-keypass", new String(password))
        .redirectErrorStream(true).start();
    keytool.getInputStream().readAllBytes();
    if (keytool.waitFor() != 0)
      throw new IOException("keytool failed");
    final KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store))
    {
      keys.load(in, password);
    }
    final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    final KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
    trust.load(null, null);
    trust.setCertificateEntry("stand-in", keys.getCertificate("server"));
    final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trust);
    final SSLContext serverContext = SSLContext.getInstance("TLS");
    serverContext.init(kmf.getKeyManagers(), null, null);
    final SSLContext clientContext = SSLContext.getInstance("TLS");
    clientContext.init(null, tmf.getTrustManagers(), null);
    SSLContext.setDefault(clientContext);
    HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

    mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    mServer.setHttpsConfigurator(new HttpsConfigurator(serverContext));
    mServer.createContext("/", this::dispatch);
    mServer.start();
    registerAreas();

    mTunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    final Thread accept = new Thread(this::acceptTunnels, "stand-in-tunnel");
    accept.setDaemon(true);
    accept.start();
    final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), mTunnel.getLocalPort()));
    final ProxySelector direct = ProxySelector.getDefault();
    ProxySelector.setDefault(new ProxySelector()
    {
      @Override
      public List<Proxy> select(URI uri)
      {
        final String host = uri.getHost();
        if (host != null && (host.endsWith(".example") || host.endsWith(".example.org")))
          return List.of(proxy);
        return direct == null ? List.of(Proxy.NO_PROXY) : direct.select(uri);
      }

      @Override
      public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}
    });
  }

  /** Each area's endpoints, one line an area. */
  private void registerAreas()
  {
    ImageRoutes.register(this);
    RoadCamRoutes.register(this);
    ShareDriveRoutes.register(this);
    UpdateRoutes.register(this);
    VoiceRoutes.register(this);
    DiagRoutes.register(this);
    TransitRoutes.register(this);
    BirdRoutes.register(this);
    MapsDataRoutes.register(this);
  }

  /** Serves requests to {@code host} whose path starts with {@code pathPrefix}; the longest prefix wins. */
  public StandInServer handle(String host, String pathPrefix, Handler handler)
  {
    mHandlers.put(host + pathPrefix, handler);
    return this;
  }

  private void dispatch(HttpExchange exchange) throws IOException
  {
    String host = exchange.getRequestHeaders().getFirst("Host");
    if (host != null && host.indexOf(':') > 0)
      host = host.substring(0, host.indexOf(':'));
    final String key = host + exchange.getRequestURI().getPath();
    Handler best = null;
    int bestLength = -1;
    for (Map.Entry<String, Handler> e : mHandlers.entrySet())
      if (key.startsWith(e.getKey()) && e.getKey().length() > bestLength)
      {
        best = e.getValue();
        bestLength = e.getKey().length();
      }
    try
    {
      if (best == null)
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
      else
        best.handle(exchange);
    }
    finally
    {
      exchange.close();
    }
  }

  /** Sends a whole response. */
  public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0)
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
  }

  /** Answers CONNECT host:port by joining the client to the HTTPS server. */
  private void acceptTunnels()
  {
    while (true)
    {
      try
      {
        final Socket client = mTunnel.accept();
        final Thread t = new Thread(() -> tunnel(client), "stand-in-tunnel-conn");
        t.setDaemon(true);
        t.start();
      }
      catch (IOException e)
      {
        return;
      }
    }
  }

  private void tunnel(Socket client)
  {
    try (Socket c = client;
         Socket server = new Socket(InetAddress.getLoopbackAddress(), mServer.getAddress().getPort()))
    {
      final InputStream in = c.getInputStream();
      final String request = new String(new HeaderStream(in).readAllBytes(), StandardCharsets.ISO_8859_1);
      if (!request.startsWith("CONNECT "))
        return;
      c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      c.getOutputStream().flush();
      final Thread up = new Thread(() -> pipe(in, server), "stand-in-tunnel-up");
      up.setDaemon(true);
      up.start();
      pipe(server.getInputStream(), c);
      up.join();
    }
    catch (IOException | InterruptedException ignored)
    {
      // The client went away.
    }
  }

  private static void pipe(InputStream in, Socket to)
  {
    try
    {
      in.transferTo(to.getOutputStream());
      to.shutdownOutput();
    }
    catch (IOException ignored)
    {
      // Either end closed.
    }
  }

  /** Reads the CONNECT header byte by byte, so no byte of the TLS stream after it is taken. */
  private static final class HeaderStream extends InputStream
  {
    private final InputStream mIn;
    private int mNewlines;

    HeaderStream(InputStream in)
    {
      mIn = in;
    }

    @Override
    public int read() throws IOException
    {
      if (mNewlines >= 2)
        return -1;
      final int b = mIn.read();
      if (b == '\n')
        mNewlines++;
      else if (b != '\r')
        mNewlines = 0;
      return b;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException
    {
      if (len == 0)
        return 0;
      final int b = read();
      if (b < 0)
        return -1;
      buf[off] = (byte) b;
      return 1;
    }
  }
}
