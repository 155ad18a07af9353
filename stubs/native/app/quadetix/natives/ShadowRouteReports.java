/*
 * Stand-in for the native core's crowd-report engine (libquadetix is not in the project): a
 * Robolectric shadow of app.quadetix.sdk.routechat.RouteReports. It checks report text, reads
 * spoken reports, follows the region rules of the driver's position, keeps the reports sent as
 * items (own reports wait for a confirming vote), and tells its listener on the main thread.
 * Reports from other drivers come in through arrive(), as the report relay hands them on; a
 * report pin tapped on the map is selected through select(), as the map renderer hands it on.
 */
package app.quadetix.natives;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.routechat.RouteReports;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

@Implements(RouteReports.class)
public class ShadowRouteReports
{
  /** Report types in the app's order: crash, debris, lane closed, animal, police, stalled, road closed. */
  static final String[] TYPES = {"Crash", "Debris", "Lane closed", "Animal", "Police", "Stalled car", "Road closed"};
  /** Words a spoken report is read by, per type; lane and road closures come before the single words. */
  static final String[][] SPOKEN = {
      {"lane closed", "lane closure", "lane blocked", "roadwork", "road work", "construction"},
      {"road closed", "road closure", "closed road", "road blocked"},
      {"crash", "accident", "collision", "wreck", "pileup"},
      {"debris", "object", "tire", "tyre", "mattress", "ladder", "rock", "junk"},
      {"animal", "deer", "moose", "elk", "dog", "cow", "horse", "bear"},
      {"police", "cop", "cops", "trooper", "speed trap", "patrol"},
      {"stalled", "broken down", "breakdown", "disabled", "stuck car", "flat tire"}};
  static final int[] SPOKEN_TYPE = {2, 6, 0, 1, 3, 4, 5};
  static final String[] EMOJIS = {"\uD83D\uDC4D", "\uD83D\uDE4F", "\uD83D\uDE97", "\uD83D\uDEA8", "\u26A0\uFE0F", "\uD83D\uDE02"};
  static final String[] PHRASES = {"Traffic is moving again", "Slow traffic ahead", "Thanks for the heads-up",
                                   "Heavy rain here", "Fog ahead", "Ice on the road"};
  static final int MAX_TEXT = 140;

  static final Pattern LINK = Pattern.compile("(?i)(https?://|www\\.|\\b[a-z0-9-]+\\.(com|net|org|io|app|ly)\\b)");
  static final Pattern PHONE = Pattern.compile("(\\+?\\d[\\s.()-]*){7,}");
  static final Pattern ADDRESS = Pattern.compile(
      "(?i)\\b\\d{1,6}\\s+(\\w+\\s+){1,3}(st|street|ave|avenue|rd|road|blvd|boulevard|dr|drive|ln|lane|way|ct|court|pl|place)\\b");
  static final Pattern PLATE = Pattern.compile("(?i)\\b(?=[a-z0-9-]{5,8}\\b)(?=[a-z-]*\\d)(?=[0-9-]*[a-z])[a-z0-9]+(-[a-z0-9]+)?\\b");
  static final Pattern THREAT = Pattern.compile("(?i)\\b(kill|shoot|stab|bomb|hurt you|beat you up|run you over)\\b");
  static final Pattern BLOCKED = Pattern.compile("(?i)\\b(idiot|moron|jerk|stupid|damn|hell|crap)\\b");

  /** Countries whose laws forbid warning of police and cameras: {south, west, north, east}. */
  static final double[][] NO_POLICE_REPORTS = {
      {47.27, 5.87, 55.06, 15.04},   // Germany
      {45.82, 5.96, 47.81, 10.49},   // Switzerland
      {42.33, -4.80, 51.09, 8.23}};  // France (mainland)

  /** One report or message the engine holds. */
  static final class Item
  {
    String id, title, source, text, kind, sender;
    int type = -1;
    double lat, lon;
    boolean own, pending, votedConfirm, votedStillThere, votedGone, flagged;
    int stillThere, gone;
  }

  static final class State
  {
    final String mPath = ShadowQuadeTix.sWritablePath;
    RouteReports.Listener mListener;
    final Map<String, Item> mItems = new LinkedHashMap<>();
    final Set<String> mMutedSenders = new HashSet<>();
    int mNextId = 1;
    String mSelected = "";
    // The last position the region rules were given, and their mode (0 unknown, 1 all, 2 no police).
    boolean mHasPosition;
    double mLat, mLon;
    int mRegionMode;
    int mAlertMode = 1;
    boolean mShowPolice = true, mShowOnMap = true, mMuteAllText;
  }

  private static State sState;

