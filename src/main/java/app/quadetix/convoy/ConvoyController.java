/*
 * Keeps one shared controller between the native convoy layer and the Android app. Native code
 * reports events as JSON strings through onConvoyEvent. Each event that parses is acted on in
 * handle(), which shows toasts, speaks lines, drives push-to-talk, writes storage and changes
 * routing. A fresh state snapshot then goes to every registered StateListener. User actions such
 * as muting, sending text or taps, answering cards, talking and rejoining call into Convoy
 * natively, then call notifyListeners so screens redraw from the new snapshot. init() must run
 * first: until it sets the context, handlers and toasts do nothing. Route following is tracked by
 * mRoutePending, mFollowingStops and mStopsChanged, which planPendingRoute, followRouteNow and the
 * event handler update together.
 */
package app.quadetix.convoy;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.roadgoose.Honks;
import app.quadetix.roadgoose.NotifyAsk;
import app.quadetix.roadgoose.QuietChannels;
import app.quadetix.roadgoose.car.ResumeRouteSheet;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.convoy.Convoy;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.sound.TtsPlayer;
import app.quadetix.sdk.util.concurrency.UiThread;
import app.quadetix.sdk.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java-side owner of the convoy session: relays native events to listeners, speaks and toasts
 * them, and drives push-to-talk and routing through the convoy's stops.
 *
 *  <p>Listeners read the JSON snapshot from {@link #getState()}.
 */
public final class ConvoyController implements Convoy.Listener
{
  /**
   * Log tag used when Logger reports unparsable state or events.
   */
  public static final String TAG = ConvoyController.class.getSimpleName();

  /**
   * Created eagerly; it holds no context and gets no native events until init() runs.
   */
  @NonNull public static final ConvoyController INSTANCE = new ConvoyController();

  @NonNull
  public static ConvoyController get() { return INSTANCE; }

  /**
   * Receives the full state snapshot after each change. event is the parsed native event for
   * event-driven updates, and null for updates caused by local actions or by registering.
   */
  public interface StateListener
  {
    void onConvoyChanged(@NonNull JSONObject state, @Nullable JSONObject event);
  }

  /**
   * Copy-on-write, so a listener can add or remove listeners during a fan-out without breaking the
   * loop; each loop sees the list as it was when the loop began.
   */
  @NonNull public final List<StateListener> mListeners = new CopyOnWriteArrayList<>();

  /**
   * Application context set by init(). It is null before then, and most methods check for null and
   * skip their Android side effects.
   */
  @Nullable public Context mContext;
  /**
   * Guards init() so the native listener, local restore and session restore run only once.
   */
  public boolean mInitialized;
  /**
   * Set by a resume that native accepted and cleared by started, start_failed or ended. It blocks
   * a second resume, and it lets start_failed tell a failed resume from a failed fresh start.
   */
  public boolean mResuming;
  /**
   * Wall-clock deadline in milliseconds for offering find-fuel; zero means no offer.
   */
  public long mFindFuelUntilMs;
  /**
   * Push-to-talk capture, playback and clip store; handle() updates its floor-busy flag on every
   * event.
   */
  public final PttAudio mPtt = new PttAudio();

  /**
   * Set when a route through the stops should be planned. It is cleared by planPendingRoute, or by
   * consumePendingRoute when state turns route following off.
   */
  public boolean mRoutePending;
  /**
   * Set through setMapResumed; rerouteNow plans immediately while it is true.
   */
  public boolean mMapResumed;
  /**
   * Set when route_changed arrived while the resume-route sheet was showing; onResumeOfferDeclined
   * consumes it.
   */
  public boolean mRouteHeldForResumeOffer;

  public boolean mFollowingStops; // our route follows the convoy's stops
  public boolean mStopsChanged;   // the convoy's stops changed since our route was planned
  /**
   * A change only counts while we follow the stops, so a leftover mStopsChanged after following
   * stops reads as false.
   */
  public boolean hasStopsChanged() { return mFollowingStops && mStopsChanged; }

  public void init(@NonNull Context context)
  {
    if (mInitialized)
      return;
    mInitialized = true;
    // Keeps the application context rather than the caller's, so an Activity passed in is not held
    // beyond its lifetime.
    mContext = context.getApplicationContext();
    mPtt.init(mContext);
    // From here on, native events arrive through onConvoyEvent.
    Convoy.nativeSetListener(this);
    // Tells native whether sessions can be saved; when storage is unsupported, the persist and
    // local_persist handlers save nothing.
    Convoy.nativeSetPersistent(ConvoyStore.isSupported());
    // Restore the phone-local data only when a saved session backs it; otherwise drop it.
    final String local = ConvoyStore.loadLocal(mContext);
    if (local != null)
    {
      // Without a saved session nativeLocalRestore is never called. Both that case and a failed
      // restore wipe the stored local copy.
      final boolean restored = ConvoyStore.hasSaved(mContext) && Convoy.nativeLocalRestore(local);
      if (!restored)
        ConvoyStore.wipeLocal(mContext);
    }
    // Seeds the mute mirror before any event arrives; a missing key counts as muted.
    sGaggleMuted = getState().optBoolean("muted", true);
    restoreIfSaved();
  }

  /** Resumes a saved session unless one is running, resuming, or the user closed it. */
  public void restoreIfSaved()
  {
    // Skipped before init and while a session runs or a resume is under way, so a second
    // nativeResume is never issued.
    if (mContext == null || mResuming || isActive())
      return;
    if (!ConvoyStore.hasSaved(mContext) || ConvoyStore.isClosed(mContext))
      return;
    final byte[] saved = ConvoyStore.load(mContext);
    if (saved == null)
      return;
    try
    {
      // Takes whatever nativeResume returns; the later started or start_failed event clears it.
      mResuming = Convoy.nativeResume(saved);
    }
    finally
    {
      // The blob is zeroed in finally, even if nativeResume throws, so the saved bytes are not
      // left in this array.
      Arrays.fill(saved, (byte) 0);
    }
    // Only a resume that native accepted notifies, so screens can show the resuming state.
    if (mResuming)
      notifyListeners();
  }

  public void addListener(@NonNull StateListener l)
  {
    mListeners.add(l);
    // The new listener gets the current snapshot at once, with a null event, so it needs no
    // separate first read.
    l.onConvoyChanged(getState(), null);
  }

  public void removeListener(@NonNull StateListener l)
  {
    mListeners.remove(l);
  }

  @NonNull
  public static JSONObject getState()
  {
    try
    {
      // Parses a fresh snapshot from native on every call; nothing is cached, so a caller that
      // needs one consistent view should read it once.
      return new JSONObject(Convoy.nativeGetStateJson());
    }
    catch (JSONException e)
    {
      Logger.e(TAG, "Bad convoy state", e);
      // A malformed string yields an empty object, so optBoolean and optString lookups fall back
      // to their defaults.
      return new JSONObject();
    }
  }

  public static boolean isActive() { return Convoy.nativeIsActive(); }
  /**
   * Parses the whole state on each call.
   */
  public static boolean isHost() { return getState().optBoolean("is_host"); }
  public static volatile boolean sGaggleMuted = true; // mirrors state, updated on every event
  /**
   * Set from the talker_name key on each event.
   */
  public static volatile String sTalkerName = "";
  public static boolean isGaggleMuted() { return sGaggleMuted; }
  public static String talkerName() { return sTalkerName; }

  public void setGaggleMuted(boolean muted)
  {
    // Native is set first, then the mirror, so isGaggleMuted already agrees when listeners are
    // told.
    Convoy.nativeSetGaggleMuted(muted);
    sGaggleMuted = muted;
    notifyListeners();
  }

  public boolean sendText(@NonNull String text)
  {
    // Listeners are notified whether or not the send succeeded.
    final boolean sent = Convoy.nativeSendText(text);
    notifyListeners();
    return sent;
  }

  /**
   * Line announcing pending join requests when we host; null when nobody is waiting or we are
   * not the host.
   */
  @Nullable
  public static String joinWaiting(@NonNull Context context, @NonNull JSONObject state)
  {
    final JSONArray waiting = state.optJSONArray("pending");
    if (!state.optBoolean("is_host") || waiting == null || waiting.length() == 0)
      return null;
    // Example: one pending entry named Ann gives the single-name string with Ann; three entries
    // give the many-people string with 3.
    return waiting.length() == 1
      ? context.getString(R.string.convoy_wants_to_join, waiting.optJSONObject(0).optString("name"))
      : context.getString(R.string.convoy_want_to_join_many, waiting.length());
  }

  /** True when a saved, not running session with phone-local data can be rejoined. */
  public boolean canRejoin()
  {
    // Same checks as restoreIfSaved except the closed marker, which rejoin() clears; the local
    // data must also carry an id.
    if (mContext == null || mResuming || isActive() || !ConvoyStore.hasSaved(mContext))
      return false;
    return getLocal().has("id");
  }

  /** Clears the closed marker, then takes the same resume path as a cold start. */
  public void rejoin()
  {
    if (mContext != null)
      ConvoyStore.setClosed(mContext, false);
    restoreIfSaved();
  }

  /** Drops the phone-local data and the saved session. */
  public void forgetSaved()
  {
    // Native local data is cleared before storage is wiped, and listeners then redraw without it.
    Convoy.nativeClearLocal();
    if (mContext != null)
      ConvoyStore.wipe(mContext);
    notifyListeners();
  }

  /** The phone-local data; an empty object when there is none or it can't be parsed. */
  @NonNull
  public static JSONObject getLocal()
  {
    try
    {
      final String json = Convoy.nativeLocalJson();
      // An empty native string means there is no local data.
      return json.isEmpty() ? new JSONObject() : new JSONObject(json);
    }
    catch (JSONException e)
    {
      return new JSONObject();
    }
  }

  // ---- voice clips ----
  public boolean hasClip(@NonNull String sid) { return mPtt.hasClip(sid); }
  public void playClip(@NonNull String sid) { mPtt.playClip(sid); }

  // ---- push-to-talk ----
  public boolean isTalking() { return mPtt.isTalking(); }

  // ---- find fuel ----
  public boolean offersFindFuel() { return System.currentTimeMillis() < mFindFuelUntilMs; }
  public void clearFindFuel() { mFindFuelUntilMs = 0; }

  public void answer(@NonNull String[] cardIds, @NonNull String sid)
  {
    // Passes every card id together with the chosen sid; listeners then reread the state.
    Convoy.nativeAnswerSuggestion(cardIds, sid);
    notifyListeners();
  }

  public void dismiss(@NonNull String[] cardIds)
  {
    // Listeners reread the state after the cards are dismissed.
    Convoy.nativeDismissCard(cardIds);
    notifyListeners();
  }

  // ---- event handling ----
  @Override
  public void onConvoyEvent(@NonNull String eventJson)
  {
    final JSONObject event;
    try
    {
      // A malformed event is logged and dropped, and no listener is told about it.
      event = new JSONObject(eventJson);
    }
    catch (JSONException e)
    {
      Logger.e(TAG, "Bad convoy event", e);
      return;
    }
    // State is read before handle() and again after it, so the service status and every listener
    // see the same snapshot, including any change handle() made.
    JSONObject state = getState();
    // The mirrors are updated before handle(), so say and honkThenSay inside it use this event's
    // mute state.
    sGaggleMuted = state.optBoolean("muted", true);
    sTalkerName = state.optString("talker_name");
    handle(event, state);
    state = getState();
    if (mContext != null)
      ConvoyService.updateStatus(mContext, state);
    for (StateListener l : mListeners)
      l.onConvoyChanged(state, event);
  }

  /**
   * Runs the side effects of one event against the snapshot read just before it. Unknown types do
   * nothing beyond the floor and steering-wheel updates that run for every event.
   */
  public final void handle(@NonNull JSONObject event, @NonNull JSONObject state)
  {
    final Context ctx = mContext;
    if (ctx == null)
      return;
    final String type = event.optString("type");
    // The floor counts as busy whenever the state names any talker.
    mPtt.setFloorBusy(!state.optString("talker").isEmpty());
    // Steering-wheel talk is on only while the state string is "active".
    SteeringWheelTalk.update(ctx, "active".equals(state.optString("state")));
    switch (type)
    {
      case "join_requested" -> {
        // A join request both posts a notification and is announced, so the host sees it even with
        // the app in the background.
        ConvoyController.notifyJoinRequest(ctx, ctx.getString(R.string.convoy_wants_to_join, event.optString("name")));
        honkThenSay(ctx.getString(R.string.convoy_wants_to_join, event.optString("name")));
      }
      case "join_denied" -> toast(ctx.getString(R.string.convoy_join_denied));
      case "joined" -> honkThenSay(ctx.getString(R.string.convoy_joined, event.optString("convoy_name")));
      case "member_joined" -> {
        // Our own join is already announced by joined, so member_joined for our own node id stays
        // silent.
        if (!event.optString("node_id").equals(state.optString("my_node_id")))
          honkThenSay(ctx.getString(R.string.convoy_member_joined, event.optString("name")));
      }
      case "member_left" -> say(ctx.getString(R.string.convoy_member_left, event.optString("name")));
      case "message" -> {
        // Messages flagged as ours are not read back.
        if (!event.optBoolean("mine"))
          honkThenSay(event.optString("name") + ": " + event.optString("text"));
      }
      case "started" -> {
        // The foreground service and voice receiving start on every start, fresh or resumed.
        ConvoyService.start(ctx);
        mPtt.startReceiving();
        // Ask for notifications only on a fresh start, not on resume.
        if (!event.optBoolean("resumed"))
          NotifyAsk.askIfNeeded(ctx);
        // A resumed session only shows a toast. A fresh start unmutes the gaggle when the voice
        // preference is on (it defaults to on), and that also notifies listeners.
        if (event.optBoolean("resumed"))
          toast(ctx.getString(R.string.convoy_resumed, state.optString("convoy_name")));
        else if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_sound_gaggle_voice_on", true))
          setGaggleMuted(false);
        // Any start ends the resuming phase.
        mResuming = false;
      }
      case "start_failed" -> {
        // A failed resume deletes the saved session so it is not tried again; a failed fresh start
        // leaves storage alone.
        if (mResuming)
        {
          // Resume failed: drop the saved session.
          mResuming = false;
          ConvoyStore.wipe(ctx);
          toast(ctx.getString(R.string.convoy_resume_failed, event.optString("error")));
        }
        else
          toast(ctx.getString(R.string.convoy_start_failed, event.optString("error")));
      }
      case "route_changed" -> {
        // Only a route that follows the convoy and has at least one stop is acted on.
        if (event.optBoolean("follow") && event.optInt("stops") > 0)
        {
          // Hold the route while the resume prompt is shown; onResumeOfferDeclined() follows it later.
          if (ResumeRouteSheet.isShown())
            mRouteHeldForResumeOffer = true;
          else
            followRouteNow();
        }
      }
      case "suggestion_card" -> {
        // Speaks the card holding the event's sid; a sid found in no card stays silent.
        final JSONObject card = ConvoyController.findCard(state, event.optString("sid"));
        if (card != null)
          say(ConvoySuggestUi.spoken(ctx, card));
      }
      case "local_persist" -> {
        if (ConvoyStore.isSupported())
        {
          // Saved only when storage is supported and the native data is non-empty.
          final String json = Convoy.nativeLocalJson();
          if (!json.isEmpty())
            ConvoyStore.saveLocal(ctx, json);
        }
      }
      case "local_wipe" -> ConvoyStore.wipeLocal(ctx);
      case "persist" -> {
        if (ConvoyStore.isSupported())
        {
          // The whole native state is exported on request; a null export saves nothing.
          final byte[] blob = Convoy.nativeExportState();
          if (blob != null)
            ConvoyStore.save(ctx, blob);
        }
      }
      case "deviation" -> {
        // Any kind other than off_route is treated as falling behind. behind_m goes through km(),
        // so 2500 reads as 2.
        if ("off_route".equals(event.optString("kind")))
          say(ctx.getString(R.string.convoy_told_off_route));
        else
          say(ctx.getString(R.string.convoy_told_behind, km(event.optInt("behind_m"))));
      }
      case "skip_refused" -> toast(ctx.getString(R.string.convoy_its_destination));
      case "regroup_complete" -> say(ctx.getString(R.string.convoy_regroup_complete, event.optString("name")));
      case "skips_changed" -> {
        // A stops change is recorded only while our route follows the stops.
        if (mFollowingStops)
          mStopsChanged = true;
      }
      case "reroute_now" -> {
        // reroute_now is ignored unless we follow the stops.
        if (mFollowingStops)
          rerouteNow();
      }
      case "suggestion_accepted" -> {
        // The host hears nothing. For others, mine selects convoy_host_approved and otherwise
        // convoy_host_added; both take the host name and the stop name without emoji.
        if (event.optBoolean("i_am_host"))
          break;
        final String stop = ConvoySuggestUi.withoutEmoji(event.optString("name"));
        final String host = event.optString("host_name");
        say(event.optBoolean("mine")
            ? ctx.getString(R.string.convoy_host_approved, host, stop)
            : ctx.getString(R.string.convoy_host_added, host, stop));
      }
      case "suggestion_declined" -> say(ctx.getString(R.string.convoy_host_declined, event.optString("host_name"), ConvoySuggestUi.withoutEmoji(event.optString("name"))));
      case "suggestion_passed" -> say(ctx.getString(R.string.convoy_passed_skipped, event.optString("from_name")));
      case "floor_lost" -> {
        // Lost the floor mid-transmit: stop the mic.
        if (mPtt.isTalking())
          mPtt.stopTalking();
      }
      case "hazard_near" -> say(ctx.getString(R.string.convoy_hazard_near, event.optString("name")));
      case "ended" -> {
        // For every reason, ending clears clips, the mic, receiving, the follow flags, the resume
        // flag and the find-fuel offer, and stops the service.
        mPtt.clearClips();
        mPtt.stopTalking();
        mPtt.stopReceiving();
        mFollowingStops = false;
        mStopsChanged = false;
        mResuming = false;
        mFindFuelUntilMs = 0;
        ConvoyService.stop(ctx);
        if ("suspended".equals(event.optString("reason")))
          break; // keep the saved session so it can be resumed
        ConvoyStore.wipe(ctx);
        ConvoyNfcService.setLink(null); // stop sharing the link of a trip that's over
        if ("left".equals(event.optString("reason")))
          toast(ctx.getString(R.string.convoy_you_left));
        else
          toast(ctx.getString(R.string.convoy_ended, endedReason(ctx, event.optString("reason"))));
      }
      case "trip_recap" -> TripRecapActivity.start(ctx, event);
      case "error" -> toast(event.optString("error"));
      case "arrived" -> honkThenSay(ctx.getString(R.string.convoy_arrived));
      case "tap" -> {
        // describeTap may return an empty line; honkThenSay then only records it and passes it to
        // say, which drops it.
        honkThenSay(describeTap(ctx, event, state));
        if ("need_gas".equals(event.opt("tap")))
        {
          // 10 * 60 * 1000 = 600000 ms, so the find-fuel offer lasts ten minutes.
          mFindFuelUntilMs = System.currentTimeMillis() + 10 * 60 * 1000;
          StopsAheadActivity.startGas(ctx);
        }
      }
      case "catch_up" -> {
        // Each frame is a Base64 string; a missing or empty list does nothing.
        final JSONArray frames = event.optJSONArray("frames");
        if (frames == null || frames.length() == 0)
          break;
        final byte[][] clip = new byte[frames.length()][];
        try
        {
          for (int i = 0; i < frames.length(); i++)
            clip[i] = Base64.decode(frames.optString(i), Base64.DEFAULT);
        }
        catch (IllegalArgumentException e)
        {
          Logger.w(TAG, "Bad catch-up frames", e);
          // One bad frame drops the whole catch-up clip rather than queueing part of it.
          break;
        }
        // The clip key joins talker and burst with a slash; talker n1 and burst 7 give n1/7.
        mPtt.queueCatchUp(new ConvoyVoiceGate.CatchUp(
            event.optString("talker") + "/" + event.optString("burst"),
            event.optString("name"), event.optLong("ts_ms"), clip));
      }
      case "gap_alert" -> {
        // Only while nobody holds the floor; delivery 2 speaks, 1 shows a toast.
        if (state.optString("talker").isEmpty() && !mPtt.isTalking())
        {
          final int delivery = Framework.nativeAlertDelivery(6, true);
          // Any delivery value other than 1 or 2 shows nothing.
          if (delivery == 2)
            say(ConvoySuggestUi.gapAlertSpoken(ctx, event));
          else if (delivery == 1)
            toast(ConvoySuggestUi.gapAlertSpoken(ctx, event));
        }
      }
      default -> {}
    }
  }

  @NonNull
  public static String endedReason(@NonNull Context ctx, @NonNull String reason)
  {
    // Unknown or empty reasons fall back to the generic left text; arrived and host_arrived share
    // one text.
    return switch (reason)
    {
      case "host_ended" -> ctx.getString(R.string.convoy_reason_host_ended);
      case "removed" -> ctx.getString(R.string.convoy_reason_removed);
      case "join_denied" -> ctx.getString(R.string.convoy_join_denied);
      case "join_failed" -> ctx.getString(R.string.convoy_reason_join_failed);
      case "arrived", "host_arrived" -> ctx.getString(R.string.convoy_reason_arrived);
      default -> ctx.getString(R.string.convoy_reason_left);
    };
  }

  /** Finds the state card that contains the given sid. */
  @Nullable
  public static JSONObject findCard(@NonNull JSONObject state, @NonNull String sid)
  {
    final JSONArray cards = state.optJSONArray("cards");
    // Scans each card's sids array in order and returns the first match; entries that are not
    // objects or have no sids are skipped.
    for (int i = 0; cards != null && i < cards.length(); i++)
    {
      final JSONObject card = cards.optJSONObject(i);
      final JSONArray sids = card != null ? card.optJSONArray("sids") : null;
      for (int j = 0; sids != null && j < sids.length(); j++)
      {
        if (sid.equals(sids.optString(j)))
          return card;
      }
    }
    return null;
  }

  /** Member name by node id; "?" when not found. */
  @NonNull
  public static String memberName(@NonNull JSONObject state, @NonNull String nodeId)
  {
    final JSONArray members = state.optJSONArray("members");
    // Linear scan in which the first matching node_id wins; entries that are not objects are
    // skipped.
    for (int i = 0; members != null && i < members.length(); i++)
    {
      final JSONObject m = members.optJSONObject(i);
      if (m != null && nodeId.equals(m.optString("node_id")))
        return m.optString("name");
    }
    return "?";
  }

  /** Human line for an inbound tap packet: "<name>: <phrase>". Empty → nothing to show. */
  @NonNull
  public static String describeTap(@NonNull Context ctx, @NonNull JSONObject tap, @NonNull JSONObject state)
  {
    final String name = memberName(state, tap.optString("from"));
    // The tap is either a plain string code or an object keyed by one kind. off_route, fell_behind
    // and regroup_done return whole sentences, and the rest are prefixed with the sender's name.
    final Object type = tap.opt("tap");
    String what;
    if ("need_gas".equals(type))
      what = ctx.getString(R.string.convoy_tap_need_gas);
    else if ("pull_over".equals(type))
      what = ctx.getString(R.string.convoy_tap_pull_over);
    else if ("wait_for_me".equals(type))
      what = ctx.getString(R.string.convoy_tap_wait_for_me);
    else if ("off_route".equals(type))
      return ctx.getString(R.string.convoy_member_off_route, name);
    else if (type instanceof JSONObject o && o.has("phrase"))
      what = Convoy.nativeGetPhrase(o.optJSONObject("phrase").optInt("id"));
    else if (type instanceof JSONObject o && o.has("emoji"))
      what = Convoy.nativeGetEmoji(o.optJSONObject("emoji").optInt("id"));
    else if (type instanceof JSONObject o && o.has("hazard_here"))
      what = ctx.getString(R.string.convoy_tap_hazard);
    else if (type instanceof JSONObject o && o.has("fell_behind"))
      return ctx.getString(R.string.convoy_member_behind, name, km(o.optJSONObject("fell_behind").optInt("behind_m")));
    else if (type instanceof JSONObject o && o.has("regroup_done"))
      return ctx.getString(R.string.convoy_regroup_continue_said);
    else
      return "";
    // A native phrase or emoji lookup that comes back empty makes the whole line empty.
    if (what.isEmpty())
      return "";
    return name + ": " + what;
  }

  @NonNull
  public static String km(int meters)
  {
    // Integer division, then a floor of 1: 400 m shows 1 and 2999 m shows 2, so a distance never
    // reads 0.
    return String.valueOf(Math.max(1, meters / 1000));
  }

  /**
   * Toasts the line, then, unless muted, plays the honk and speaks the line once it ends.
   */
  public final void honkThenSay(@NonNull String line)
  {
    // The last message is recorded even when the line is empty or init has not run.
    ConvoyService.setLastMessage(line);
    final Context ctx = mContext;
    // Without a context nothing can toast or play, so the line falls through to say, which also
    // drops empty lines.
    if (ctx == null || line.isEmpty())
    {
      say(line);
      return;
    }
    toast(line);
    // When muted, only the toast is shown, with no honk and no speech.
    if (isGaggleMuted())
      return;
    Honks.play(ctx, R.raw.honk_gaggle, () -> {
      // Without TTS the honk alone is the announcement.
      if (TtsPlayer.isReady())
        TtsPlayer.INSTANCE.speak(line);
    });
  }

  /** Posts a high-importance notification that someone asked to join the convoy. */
  public static void notifyJoinRequest(@NonNull Context ctx, @NonNull String text)
  {
    final var nm = NotificationManagerCompat.from(ctx);
    // The channel is created on each call; Android allows creating a channel that already exists.
    nm.createNotificationChannel(new NotificationChannelCompat.Builder("CONVOY_JOIN",
        NotificationManagerCompat.IMPORTANCE_HIGH)
        .setName(ctx.getString(R.string.convoy_join_requests))
        .build());
    // Tapping the notification opens ConvoyActivity in a new task; request code 0 with
    // FLAG_UPDATE_CURRENT reuses one pending intent.
    final var open = PendingIntent.getActivity(ctx, 0,
        new Intent(ctx, ConvoyActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    try
    {
      // A fixed notification id means a newer request replaces the earlier notification instead of
      // stacking.
      nm.notify(27137, new NotificationCompat.Builder(ctx,
          QuietChannels.id(ctx, "CONVOY_JOIN", NotificationManagerCompat.IMPORTANCE_HIGH,
              ctx.getString(R.string.convoy_join_requests)))
          .setSmallIcon(R.drawable.ic_logo_small)
          .setContentTitle(ctx.getString(R.string.convoy_join_requests))
          .setContentText(text)
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .setAutoCancel(true)
          .setContentIntent(open)
          .build());
    }
    catch (SecurityException ignored)
    {
      // Notification permission not granted.
    }
  }

  public final void say(@NonNull String line)
  {
    // Unlike honkThenSay, there is no honk and no last-message record; speech needs the gaggle
    // unmuted and TTS ready.
    if (line.isEmpty())
      return;
    toast(line);
    if (!isGaggleMuted() && TtsPlayer.isReady())
      TtsPlayer.INSTANCE.speak(line);
  }

  public final void toast(@NonNull String text)
  {
    // Silent before init and for empty text.
    if (mContext == null || text.isEmpty())
      return;
    Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
  }

  /**
   * Returns true if the gesture was consumed (toggled talk or showed a denial); false when the
   * microphone permission is missing.
   */
  public boolean toggleTalk(@NonNull Context ctx)
  {
    if (mPtt.isTalking())
    {
      // A tap while talking stops capture and releases the floor, and always counts as consumed.
      mPtt.stopTalking();
      Convoy.nativeReleaseFloor();
      notifyListeners();
      return true;
    }
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED)
    {
      // Returns false without requesting the floor, so the caller can ask for the permission.
      return false;
    }
    // Native returns an empty string when the floor is granted, and otherwise the reason.
    final String denied = Convoy.nativeRequestFloor();
    if (!denied.isEmpty())
    {
      toast(denied); // floor request denied, show why
      return true;
    }
    // Enable microphone use in the foreground service before capturing.
    ConvoyService.enableMicrophone(ctx);
    // On a capture error, release the floor on the UI thread.
    mPtt.startTalking(error -> UiThread.run(() -> {
      Convoy.nativeReleaseFloor();
      if ("mic".equals(error))
        toast(ctx.getString(R.string.convoy_mic_error));
      notifyListeners();
    }));
    // Listeners are told right after capture starts, before any error callback could arrive.
    notifyListeners();
    return true;
  }

  /** Sends a quick tap; code 5 (hazard here) carries our last known location. */
  public void sendTap(int code, int stop)
  {
    // Every code except 5 is sent with zero coordinates.
    double lat = 0, lon = 0;
    if (code == 5)
    {
      // No fix, no hazard.
      final Location loc = mContext == null ? null : MwmApplication.from(mContext).getLocationHelper().getSavedLocation();
      if (loc == null)
      {
        if (mContext != null)
          toast(mContext.getString(R.string.convoy_no_location));
        return;
      }
      lat = loc.getLatitude();
      lon = loc.getLongitude();
    }
    Convoy.nativeSendTap(code, stop, lat, lon);
    // Sending code 2 also opens the gas-stops screen locally.
    if (code == 2 && mContext != null)
      StopsAheadActivity.startGas(mContext);
  }

  // ---- convoy route plan ----
  /** Plans a route through the convoy's stops on the next {@link #consumePendingRoute()}. */
  public void requestRouteThroughStops()
  {
    mRoutePending = true;
  }

  /** Plans now if the map or the car display is showing, otherwise on the next consume. */
  public void rerouteNow()
  {
    mRoutePending = true;
    // Otherwise mRoutePending stays set until consumePendingRoute().
    if (mMapResumed || (mContext != null && MwmApplication.from(mContext).getDisplayManager().isCarDisplayUsed()))
      planPendingRoute();
  }

  /** Whether the map activity is in the foreground. */
  public void setMapResumed(boolean resumed)
  {
    mMapResumed = resumed;
  }

  /** The resume prompt was declined: follow any route held behind it. */
  public void onResumeOfferDeclined()
  {
    if (!mRouteHeldForResumeOffer)
      return;
    // Cleared before following, so a second decline does nothing.
    mRouteHeldForResumeOffer = false;
    followRouteNow();
  }

  /** Follows the convoy's route natively; falls back to planning through the stops here. */
  public void followRouteNow()
  {
    // When native following succeeds, no local route is planned; otherwise rerouteNow may plan now
    // or defer.
    if (Convoy.nativeFollowConvoyRoute())
    {
      mFollowingStops = true;
      mStopsChanged = false;
      notifyListeners();
      return;
    }
    rerouteNow();
  }

  public void consumePendingRoute()
  {
    if (!mRoutePending)
      return;
    // State can turn route following off, and the request is then dropped; a missing key counts as
    // following.
    if (!getState().optBoolean("follow_route", true))
    {
      mRoutePending = false;
      return;
    }
    planPendingRoute();
  }

  public final void planPendingRoute()
  {
    // Cleared first, so an early return for no context, no stops or no fix is not retried on the
    // next consume.
    mRoutePending = false;
    final Context ctx = mContext;
    if (ctx == null)
      return;
    final double[] coords = Convoy.nativeGetRoutePlanCoords();
    final String[] names = Convoy.nativeGetRoutePlanNames();
    // Fewer than two numbers means not even one lat/lon pair.
    if (coords.length < 2)
    {
      toast(ctx.getString(R.string.convoy_no_stops));
      return;
    }
    final MapObject here = MwmApplication.from(ctx).getLocationHelper().getMyPosition();
    if (here == null)
    {
      toast(ctx.getString(R.string.convoy_no_location));
      return;
    }
    // Coordinates come as lat/lon pairs; the last stop becomes the destination.
    final List<MapObject> waypoints = new ArrayList<>();
    // Example: coords [a0,o0,a1,o1,a2,o2] with three names give three points; the last becomes the
    // destination and the first two stay as stops. A trailing odd value is skipped by the i + 1 <
    // length test.
    for (int i = 0; i + 1 < coords.length; i += 2)
      waypoints.add(MapObject.createMapObject(FeatureId.EMPTY,
          1, names[i / 2], "", coords[i], coords[i + 1]));
    final MapObject destination = waypoints.remove(waypoints.size() - 1);
    // The new route follows the current stops, so any earlier change flag is reset.
    mFollowingStops = true;
    mStopsChanged = false;
    RoutingController.get().prepareWithStops(here, destination, waypoints);
    notifyListeners();
  }

  public void notifyListeners()
  {
    // One snapshot is shared by all listeners, with a null event marking a local change.
    final JSONObject state = getState();
    for (StateListener l : mListeners)
      l.onConvoyChanged(state, null);
  }
}
