/*
 * Stand-in for the app's download server on downloads.example: the Bird Mode pack. It serves the
 * pack's manifest (archive name, size, SHA-256), the manifest's signature made with an EC key
 * generated for the run, and the archive, a zip made at run time with the pack's birds, their
 * pictures and calls, cams and credits. The Bird Mode stand-in of the core checks the manifest
 * against this run's key, as the core checks it against the key it pins.
 */
package app.quadetix.stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class BirdRoutes
{
  public static final String ARCHIVE = "birds-v1.zip";
  /** The pack's birds: name, scientific name, what to look for, fact, picture colour. */
  static final String[][] BIRDS = {
      {"Canada goose", "Branta canadensis", "Look for V-shaped flocks over fields and ponds.",
       "Canada geese mate for life and fly in V formation to save energy.", "5A4632"},
      {"Red-tailed hawk", "Buteo jamaicensis", "Watch the light poles along the highway.",
       "Red-tailed hawks hunt from perches beside roads.", "B5532A"},
      {"Great blue heron", "Ardea herodias", "Check the edges of ditches and marshes.",
       "Great blue herons stand still for minutes before striking.", "5B7C99"}};

  private static KeyPair sKeys;
  private static byte[] sArchive;
  private static boolean sTampered;
  private static boolean sForged;

  private BirdRoutes() {}

  public static void register(StandInServer server)
  {
    server.handle("downloads.example", "/packs/", BirdRoutes::serve);
  }

  /** The key the run's pack manifests are signed with, as the core pins it. */
  public static synchronized PublicKey packKey()
  {
    return keys().getPublic();
  }

  /** The archive served from now on differs from the one the manifest describes. */
  public static synchronized void tamper()
  {
    sTampered = true;
  }

  /** The manifest's signature from now on is made with another key than the run's. */
  public static synchronized void forge()
  {
    sForged = true;
  }

  /** Serves the pack honestly again. */
  public static synchronized void reset()
  {
    sTampered = false;
    sForged = false;
  }

  private static KeyPair keys()
  {
    if (sKeys == null)
      sKeys = newKeys();
    return sKeys;
  }

  private static KeyPair newKeys()
  {
    try
    {
      final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(256);
      return generator.generateKeyPair();
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static synchronized void serve(HttpExchange exchange) throws IOException
  {
    final String path = exchange.getRequestURI().getPath();
    try
    {
      final byte[] archive = archive();
      final byte[] manifest = manifest(archive);
      if (path.equals("/packs/birds-v1.json"))
        StandInServer.send(exchange, 200, "application/json", manifest);
      else if (path.equals("/packs/birds-v1.json.sig"))
        StandInServer.send(exchange, 200, "application/octet-stream", sign(manifest));
      else if (path.equals("/packs/" + ARCHIVE))
      {
        final byte[] body = archive.clone();
        if (sTampered)
          body[body.length / 2] ^= 0x5A;
        StandInServer.send(exchange, 200, "application/zip", body);
      }
      else
        StandInServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }
    catch (GeneralSecurityException | JSONException e)
    {
      throw new IOException(e);
    }
  }

  private static byte[] manifest(byte[] archive) throws GeneralSecurityException, JSONException
  {
    return new JSONObject().put("pack", "birds").put("version", 1).put("archive", ARCHIVE)
        .put("size", archive.length)
        .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(archive)))
        .toString().getBytes(StandardCharsets.UTF_8);
  }

  private static byte[] sign(byte[] manifest) throws GeneralSecurityException
  {
    final Signature signer = Signature.getInstance("SHA256withECDSA");
    signer.initSign((sForged ? newKeys() : keys()).getPrivate());
    signer.update(manifest);
    return signer.sign();
  }

  /** The pack: birds.json, a picture and a call per bird. */
  private static byte[] archive() throws IOException, JSONException
  {
    if (sArchive != null)
      return sArchive;
    final JSONArray birds = new JSONArray();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out))
    {
      for (int i = 0; i < BIRDS.length; i++)
      {
        final String[] b = BIRDS[i];
        birds.put(new JSONObject().put("name", b[0]).put("latin", b[1]).put("line", b[2]).put("fact", b[3])
                      .put("thumb", "thumbs/" + i + ".png").put("call", "calls/" + i + ".wav"));
        put(zip, "thumbs/" + i + ".png", png(Integer.parseInt(b[4], 16)));
        put(zip, "calls/" + i + ".wav", wav());
      }
      final JSONObject pack = new JSONObject().put("birds", birds)
          .put("cams", new JSONArray().put(new JSONArray().put("Heron rookery").put("Oregon").put("Nests in spring")
                                                          .put("https://cams.example/heron").put("")))
          .put("credits", new JSONArray().put("Pictures").put("Drawn for the pack")
                                         .put("Calls").put("Recorded for the pack"));
      put(zip, "birds.json", pack.toString().getBytes(StandardCharsets.UTF_8));
    }
    sArchive = out.toByteArray();
    return sArchive;
  }

  private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException
  {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(data);
    zip.closeEntry();
  }

  private static byte[] png(int rgb) throws IOException
  {
    final BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 16; x++)
      for (int y = 0; y < 16; y++)
        image.setRGB(x, y, rgb);
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  /** A tenth of a second of silence, 8 kHz mono 16-bit PCM. */
  private static byte[] wav()
  {
    final int data = 1600;
    final ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVE".getBytes(StandardCharsets.US_ASCII));
    b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
    b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
    return b.array();
  }
}
