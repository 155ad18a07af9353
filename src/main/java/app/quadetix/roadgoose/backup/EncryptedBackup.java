/*
 * Packs the app's bookmarks, two data files, shared preferences and an exported work-trip log into
 * a zip, seals it with BackupCrypto and writes the result to a blob under the files directory for
 * Android's backup to carry. The derived key sits in the no-backup directory, wrapped by the
 * Android Keystore on API 23 and up, and the presence of that file is what marks backup as on.
 * setPasscode must run before backupNow or refreshIfChanged can write anything. Restore runs the
 * other way: decrypt with the passcode, unzip only permitted entries, then keep the key and set a
 * marker so the restore is not offered again.
 */
package app.quadetix.roadgoose.backup;

import android.app.backup.BackupManager;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import app.quadetix.roadgoose.FounderPass;
import app.quadetix.roadgoose.work.WorkModeController;
import app.quadetix.sdk.convoy.Founder;
import app.quadetix.sdk.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Backs up the app's own data as a single blob encrypted under a passcode,
 * and hands it to Android's backup.
 */
public abstract class EncryptedBackup
{
  public static final String TAG = EncryptedBackup.class.getSimpleName();

  public static final String BLOB = "roadgoose.rgbak";

  private static final String KEY_FILE = "backup-key.bin";
  private static final String RESTORE_DONE = "backup-restore-done";

  /** Rejects a blob which expands further than these files could have. */
  private static final long MAX_ENTRY = 256L << 20;
  private static final long MAX_TOTAL = 512L << 20;

  /** Largest file that is read into memory whole. */
  private static final long MAX_READ = 64L << 20;

  public static File blob(Context context)
  {
    // The blob sits under files/backup, which sources() does not walk, so it is never zipped into
    // itself.
    return new File(new File(context.getFilesDir(), "backup"), BLOB);
  }

  public static boolean isOn(Context context)
  {
    // The key file lives in the no-backup directory, so on a freshly restored device it is absent
    // and backup reads as off until a passcode is set or a restore keeps its key.
    return new File(context.getNoBackupFilesDir(), KEY_FILE).isFile();
  }

  /** A blob is offered for restore when no key is set and no restore was done or declined. */
  public static boolean hasRestorableBlob(Context context)
  {
    return blob(context).isFile() && !isOn(context)
        && !new File(context.getNoBackupFilesDir(), RESTORE_DONE).exists();
  }

  public static void declineRestore(Context context)
  {
    markRestoreDone(context);
  }

  public static void setPasscode(Context context, char[] passcode) throws IOException, GeneralSecurityException
  {
    // Replaces any earlier key, and the immediate backup rewrites the blob under the new salt and
    // passcode.
    BackupCrypto.Key key = BackupCrypto.newKey(passcode);
    saveKey(context, key);
    backupNow(context);
  }

  /** Removes the key and the local blob. */
  public static void turnOff(Context context)
  {
    if (!new File(context.getNoBackupFilesDir(), KEY_FILE).delete())
      Logger.w(TAG, "No key file to remove");
    if (blob(context).isFile() && !blob(context).delete())
      Logger.w(TAG, "Could not remove " + blob(context));
    // Tells Android's backup the data changed so the removal of the blob is picked up too.
    new BackupManager(context).dataChanged();
  }

  /**
   * @return the backup written.
   */
  public static synchronized File backupNow(Context context) throws IOException, GeneralSecurityException
  {
    BackupCrypto.Key key = loadKey(context);
    if (key == null)
      throw new IOException("no passcode set");

    byte[] sealed = BackupCrypto.encrypt(key, zip(context));

    File blob = blob(context);
    File dir = blob.getParentFile();
    if (dir != null && !dir.isDirectory() && !dir.mkdirs())
      throw new IOException("no " + dir);

    // Written aside and renamed, so a crash never leaves half a backup in place.
    File tmp = new File(blob.getPath() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmp))
    {
      out.write(sealed);
      // The sync forces the bytes to storage before the rename makes them the live backup.
      out.getFD().sync();
    }
    if (!tmp.renameTo(blob))
      throw new IOException("rename " + tmp);

