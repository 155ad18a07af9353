package app.quadetix.roadgoose.work;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;

import app.quadetix.MwmApplication;
import app.quadetix.roadgoose.NotifyAsk;
import app.quadetix.roadgoose.drive.BackgroundLocationAsk;
import app.quadetix.sdk.mydriving.WorkMode;
import app.quadetix.sdk.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

///
/// Coordinator for work-mode trip logging: off unless toggled on. Owns the native {@link WorkMode}
/// core and its log key.
///
public abstract class WorkModeController
{
  public static final String TAG = "WorkModeController";

  public static Context sContext;
  public static boolean sInit;
  /**
   * Copy-on-write, so listeners may add or remove themselves while being notified.
   */
  public static final CopyOnWriteArrayList<Runnable> sListeners = new CopyOnWriteArrayList<>();
  public static final Handler sMain = new Handler(Looper.getMainLooper());
  public static boolean sLastOn;

  ///
  /// Load the native core. Idempotent. Without a log key the core stays uninitialised and nothing
  /// is logged.
  ///
  public static synchronized void init(@NonNull Context context)
  {
    // Synchronized together with this flag, so concurrent callers initialise the core only once.
    if (sInit) return;
    final Context app = context.getApplicationContext();
    final File dir = new File(app.getFilesDir(), "work_mode");
    // A failed mkdirs is only logged; nativeInit still gets the path.
    if (!dir.isDirectory() && !dir.mkdirs())
      Logger.w(TAG, "No " + dir);
    final byte[] key;
    try
    {
      key = loadOrCreateKey(app);
    }
    catch (GeneralSecurityException | IOException e)
    {
      Logger.e(TAG, "No work log key", e);
      /// Can't unlock the log => don't init the native core; stays off.
      return;
    }
    WorkMode.nativeInit(dir.getPath(), key);
    sContext = app;
    sInit = true;
    /// Seed the transition tracker so the first idleCheck/toggle doesn't see a spurious on<->off flip.
    sLastOn = WorkMode.nativeIsOn(System.currentTimeMillis());
  }

  /// True once the native core is initialised.
  public static boolean isAvailable() { return sInit; }

  public static boolean isOn()
  {
    return sInit && WorkMode.nativeIsOn(System.currentTimeMillis());
  }

  /// Turns work mode on or off.
  public static void setOn(boolean on)
  {
    if (!sInit) return;
    // The state is captured before the change and re-read afterwards, so the transition passed on
    // is the core's actual state rather than the requested one.
    final boolean before = WorkMode.nativeIsOn(System.currentTimeMillis());
    WorkMode.nativeSetOn(on, System.currentTimeMillis());
    changed();
    /// Tell the background location logic about the on/off transition.
    final Context c = sContext;
    if (c != null)
      BackgroundLocationAsk.onLoggingSwitched(c, null, before,
                                              WorkMode.nativeIsOn(System.currentTimeMillis()));
    /// Ask for notifications when work mode is enabled.
    if (on && c != null)
      NotifyAsk.askIfNeeded(c);
  }

  ///
  /// Feed a GPS fix to the native core. No-op unless initialised.
  ///
  public static void onFix(@NonNull Location loc)
  {
    if (!sInit) return;
    /// Use the fix time when set; wall clock otherwise (Location.getTime()==0).
    final long nowMs =
        loc.getTime() > 0 ? loc.getTime() : System.currentTimeMillis();
    // A missing speed is sent as 0.0 with hasSpeed false, and a missing accuracy as 0.0.
    WorkMode.nativeOnFix(nowMs, loc.getLatitude(), loc.getLongitude(), loc.hasSpeed(),
                         loc.hasSpeed() ? loc.getSpeed() : 0.0, loc.hasAccuracy() ? loc.getAccuracy() : 0.0);
    /// Feeding a fix can flip the on state without going through changed(); catch that here.
    if (WorkMode.nativeIsOn(System.currentTimeMillis()) != sLastOn) changed();
  }

  ///
  /// One idle evaluation: lets the native core update its state, notifies on a change and resolves
  /// pending addresses once the map engine is up.
  ///
  public static void idleCheck(@NonNull Context context)
  {
    if (!sInit) return;
    WorkMode.nativeOnIdleCheck(System.currentTimeMillis());
    if (WorkMode.nativeIsOn(System.currentTimeMillis()) != sLastOn) changed();

    /// `sInit` is only the work log core's flag; resolving addresses goes through the map engine,
    /// so gate on the engine being initialised.
    if (MwmApplication.from(context).getQuadeTix().arePlatformAndCoreInitialized())
      WorkMode.nativeResolveAddresses();
  }

  // -------- the "changed" signal (so the settings screen updates live) --------
  public static void addListener(@NonNull Runnable r) { sListeners.add(r); }
  public static void removeListener(@NonNull Runnable r) { sListeners.remove(r); }

