/*
 * Stand-in for the native core's Bird Mode (libquadetix is not in the project): a Robolectric
 * shadow of app.quadetix.sdk.birdmode.BirdMode. It checks a pack manifest's signature against the
 * key the pack server signs with for this run, installs a pack by checking the archive's size and
 * SHA-256 against the manifest and unpacking it, loads the installed pack's birds, and shows them
 * in turn, one card a minute while no other card is up. Turning the mode on stays behind the
 * paywall: it needs Extras.birdModeUnlocked().
 */
package app.quadetix.natives;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.Extras;
import app.quadetix.sdk.birdmode.BirdMode;
import app.quadetix.stubserver.BirdRoutes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.HexFormat;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@Implements(BirdMode.class)
public class ShadowBirdMode
{
  /** Seconds between two bird cards. */
  static final long CARD_EVERY_S = 60;
  static final String[] GOOSE_FACTS = {
      "A goose can fly over 1,000 km in a single day with a good tail wind.",
      "Geese take turns at the front of the V, so no one tires too soon.",
      "A gaggle on the ground becomes a skein in the air."};

  static final class State
  {
    final String mPath = ShadowQuadeTix.sWritablePath;
    boolean mEnabled;
    boolean mSpeakFacts = true;
    // The loaded pack's folder and contents; null while none is loaded.
    File mPack;
    JSONObject mContents;
    int mNext;
    long mLastCardS;
  }

  private static State sState;

  static State state()
  {
    if (sState == null || !Objects.equals(sState.mPath, ShadowQuadeTix.sWritablePath))
      sState = new State();
    return sState;
  }

  @Implementation
  protected static boolean nativeIsEnabled()
  {
    return state().mEnabled;
  }

  @Implementation
  protected static void nativeSetEnabled(boolean enabled)
  {
    state().mEnabled = enabled && Extras.birdModeUnlocked();
  }

  @Implementation
  protected static boolean nativeGetSpeakFacts()
  {
    return state().mSpeakFacts;
  }

  @Implementation
  protected static void nativeSetSpeakFacts(boolean enabled)
  {
    state().mSpeakFacts = enabled;
  }

  /** The archive's name when the manifest carries the run's signature, else null. */
  @Implementation
  protected static String nativeCheckManifest(byte[] manifestJson, byte[] sig)
  {
    if (manifestJson == null || sig == null)
      return null;
    try
    {
      final Signature verifier = Signature.getInstance("SHA256withECDSA");
      verifier.initVerify(BirdRoutes.packKey());
      verifier.update(manifestJson);
      if (!verifier.verify(sig))
        return null;
      final String archive = new JSONObject(new String(manifestJson, StandardCharsets.UTF_8)).getString("archive");
      // A name is a plain file name, never a path.
      return archive.matches("[A-Za-z0-9._-]+") && !archive.startsWith(".") ? archive : null;
    }
    catch (GeneralSecurityException | JSONException e)
    {
      return null;
    }
  }

  /** Installs the archive the signed manifest describes into destDir; "" on success, else why not. */
  @Implementation
  protected static String nativeInstallPack(String archivePath, byte[] manifestJson, byte[] manifestSig,
                                            String destDir)
  {
    if (nativeCheckManifest(manifestJson, manifestSig) == null)
      return "unsigned";
    try
    {
      final JSONObject manifest = new JSONObject(new String(manifestJson, StandardCharsets.UTF_8));
      final byte[] archive = Files.readAllBytes(new File(archivePath).toPath());
      if (archive.length != manifest.getLong("size"))
        return "size";
      final String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(archive));
      if (!sha.equalsIgnoreCase(manifest.getString("sha256")))
        return "sha256";
      final File dest = new File(destDir);
      final File staging = new File(dest.getParentFile(), dest.getName() + ".new");
      deleteTree(staging);
      unzip(archivePath, staging);
      deleteTree(dest);
      if (!staging.renameTo(dest))
        return "io";
      return nativeLoadPack(destDir) ? "" : "bad_pack";
    }
    catch (IOException | JSONException | GeneralSecurityException e)
    {
      return "io";
    }
  }

  private static void unzip(String archivePath, File dest) throws IOException
  {
    final String root = dest.getCanonicalPath() + File.separator;
    try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archivePath)))
    {
      for (ZipEntry e; (e = zip.getNextEntry()) != null; )
      {
        final File out = new File(dest, e.getName());
        if (!out.getCanonicalPath().startsWith(root))
          throw new IOException("entry outside the pack");
        if (e.isDirectory())
          continue;
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out))
        {
          zip.transferTo(os);
        }
      }
    }
  }

  private static void deleteTree(File f)
  {
    final File[] children = f.listFiles();
    if (children != null)
      for (File c : children)
        deleteTree(c);
    f.delete();
  }

  @Implementation
  protected static boolean nativeLoadPack(String path)
  {
    final File pack = new File(path);
    try (InputStream in = new FileInputStream(new File(pack, "birds.json")))
    {
      final JSONObject contents = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      if (contents.getJSONArray("birds").length() == 0)
        return false;
      state().mPack = pack;
      state().mContents = contents;
      return true;
    }
    catch (IOException | JSONException e)
    {
      return false;
    }
  }

  @Implementation
  protected static boolean nativeIsPackLoaded()
  {
    return state().mContents != null;
  }

  @Implementation
  protected static void nativeResetTrip()
  {
    state().mNext = 0;
    state().mLastCardS = 0;
  }

  /** The next bird's card, at most one a minute and none while another card is up. */
  @Implementation
  protected static String[] nativeTick(long nowSeconds, boolean cardShowing) throws JSONException
  {
    final State s = state();
    if (!s.mEnabled || s.mContents == null || cardShowing
        || (s.mLastCardS > 0 && nowSeconds - s.mLastCardS < CARD_EVERY_S))
      return null;
    final JSONArray birds = s.mContents.getJSONArray("birds");
    final JSONObject bird = birds.getJSONObject(s.mNext++ % birds.length());
    s.mLastCardS = nowSeconds;
    return new String[] {"card", bird.getString("name"), bird.getString("latin"), bird.getString("line"),
                         new File(s.mPack, bird.getString("thumb")).getPath(),
                         new File(s.mPack, bird.getString("call")).getPath(), bird.getString("fact")};
  }

  @Implementation
  protected static String[] nativeCams() throws JSONException
  {
    return flat("cams");
  }

  @Implementation
  protected static String[] nativeCredits() throws JSONException
  {
    return flat("credits");
  }

  private static String[] flat(String key) throws JSONException
  {
    final JSONObject contents = state().mContents;
    if (contents == null)
      return new String[0];
    final JSONArray rows = contents.getJSONArray(key);
    final java.util.List<String> out = new java.util.ArrayList<>();
    for (int i = 0; i < rows.length(); i++)
    {
      final Object row = rows.get(i);
      if (row instanceof JSONArray)
        for (int j = 0; j < ((JSONArray) row).length(); j++)
          out.add(((JSONArray) row).getString(j));
      else
        out.add(String.valueOf(row));
    }
    return out.toArray(new String[0]);
  }

  @Implementation
  protected static String nativeGooseFact(long n)
  {
    return GOOSE_FACTS[(int) Math.floorMod(n, (long) GOOSE_FACTS.length)];
  }

  /** The pack's first call stands for the goose; "" without a pack. */
  @Implementation
  protected static String nativeGooseCallPath() throws JSONException
  {
    final State s = state();
    return s.mContents == null ? ""
        : new File(s.mPack, s.mContents.getJSONArray("birds").getJSONObject(0).getString("call")).getPath();
  }
}