  static State state()
  {
    if (sState == null || !Objects.equals(sState.mPath, ShadowQuadeTix.sWritablePath))
      sState = new State();
    return sState;
  }

  private static void emit(JSONObject event)
  {
    final RouteReports.Listener listener = state().mListener;
    if (listener != null)
      new Handler(Looper.getMainLooper()).post(() -> listener.onReportsEvent(event.toString()));
  }

  private static JSONObject event(String type, Object... keyValues)
  {
    final JSONObject o = new JSONObject();
    try
    {
      o.put("type", type);
      for (int i = 0; i + 1 < keyValues.length; i += 2)
        o.put((String) keyValues[i], keyValues[i + 1]);
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
    return o;
  }

  // Reports from the relay and pins on the map --------------------------------------------------

  /** A report of another driver reaches the engine: it becomes an item and, unless muted, an alert. */
  public static String arrive(String sender, int type, String text, double lat, double lon, boolean important)
  {
    final State s = state();
    final Item item = add(type >= 0 ? "report" : "text", type >= 0 ? TYPES[type] : text, text, lat, lon);
    item.type = type;
    item.sender = sender;
    item.source = "Driver nearby";
    final boolean police = type == 4;
    final boolean silent = s.mMutedSenders.contains(sender) || (police && !s.mShowPolice)
                           || (type < 0 && s.mMuteAllText);
    if (!silent)
      emit(event("alert", "title", item.title, "text", type >= 0 ? text : "", "important", important,
                 "closure", type == 6 || type == 2));
    return item.id;
  }

  /** The map's tap on a report pin within 50 m selects it; true when one was there. */
  public static boolean select(double lat, double lon)
  {
    final State s = state();
    s.mSelected = "";
    for (Item item : s.mItems.values())
      if (!item.flagged && SearchData.metres(lat, lon, item.lat, item.lon) <= 50)
        s.mSelected = item.id;
    if (s.mSelected.isEmpty())
      return false;
    emit(event("selected", "id", s.mSelected));
    return true;
  }

  private static Item add(String kind, String title, String text, double lat, double lon)
  {
    final State s = state();
    final Item item = new Item();
    item.id = "r" + s.mNextId++;
    item.kind = kind;
    item.title = title;
    item.text = text;
    item.lat = lat;
    item.lon = lon;
    s.mItems.put(item.id, item);
    return item;
  }

  // Natives -------------------------------------------------------------------------------------

  @Implementation
  protected static void nativeSetListener(RouteReports.Listener listener)
  {
    state().mListener = listener;
  }

  @Implementation
  protected static void nativeRefresh()
  {
    // Reports older than the relay's window would be dropped here; the stand-in keeps them all.
  }

  @Implementation
  protected static int nativeUpdateRegionRules(double lat, double lon, double speedMps)
  {
    final State s = state();
    s.mHasPosition = true;
    s.mLat = lat;
    s.mLon = lon;
    s.mRegionMode = 1;
    for (double[] box : NO_POLICE_REPORTS)
      if (lat >= box[0] && lat <= box[2] && lon >= box[1] && lon <= box[3])
        s.mRegionMode = 2;
    return s.mRegionMode;
  }

  @Implementation
  protected static String nativeCheckText(String text)
  {
    final String t = text.trim();
    if (t.isEmpty())
      return "Empty";
    if (t.length() > MAX_TEXT)
      return "TooLong";
    if (LINK.matcher(t).find())
      return "Link";
    if (ADDRESS.matcher(t).find())
      return "Address";
    if (PHONE.matcher(t).find())
      return "PhoneNumber";
    if (PLATE.matcher(t).find())
      return "Plate";
    if (THREAT.matcher(t).find())
      return "Threat";
    if (BLOCKED.matcher(t).find())
      return "Blocked";
    return "Ok";
  }

  /** {type index, phrase} for speech naming a report type; null when none is named. */
  @Implementation
  protected static String[] nativeParseSpoken(String text)
  {
    final String t = " " + text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", " ") + " ";
    for (int i = 0; i < SPOKEN.length; ++i)
      for (String word : SPOKEN[i])
        if (t.contains(" " + word + " "))
          return new String[] {String.valueOf(SPOKEN_TYPE[i]), text.trim()};
    return null;
  }

  @Implementation
  protected static String nativeSendReport(int reportType, boolean hazardAhead, String text)
  {
    final State s = state();
    if (!s.mHasPosition)
      return "no_position";
    if (!text.isEmpty())
    {
      final String verdict = nativeCheckText(text);
      if (!"Ok".equals(verdict))
        return verdict;
    }
    if (reportType == 4 && s.mRegionMode == 2)
      return "not_allowed_here";
    // A hazard said to be ahead is placed 200 m on; the stand-in takes north for ahead.
    final Item item = add("report", TYPES[reportType], text, s.mLat + (hazardAhead ? 0.0018 : 0), s.mLon);
    item.type = reportType;
    item.own = true;
    item.pending = true;
    item.source = "You";
    emit(event("sent", "pending", true));
    return "";
  }

  @Implementation
  protected static String nativeSendEmoji(int emojiReportId)
  {
    if (emojiReportId < 0 || emojiReportId >= EMOJIS.length)
      return "Empty";
    return sendMessage("emoji", EMOJIS[emojiReportId]);
  }

  @Implementation
  protected static String nativeSendPhrase(int index)
  {
    if (index < 0 || index >= PHRASES.length)
      return "Empty";
    return sendMessage("phrase", PHRASES[index]);
  }

  @Implementation
  protected static String nativeSendText(String spoken)
  {
    final String verdict = nativeCheckText(spoken);
    return "Ok".equals(verdict) ? sendMessage("text", spoken.trim()) : verdict;
  }

  private static String sendMessage(String kind, String text)
  {
    final State s = state();
    if (!s.mHasPosition)
      return "no_position";
    final Item item = add(kind, text, text, s.mLat, s.mLon);
    item.own = true;
    item.source = "You";
    emit(event("sent", "pending", false));
    return "";
  }

  @Implementation
  protected static String nativeEmojis()
  {
    return lines(EMOJIS);
  }

  @Implementation
  protected static String nativePhrases()
  {
    return lines(PHRASES);
  }

  private static String lines(String[] entries)
  {
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < entries.length; ++i)
      sb.append(i).append('\t').append(entries[i]).append('\n');
    return sb.toString();
  }

