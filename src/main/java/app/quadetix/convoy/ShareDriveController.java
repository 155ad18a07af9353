/*
 * Single process-wide instance that registers as the native ShareDrive listener on the first init
 * and turns each event into side effects and listener callbacks. For each event it first acts
 * (saves exported state on "persist", starts or stops ShareDriveService, wipes the store, toasts
 * and speaks), then sends freshly read state to every listener. mServiceRunning records whether it
 * started the service so start and stop are not repeated. mResuming stays true from a successful
 * resume until an active "changed" event or "resume_failed". Listeners get the current state as
 * soon as they are added.
 */
package app.quadetix.convoy;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.sdk.convoy.ShareDrive;
import app.quadetix.sdk.sound.TtsPlayer;
import app.quadetix.sdk.util.log.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application-wide mediator around {@link ShareDrive}: it forwards engine
 * events to listeners, runs the sharing service while a drive is shared, keeps
 * the saved drive up to date, and reports events by toast and speech.
 */
public final class ShareDriveController implements ShareDrive.Listener
{
  public static final String TAG = "ShareDriveController";

  public static final ShareDriveController INSTANCE = new ShareDriveController();

  /** Notified with the current state and the event that caused it, if any. */
  public interface StateListener
  {
    void onShareDriveChanged(@NonNull JSONObject state, @Nullable JSONObject event);
  }

  @Nullable
  public Context mContext;
  public boolean mInitialized;
  /**
   * True from a successful resume until sharing is seen active or resuming fails; blocks a second
   * resume meanwhile.
   */
  public boolean mResuming;
  /**
   * True while this controller has started the sharing service.
   */
  public boolean mServiceRunning;

  /**
   * Copy-on-write, so listeners may add or remove themselves while being notified.
   */
  public final List mListeners = new CopyOnWriteArrayList();

  /** nodeIds currently in the drive, to tell "joined" from "still here". */
  public final Set mKnownViewers = new HashSet();

  @NonNull
  public static ShareDriveController get()
  {
    return INSTANCE;
  }

  /**
   * Wires the native engine in on the first call and resumes a saved drive.
   */
  public void init(@NonNull Context context)
  {
    // Later calls, with any context, are ignored.
    if (mInitialized)
      return;
    mInitialized = true;
    mContext = context.getApplicationContext();

    ShareDrive.nativeSetListener(this);
    // Persist events are only wanted when the state can be stored
    ShareDrive.nativeSetPersistent(ShareDriveStore.isSupported());

    // Runs after the listener is set, so events from the resume reach handle.
    restoreIfSaved();
  }

  /**
   * Resumes a saved drive if there is one and nothing is being shared or resumed yet.
   */
  public void restoreIfSaved()
  {
    final Context context = mContext;
    // Skipped before init, during a resume, while already sharing, or when nothing is saved.
    if (context == null || mResuming || ShareDrive.nativeIsSharing()
        || !ShareDriveStore.hasSaved(context))
      return;

    final byte[] blob = ShareDriveStore.load(context);
    if (blob == null)
      return;

    try
    {
      // The loaded bytes are overwritten with zeros whether nativeResume returns or throws.
      mResuming = ShareDrive.nativeResume(blob);
    }
    finally
    {
      Arrays.fill(blob, (byte) 0);
    }
    // On success listeners get the new state with no event; on failure the sharing service is
    // stopped.
    if (mResuming)
      notifyListeners(null);
    else
      ShareDriveService.stop(context);
  }

  public void addListener(@NonNull StateListener listener)
  {
    mListeners.add(listener);
    // The new listener gets the current state at once with a null event, so it needs no separate
    // first read.
    listener.onShareDriveChanged(getState(), null);
  }

  public void removeListener(@NonNull StateListener listener)
  {
    mListeners.remove(listener);
  }

  @NonNull
  public static JSONObject getState()
  {
    try
    {
      return new JSONObject(ShareDrive.nativeGetStateJson());
    }
    catch (JSONException e)
    {
      Logger.e(TAG, "Bad share state", e);
      // Unparseable state becomes an empty object, so screens show neither sharing nor watching
      // sections.
      return new JSONObject();
    }
  }

  @Override
  public void onShareDriveEvent(@NonNull String eventJson)
  {
    JSONObject e;
    try
    {
      e = new JSONObject(eventJson);
    }
    catch (JSONException ex)
    {
      Logger.e(TAG, "Bad share event " + eventJson, ex);
      // A malformed event is logged and dropped; listeners are not notified.
      return;
    }

    final Context context = mContext;
    if (context != null)
      handle(context, e);

    // Listeners are notified after handle, so their state already reflects its effects.
    notifyListeners(e);
  }

