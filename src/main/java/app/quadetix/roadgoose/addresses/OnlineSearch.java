/*
 * Runs an online address search alongside the local results and keeps all of its state in static
 * fields that the UI thread and one background worker share. On each refresh, rows records the
 * typed text in sPending and drops any outcome that belonged to older text. It then either
 * schedules a delayed automatic search through startSoon or returns a hint, loading, empty or
 * error row that matches sState. start moves to LOADING and runs the native search on sIo, then
 * posts the JSON back to the main thread, where finish fills sFound and sets DONE or FAILED before
 * the refresh callback redraws. reset and each new start increment sGeneration, so callbacks that
 * are still in flight discard their results.
 */
package app.quadetix.roadgoose.addresses;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.quadetix.R;
import app.quadetix.sdk.addresses.AddressPacks;
import app.quadetix.sdk.search.SearchResult;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Online search: auto-runs shortly after the user stops typing, shows a consent
// notice while one is pending, and runs the network call off the UI thread.
public abstract class OnlineSearch
{
  /**
   * start sets LOADING, and finish leaves DONE on "ok" and FAILED on any other status; reset, or
   * rows receiving new text, returns to IDLE.
   */
  public enum State { IDLE, LOADING, DONE, FAILED }

  public static State sState = State.IDLE;
  /**
   * Text of the current or last search; rows compares it with sPending to tell whether sState
   * still applies.
   */
  public static String sQuery = "";
  /**
   * Latest typed text, set by rows and read by start, tapped and the notice's cancel handler.
   */
  public static String sPending = "";
  public static String sMessage = "";
  /**
   * Captured by each start; queued and posted tasks quit when it no longer matches.
   */
  public static int sGeneration = 0;
  /**
   * True while the consent dialog is open, so tapped and showNotice never stack a second one.
   */
  public static boolean sAsking = false;
  /**
   * Rows rebuilt by uiRow for display, while sFoundJson keeps the untouched results array.
   */
  public static final ArrayList<JSONObject> sFound = new ArrayList<>();
  public static JSONArray sFoundJson = new JSONArray();
  /**
   * Single thread, so searches run one at a time in submission order.
   */
  public static final ExecutorService sIo = Executors.newSingleThreadExecutor();
  public static final Handler sMain = new Handler(Looper.getMainLooper());
  public static Runnable sRefresh;
  /**
   * Text of the delayed automatic search, so a repeated call with the same text posts nothing new
   * and an outdated delayed task gives up.
   */
  public static String sScheduled = "";
  // Text whose notice was dismissed unanswered: it waits for a tap on the online row.
  public static String sDismissed = "";

  public static void setRefresh(Runnable refresh)
  {
    sRefresh = refresh;
  }

  public static void reset()
  {
    // Incrementing the generation makes any in-flight search drop its result; sFound is left as
    // is, but hasResults reports false once the state is IDLE.
    sGeneration++;
    sState = State.IDLE;
    sQuery = "";
    sScheduled = "";
    sDismissed = "";
  }

  public static int codePoints(String s)
  {
    // Counts code points, so a character stored as a surrogate pair counts once toward startSoon's
    // minimum of 3.
    return s.codePointCount(0, s.length());
  }

  // Schedules an automatic search after a short pause; returns whether one is
  // scheduled.
  public static boolean startSoon(Activity activity, String pending)
  {
    Runnable refresh;
    // Refuses when there is no refresh callback, online search is off, the text has fewer than 3
    // code points or may not be sent, automatic search is paused, or the notice for this exact
    // text was dismissed.
    if ((refresh = sRefresh) == null || !AddressPacks.nativeOnlineEnabled() || codePoints(pending) < 3 ||
        !AddressPacks.nativeOnlineMaySend(pending) || AddressPacks.nativeOnlineAutoPaused() ||
        pending.equals(sDismissed))
      return false;
    if (sScheduled.equals(pending))
      return true;
    sScheduled = pending;
    // After 350 ms the search runs only if this text is still both scheduled and current, no
    // search has run for it, the activity is alive and online search is still on.
    sMain.postDelayed(() -> {
      if (!sScheduled.equals(pending) || !sPending.equals(pending) || sState != State.IDLE ||
          activity.isFinishing() || !AddressPacks.nativeOnlineEnabled())
        return;
      if (AddressPacks.nativeOnlineNoticePending())
        showNotice(activity, refresh);
      else
        start(activity, refresh, true);
    }, 350);
    return true;
  }

