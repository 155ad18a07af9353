/*
 * Declares static native entry points for a convoy session, so the session's work happens behind
 * JNI and Java only passes strings, numbers and byte arrays in and reads results back. Native code
 * reports events by calling the registered Listener with JSON text. Session state can leave and
 * re-enter as an opaque byte array through nativeExportState and nativeResume, or as JSON through
 * nativeLocalJson and nativeLocalRestore.
 */
package app.quadetix.sdk.convoy;

import androidx.annotation.Keep;

/**
 * JNI bridge to the native Convoy facade.
 */
public abstract class Convoy
{
  public interface Listener
  {
    @Keep
    void onConvoyEvent(String json);
  }

  /**
   * The listener object is handed to native code, which decides whether null is accepted and how
   * long the object is held.
   */
  public static native void nativeSetListener(Listener listener);
  public static native boolean nativeCreate(String convoyName, String displayName);
  public static native boolean nativeJoin(String token, String displayName);
  public static native void nativeEndOrLeave();
  public static native boolean nativeIsActive();

  public static native void nativeClearLocal();

  public static native void nativeApprove(String viewerId);
  public static native void nativeDeny(String viewerId);
  public static native void nativeRemoveMember(String memberId);

  public static native void nativeAddStop(String name, double lat, double lon, boolean stopForGroup);
  public static native void nativeMoveStop(String stopId, int newIndex);
  public static native void nativeRemoveStop(String stopId);
  public static native void nativeSetStopRegroup(String stopId, boolean stopForGroup);
  public static native void nativeSkipStop(String stopId, boolean skipped);
  public static native void nativeSetAutoAdd(boolean autoAdd);
  public static native void nativeSuggest(int suggestTarget, String name, double lat, double lon);
    public static native void nativeRequestCardMap(double seconds);

    /**
     * The int result is the only feedback Java gets from a send, and its meaning is defined by the
     * native implementation.
     */
    public static native int nativeSendAudio(byte[] opusData, int frameSamples);
  public static native byte[] nativeTakeAudio(int maxFrames);
  public static native void nativeSetAudioReceiving(boolean receiving);

  public static native boolean nativeSendText(String text);
  public static native void nativeSendTap(int tapKind, int value, double lat, double lon);
  public static native void nativeSendHostRoute();
  public static native boolean nativeFollowConvoyRoute();

  public static native void nativeSetGaggleMuted(boolean muted);
  public static native void nativeSetFollowRoute(boolean follow);
  public static native void nativeRegroupContinue();
  /**
   * The threshold goes in as a string and nativeGetGapAlert returns a string, so both sides must
   * agree on the same text format.
   */
  public static native void nativeSetGapAlert(String threshold);
  public static native String nativeRequestFloor();
  public static native void nativeReleaseFloor();

  public static native void nativeSuspendForClose();

  public static native void nativeSetPersistent(boolean persistent);
  /**
   * The array from nativeExportState has the shape that nativeResume accepts, and the boolean
   * returned by nativeResume is Java's only sign of whether that state was taken.
   */
  public static native byte[] nativeExportState();
  public static native boolean nativeResume(byte[] state);

  public static native boolean nativeShowMembersOnMap();
  public static native boolean nativeShowPlace(String stopId);

  public static native void nativeFindStopsAhead(int maxDeviationMeters, boolean restOnly);
  public static native void nativeFindRestAhead();
  public static native String nativeGetGapAlert();
  public static native boolean nativeLocalRestore(String json);
  public static native String nativeLocalJson();
  public static native void nativeNewInvite();
  public static native void nativeSetPassenger(boolean passenger);
  public static native void nativeNetworkChanged();

  public static native void nativeSetRelayUrl(String url);
  public static native String nativeGetRelayUrl();
  public static native String nativeGetPlaceholderRelayUrl();
  public static native void nativeSetDisplayName(String name);
  public static native String nativeGetDisplayName();

  public static native String nativeGetJoinDebug();
  public static native void nativeSetRelayOnly(boolean on);
  public static native boolean nativeGetRelayOnly();
  public static native String nativeGetStateJson();

  public static native String nativeGetEmoji(int key);
  public static native String nativeGetPhrase(int key);
  public static native String[] nativeGetPhrases();
  public static native String[] nativeGetStopCategories();

  public static native void nativeAnswerSuggestion(String[] fields, String answer);
  public static native void nativeDismissCard(String[] fields);

  /**
   * Route-plan coordinates arrive as one flat double array, separate from the names array, so any
   * pairing between the two rests on the native layout.
   */
  public static native double[] nativeGetRoutePlanCoords();
  public static native String[] nativeGetRoutePlanNames();

  public static native void nativeKeepGaggleRoute();
  public static native String[] nativeMeshPackets();
    /**
     * Mesh fragments are addressed by a set id plus either an int index or a fragment id string.
     */
    public static native String[] nativeMeshFragment(String setId, int index);
    public static native int nativeMeshReceiveFragment(String setId, String fragmentId);
  public static native boolean nativeMeshReceive(String packetId);
  public static native void nativeMeshLinkClosed(String fromMember);

}