  public final void handle(@NonNull Context context, @NonNull JSONObject e)
  {
    // State is read once, after the event, and every branch uses that snapshot.
    final JSONObject state = getState();
    final JSONObject sharing = state.optJSONObject("sharing");
    final boolean sharingActive = sharing != null && sharing.optBoolean("active");

    switch (e.optString("type"))
    {
      case "persist" ->
      {
        if (ShareDriveStore.isSupported())
        {
          final byte[] blob = ShareDrive.nativeExportState();
          if (blob != null)
            ShareDriveStore.save(context, blob);
        }
      }
      case "changed" ->
      {
        // The first active "changed" event starts the service, and each one announces new viewers
        // and ends the resuming phase.
        if (sharingActive)
        {
          if (!mServiceRunning)
          {
            mServiceRunning = true;
            ShareDriveService.start(context);
          }
          announceViewers(context, sharing.optJSONArray("viewers"));
          mResuming = false;
        }
        else if (!state.optBoolean("starting_share") && mServiceRunning)
        {
          mServiceRunning = false;
          mKnownViewers.clear();
          ShareDriveService.stop(context);
        }
      }
      case "share_ended" ->
      {
        // Drops the saved drive and the viewer set, so a later share announces every viewer again.
        ShareDriveStore.wipe(context);
        mKnownViewers.clear();
        if (mServiceRunning)
        {
          mServiceRunning = false;
          ShareDriveService.stop(context);
        }
        toast(context, context.getString(R.string.share_drive_ended,
                                         reason(context, e.optString("reason"))));
      }
      case "resume_failed" ->
      {
        // Drop a saved drive that could not be resumed
        mResuming = false;
        ShareDriveStore.wipe(context);
        mServiceRunning = false;
        // Stopped regardless of mServiceRunning, since a resume may have left the service running.
        ShareDriveService.stop(context);
      }
      case "start_failed", "watch_failed" ->
      {
        toast(context, context.getString(
            "watch_failed".equals(e.optString("type")) ? R.string.share_drive_watch_failed
                                                       : R.string.share_drive_start_failed,
            e.optString("error")));
      }
      case "watch_ended" ->
      {
        final JSONObject watching = state.optJSONObject("watching");
        // The name is empty when the state no longer holds a watching object.
        final String name = watching == null ? "" : watching.optString("sharer_name");
        final String msg = context.getString(R.string.share_drive_watch_ended, name,
                                             reason(context, e.optString("reason")));
        // Shown and spoken
        toast(context, msg);
        say(msg);
      }
      default ->
      {
      }
    }
  }

  /**
   * Speaks the names of viewers not seen before and remembers who is present now.
   */
  public final void announceViewers(@NonNull Context context, @Nullable JSONArray viewers)
  {
    if (viewers == null)
      return;

    // Example: known viewers {a, b} and viewers a and c speaks only c's join and leaves {a, c}; b
    // leaving is silent. A null array leaves the known set unchanged.
    final Set<String> present = new HashSet<>();
    for (int i = 0; i < viewers.length(); ++i)
    {
      final JSONObject v = viewers.optJSONObject(i);
      if (v == null)
        continue;
      final String nodeId = v.optString("node_id");
      present.add(nodeId);
      if (!mKnownViewers.contains(nodeId))
        say(context.getString(R.string.share_drive_viewer_joined, v.optString("name")));
    }
    mKnownViewers.clear();
    mKnownViewers.addAll(present);
  }

  @NonNull
  public static String reason(@NonNull Context context, @NonNull String code)
  {
    // "arrived" and "host_arrived" share one text; any unknown code, including empty, maps to the
    // generic reason.
    return switch (code)
    {
      case "arrived", "host_arrived" ->
          context.getString(R.string.share_drive_reason_arrived);
      case "expired" ->
          context.getString(R.string.share_drive_reason_expired);
      case "removed" ->
          context.getString(R.string.share_drive_reason_removed);
      case "host_ended" ->
          context.getString(R.string.share_drive_reason_stopped);
      default ->
          context.getString(R.string.share_drive_reason_other);
    };
  }

  public final void notifyListeners(@Nullable JSONObject event)
  {
    // State is read once, so every listener gets the same object for one event.
    final JSONObject state = getState();
    for (final Object l : mListeners)
      ((StateListener) l).onShareDriveChanged(state, event);
  }

  public static void say(@NonNull String text)
  {
    // Empty text or an unready speech engine drops the message silently.
    if (!text.isEmpty() && TtsPlayer.isReady())
      TtsPlayer.INSTANCE.speak(text);
  }

  public static void toast(@NonNull Context context, @NonNull String text)
  {
    // Empty text shows no toast.
    if (!text.isEmpty())
      Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
  }
}
