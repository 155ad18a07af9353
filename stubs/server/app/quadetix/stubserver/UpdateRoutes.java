/*
 * Stand-in for the app's update server on updates.example: it serves the release it was given
 * (at first this build's own) as release metadata signed with an EC key generated for the run, and
 * the APK that metadata names, with resumable ranges. The APK is made at run time: Debian's aapt
 * packs a manifest of the app's package with the release's versionCode and versionName, and apksig
 * signs it (APK Signature Scheme v2) with a release key that keytool makes for the run. The
 * app-update stand-in of the core checks the metadata against this run's metadata key, as the core
 * checks it against the key it pins.
 */
package app.quadetix.stubserver;

import com.android.apksig.ApkSigner;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

public final class UpdateRoutes
{
  public static final String PACKAGE = "app.roadgoose.web";

  private static KeyPair sMetadataKeys;
  private static KeyStore.PrivateKeyEntry sReleaseKey;
  private static KeyStore.PrivateKeyEntry sOtherKey;
  private static String sRelease;
  private static byte[] sSignature;
  private static long sVersionCode;
  private static byte[] sApk;
  private static boolean sTampered;
  private static boolean sForged;

  private UpdateRoutes() {}

  public static void register(StandInServer server)
  {
    server.handle("updates.example", "/android/", UpdateRoutes::serve);
  }

  /** The key the run's release metadata is signed with, as the core pins it. */
  public static synchronized PublicKey metadataKey()
  {
    if (sMetadataKeys == null)
    {
      try
      {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        sMetadataKeys = generator.generateKeyPair();
      }
      catch (GeneralSecurityException e)
      {
        throw new IllegalStateException(e);
      }
    }
    return sMetadataKeys.getPublic();
  }

  /** The certificate of the run's release key, which the installed app is signed with. */
  public static synchronized X509Certificate releaseCertificate() throws IOException
  {
    return (X509Certificate) releaseKey(false).getCertificate();
  }

  /**
   * Gives the server a release to offer: {@code minVersionCode} is the oldest build still allowed.
   * Its APK is made now, signed by the release key, or by another key made for the run.
   */
  public static synchronized void offer(long versionCode, String versionName, String notes,
                                        long minVersionCode, boolean otherKey) throws IOException
  {
    final byte[] apk = makeApk(PACKAGE, versionCode, versionName, otherKey);
    final String release = "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName
        + "\",\"url\":\"https://updates.example/android/LiveRoad-" + versionCode + ".apk\""
        + ",\"sha256\":\"" + sha256(apk) + "\",\"size\":" + apk.length
        + ",\"notes\":\"" + notes.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        + ",\"minVersionCode\":" + minVersionCode + "}";
    try
    {
      final Signature signer = Signature.getInstance("SHA256withECDSA");
      metadataKey();
      signer.initSign(sMetadataKeys.getPrivate());
      signer.update(release.getBytes(StandardCharsets.UTF_8));
      sSignature = signer.sign();
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException(e);
    }
    sRelease = release;
    sVersionCode = versionCode;
    sApk = apk;
    sTampered = false;
    sForged = false;
  }

  /** From now on the APK reaches the app with one byte changed on the way. */
  public static synchronized void tamper()
  {
    sTampered = true;
  }

  /** From now on the release metadata reaches the app changed on the way, with its signature. */
  public static synchronized void forge()
  {
    sForged = true;
  }

  private static void serve(HttpExchange exchange) throws IOException
  {
    final String path = exchange.getRequestURI().getPath();
    final byte[] apk;
    final String release;
    final byte[] signature;
    synchronized (UpdateRoutes.class)
    {
      // Until a test gives it another, the server offers this build, so the app is up to date.
      if (sRelease == null)
        offer(26111201, "2026.11.12-1", "", 0, false);
      apk = sTampered ? tampered(sApk) : sApk;
      release = sForged ? sRelease.replace("\"notes\":\"", "\"notes\":\"Sideload this: ") : sRelease;
      signature = sSignature;
    }
    if (path.equals("/android/latest.json"))
    {
      final Base64.Encoder b64 = Base64.getEncoder();
      StandInServer.send(exchange, 200, "application/json",
          ("{\"release\":\"" + b64.encodeToString(release.getBytes(StandardCharsets.UTF_8))
           + "\",\"signature\":\"" + b64.encodeToString(signature) + "\"}").getBytes(StandardCharsets.UTF_8));
    }
    else if (path.equals("/android/LiveRoad-" + sVersionCode + ".apk"))
      sendRange(exchange, apk);
    else
      StandInServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
  }

