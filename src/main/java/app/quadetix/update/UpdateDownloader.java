package app.quadetix.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.content.pm.PackageInfoCompat;

import app.quadetix.sdk.util.UserAgent;
import app.quadetix.sdk.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads a {@link UpdateChecker.Release}, resuming a partial download where possible, and checks
 * its size, SHA-256, package name, versionCode and signer before the file is handed on.
 */
public abstract class UpdateDownloader
{
  public static final String TAG = "UpdateDownloader";

  public interface Progress
  {
    /** Called when the whole-percent progress changes; may be called on the download thread. */
    void onPercent(int percent);
  }

  /** Downloads (resuming a partial download if one survives) and verifies {@code release} in
   *  the "updates" cache directory. Any failure to verify deletes the file. */
  public static File downloadAndVerify(Context context, UpdateChecker.Release release, @Nullable Progress progress)
      throws IOException
  {
    // Callers only ever see IOException. A SecurityException is rethrown as one carrying only its
    // message.
    File file = download(release, new File(context.getCacheDir(), "updates"), progress);
    try
    {
      verifyPackage(context, file, release);
    }
    catch (IOException | SecurityException e)
    {
      if (!file.delete())
        Logger.w(TAG, "Could not delete " + file);
      throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage());
    }
    return file;
  }

  /** Downloads {@code release} into {@code dir} (created if absent), under a name built from
   *  {@code versionCode}. Other files in the directory are deleted first, except this release's
   *  partial download, which is resumed. A partial download that failed the size or SHA-256 check
   *  is deleted, so the next attempt starts clean. */
  public static File download(UpdateChecker.Release release, File dir, @Nullable Progress progress)
      throws IOException
  {
    if (!dir.isDirectory() && !dir.mkdirs())
      throw new IOException("no cache dir");
    File target = new File(dir, "LiveRoad-" + release.versionCode + ".apk");
    File target_part = new File(dir, target.getName() + ".part");
    // Clear leftovers of earlier downloads; only this release's partial download is kept.
    File[] leftovers = dir.listFiles();
    if (leftovers != null)
      for (File f : leftovers)
        if (!f.equals(target_part) && !f.delete())
          Logger.w(TAG, "Could not delete " + f);
    try
    {
      fetchResuming(release.url, target_part, release, progress);
      if (!target_part.renameTo(target))
        throw new IOException("cannot move the download");
      return target;
    }
    catch (IOException e)
    {
      String error = e.getMessage();
      // These prefixes come from fetchResuming's own messages and mean the partial bytes are bad.
      // Network, HTTP and "incomplete" failures keep the partial file so the next attempt resumes.
      if (error != null &&
          (error.startsWith("SHA-256") || error.startsWith("larger") || error.startsWith("size")) &&
          target_part.exists() && !target_part.delete())
        Logger.w(TAG, "Could not delete " + target_part);
      throw e;
    }
  }

  public static void fetchResuming(String url, File target, UpdateChecker.Release release, @Nullable Progress progress)
      throws IOException
  {
    MessageDigest digest;
    try
    {
      digest = MessageDigest.getInstance("SHA-256");
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IOException("no SHA-256");
    }

    // Resuming works only if the signed size is exact. A partial file longer than it is discarded.
    long offset = target.exists() ? target.length() : 0;
    // A partial download larger than the signed size cannot be resumed; start over.
    if (offset > release.size)
    {
      if (!target.delete())
        throw new IOException("cannot reset the partial download");
      offset = 0;
    }
    // The existing bytes are hashed first so the digest continues across the resume.
    if (offset > 0)
    {
      try (InputStream in = new FileInputStream(target))
      {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) > 0)
          digest.update(buffer, 0, read);
      }
    }
    // When the partial file already has the full size, nothing is fetched and only the hash is
    // checked.
    if (offset < release.size)
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try
      {
        connection.setRequestProperty("User-Agent", UserAgent.get());
        // The bytes are hashed as received, so ask for them without content encoding.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setUseCaches(false);
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(30_000);
        if (offset > 0)
          connection.setRequestProperty("Range", "bytes=" + offset + "-");
        int status = connection.getResponseCode();
        // 206 appends to the partial file. 200 means the whole body follows, so the file is opened
        // without append and overwritten.
        boolean resumed = status == HttpURLConnection.HTTP_PARTIAL;
        if (!resumed && status != HttpURLConnection.HTTP_OK)
          throw new IOException("HTTP " + status);
        // The server ignored the range and sends the whole file: hash it from the start.
        if (!resumed && offset > 0)
        {
          digest.reset();
          offset = 0;
        }
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(target, resumed))
        {
          int read;
          long last_report = -1;
          while ((read = in.read(buffer)) > 0)
          {
            offset += read;
            if (offset > release.size)
              throw new IOException("larger than the signed size");
            digest.update(buffer, 0, read);
            out.write(buffer, 0, read);
            // Never divides by zero, since the loop runs only when offset < size. Example:
            // 5,242,880 of 20,971,520 bytes gives 25.
            int percent = (int) (100L * offset / release.size);
            if (percent != last_report && progress != null)
            {
              progress.onPercent(percent);
              last_report = percent;
            }
          }
        }
      }
      finally
      {
        connection.disconnect();
      }
    }
    // A server that closes early leaves a short file without surfacing an exception; only the
    // signed size and the SHA-256 prove the whole thing arrived.
    if (offset != release.size)
      throw new IOException("incomplete: " + offset + " of " + release.size);
    // The digest is written as lowercase hex and compared exactly, so release.sha256 must be 64
    // lowercase hex characters.
    StringBuilder hex = new StringBuilder();
    for (byte b : digest.digest())
      hex.append(String.format(Locale.US, "%02x", b));
    if (!hex.toString().equals(release.sha256))
      throw new IOException("SHA-256 mismatch");
  }

  @SuppressWarnings("deprecation")
  public static void verifyPackage(Context context, File file, UpdateChecker.Release release) throws IOException
  {
    PackageManager pm = context.getPackageManager();
    PackageInfo package_info = pm.getPackageArchiveInfo(file.getPath(), signatureFlags());
    if (package_info == null)
      throw new IOException("not an APK");
    if (!context.getPackageName().equals(package_info.packageName))
      throw new IOException("other package " + package_info.packageName);
    // The manifest's versionCode must equal the advertised one, so a release cannot carry a
    // different build.
    if (PackageInfoCompat.getLongVersionCode(package_info) != release.versionCode)
      throw new IOException("versionCode differs from the manifest");
    // The archive must be signed by the same keys as the installed app.
    PackageInfo own;
    try
    {
      own = pm.getPackageInfo(context.getPackageName(), signatureFlags());
    }
    catch (PackageManager.NameNotFoundException e)
    {
      throw new IOException("own package not found");
    }
    Set<Signature> archive_signers = signers(package_info);
    Set<Signature> installed_signers = signers(own);
    // The empty check keeps an unsigned archive from matching an app whose signers could not be
    // read. Set equality ignores signer order.
    if (archive_signers.isEmpty() || !archive_signers.equals(installed_signers))
      throw new IOException("signed by another key");
  }

  @SuppressWarnings("deprecation")
  public static int signatureFlags()
  {
    // GET_SIGNING_CERTIFICATES exists only from API 28. signers() reads the matching field for
    // each API level.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
  }

  @SuppressWarnings("deprecation")
  public static Set<Signature> signers(PackageInfo info)
  {
    Set<Signature> signers = new HashSet<>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    {
      // Only the current APK signers are compared, not earlier keys from a rotation history.
      if (info.signingInfo != null && info.signingInfo.getApkContentsSigners() != null)
        signers.addAll(Arrays.asList(info.signingInfo.getApkContentsSigners()));
    }
    else if (info.signatures != null)
      signers.addAll(Arrays.asList(info.signatures));
    return signers;
  }
}
