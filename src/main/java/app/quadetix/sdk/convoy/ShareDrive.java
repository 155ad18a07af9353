/*
 * Declares static native calls to start or stop sharing, renew a link, watch by token and remove
 * viewers, with event JSON delivered to a registered Listener. Like Convoy, it exports and resumes
 * state as byte arrays and reports state as JSON, and nativeStartSharing takes a reader duration
 * in seconds.
 */
package app.quadetix.sdk.convoy;

import androidx.annotation.Keep;

public abstract class ShareDrive
{
  public interface Listener
  {
    @Keep
    void onShareDriveEvent(String json);
  }

  public static native void nativeSetListener(Listener listener);
  public static native boolean nativeStartSharing(String name, long readerDurationSeconds);
  public static native void nativeNewLink();
  public static native void nativeStopSharing();
  public static native boolean nativeWatch(String token, String name);
  public static native void nativeStopWatching();
  public static native boolean nativeIsSharing();

  public static native void nativeSetPersistent(boolean persistent);
  public static native byte[] nativeExportState();
  public static native boolean nativeResume(byte[] state);

  public static native String nativeGetShareName();
  public static native String nativeGetStateJson();
  public static native void nativeRemoveViewer(String viewerId);
}
