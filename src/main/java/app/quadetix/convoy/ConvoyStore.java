package app.quadetix.convoy;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.sdk.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The persistence of a convoy in the app's no-backup files directory.
 * <p>
 * The data is sealed with AES-GCM under a key held in the Android KeyStore (StrongBox-backed where available).
 * A sealed file is a version byte, the IV and the ciphertext.
 */
public abstract class ConvoyStore
{
  public static final String TAG = "ConvoyStore";
  private static final String FILE_CONVOY = "convoy.state";
  private static final String FILE_LOCAL = "convoy.local";
  private static final String FILE_CLOSED = "convoy.closed";
  private static final String KEY_ALIAS = "liveroad_convoy_state";
  /**
   * The first byte of every sealed file; open refuses any other value.
   */
  private static final byte VERSION = 1;
  private static final int GCM_TAG_BITS = 128;
  /// Larger files are refused as corrupt; shred overwrites at most this much.
  private static final int MAX_BYTES = 256 * 1024;
  /// The GCM IV length.
  private static final int IV_BYTES = 12;
  /// The version byte and the IV before the ciphertext.
  private static final int HEADER_BYTES = 1 + IV_BYTES;
  /**
   * Authenticated with every file. Changing it makes existing saves fail to decrypt, which wipes
   * them.
   */
  public static final byte[] AAD = "liveroad-convoy-state-v1".getBytes(StandardCharsets.US_ASCII);

  public static boolean isSupported()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  public static boolean hasSaved(@NonNull Context context)
  {
    // Below API 23 nothing is ever written, so this is always false there.
    return isSupported() && file(context, FILE_CONVOY).exists();
  }

  /**
   * Mark the saved convoy as closed by the user, or clear the mark. A closed convoy is not resumed.
   */
  public static void setClosed(@NonNull Context context, boolean closed)
  {
    final File flag = file(context, FILE_CLOSED);
    try
    {
      if (closed)
        flag.createNewFile();
      else
        flag.delete();
    }
    catch (IOException e)
    {
      Logger.e(TAG, "Cannot mark the gaggle as closed", e);
    }
  }

  public static boolean isClosed(@NonNull Context context)
  {
    return file(context, FILE_CLOSED).exists();
  }

  /// Seal and persist the convoy state; the buffer is zeroed afterwards.
  public static void save(@NonNull Context context, @NonNull byte[] cbor)
  {
    // persists=true also enables the boot receiver after a successful write.
    seal(context, FILE_CONVOY, cbor, true);
  }

  /**
   * The local store: sealed like the convoy state, but it doesn't enable the boot receiver.
   */
  public static void saveLocal(@NonNull Context context, @NonNull String json)
  {
    seal(context, FILE_LOCAL, json.getBytes(StandardCharsets.UTF_8), false);
  }

  /// The local store, or null if there is none or it is unreadable.
  @Nullable
  public static String loadLocal(@NonNull Context context)
  {
    final byte[] cbor = open(context, FILE_LOCAL, false);
    if (cbor == null)
      return null;
    final String json = new String(cbor, StandardCharsets.UTF_8);
    // The decrypted bytes are zeroed once the string is built; the string itself remains.
    Arrays.fill(cbor, (byte)0);
    return json;
  }

  public static void wipeLocal(@NonNull Context context)
  {
    shred(file(context, FILE_LOCAL));
  }

  public static void seal(@NonNull Context context, String fileName, byte[] cbor, boolean persists)
  {
    if (!isSupported())  // No KeyStore AES: zero the data rather than store plaintext
    {
      Arrays.fill(cbor, (byte)0);
      return;
    }
    final File target = file(context, fileName);
    final File temp = new File(target.getPath() + ".tmp");
    try
    {
      final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed: the key requires randomized encryption, so the cipher makes a fresh IV,
      // read back just below.
      cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
      cipher.updateAAD(AAD);
      final byte[] iv = cipher.getIV();
      final byte[] sealed = cipher.doFinal(cbor);
      // Write to a temporary file and rename, so a crash never leaves a half-written save.
      try (FileOutputStream out = new FileOutputStream(temp))
      {
        out.write(VERSION);
        out.write(iv);
        out.write(sealed);
        out.getFD().sync();  // Durable before the rename
      }
      // Replaces the previous save. A failure goes to the catch, which drops only the temp file.
      if (!temp.renameTo(target))
        throw new IOException("rename failed");
      if (persists)
        setBootReceiverEnabled(context, true);
    }
    catch (Exception e)
    {
      Logger.e(TAG, "Cannot save the convoy", e);
      temp.delete();  // The previous file stays intact
    }
    finally
    {
      // The caller's buffer is zeroed on every path, including failure and unsupported devices.
      Arrays.fill(cbor, (byte)0);
    }
  }

