/*
 * Stand-in for the native core's natural voice pack (libquadetix is not in the project): a
 * Robolectric shadow of app.quadetix.sdk.sound.VoicePack. The core's catalogue names the pack on
 * the voice servers' stand-in, its size and SHA-256; install checks the downloaded file against
 * them and unpacks it into the core's writable directory, where the voices and file paths are read.
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.sound.VoicePack;
import app.quadetix.stubserver.VoiceRoutes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Backs the voice pack's native calls with files under ShadowQuadeTix.sWritablePath, taking the
 * URLs, size and catalogue voices from VoiceRoutes. Install hashes the downloaded zip against
 * VoiceRoutes.pack(), unzips it into a sibling "voice.tmp" folder (refusing entries that resolve
 * outside it), requires every PATHS entry, then swaps that folder in for "voice" and deletes the
 * download. The pack counts as installed only while "voice/voices.txt" is a file, and nativeVoices
 * splits each of its non-blank lines on "|".
 */
@Implements(VoicePack.class)
public class ShadowVoicePack
{
  /** The pack's files the engine is given, in nativePaths' order. */
  private static final String[] PATHS = {"model.onnx", "voices.bin", "tokens.txt", "espeak-ng-data",
                                         "lexicon-us-en.txt", "lexicon-gb-en.txt"};

  private static File dir()
  {
    return new File(ShadowQuadeTix.sWritablePath, "voice");
  }

  @Implementation
  protected static String nativeUrl()
  {
    return VoiceRoutes.MIRROR + VoiceRoutes.PATH;
  }

  @Implementation
  protected static String nativeOriginUrl()
  {
    return VoiceRoutes.ORIGIN + VoiceRoutes.PATH;
  }

  @Implementation
  protected static long nativeBytes()
  {
    return VoiceRoutes.pack().length;
  }

  @Implementation
  protected static String nativeDownloadPath()
  {
    return new File(ShadowQuadeTix.sWritablePath, "kokoro-en-v1.zip").getPath();
  }

  @Implementation
  protected static boolean nativeInstall()
  {
    final File download = new File(nativeDownloadPath());
    final File tmp = new File(dir().getPath() + ".tmp");
    try
    {
      final byte[] data = Files.readAllBytes(download.toPath());
      if (!Arrays.equals(sha256(data), sha256(VoiceRoutes.pack())))
        return false;
      delete(tmp);
      try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data)))
      {
        for (ZipEntry e; (e = zip.getNextEntry()) != null; )
        {
          final File out = new File(tmp, e.getName());
          if (!out.getCanonicalPath().startsWith(tmp.getCanonicalPath() + File.separator))
            return false;
          out.getParentFile().mkdirs();
          Files.write(out.toPath(), zip.readAllBytes());
        }
      }
      for (String name : PATHS)
        if (!new File(tmp, name).exists())
          return false;
      delete(dir());
      download.delete();
      return tmp.renameTo(dir());
    }
    catch (IOException e)
    {
      return false;
    }
  }

  @Implementation
  protected static boolean nativeIsInstalled()
  {
    return new File(dir(), "voices.txt").isFile();
  }

  @Implementation
  protected static void nativeRemove()
  {
    delete(dir());
  }

  /** The installed pack's voices, or the catalogue's while none is installed. */
  @Implementation
  protected static String[] nativeVoices() throws IOException
  {
    final String list = nativeIsInstalled()
                        ? Files.readString(new File(dir(), "voices.txt").toPath(), StandardCharsets.UTF_8)
                        : VoiceRoutes.VOICES;
    final List<String> out = new ArrayList<>();
    for (String line : list.split("\n"))
      if (!line.isBlank())
        out.addAll(Arrays.asList(line.split("\\|")));
    return out.toArray(new String[0]);
  }

  @Implementation
  protected static String[] nativePaths()
  {
    final String[] out = new String[PATHS.length];
    for (int i = 0; i < PATHS.length; i++)
      out[i] = new File(dir(), PATHS[i]).getPath();
    return out;
  }

  @Implementation
  protected static String nativeEngineLang(String lang)
  {
    return lang;
  }

  private static byte[] sha256(byte[] data)
  {
    try
    {
      return MessageDigest.getInstance("SHA-256").digest(data);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static void delete(File f)
  {
    final File[] children = f.listFiles();
    if (children != null)
      for (File c : children)
        delete(c);
    f.delete();
  }
}