    new BackupManager(context).dataChanged();
    return blob;
  }

  /** Rewrites the backup only when something changed since it was written. */
  public static void refreshIfChanged(Context context)
  {
    if (!isOn(context))
      return;
    // lastModified gives 0 for a missing blob, so any existing source file then counts as newer
    // and triggers a full backup.
    long written = blob(context).lastModified();
    // Work mode's log is not among sources(), so it is checked on its own.
    File work = WorkModeController.logFile();
    if (work != null && work.lastModified() > written)
    {
      try
      {
        backupNow(context);
      }
      catch (GeneralSecurityException | IOException e)
      {
        // Failures are only logged, so a caller gets no error and the older blob stays in place.
        Logger.w(TAG, "Backup not refreshed: " + e.getMessage());
      }
      return;
    }

    // One newer file is enough; the loop stops after the first rebuild since each backup zips
    // every source anyway.
    for (File file : sources(context))
      if (file.lastModified() > written)
      {
        try
        {
          backupNow(context);
        }
        catch (GeneralSecurityException | IOException e)
        {
          Logger.w(TAG, "Backup not refreshed: " + e.getMessage());
        }
        return;
      }
  }

  /** Keeps the key that opened the blob, so later backups use the same passcode. */
  public static void restore(Context context, byte[] blob, char[] passcode) throws IOException, GeneralSecurityException
  {
    BackupCrypto.Key[] used = new BackupCrypto.Key[1];
    // Decryption runs first, so a wrong passcode throws before any file is written.
    byte[] zip = BackupCrypto.decrypt(passcode, blob, used);
    unzip(context, zip);
    // The key is saved only after the unzip succeeds, which also turns backup on with the passcode
    // that opened the blob.
    saveKey(context, used[0]);
    markRestoreDone(context);
  }

  public static byte[] read(File file) throws IOException
  {
    try (InputStream in = new FileInputStream(file))
    {
      return readAll(in);
    }
  }

  public static byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[65536];
    int n;
    // read returns -1 at end of stream, which ends the loop.
    while ((n = in.read(buf)) > 0)
    {
      out.write(buf, 0, n);
      if (out.size() > MAX_READ)
        throw new IOException("too large for a backup");
    }
    return out.toByteArray();
  }

  /** Entry names are the layout under app data. */
  public static List<File> sources(Context context)
  {
    List<File> out = new ArrayList<>();
    File files = context.getFilesDir();

    addTree(new File(files, "bookmarks"), out);
    for (String name : new String[] { "settings.ini", "my_driving.tsv" })
    {
      File file = new File(files, name);
      if (file.isFile())
        out.add(file);
    }
    // shared_prefs is a sibling of the files directory, which is why zip() takes its entry names
    // relative to the parent.
    addTree(new File(files.getParentFile(), "shared_prefs"), out);
    return out;
  }

  public static void addTree(File dir, List<File> sink)
  {
    // listFiles gives null for a missing directory or a plain file, so absent sources add nothing.
    File[] children = dir.listFiles();
    if (children == null)
      return;
    for (File child : children)
    {
      if (child.isDirectory())
        addTree(child, sink);
      else if (child.isFile())
        sink.add(child);
    }
  }

  public static byte[] zip(Context context) throws IOException
  {
    // With a data directory of /d, the file /d/files/bookmarks/a becomes the entry
    // files/bookmarks/a, the name unzip checks against its permitted list.
    String root = context.getFilesDir().getParentFile().getCanonicalPath() + File.separator;
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    try (ZipOutputStream zip = new ZipOutputStream(out))
    {
      for (File file : sources(context))
      {
        String path = file.getCanonicalPath();
        // The entry name is the path relative to the app's data directory.
        if (!path.startsWith(root))
          continue;
        String name = path.substring(root.length());
        zip.putNextEntry(new ZipEntry(name));
        // Settings are passed through native code before they go into the backup.
        if (name.equals("files/settings.ini"))
        {
          // Runs before the native call on settings, whose returned text is stored in place of the
          // file's bytes.
          FounderPass.useStore(context);
          String plain = Founder.nativeSettingsForBackup(new String(read(file), StandardCharsets.UTF_8));
          zip.write(plain.getBytes(StandardCharsets.UTF_8));
          zip.closeEntry();
          continue;
        }
        try (InputStream in = new FileInputStream(file))
        {
          byte[] buf = new byte[32768];
          int n;
          while ((n = in.read(buf)) > 0)
            zip.write(buf, 0, n);
        }
        zip.closeEntry();
      }

      // Work trips are exported in plain text and zipped like the rest.
      String workTrips = WorkModeController.exportPlain();
      // A null or empty export adds no entry, so a restore then leaves the work-trip file
      // untouched.
      if (workTrips != null && !workTrips.isEmpty())
      {
        zip.putNextEntry(new ZipEntry("files/work_trips.tsv"));
        zip.write(workTrips.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
    return out.toByteArray();
  }

  public static void unzip(Context context, byte[] zip) throws IOException
  {
    // Entries are resolved against the parent of the files directory, matching the names zip()
    // writes.
    unzip(context.getFilesDir().getParentFile(),
          WorkModeController.restoreFile(context), zip, MAX_ENTRY, MAX_TOTAL);
  }

  /**
   * Restores only the entries a backup is made of, and none that would land
   * outside the app's data directory. Each entry and the whole zip are capped
   * in how far they may expand.
   */
  public static void unzip(File files, File workTrips, byte[] zip, long maxEntry, long maxTotal) throws IOException
  {
    File root = files.getCanonicalFile();
    // A one-element array so restoreEntry can add to one running total shared by all entries.
    long[] total = { 0 };
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
    {
      ZipEntry entry;
      while ((entry = in.getNextEntry()) != null)
      {
        String name = entry.getName();
        if (name.equals("files/work_trips.tsv"))
        {
          // The work-trip entry goes to the target given by the caller, not to a path under the
          // root, so the name checks below do not apply to it.
          restoreEntry(in, workTrips, maxEntry, maxTotal, total);
          continue;
        }
        boolean permitted = name.startsWith("files/bookmarks/")
            || name.equals("files/settings.ini")
            || name.equals("files/my_driving.tsv")
            || (name.startsWith("shared_prefs/") && name.endsWith(".xml"));

        // Canonical resolution folds any "../" in the name, so the prefix check on the next line
        // catches entries that would escape the root.
        File out = new File(root, name).getCanonicalFile();
        if (entry.isDirectory() || !permitted || !out.getPath().startsWith(root.getPath() + File.separator))
          continue;

        // If an entry fails, those restored before it stay in place while later ones are never
        // reached.
        restoreEntry(in, out, maxEntry, maxTotal, total);
      }
    }
  }

  /** Writes aside and renames, so a failed restore never leaves a half-written file in place. */
  public static void restoreEntry(InputStream in, File out, long maxEntry, long maxTotal, long[] total) throws IOException {
    File dir = out.getParentFile();
    // Parent directories are created for entries such as nested bookmark folders that may not
    // exist on a fresh install.
    if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("no " + dir);
    }
    File tmp = new File(out.getPath() + ".rgrestore");
    try {
      try (OutputStream dest = new FileOutputStream(tmp)) {
        byte[] buf = new byte[32768];
        int n;
        long fromThis = 0;
        while ((n = in.read(buf)) > 0) {
          fromThis += n;
          total[0] += n;
          // Both limits are checked before each chunk is written, so a zip that expands too far
          // stops as soon as it crosses either one.
          if (fromThis > maxEntry || total[0] > maxTotal) {
            throw new IOException("backup expands too far: " + out.getName());
          }
          dest.write(buf, 0, n);
        }
      }
      if (!tmp.renameTo(out)) {
        throw new IOException("rename " + tmp);
      }
    } finally {
      // After a successful rename the temporary file is gone; this removes it only when copying or
      // renaming failed.
      if (tmp.exists() && !tmp.delete()) {
        Logger.w(TAG, "Could not remove " + tmp);
      }
    }
  }

  public static void markRestoreDone(Context context)
  {
    try
    {
      File there = new File(context.getNoBackupFilesDir(), RESTORE_DONE);
      // createNewFile returns false when the marker exists, which is expected after a decline
      // followed by a restore.
      if (!there.createNewFile())
        Logger.i(TAG, "Restore already marked");
    }
    catch (IOException e)
    {
      Logger.w(TAG, "Could not mark the restore", e);
    }
  }

  public static void saveKey(Context context, BackupCrypto.Key key) throws IOException, GeneralSecurityException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Layout is KDF byte, iteration int, 16-byte salt, wrapped-key length int, then the wrapped
    // key; loadKey reads it back in the same order.
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(key.kdf);
    out.writeInt(key.iterations);
    out.write(key.salt);

    byte[] wrapped = wrap(key.key);
    out.writeInt(wrapped.length);
    out.write(wrapped);

    File file = new File(context.getNoBackupFilesDir(), KEY_FILE);
    try (FileOutputStream fileOut = new FileOutputStream(file))
    {
      fileOut.write(bytes.toByteArray());
    }
  }

  public static BackupCrypto.Key loadKey(Context context) throws IOException, GeneralSecurityException
  {
    File file = new File(context.getNoBackupFilesDir(), KEY_FILE);
    if (!file.isFile())
      return null;

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(read(file)));
    int kdf = in.readUnsignedByte();
    int iterations = in.readInt();
    // 16 must stay equal to the salt length BackupCrypto generates, or the fields after it are
    // read from the wrong offset.
    byte[] salt = new byte[16];
    in.readFully(salt);

    byte[] wrapped = new byte[in.readInt()];
    in.readFully(wrapped);
    // Every parse and unwrap failure propagates, so a damaged key file makes backupNow throw
    // rather than return null.
    return new BackupCrypto.Key(unwrap(wrapped), salt, kdf, iterations);
  }

  /** Seals the key with the Android Keystore, where there is one. */
  public static byte[] wrap(byte[] key) throws GeneralSecurityException
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    {
      // No keystore to wrap with: the key is stored as it is.
      return key;
    }

    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, keystoreKey());
    byte[] iv = cipher.getIV();
    // The Keystore picks the IV, so it is read back and stored alongside the ciphertext.
    byte[] sealed = cipher.doFinal(key);

    // With a 12-byte IV and a 32-byte key this is 1 + 12 + 48 = 61 bytes, since GCM adds a 16-byte
    // tag.
    byte[] out = new byte[1 + iv.length + sealed.length];
    out[0] = (byte) iv.length;
    System.arraycopy(iv, 0, out, 1, iv.length);
    System.arraycopy(sealed, 0, out, 1 + iv.length, sealed.length);
    return out;
  }

  public static byte[] unwrap(byte[] wrapped) throws GeneralSecurityException
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      return wrapped;

    int ivLen = wrapped[0];
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, keystoreKey(),
                new GCMParameterSpec(128, wrapped, 1, ivLen));
    return cipher.doFinal(wrapped, 1 + ivLen, wrapped.length - 1 - ivLen);
  }

  private static final String ALIAS = "roadgoose_backup_wrap";

  public static SecretKey keystoreKey() throws GeneralSecurityException
  {
    try
    {
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      // Loading with null opens the Android Keystore, which has no file or password to supply.
      ks.load(null);
      KeyStore.Entry entry = ks.getEntry(ALIAS, null);
      if (entry instanceof KeyStore.SecretKeyEntry)
        return ((KeyStore.SecretKeyEntry) entry).getSecretKey();

      KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                                                  "AndroidKeyStore");
      gen.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                   .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                   .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                   .setKeySize(256)
                   .build());
      // The generated key is stored under the alias, so later calls find it in the lookup above
      // and unwrap uses the same key wrap did.
      return gen.generateKey();
    }
    catch (IOException e)
    {
      // Keystore loading reports failures as IOException; they are converted so callers handle one
      // exception type.
      throw new GeneralSecurityException(e);
    }
  }
}
