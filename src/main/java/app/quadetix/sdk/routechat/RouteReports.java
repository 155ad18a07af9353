/*
 * Declares the native route-report calls for refreshing reports, reading one item as JSON, voting,
 * flagging and muting senders, sending reports, emoji, phrases and text, and changing alert and
 * display settings. Every member is a native method except the Listener interface, whose
 * onReportsEvent receives each event as a JSON string once registered through nativeSetListener.
 */
package app.quadetix.sdk.routechat;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Java facade over the native route-report API.
 *
 * The item JSON is opaque to Java.
 */
public abstract class RouteReports
{
  public static native void nativeRefresh();

  /** JSON for one item. */
  @NonNull
  public static native String nativeItemJson(@NonNull String id);

  public static native void nativeMuteSender(@NonNull String sender);

  public static native void nativeVote(@NonNull String id, int vote);

  public static native void nativeFlag(@NonNull String id);

  @NonNull
  public static native String nativeSendReport(int reportType, boolean hazardAhead, @NonNull String text);

  @NonNull
  public static native String nativeSendEmoji(int emojiReportId);

  /**
   * Unlike nativeSendReport and nativeSendEmoji, these four declare no nullness, so their results
   * carry no non-null promise.
   */
  public static native String nativePhrases();
  public static native String nativeEmojis();
  public static native String nativeSendText(@NonNull String spoken);
  public static native String nativeSendPhrase(int index);

  public static native String nativeCheckText(@NonNull String text);

  @NonNull
  public static native String[] nativeParseSpoken(@NonNull String text);

  public static native String nativeSelectedItemId();

  public static native void nativeSetListener(@Nullable Listener listener);

  public static native int nativeUpdateRegionRules(double lat, double lon, double fallbackRadiusKm);

  public static native void nativeSetAlertMode(int mode);
  public static native int nativeGetAlertMode();

  public static native boolean nativeGetShowPolice();

  public static native void nativeSetShowPolice(boolean on);

  public static native boolean nativeGetShowOnMap();
  public static native void nativeSetShowOnMap(boolean on);
  public static native boolean nativeGetMuteAllText();
  public static native void nativeSetMuteAllText(boolean on);

  public interface Listener
  {
    @Keep
    void onReportsEvent(@NonNull String eventJson);
  }
}