  /// Applies the hard-hat state matching the current on state.
  public static void applyHardHat()
  {
    // isOn is false when not initialised, so hard-hat would be set off.
    if (sInit) WorkMode.nativeSetHardHat(isOn());
  }

  /// Records the current on state and, on the main thread, applies hard-hat and notifies listeners.
  public static void changed()
  {
    // The state is recorded before posting so that onFix and idleCheck don't report the same
    // transition again. Listeners always run on the main thread.
    sLastOn = WorkMode.nativeIsOn(System.currentTimeMillis());
    sMain.post(() -> { applyHardHat(); for (Runnable r : sListeners) r.run(); });
  }

  // -------- export / restore --------

  /// The whole trip log as plain text. Null if the store isn't open.
  public static String exportPlain()
  {
    return sInit ? WorkMode.nativeExportPlain() : null;
  }

  /// The encrypted log file on disk. Null if not open.
  public static File logFile()
  {
    return sInit ? new File(WorkMode.nativeLogPath()) : null;
  }

  /// Where a trip log to be restored is placed.
  public static File restoreFile(@NonNull Context context)
  {
    // Same work_mode directory as init uses; this works even before init.
    return new File(new File(context.getFilesDir(), "work_mode"), "work_trips.restore.tsv");
  }

  // -------- a 256-bit log key, wrapped by an AndroidKeyStore key --------

  public static byte[] loadOrCreateKey(Context ctx) throws IOException, GeneralSecurityException
  {
    /// The wrapped key lives in the no-backup files dir.
    final File keyFile = new File(ctx.getNoBackupFilesDir(), "work-key.bin");
    if (keyFile.isFile())
    {
      final byte[] stored;
      try (FileInputStream in = new FileInputStream(keyFile))
      {
        // The whole file is read, looping over partial reads. A short read throws, and init then
        // leaves the core uninitialised.
        stored = new byte[(int) keyFile.length()];
        int off = 0, r;
        while (off < stored.length && (r = in.read(stored, off, stored.length - off)) >= 0)
          off += r;
        if (off != stored.length) throw new IOException("short key file");
      }
      return unwrap(stored);
    }
    // A 256-bit log key.
    final byte[] key = new byte[32];
    new SecureRandom().nextBytes(key);
    /// Write to a temp file and rename over, so a crash mid-write can't leave a truncated
    /// `work-key.bin`.
    final File tmp = new File(keyFile.getPath() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmp))
    {
      out.write(wrap(key));
      /// Flush to disk before the rename publishes the wrapped key.
      out.getFD().sync();
    }
    // If the rename fails, no key file exists, so the next call generates a fresh key.
    if (!tmp.renameTo(keyFile))
      throw new IOException("rename " + tmp);
    return key;
  }

  /// Layout: [1 byte IV length][IV][ciphertext+GCM tag].
  public static byte[] wrap(byte[] key) throws GeneralSecurityException
  {
    /// Below API 23 there is no keystore AES key to wrap with; the key stays raw.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return key;
    final Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, keystoreKey());
    final byte[] iv = c.getIV();
    final byte[] ct = c.doFinal(key);
    // For example, a 12-byte IV and a 32-byte key with a 16-byte tag give 1 + 12 + 48 = 61 bytes.
    final byte[] out = new byte[1 + iv.length + ct.length];
    out[0] = (byte) iv.length;
    System.arraycopy(iv, 0, out, 1, iv.length);
    System.arraycopy(ct, 0, out, 1 + iv.length, ct.length);
    return out;
  }

  public static byte[] unwrap(byte[] stored) throws GeneralSecurityException
  {
    // A key file written below API 23 holds the raw key, so it is returned unchanged.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return stored;
    // The first byte is the IV length written by wrap, and the IV follows it. The tag length here
    // must match the one wrap's cipher produced.
    final int ivLen = stored[0];
    final Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.DECRYPT_MODE, keystoreKey(),
           new GCMParameterSpec(128, stored, 1, ivLen));
    return c.doFinal(stored, 1 + ivLen, stored.length - 1 - ivLen);
  }

  public static SecretKey keystoreKey() throws GeneralSecurityException
  {
    try
    {
      final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      // The wrapping key is created once under this alias and then reused. If it is ever replaced,
      // a stored key can no longer be unwrapped: doFinal fails, init logs the error and the core
      // stays off.
      final KeyStore.Entry entry = ks.getEntry("roadgoose_work_wrap", null);
      if (entry instanceof KeyStore.SecretKeyEntry)
        return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
      final KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      kg.init(new KeyGenParameterSpec.Builder("roadgoose_work_wrap",
                                              KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                  .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                  .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                  .setKeySize(256)
                  .build());
      return kg.generateKey();
    }
    catch (IOException e)
    {
      // Rewrapped so callers only handle GeneralSecurityException and IOException from
      // loadOrCreateKey.
      throw new GeneralSecurityException(e);
    }
  }
}