  public static boolean hasResults()
  {
    return sState == State.DONE && !sFound.isEmpty();
  }

  public static JSONArray resultsJson()
  {
    return sFoundJson;
  }

  // One found place as a result row.
  public static SearchResult resultRow(Activity activity, int i)
  {
    // i must be below sFound.size(); "place" picks the type label and "closed" picks the badge.
    JSONObject entity = sFound.get(i);
    String type =
        activity.getString(entity.optBoolean("place") ? R.string.online_search_place : R.string.addresses_label);
    return new AddressResults.Result(
        entity, type,
        activity.getString(entity.optBoolean("closed") ? R.string.online_search_closed_badge : R.string.online_search_badge));
  }

  public static SearchResult[] rows(Activity activity, String pending, boolean suggesting)
  {
    sPending = pending;
    // Text that changed since the last search makes the earlier outcome stale, so the state
    // restarts at IDLE.
    if (!pending.equals(sQuery))
      sState = State.IDLE;
    if (!AddressPacks.nativeOnlineEnabled())
      return new SearchResult[0];
    SearchResult[] loading = suggesting ? new SearchResult[] {row(
        "wait", activity.getString(R.string.online_search_loading), "", "")}
                                        : new SearchResult[0];
    // When a search has just been scheduled, the loading row is shown right away instead of the
    // tap hint.
    if (sState == State.IDLE && startSoon(activity, pending))
      return loading;
    switch (sState)
    {
    case LOADING:
      return loading;
    case DONE:
      // Found places yield no rows here; callers reach them through hasResults and resultRow.
      return !sFound.isEmpty() ? new SearchResult[0]
                               : suggesting ? new SearchResult[] {row(
                                                  "wait", activity.getString(R.string.online_search_none), "", "")}
                                            : new SearchResult[0];
    case FAILED:
      return suggesting ? new SearchResult[] {row("online", sMessage,
                                                  activity.getString(R.string.online_search_retry), "")}
                        : new SearchResult[0];
    default:
      // IDLE with nothing scheduled offers a tap row, but only when the text may be sent.
      return suggesting && AddressPacks.nativeOnlineMaySend(pending)
          ? new SearchResult[] {row("online", activity.getString(R.string.online_search_nothing_on_phone),
                                    activity.getString(R.string.online_search_tap),
                                    activity.getString(R.string.online_search_more))}
          : new SearchResult[0];
    }
  }

  public static AddressResults.Hint row(String kind, String text, String tail, String action)
  {
    // The entity carries only "kind", which tells a wait row apart from a tappable online row.
    JSONObject entity = new JSONObject();
    try
    {
      entity.put("kind", kind);
    }
    catch (JSONException e)
    {
      // cannot happen
    }
    return new AddressResults.Hint(entity, text, tail, action);
  }

  // The tapped hint row starts the search at once.
  public static void tapped(Activity activity, Runnable refresh)
  {
    // Ignored while a search runs, the dialog is open or the current text may not be sent; when no
    // notice is due it starts with a false consent flag.
    if (sState == State.LOADING || sAsking || !AddressPacks.nativeOnlineMaySend(sPending))
      return;
    // A pending consent notice comes first.
    if (AddressPacks.nativeOnlineNoticePending())
      showNotice(activity, refresh);
    else
      start(activity, refresh, false);
  }

  // Asks before the first online search; declining keeps search local.
  public static void showNotice(Activity activity, Runnable refresh)
  {
    if (sAsking)
      return;
    sAsking = true;
    new MaterialAlertDialogBuilder(activity)
        .setTitle(R.string.online_search_notice_title)
        .setMessage(R.string.online_search_notice_message)
        .setPositiveButton(R.string.online_search_notice_ok,
                           (d, which) -> {
                             // Accepting marks the notice as shown and starts the search at once.
                             sAsking = false;
                             AddressPacks.nativeSetOnlineNoticeShown();
                             start(activity, refresh, true);
                           })
        .setNegativeButton(R.string.online_search_keep_local,
                           (d, which) -> {
                             sAsking = false;
                             // Declining turns online search off, clears state, calls
                             // AddressPacks.nativeSetEnabled(true), tells the user with a toast
                             // and redraws.
                             AddressPacks.nativeSetOnlineEnabled(false);
                             reset();
                             AddressPacks.nativeSetEnabled(true);
                             Toast.makeText(activity, R.string.online_search_keep_local_note, Toast.LENGTH_LONG).show();
                             refresh.run();
                           })
        .setOnCancelListener(d -> {
          sAsking = false;
          // Cancelling remembers the text so startSoon won't open the notice for it again, and
          // clears sScheduled so other text can schedule.
          sDismissed = sPending;
          sScheduled = "";
          refresh.run();
        })
        .show();
  }

