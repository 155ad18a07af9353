/*
 * Starts the native core in two steps, tracked by two flags. The platform step runs once, after
 * the library loads. The framework step is retried on every call to init until nativeInitFramework
 * returns true. init can therefore be called again safely, because a platform already set up is
 * skipped.
 */
package app.quadetix.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Loads the native core and initialises its platform (paths, version) and then its framework.
 * Everything that calls into the core waits for arePlatformAndCoreInitialized().
 */
public final class QuadeTix
{
  private boolean mPlatformInitialized;
  private boolean mCoreInitialized;

  public void init(@NonNull Context context, @NonNull String versionName)
  {
    if (!mPlatformInitialized)
    {
      // The library has to load before any native method in this class can run.
      loadNativeLibrary();
      final File files = context.getFilesDir();
      final File cache = context.getCacheDir();
      // The core gets the APK path from sourceDir. The writable and private paths are both the
      // files directory, and every path ends in "/".
      nativeInitPlatform(context.getApplicationInfo().sourceDir, files.getAbsolutePath() + "/",
          files.getAbsolutePath() + "/", cache.getAbsolutePath() + "/", versionName);
      mPlatformInitialized = true;
    }
    if (!mCoreInitialized)
      mCoreInitialized = nativeInitFramework();
  }

  public boolean arePlatformAndCoreInitialized()
  {
    return mPlatformInitialized && mCoreInitialized;
  }

  static void loadNativeLibrary()
  {
    System.loadLibrary("quadetix");
  }

  private static native void nativeInitPlatform(String apkPath, String writablePath, String privatePath,
                                                String tmpPath, String versionName);

  private static native boolean nativeInitFramework();
}
