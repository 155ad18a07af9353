/*
 * Keeps the app's opt-in diagnostics: a stored sharing answer with three switches behind it, a
 * daily usage meter, crash and exit reports, and user-sent logs posted over HTTPS. Default
 * preferences hold all lasting state, and the answer moves among "", "beta_default", "yes" and
 * "no". reconcile asks SharingConsent whether to turn sharing off or prompt, and askOnce or
 * showChoices records the user's pick through choose. onAppStart runs reconcile, counts an open
 * and refreshes the trace, then sends waiting reports on the single sIo thread, each only while
 * its switch is on. onFix stores a map-derived region once, which can make a prompt owed and show
 * it through sMain.
 */
package app.quadetix.roadgoose.diag;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.roadgoose.Welcome;
import app.quadetix.sdk.downloader.MapManager;
import app.quadetix.sdk.mydriving.DriveSummary;
import app.quadetix.sdk.util.UserAgent;
import app.quadetix.sdk.util.log.TraceHook;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public abstract class Diag
{
  /**
   * One worker thread, so crash sends, usage sends and log uploads run one at a time in the order
   * they were submitted.
   */
  public static final ExecutorService sIo = Executors.newSingleThreadExecutor();
  /**
   * Posts work back to the main thread, where dialogs are built after a send finishes or a region
   * is found.
   */
  public static final Handler sMain = new Handler(Looper.getMainLooper());
  /**
   * Set once a fix region is stored, so later fixes return before touching preferences or the
   * native lookup.
   */
  public static volatile boolean sFixRegionKnown;

  public static SharedPreferences prefs(Context c)
  {
    return PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
  }

  public static boolean isCrashOn(Context c)
  {
    return prefs(c).getBoolean("roadgoose_diag_crash_on", false);
  }

  public static boolean isUsageOn(Context c)
  {
    return prefs(c).getBoolean("roadgoose_diag_usage_on", false);
  }

  public static void setCrashOn(Context c, boolean on)
  {
    // Turning crash logs on or off also moves the exit mark to now, so sendCrashes reports only
    // process exits after this switch.
    prefs(c).edit().putBoolean("roadgoose_diag_crash_on", on)
        .putLong("roadgoose_diag_exit_seen_ms", System.currentTimeMillis()).apply();
  }

  // Diagnostics are on only while crash logs, usage counts and the miles share are all on.
  public static boolean isOn(Context c)
  {
    return isCrashOn(c) && isUsageOn(c) && DriveSummary.nativeIsMilesShareOn();
  }

  public static void setOn(Context c, boolean on)
  {
    // The same flag goes to both local switches and the miles share, so after setOn isOn reads
    // back the value given.
    setCrashOn(c, on);
    setUsageOn(c, on);
    // The drive summary is only switched on here, never off, so turning sharing off leaves the
    // summary as it was.
    if (on)
      DriveSummary.nativeSetSummaryOn(true);
    // The miles share follows the same switch.
    DriveSummary.nativeSetMilesShareOn(on);
    Trace.update(c);
  }

  public static void setUsageOn(Context c, boolean on)
  {
    SharedPreferences.Editor e =
        prefs(c).edit().putBoolean("roadgoose_diag_usage_on", on);
    if (!on)
      e.remove("roadgoose_diag_counts");  // off = forget, the meter included
    e.apply();
  }

  // --- crash reports (local first, sent only while crash logs are on) ---

  public static void installCrashCatcher(Context c)
  {
    // The application context is kept so the handler does not hold the calling activity after it
    // is gone.
    Context app = c.getApplicationContext();
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
      // The switch is read at crash time, so flipping it later takes effect without installing the
      // catcher again.
      if (isCrashOn(app))
      {
        // The stream is opened without append, so each crash replaces the report still waiting
        // from an earlier one.
        try (PrintWriter w = new PrintWriter(new FileOutputStream(new File(app.getFilesDir(), "diag-crash.txt"))))
        {
          // Tag the crashing thread.
          w.println("Thread: " + t.getName());
          e.printStackTrace(w);
        }
        catch (Throwable ignored) {}
      }
      // Chaining to the earlier handler keeps the platform's normal crash handling after the
      // report is written.
      if (previous != null)
        previous.uncaughtException(t, e);
    });
  }

  // --- the meter: day -> section -> count, no timestamps, thrown away after send ---

  public static void count(Context c, String key)
  {
    if (!isUsageOn(c))
      return;
    synchronized (Diag.class)
    {
      try
      {
        // Counts live in one JSON string keyed by day and then by section; the lock keeps a
        // concurrent read-modify-write from losing a count.
        JSONObject all = new JSONObject(prefs(c).getString("roadgoose_diag_counts", "{}"));
        String today = day(System.currentTimeMillis());
        JSONObject day = all.optJSONObject(today) != null ? all.getJSONObject(today) : new JSONObject();
        // Each section saturates at 1000 per day: a key at 999 goes to 1000 and then stays there.
        day.put(key, Math.min(1000, day.optInt(key) + 1));
        all.put(today, day);
        prefs(c).edit().putString("roadgoose_diag_counts", all.toString()).apply();
      }
      catch (Exception ignored) {}
    }
  }

  // --- one pass on every app start: send what is waiting, only if still on ---

  public static void onAppStart(Activity activity)
  {
    // reconcile runs first, so a beta default that no longer holds is switched off before the open
    // is counted.
    Context c = activity.getApplicationContext();
    reconcile(c);
    count(c, "open");
    // Always refresh the trace: the switch may have just been flipped.
    Trace.update(c);
    // The switches are read again on the worker, so a choice made before the task starts decides
    // whether anything leaves the device.
    sIo.execute(() -> {
      if (isCrashOn(c))
        sendCrashes(c);
      else
        new File(c.getFilesDir(), "diag-crash.txt").delete();  // off means nothing stored
      if (isUsageOn(c))
        sendFinishedDays(c);
    });
  }

  public static void sendCrashes(Context c)
  {
    File crash = new File(c.getFilesDir(), "diag-crash.txt");
    if (crash.exists())
    {
      String trace = readAll(crash);
      // The local file is deleted only after the post returns a non-null result; a failed send
      // keeps it for the next start.
      if (trace != null && post("/diag/v1/crash", crashJson("crash", withLog(trace)), "application/json") != null)
        crash.delete();
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
      return;
    // Only exits newer than the last one seen are reported; with no mark yet, none of the old ones.
    long last = prefs(c).getLong("roadgoose_diag_exit_seen_ms", System.currentTimeMillis());
    long newest = last;
    // The query covers this app's own package and every pid, returning at most five recent exits.
    for (ApplicationExitInfo ex : ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE))
             .getHistoricalProcessExitReasons(null, 0, 5))
    {
      // Example: with the mark at 1000 ms, an exit stamped 1000 is skipped and one stamped 1500 is
      // reported.
      if (ex.getTimestamp() <= last)
        continue;
      // The mark advances before the kind is checked, so ordinary exits are marked seen too, and
      // it advances whether or not the post succeeds.
      newest = Math.max(newest, ex.getTimestamp());
      String kind = ex.getReason() == ApplicationExitInfo.REASON_ANR ? "anr"
                  : ex.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE ? "native" : null;
      if (kind == null)
        continue;
      String detail = "";
      try (InputStream in = ex.getTraceInputStream())
      {
        if (in != null)
          detail = new String(readCapped(in, 60000), StandardCharsets.UTF_8);
      }
      catch (Exception ignored) {}
      post("/diag/v1/crash", crashJson(kind, withLog(ex.getDescription() + "\n" + detail)), "application/json");
    }
    // The mark is written once after the loop, at the newest timestamp handled or unchanged when
    // no exit was newer.
    prefs(c).edit().putLong("roadgoose_diag_exit_seen_ms", newest).apply();
  }

  public static void sendFinishedDays(Context c)
  {
    try
    {
      JSONObject all;
      synchronized (Diag.class)
      {
        // A snapshot is taken under the lock, and the slow posts then run without holding it, so
        // count is not blocked by the network.
        all = new JSONObject(prefs(c).getString("roadgoose_diag_counts", "{}"));
      }
      String today = day(System.currentTimeMillis());
      // Day keys are yyyy-MM-dd in the default time zone, so string order matches date order; the
      // cutoff is the day two days back.
      String cutoff = day(System.currentTimeMillis() - 2 * 86400000L);
      List<String> done = new ArrayList<>();
      Iterator<String> keys = all.keys();
      while (keys.hasNext())
      {
        String d = keys.next();
        // Example: today is skipped, yesterday and the cutoff day itself are posted, and three
        // days back compares lower and is dropped unsent.
        if (d.equals(today))
          ; // never send the day still in progress
        else if (d.compareTo(cutoff) < 0)
          done.add(d); // too old to be worth a retry — drop it
        else if (post("/diag/v1/usage", new JSONObject().put("d", d).put("c", all.getJSONObject(d)).toString(),
                      "application/json") != null)
          done.add(d);                                       // sent; a failed day is kept for next start
      }
      // The stored map is read again and only sent and dropped days are removed, so counts made
      // meanwhile stay.
      synchronized (Diag.class)
      {
        // If the snapshot held no sent or dropped days, this writes back what is stored, with
        // nothing removed.
        JSONObject kept = new JSONObject(prefs(c).getString("roadgoose_diag_counts", "{}"));
        for (String d : done)
          kept.remove(d);
        prefs(c).edit().putString("roadgoose_diag_counts", kept.toString()).apply();
      }
    }
    catch (Exception ignored) {}
  }

  public static String scrub(String s)
  {
    return Scrub.scrub(s);
  }

  public static String crashJson(String kind, String trace)
  {
    try
    {
      // The trace passes through scrub before it is put in the JSON; any failure in building the
      // JSON yields "{}".
      return new JSONObject().put("app", "2026.11.12-1").put("os", "Android " + Build.VERSION.RELEASE)
          .put("model", Build.MODEL).put("kind", kind).put("trace", scrub(trace)).toString();
    }
    catch (Exception e)
    {
      return "{}";
    }
  }

  // Returns the response body, "" for 204, or null on failure.
  public static String post(String path, String body, String contentType)
  {
    // Short timeouts and no retry.
    HttpURLConnection con = null;
    // The elapsed-time clock is used for the duration in the trace events, so wall-clock changes
    // do not skew it.
    long t0 = SystemClock.elapsedRealtime();
    try
    {
      con = (HttpURLConnection) new URL("https://relay.example" + path).openConnection();
      con.setConnectTimeout(10_000);
      con.setReadTimeout(15_000);
      con.setRequestProperty("User-Agent", UserAgent.get());
      con.setRequestMethod("POST");
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
      byte[] data = body.getBytes(StandardCharsets.UTF_8);
      // Fixed-length streaming sends the body with a Content-Length of its UTF-8 byte count
      // instead of buffering it for chunking.
      con.setFixedLengthStreamingMode(data.length);
      try (OutputStream out = con.getOutputStream())
      {
        out.write(data);
      }
      int code = con.getResponseCode();
      // Each attempt leaves one trace line with the shortened path, status code, elapsed ms and
      // bytes sent.
      Trace.event("net", TraceHook.path("https://relay.example" + path) + " " + code + " "
          + (SystemClock.elapsedRealtime() - t0) + "ms " + data.length + "b up");
      // Any status outside 200–299, such as 301 or 500, is treated as a failure and returns null.
      if (code / 100 != 2)
        return null;
      // 204 carries no body.
      if (code == 204)
        return "";
      try (InputStream in = con.getInputStream())
      {
        // The response body is capped at 4096 bytes.
        return new String(readCapped(in, 4096), StandardCharsets.UTF_8);
      }
    }
    catch (Exception e)
    {
      Trace.event("net", TraceHook.path("https://relay.example" + path) + " fail " + e.getClass().getSimpleName()
                             + " " + (SystemClock.elapsedRealtime() - t0) + "ms");
      // Any exception, including a timeout, is logged with its class name and turned into null.
      return null;
    }
    finally
    {
      if (con != null)
        con.disconnect();
    }
  }

  public static byte[] readCapped(InputStream in, int cap) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    // Example with cap 60000: seven full 8192-byte reads give 57344, the eighth writes only 2656
    // and the loop stops at exactly 60000.
    while (out.size() < cap && (n = in.read(buf)) > 0)
      out.write(buf, 0, Math.min(n, cap - out.size()));
    return out.toByteArray();
  }

  public static String readAll(File f)
  {
    try (InputStream in = new FileInputStream(f))
    {
      return new String(readCapped(in, 60000), StandardCharsets.UTF_8);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static String day(long millis)
  {
    // A new formatter per call avoids sharing one across the worker and the caller's thread.
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
  }

  // --- the one decision: what to do about sharing (everything else folds into this) ---

  // The country of the default locale.
  public static String phoneRegion()
  {
    return java.util.Locale.getDefault().getCountry();
  }

  public static String answer(Context c)
  {
    SharedPreferences p = prefs(c);
    String a = p.getString("roadgoose_diag_answer", null);
    // A null value means the answer was never stored; an empty string is a stored state meaning
    // unanswered.
    if (a == null)
    {
      // First look: fold the old build's state into the answer, once.
      a = SharingConsent.fromOldBuild(Welcome.isFinished(c),
                                      p.getBoolean("roadgoose_diag_beta_on", false),
                                      p.getBoolean("roadgoose_diag_asked", false), isOn(c));
      // Once stored, the answer is never migrated again, even if the old keys change later.
      p.edit().putString("roadgoose_diag_answer", a).apply();
    }
    return a;
  }

  public static boolean isAnswered(Context c)
  {
    String a = answer(c);
    // beta_default and the empty answer both count as unanswered here.
    return "yes".equals(a) || "no".equals(a);
  }

  public static SharingConsent.Start start(Context c)
  {
    // The beta flag is passed as false, so SharingConsent.start returns ASK whatever the region
    // values are.
    return SharingConsent.start(false, phoneRegion(),
                                prefs(c).getString("roadgoose_diag_fix_region", null));
  }

  // While unanswered, turns sharing on and marks the answer as a beta default.
  public static void applyBetaDefault(Context c)
  {
    // Acts only on a stored empty answer, so a real answer or an existing beta default is left
    // untouched.
    if (!"".equals(answer(c)))
      return;
    setOn(c, true);
    prefs(c).edit().putString("roadgoose_diag_answer", "beta_default").apply();
  }

  // The one writer of a real answer.
  public static void choose(Context c, boolean on)
  {
    setOn(c, on);
    // Clearing turned_off means the next prompt will not repeat the notice that sharing was
    // switched off.
    prefs(c).edit().putString("roadgoose_diag_answer", on ? "yes" : "no")
        .putBoolean("roadgoose_diag_asked", true).remove("roadgoose_diag_turned_off").apply();
  }

  // Moves the state to where it belongs. Returns true when a prompt is now owed.
  public static boolean reconcile(Context c)
  {
    // The beta flag is false here, so a stored beta default always comes back as TURN_OFF_AND_ASK.
    SharingConsent.Action a = SharingConsent.reconcile(false, answer(c),
                                                       Welcome.isFinished(c), phoneRegion(),
                                                       prefs(c).getString("roadgoose_diag_fix_region", null));
    if (a == SharingConsent.Action.TURN_OFF_AND_ASK)
    {
      // A beta default that no longer holds: turn off, say so, and let them decide afresh.
      setOn(c, false);
      // The answer becomes empty, so every later reconcile returns ASK until choose stores yes or
      // no.
      prefs(c).edit().putString("roadgoose_diag_answer", "").putBoolean("roadgoose_diag_turned_off", true).apply();
    }
    // True for both ASK and TURN_OFF_AND_ASK, which is what askOnce and onFix use to decide on a
    // prompt.
    return a != SharingConsent.Action.NOTHING;
  }

  // --- the map calls this on every real fix ---

  // The region of a fix, looked up once and kept.
  public static long sFixTriedMs;

  public static void onFix(Context c, double lat, double lon)
  {
    if (sFixRegionKnown)
      return;
    // A region stored in an earlier run counts as known, so no lookup happens after a restart.
    if (prefs(c).contains("roadgoose_diag_fix_region"))
    {
      sFixRegionKnown = true;
      return;
    }
    long now = SystemClock.elapsedRealtime();
    // Example: a lookup at 10 s that finds nothing blocks fixes until 40 s; a fix at 25 s returns
    // without looking.
    if (sFixTriedMs == 0 || now - sFixTriedMs >= 30_000)
    {
      // At most one lookup every 30 seconds.
      sFixTriedMs = now;
      String region = MapManager.nativeFindCountry(lat, lon);
      // A null or empty result leaves the flag unset, so a later fix past the wait tries again.
      if (region != null && !region.isEmpty())
      {
        sFixRegionKnown = true;
        prefs(c).edit().putString("roadgoose_diag_fix_region", region).apply();
        // Reconciling and prompting move to the main thread because they may build a dialog on the
        // top activity.
        sMain.post(() -> {
          if (reconcile(c))
          {
            Activity top = app.quadetix.MwmApplication.from(c).getTopActivity();
            if (top instanceof MwmActivity && !top.isFinishing())
              askOnce(top);
          }
        });
      }
    }
  }

  // --- the question ---

  public static AlertDialog sAsk;

  // Asks only when a prompt is owed and none is showing; first says when sharing was turned off.
  public static void askOnce(Activity a)
  {
    // A dialog already on screen blocks a second one, since both call sites can fire close
    // together.
    if (sAsk != null && sAsk.isShowing())
      return;
    // Calling reconcile here also applies a pending turn-off before the question is shown.
    if (!reconcile(a))
      return;
    // The turned-off flag is set only by reconcile's turn-off path and cleared only by choose.
    boolean first = prefs(a).getBoolean("roadgoose_diag_turned_off", false);
    String msg = (first ? a.getString(R.string.diag_optin_off) + "\n\n" : "")
        + a.getString(R.string.welcome_share_ask);
    // The dialog cannot be cancelled, so it closes only through a button, and each button stores a
    // real answer.
    sAsk = new MaterialAlertDialogBuilder(a).setTitle(R.string.diag_ask_title).setMessage(msg)
               .setCancelable(false).setPositiveButton(R.string.welcome_share_yes, (d, w) -> choose(a, true))
               .setNegativeButton(R.string.welcome_share_no, (d, w) -> choose(a, false)).show();
  }

  // --- one switch for all sharing ---

  public static void showChoices(android.app.Activity a, int titleRes)
  {
    float dp = a.getResources().getDisplayMetrics().density;
    android.widget.LinearLayout col = new android.widget.LinearLayout(a);
    col.setOrientation(android.widget.LinearLayout.VERTICAL);
    col.setPadding(Math.round(24 * dp), Math.round(8 * dp), Math.round(24 * dp), 0);
    android.widget.TextView intro = new android.widget.TextView(a);
    intro.setText(R.string.diag_rule_text);
    intro.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
    col.addView(intro);
    // The switch starts from isOn, which needs all three switches on, and each flip immediately
    // stores yes or no through choose.
    col.addView(choice(a, dp, R.string.diag_one_switch, R.string.diag_one_text, isOn(a),
                       on -> choose(a, on)));
    // Done has no listener; the choice is already saved by the switch, so the button only closes
    // the dialog.
    new MaterialAlertDialogBuilder(a).setTitle(titleRes).setView(col).setPositiveButton(R.string.done, null).show();
  }

  public static android.widget.LinearLayout choice(Activity a, float dp, int title, int text,
                                                   boolean checked, androidx.core.util.Consumer<Boolean> changed)
  {
    android.widget.LinearLayout col = new android.widget.LinearLayout(a);
    col.setOrientation(android.widget.LinearLayout.VERTICAL);
    col.setPadding(0, Math.round(12 * dp), 0, 0);
    com.google.android.material.materialswitch.MaterialSwitch sw =
        new com.google.android.material.materialswitch.MaterialSwitch(a);
    sw.setText(title);
    sw.setChecked(checked);
    sw.setMinHeight(Math.round(48 * dp));
    // Each change, whether the user flips it or the code sets it, is passed straight to the
    // callback.
    sw.setOnCheckedChangeListener((b, on) -> changed.accept(on));
    col.addView(sw, new android.widget.LinearLayout.LayoutParams(
        android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
    android.widget.TextView line = new android.widget.TextView(a);
    line.setText(text);
    line.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12);
    col.addView(line);
    return col;
  }

  // --- a user's log: collect, send, show the report code ---

  // The drive trace rides at the head of the log.
  public static void sendDebugLog(android.app.Activity a)
  {
    // Nothing is read or sent until the user confirms; the upload and the parsing run on sIo.
    new MaterialAlertDialogBuilder(a).setTitle(R.string.diag_log_title).setMessage(R.string.diag_log_text)
        .setPositiveButton(R.string.diag_log_send, (d, w) -> sIo.execute(() -> {
          // The trace is joined before scrubbing, so the whole body goes through scrub and is
          // posted as plain text.
          String body = post("/diag/v1/log", scrub(withTrace(readOwnLog(true))), "text/plain");
          String code = null;
          if (body != null)
          {
            try
            {
              // A body that is not JSON or has no code leaves code null, which shows the failure
              // dialog like a failed post.
              code = new JSONObject(body).getString("code");
            }
            catch (Exception ignored) {}
          }
          final String fCode = code;
          sMain.post(() -> {
            // The activity may have closed during the upload; a finishing one gets no dialog.
            if (a.isFinishing())
              return;
            if (fCode == null)
              new MaterialAlertDialogBuilder(a).setMessage(R.string.diag_log_failed)
                  .setPositiveButton(R.string.ok, null).show();
            else
              new MaterialAlertDialogBuilder(a).setTitle(a.getString(R.string.diag_log_code, fCode))
                  .setMessage(R.string.diag_log_code_text)
                  .setPositiveButton(android.R.string.copy,
                                     (dd, ww) -> ((android.content.ClipboardManager) a.getSystemService(
                                         android.content.Context.CLIPBOARD_SERVICE))
                                         .setPrimaryClip(android.content.ClipData.newPlainText("Roadgoose log code",
                                                                                               fCode)))
                  .setNegativeButton(R.string.close, null).show();
          });
        })).setNegativeButton(R.string.cancel, null).show();
  }

  // --- the trace rides along with the log: the log keeps the tail the trace leaves room for ---

  public static String withTrace(String log)
  {
    // If Trace.tail returns an empty string, the log goes out with no trace header.
    String trace = Trace.tail(220_000);
    if (trace.isEmpty())
      return log;
    // Trace and log share a 470000-character budget: a 200000-character trace leaves room for only
    // the last 270000 characters of the log.
    int keep = 470_000 - trace.length();
    return "--- drive trace\n" + trace + "--- log\n" + (log.length() > keep ? log.substring(log.length() - keep) : log);
  }

  public static String readOwnLog(boolean appOnly)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Roadgoose ").append("2026.11.12-1").append(" · Android ").append(Build.VERSION.RELEASE)
        .append(" · ").append(Build.MODEL).append('\n');
    try
    {
      // appOnly limits logcat to this process.
      String[] cmd = appOnly ? new String[]{"logcat", "-d", "-v", "threadtime", "-t", "6000",
                                            "--pid=" + android.os.Process.myPid()}
                             : new String[]{"logcat", "-d", "-v", "threadtime", "-t", "6000"};
      // The logcat command given uses -d, which dumps the buffer and exits, and -t 6000, which
      // takes the last 6000 lines, so reading ends when the process closes its output.
      Process p = Runtime.getRuntime().exec(cmd);
      try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)))
      {
        String l;
        // Reading stops once 480000 characters are collected; the line that crosses the limit is
        // still kept whole.
        while ((l = r.readLine()) != null && sb.length() < 480_000)
          sb.append(l).append('\n');
      }
    }
    catch (Exception e)
    {
      // A failure to run or read logcat becomes part of the report as a stack trace instead of an
      // empty log.
      java.io.StringWriter sw = new java.io.StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      sb.append("(could not read the log: ").append(sw).append(")\n");
    }
    return sb.toString();
  }

  // Passes the report through unchanged.
  public static String withLog(String report)
  {
    return report;
  }
}