  public static void start(Activity activity, Runnable refresh, boolean consent)
  {
    String word = sPending;
    if (!AddressPacks.nativeOnlineMaySend(word))
      return;
    // The captured generation ties every later callback to this search.
    final int generation = ++sGeneration;
    sQuery = word;
    sState = State.LOADING;
    // Redraws first, so the loading row appears before the network call.
    refresh.run();
    final double[] bias = AddressPacks.nativeOnlineArea();
    final String lang = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT);
    // Weak references keep the queued task from holding the activity and callback alive.
    final WeakReference<Activity> aref = new WeakReference<>(activity);
    final WeakReference<Runnable> rref = new WeakReference<>(refresh);
    sIo.execute(() -> {
      // A newer start or a reset while this task was queued skips the network call.
      if (generation != sGeneration)
        return;
      if (!AddressPacks.nativeOnlineEnabled())
      {
        // Online search was turned off meanwhile; state is reset on the main thread, and only if
        // no newer search began.
        sMain.post(() -> {
          if (generation == sGeneration)
            reset();
        });
        return;
      }
      final String json = AddressPacks.nativeSearchOnlineTimed(word, bias[0], bias[1], lang, consent);
      sMain.post(() -> {
        if (generation != sGeneration)
          return;
        Activity a = aref.get();
        Runnable r = rref.get();
        // If the screen is gone, the state is reset and no UI work is done.
        if (a == null || r == null || a.isFinishing() || a.isDestroyed())
        {
          reset();
          return;
        }
        finish(a, json);
        r.run();
      });
    });
  }

  public static void finish(Activity activity, String json)
  {
    sFound.clear();
    sFoundJson = new JSONArray();
    String status = "unavailable";
    try
    {
      // Null input parses as an empty object and ends up with the "unavailable" message.
      JSONObject root = new JSONObject(json == null ? "{}" : json);
      String reported = root.optString("status", "unavailable");
      JSONArray list = root.optJSONArray("results");
      if ("ok".equals(reported) && list != null)
      {
        sFoundJson = list;
        for (int i = 0; i < list.length(); ++i)
          sFound.add(uiRow(activity, new JSONObject(list.getJSONObject(i).toString())));
      }
      // Reached only when parsing fully succeeded; a bad element in an "ok" reply leaves
      // "unavailable", so the search ends FAILED with empty lists.
      status = reported;
    }
    catch (JSONException e)
    {
      sFound.clear();
      sFoundJson = new JSONArray();
    }
    // "ok" keeps DONE even with zero results, where rows shows the none row; any other status,
    // such as "offline", sets the matching message and FAILED, which rows shows with a retry
    // action.
    sState = State.DONE;
    switch (status)
    {
    case "ok":
      return;
    case "rate_limited":
      sMessage = activity.getString(R.string.online_search_busy);
      break;
    case "rejected":
      sMessage = activity.getString(R.string.online_search_rejected);
      break;
    case "offline":
      sMessage = activity.getString(R.string.online_search_offline);
      break;
    case "bad_query":
      sMessage = activity.getString(R.string.online_search_bad);
      break;
    default:
      sMessage = activity.getString(R.string.online_search_unavailable);
      break;
    }
    sState = State.FAILED;
  }

  public static JSONObject uiRow(Activity activity, JSONObject entity) throws JSONException
  {
    // "closed" wins over precision; for example, a closed place with a phone gets the closed
    // phrase, a newline, then the phone number.
    int phrase = entity.optBoolean("closed") ? R.string.online_search_reported_closed
               : "street".equals(entity.optString("precision"))
                   ? R.string.online_search_street_only
                   : R.string.online_search_found;
    StringBuilder detail = new StringBuilder(activity.getString(phrase));
    if (!entity.optString("phone").isEmpty())
      detail.append('\n').append(entity.optString("phone"));
    if (!entity.optString("hours").isEmpty())
      detail.append('\n').append(entity.optString("hours"));
    entity.put("detail", detail.toString());
    // The distance fields are filled with empty values and -1.
    entity.put("dist", "");
    entity.put("dist_m", -1);
    entity.put("dist_value", "");
    entity.put("dist_units", 0);
    return entity;
  }
}