  @Implementation
  protected static String nativeSelectedItemId()
  {
    return state().mSelected;
  }

  @Implementation
  protected static String nativeItemJson(String id) throws JSONException
  {
    final Item item = state().mItems.get(id);
    if (item == null || item.flagged)
      return "";
    final boolean report = "report".equals(item.kind);
    return new JSONObject().put("title", item.title).put("source", item.source).put("text", item.text)
        .put("kind", item.kind).put("can_vote", report).put("pending", item.pending)
        .put("still_there", item.stillThere).put("gone", item.gone).put("own", item.own)
        .put("voted_confirm", item.votedConfirm).put("voted_still_there", item.votedStillThere)
        .put("voted_gone", item.votedGone).put("can_mute", !item.own && item.sender != null).toString();
  }

  /** Votes: 0 confirm (a pending report then shows), 1 still there, 2 gone (an own report is removed). */
  @Implementation
  protected static void nativeVote(String id, int vote)
  {
    final Item item = state().mItems.get(id);
    if (item == null)
      return;
    if (vote == 0 && !item.votedConfirm)
    {
      item.votedConfirm = true;
      item.pending = false;
    }
    else if (vote == 1 && !item.votedStillThere)
    {
      item.votedStillThere = true;
      item.stillThere++;
    }
    else if (vote == 2 && !item.votedGone)
    {
      item.votedGone = true;
      item.gone++;
      if (item.own)
        state().mItems.remove(id);
    }
  }

  @Implementation
  protected static void nativeFlag(String id)
  {
    final Item item = state().mItems.get(id);
    if (item != null && !item.own)
      item.flagged = true;
  }

  /** Mutes whoever sent the item with this id (the app hands on the item's id). */
  @Implementation
  protected static void nativeMuteSender(String itemId)
  {
    final Item item = state().mItems.get(itemId);
    if (item != null && item.sender != null)
      state().mMutedSenders.add(item.sender);
  }

  @Implementation
  protected static void nativeSetAlertMode(int mode)
  {
    state().mAlertMode = Math.max(0, Math.min(2, mode));
  }

  @Implementation
  protected static int nativeGetAlertMode()
  {
    return state().mAlertMode;
  }

  @Implementation
  protected static boolean nativeGetShowPolice()
  {
    return state().mShowPolice;
  }

  @Implementation
  protected static void nativeSetShowPolice(boolean on)
  {
    state().mShowPolice = on;
  }

  @Implementation
  protected static boolean nativeGetShowOnMap()
  {
    return state().mShowOnMap;
  }

  @Implementation
  protected static void nativeSetShowOnMap(boolean on)
  {
    state().mShowOnMap = on;
  }

  @Implementation
  protected static boolean nativeGetMuteAllText()
  {
    return state().mMuteAllText;
  }

  @Implementation
  protected static void nativeSetMuteAllText(boolean on)
  {
    state().mMuteAllText = on;
  }
}