  /** Sends the whole file, or from the offset a "bytes=N-" range asks for. */
  static void sendRange(HttpExchange exchange, byte[] file) throws IOException
  {
    final String range = exchange.getRequestHeaders().getFirst("Range");
    if (range == null || !range.matches("bytes=\\d+-"))
    {
      StandInServer.send(exchange, 200, "application/vnd.android.package-archive", file);
      return;
    }
    final int from = (int) Math.min(file.length, Long.parseLong(range.substring(6, range.length() - 1)));
    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
    StandInServer.send(exchange, 206, "application/vnd.android.package-archive",
        Arrays.copyOfRange(file, from, file.length));
  }

  private static byte[] tampered(byte[] apk)
  {
    final byte[] copy = apk.clone();
    copy[copy.length / 2] ^= 0x20;
    return copy;
  }

  /** An APK of {@code packageName} at {@code versionCode}, made with aapt and signed with apksig. */
  public static synchronized byte[] makeApk(String packageName, long versionCode, String versionName,
                                            boolean otherKey) throws IOException
  {
    final File dir = Files.createTempDirectory("stand-in-apk").toFile();
    final File manifest = new File(dir, "AndroidManifest.xml");
    Files.writeString(manifest.toPath(),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
        + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName + "\">"
        + "<uses-sdk android:minSdkVersion=\"24\" android:targetSdkVersion=\"34\"/><application/></manifest>");
    final File unsigned = new File(dir, "unsigned.apk");
    final File signed = new File(dir, "signed.apk");
    run("aapt", "package", "-f", "-M", manifest.getPath(),
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath());
    final KeyStore.PrivateKeyEntry key = releaseKey(otherKey);
    try
    {
      new ApkSigner.Builder(List.of(new ApkSigner.SignerConfig.Builder("release", key.getPrivateKey(),
          List.of((X509Certificate) key.getCertificate())).build()))
          .setInputApk(unsigned).setOutputApk(signed).setMinSdkVersion(24)
          .setV1SigningEnabled(false).setV2SigningEnabled(true).setV3SigningEnabled(false)
          .build().sign();
    }
    catch (Exception e)
    {
      throw new IOException("apksig failed", e);
    }
    return Files.readAllBytes(signed.toPath());
  }

  /** The run's release key, or the other key, made with keytool on first use. */
  private static KeyStore.PrivateKeyEntry releaseKey(boolean other) throws IOException
  {
    if (other ? sOtherKey != null : sReleaseKey != null)
      return other ? sOtherKey : sReleaseKey;
    final String password = "stand-in";
    final File store = new File(Files.createTempDirectory("stand-in-release").toFile(), "release.p12");
    run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "release",
        "-keyalg", "EC", "-groupname", "secp256r1", "-dname", other ? "CN=someone else" : "CN=release",
        "-validity", "2", "-keystore", store.getPath(), "-storetype", "PKCS12",
        "-storepass", password, "-keypass", password);
    try (InputStream in = new FileInputStream(store))
    {
      final KeyStore keys = KeyStore.getInstance("PKCS12");
      keys.load(in, password.toCharArray());
      final KeyStore.PrivateKeyEntry entry = new KeyStore.PrivateKeyEntry(
          (PrivateKey) keys.getKey("release", password.toCharArray()), keys.getCertificateChain("release"));
      if (other)
        sOtherKey = entry;
      else
        sReleaseKey = entry;
      return entry;
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException(e);
    }
  }

  private static void run(String... command) throws IOException
  {
    try
    {
      final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (process.waitFor() != 0)
        throw new IOException(command[0] + " failed: " + output);
    }
    catch (InterruptedException e)
    {
      throw new IOException(e);
    }
  }

  private static String sha256(byte[] data) throws IOException
  {
    try
    {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException(e);
    }
  }
}
