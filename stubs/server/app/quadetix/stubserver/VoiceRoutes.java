/*
 * Stand-in for the natural voice pack's download servers: the mirror (downloads.example/voice/)
 * and the origin (maps-data.example/voice/), both serving one Kokoro voice pack archive with
 * resumable ranges. The pack is made at run time: its voice list, a model file, the speakers'
 * pitches, the tokens, two lexicons and the phoneme data directory, in the layout the sherpa-onnx
 * stand-in reads.
 */
package app.quadetix.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class VoiceRoutes
{
  public static final String MIRROR = "https://downloads.example";
  public static final String ORIGIN = "https://maps-data.example";
  public static final String PATH = "/voice/kokoro-en-v1.zip";
  /** The pack's voices, one a line: id|speaker id|language|description. */
  public static final String VOICES = "am_gander|0|en-us|American English, low\n"
                                      + "bf_greylag|1|en-gb|British English, bright\n";

  /** While true the mirror answers 503, so the download goes to the origin. */
  public static volatile boolean sMirrorDown;
  private static byte[] sPack;

  private VoiceRoutes() {}

  public static void register(StandInServer server)
  {
    server.handle("downloads.example", "/voice/", exchange -> serve(exchange, sMirrorDown));
    server.handle("maps-data.example", "/voice/", exchange -> serve(exchange, false));
  }

  private static void serve(HttpExchange exchange, boolean down) throws IOException
  {
    if (down)
      StandInServer.send(exchange, 503, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
    else if (exchange.getRequestURI().getPath().equals(PATH))
      UpdateRoutes.sendRange(exchange, pack());
    else
      StandInServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
  }

  /** The pack archive, made once per run. */
  public static synchronized byte[] pack()
  {
    if (sPack != null)
      return sPack;
    final Map<String, String> files = new TreeMap<>();
    files.put("voices.txt", VOICES);
    files.put("voices.bin", "98\n180\n");
    final StringBuilder tokens = new StringBuilder();
    for (char c = 'a'; c <= 'z'; c++)
      tokens.append(c).append(' ').append(c - 'a' + 1).append('\n');
    files.put("tokens.txt", tokens + "uː 27\naʊ 28\n");
    files.put("lexicon-us-en.txt", "goose g uː s\nroute r aʊ t\n");
    files.put("lexicon-gb-en.txt", "goose g uː s\nroute r uː t\n");
    files.put("espeak-ng-data/phontab", "stand-in phoneme table\n");
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out))
    {
      // The model's bytes only have to be there; 200 KB of noise gives the download a few steps.
      final byte[] model = new byte[200_000];
      new Random(7).nextBytes(model);
      zip.putNextEntry(new ZipEntry("model.onnx"));
      zip.write(model);
      zip.closeEntry();
      for (Map.Entry<String, String> f : files.entrySet())
      {
        zip.putNextEntry(new ZipEntry(f.getKey()));
        zip.write(f.getValue().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
    sPack = out.toByteArray();
    return sPack;
  }
}