  /** The saved convoy state, or null if none or unreadable (an unreadable save is wiped). */
  @Nullable
  public static byte[] load(@NonNull Context context)
  {
    return open(context, FILE_CONVOY, true);
  }

  /*
   * Read and decrypt a sealed file. On any failure the file is dropped: with wiping, the whole store
   * and the key go; otherwise only this file is shredded.
   */
  @Nullable
  public static byte[] open(@NonNull Context context, String fileName, boolean wiping)
  {
    if (!isSupported() || !file(context, fileName).exists())
      return null;
    final File source = file(context, fileName);
    try
    {
      final long length = source.length();
      // The header is 13 bytes (version + 12-byte IV), so a file must be 14 to 262144 bytes.
      if (length <= HEADER_BYTES || length > MAX_BYTES)
        throw new IOException("bad size");
      // The cast is exact because length is at most MAX_BYTES.
      final byte[] sealed = new byte[(int)length];
      try (FileInputStream in = new FileInputStream(source))
      {
        int filled = 0;
        // A single read may return fewer bytes; loop until the buffer is full.
        while (filled < sealed.length)
        {
          final int read = in.read(sealed, filled, sealed.length - filled);
          if (read < 0)
            throw new IOException("short read");
          filled += read;
        }
      }
      if (sealed[0] != VERSION)
        throw new IOException("unknown version");
      final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      // Null after a wipe deleted the key, so old files fail here and are dropped.
      final SecretKey key = (SecretKey)keyStore.getKey(KEY_ALIAS, null);
      if (key == null)
        throw new IOException("no key");
      final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The IV is read from offsets 1 to 12; the ciphertext, with its 16-byte tag, starts at 13.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, sealed, 1, IV_BYTES));
      cipher.updateAAD(AAD);
      return cipher.doFinal(sealed, HEADER_BYTES, sealed.length - HEADER_BYTES);
    }
    catch (Exception e)
    {
      Logger.e(TAG, "Cannot read the saved convoy; deleting it", e);
      // With wiping, one bad convoy file also drops the local store, the closed mark and the key.
      if (wiping)
      {
        wipe(context);
        return null;
      }
      shred(source);
      return null;
    }
  }

  /**
   * Drop the saved convoy, the local store, the closed mark and the key, and disable the boot receiver.
   */
  public static void wipe(@NonNull Context context)
  {
    if (!isSupported())  // Nothing was saved
      return;
    shred(file(context, FILE_CONVOY));
    shred(file(context, FILE_LOCAL));
    setClosed(context, false);
    try
    {
      final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      if (keyStore.containsAlias(KEY_ALIAS))
        keyStore.deleteEntry(KEY_ALIAS);
    }
    catch (Exception e)
    {
      Logger.e(TAG, "Cannot delete the convoy key", e);
    }
    setBootReceiverEnabled(context, false);
  }

  /// Best-effort overwrite with zeros, then delete.
  public static void shred(@NonNull File file)
  {
    if (!file.exists())
      return;
    // Opening the stream truncates the file, so take the length first.
    final long length = file.length();
    try (FileOutputStream out = new FileOutputStream(file))
    {
      // Files over 256 KiB are only partly overwritten before deletion.
      out.write(new byte[(int)Math.min(length, MAX_BYTES)]);
    }
    catch (IOException ignored)
    {
      // The file is deleted anyway.
    }
    file.delete();
  }

  public static File file(@NonNull Context context, @NonNull String fileName)
  {
    // The no-backup directory is excluded from Android backups, so saves stay on this device.
    return new File(context.getNoBackupFilesDir(), fileName);
  }

  public static void setBootReceiverEnabled(@NonNull Context context, boolean enabled)
  {
    try
    {
      context.getPackageManager().setComponentEnabledSetting(
          new ComponentName(context, ConvoyBootReceiver.class),
          enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
          PackageManager.DONT_KILL_APP);
    }
    catch (Exception e)
    {
      Logger.e(TAG, "Cannot switch the boot receiver", e);
    }
  }

  @NonNull
  public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException,
      KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
      CertificateException
  {
    final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    final SecretKey existing = (SecretKey)keyStore.getKey(KEY_ALIAS, null);
    if (existing != null)
      return existing;
    // StrongBox needs API 28; generation throws where the device lacks it, then the TEE-backed key
    // is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    {
      try
      {
        return generateKey(true);
      }
      catch (Exception e)
      {
        Logger.i(TAG, "No StrongBox, using the TEE-backed Keystore");
      }
    }
    return generateKey(false);
  }

  @NonNull
  public static SecretKey generateKey(boolean strongBox) throws InvalidAlgorithmParameterException,
      NoSuchAlgorithmException, NoSuchProviderException
  {
    final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setRandomizedEncryptionRequired(true);
    if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      builder.setIsStrongBoxBacked(true);
    final KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(builder.build());
    return generator.generateKey();
  }
}
