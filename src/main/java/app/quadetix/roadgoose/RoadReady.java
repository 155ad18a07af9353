/*
 * Keeps a first-run setup dialog that offers the user's state map, nearby maps, a voice pack and
 * the bird pack, and starts those downloads once the network allows it. The chosen items are
 * stored in default shared preferences, so a choice made in the dialog survives until startPending
 * sees each item installed or started. `onResume` drives the flow: it records the activity,
 * resumes pending downloads, then either shows the dialog (through `Step`) or offers a snackbar
 * tip. Shared static state (main handler, single IO thread, current dialog, voice job, network
 * callback) lives on the outer class and is read from main-thread callbacks. `Step` builds the
 * dialog, waits briefly for a location fix to guess the state, fetches remote size indexes in the
 * background and re-renders its rows whenever that data or a choice changes.
 */
package app.quadetix.roadgoose;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.view.ViewCompat;
import androidx.preference.PreferenceManager;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.roadgoose.voice.NaturalVoice;
import app.quadetix.roadgoose.voice.VoicePackDownload;
import app.quadetix.sdk.Extras;
import app.quadetix.sdk.birdmode.BirdMode;
import app.quadetix.sdk.downloader.CountryItem;
import app.quadetix.sdk.downloader.MapManager;
import app.quadetix.sdk.location.LocationHelper;
import app.quadetix.sdk.location.LocationListener;
import app.quadetix.sdk.sound.VoicePack;
import app.quadetix.sdk.util.LocationUtils;
import app.quadetix.sdk.util.UserAgent;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static holder for the setup flow; all state is kept in static fields and preferences rather than
 * in instances.
 */
public abstract class RoadReady
{
  private static final String PREF_DONE = "roadgoose_road_ready_done";
  private static final String PREF_LATER_AT = "roadgoose_road_ready_later_at";
  private static final String PREF_TIP_SHOWN = "roadgoose_road_ready_tip_shown";
  private static final String PREF_WIFI_ONLY = "roadgoose_road_ready_wifi_only";
  /**
   * Map ids waiting to start, joined with newlines; split() reads them back.
   */
  private static final String PREF_MAPS = "roadgoose_road_ready_maps";
  private static final String PREF_VOICE = "roadgoose_road_ready_voice";
  private static final String PREF_BIRD = "roadgoose_road_ready_bird";

  private static final String ADDRESSES_INDEX_URL = "https://maps-data.example/addresses/v1/index.json";
  private static final String PLACES_INDEX_URL = "https://maps-data.example/places/v1/index.json";

  /**
   * Callbacks from the network, voice job and index fetch are posted here, so the static fields
   * are touched from the main thread.
   */
  public static final Handler sMain = new Handler(Looper.getMainLooper());
  /**
   * One thread, so both index fetches run one after the other and never overlap.
   */
  public static final ExecutorService sIo = Executors.newSingleThreadExecutor();
  /**
   * Weak so a destroyed activity can be collected; delayed retries get it back and skip when it is
   * gone or finishing.
   */
  public static WeakReference<Activity> sActivity;
  public static Dialog sShowing;
  /**
   * Non-null while a voice download runs; startPending checks it so a second job is not started.
   */
  public static VoicePackDownload sVoiceJob;
  /**
   * Counts voice failures in a row; reset only on success, so after the third retry no more are
   * scheduled in this process.
   */
  public static int sVoiceFailures;
  // Registered while pending downloads wait for a usable network.
  public static ConnectivityManager.NetworkCallback sWaiting;
  // The bird pack is tried once per process.
  public static boolean sBirdTried;

  public static SharedPreferences prefs(Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  public static boolean isShowing()
  {
    Dialog showing = sShowing;
    // A dialog whose activity was destroyed (e.g. rotated) stays marked showing, but is gone.
    return showing != null && showing.isShowing() && !showing.getOwnerActivity().isDestroyed();
  }

  /**
   * True when RoadReadyPlan decides from the done flag, the number of downloaded maps and whether
   * a download is running that the dialog is still owed.
   */
  public static boolean isOwed(Context context)
  {
    return RoadReadyPlan.shouldShow(prefs(context).getBoolean(PREF_DONE, false),
                                    MapManager.nativeGetDownloadedCount(), MapManager.nativeIsDownloading());
  }

  /**
   * Returns true when the dialog is already up or was just opened. Pending downloads are resumed
   * before the owed check, and the tip is only considered when the dialog is not owed.
   */
  public static boolean onResume(ComponentActivity activity)
  {
    sActivity = new WeakReference<>(activity);
    if (isShowing())
      return true;
    startPending(activity);
    if (isOwed(activity))
    {
      show(activity, null);
      return true;
    }
    maybeTip(activity);
    return false;
  }

  /**
   * Does nothing while a dialog is live, so repeated calls do not stack dialogs; `then` runs after
   * the dialog closes through Later or Download.
   */
  public static void show(ComponentActivity activity, Runnable then)
  {
    if (isShowing())
      return;
    sActivity = new WeakReference<>(activity);
    new Step(activity, then).show();
  }

  /**
   * Any metered connection counts as CELLULAR whatever its transport; an unmetered connected one
   * counts as WIFI, and no connected network gives NONE.
   */
  public static RoadReadyPlan.Network network(Context context)
  {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null)
      return RoadReadyPlan.Network.NONE;
    NetworkInfo info = cm.getActiveNetworkInfo();
    if (info == null || !info.isConnected())
      return RoadReadyPlan.Network.NONE;
    return cm.isActiveNetworkMetered() ? RoadReadyPlan.Network.CELLULAR : RoadReadyPlan.Network.WIFI;
  }

  /**
   * Drops empty lines, so "" gives an empty list and "a\n\nb" gives [a, b].
   */
  public static List<String> split(String s)
  {
    List<String> list = new ArrayList<>();
    for (String line : s.split("\n"))
    {
      if (!line.isEmpty())
        list.add(line);
    }
    return list;
  }

  /** Starts the downloads that were chosen and are not here yet, or waits for a network that allows them. */
  public static void startPending(Activity activity)
  {
    // Each pending flag is cleared as soon as its item is seen installed, so the checks below only
    // deal with what is still missing.
    SharedPreferences prefs = prefs(activity);
    List<String> maps = split(prefs.getString(PREF_MAPS, ""));
    boolean voice = prefs.getBoolean(PREF_VOICE, false);
    boolean bird = prefs.getBoolean(PREF_BIRD, false);
    if (voice && VoicePack.nativeIsInstalled())
    {
      prefs.edit().remove(PREF_VOICE).apply();
      // A voice that finished earlier is selected here too, in case no voice was chosen yet.
      selectFirstVoice(activity);
      voice = false;
    }
    if (bird && BirdMode.nativeIsPackLoaded())
    {
      prefs.edit().remove(PREF_BIRD).apply();
      bird = false;
    }

    // Nothing left to do, so any network callback from an earlier wait is removed.
    if (maps.isEmpty() && !voice && !bird)
    {
      stopWaiting(activity);
      return;
    }
    // Wi-Fi-only defaults to true when the choice was never saved.
    if (!RoadReadyPlan.canStart(prefs.getBoolean(PREF_WIFI_ONLY, true), network(activity)))
    {
      waitForNetwork(activity);
      return;
    }
    stopWaiting(activity);

    // Only status 4 is retried and statuses 7 or 8 started; ids with any other status are dropped
    // with the rest when the list is removed below.
    for (String id : maps)
    {
      int status = MapManager.nativeGetStatus(id);
      if (status == 4)
        MapManager.retryDownload(id);
      else if (status == 7 || status == 8)
        MapManager.startDownload(id);
    }
    prefs.edit().remove(PREF_MAPS).apply();

    // sBirdTried limits this to one attempt per process; PREF_BIRD stays set when a download is
    // started, and a later call clears it once the pack is loaded.
    if (bird && !sBirdTried)
    {
      sBirdTried = true;
      BirdMode.nativeSetEnabled(true);
      // A pack folder already on disk is loaded directly; when it is missing or fails to load, a
      // download is started instead.
      if (BirdModeUi.packDir(activity).isDirectory()
          && BirdMode.nativeLoadPack(BirdModeUi.packDir(activity).getAbsolutePath()))
        prefs.edit().remove(PREF_BIRD).apply();
      else
        BirdModeUi.download(activity);
    }

    // A running job is left alone; a failed one has cleared sVoiceJob, so the retry can start a
    // new job here.
    if (voice && sVoiceJob == null)
      startVoice(activity);
  }

  public static void startVoice(Context context)
  {
    // The application context is kept because the listener may finish after the activity is gone.
    final Context app = context.getApplicationContext();
    sVoiceJob = new VoicePackDownload();
    sVoiceJob.start(new VoicePackDownload.Listener()
    {
      @Override
      public void onFinished(boolean ok)
      {
        sVoiceJob = null;
        if (ok)
        {
          sVoiceFailures = 0;
          prefs(app).edit().remove(PREF_VOICE).apply();
          selectFirstVoice(app);
          Toast.makeText(app, R.string.road_ready_voice_ready, Toast.LENGTH_LONG).show();
          return;
        }
        // Up to three retries, after 1, 4 and 9 minutes.
        if (++sVoiceFailures > 3)
          return;
        // The retry goes through startPending, so it still honours the Wi-Fi-only rule and skips
        // when PREF_VOICE has been cleared. Delay is failures squared in minutes: 1 gives 60000
        // ms, 2 gives 240000 ms, 3 gives 540000 ms; a fourth failure returns above.
        sMain.postDelayed(() ->
        {
          Activity activity = sActivity == null ? null : sActivity.get();
          if (activity != null && !activity.isFinishing())
            startPending(activity);
        }, sVoiceFailures * 60000L * sVoiceFailures);
      }

      @Override
      public void onProgress(long done, long total) {}
    });
  }

  /**
   * Only fills an empty choice: a voice the user already selected is kept, and with no voices
   * nothing happens.
   */
  public static void selectFirstVoice(Context context)
  {
    if (NaturalVoice.selected(context) != null)
      return;
    List<NaturalVoice.Voice> voices = NaturalVoice.voices();
    if (!voices.isEmpty())
      NaturalVoice.select(context, voices.get(0).id);
  }

  /**
   * At most one callback is registered; it stays until stopWaiting removes it, and each network
   * change just re-runs startPending, which decides again.
   */
  public static void waitForNetwork(Context context)
  {
    if (sWaiting != null)
      return;
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null)
      return;
    sWaiting = new ConnectivityManager.NetworkCallback()
    {
      @Override
      public void onAvailable(Network network)
      {
        retry();
      }

      @Override
      public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities)
      {
        retry();
      }

      public final void retry()
      {
        // Network callbacks do not run on the main thread, so the work is posted there; the
        // sWaiting check skips retries that arrive after stopWaiting.
        sMain.post(() ->
        {
          Activity activity = sActivity == null ? null : sActivity.get();
          if (activity != null && !activity.isFinishing() && sWaiting != null)
            startPending(activity);
        });
      }
    };
    try
    {
      // Only networks with internet capability are watched; whether the network is metered is
      // checked again in startPending.
      cm.registerNetworkCallback(new NetworkRequest.Builder()
                                     .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), sWaiting);
    }
    catch (RuntimeException e)
    {
      // A failed registration leaves no callback, so the next waitForNetwork call can try again.
      sWaiting = null;
    }
  }

  public static void stopWaiting(Context context)
  {
    if (sWaiting == null)
      return;
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm != null)
    {
      try
      {
        cm.unregisterNetworkCallback(sWaiting);
      }
      catch (RuntimeException ignored) {}
    }
    // Cleared even when unregistering fails, so callbacks already queued stop at their sWaiting
    // check.
    sWaiting = null;
  }

  public static void maybeTip(ComponentActivity activity)
  {
    SharedPreferences prefs = prefs(activity);
    // RoadReadyPlan decides from whether Later was pressed and when, whether the tip was shown,
    // the current time and the map download state.
    if (!RoadReadyPlan.tipDue(prefs.contains(PREF_LATER_AT), prefs.getBoolean(PREF_TIP_SHOWN, false),
                              prefs.getLong(PREF_LATER_AT, 0), System.currentTimeMillis(),
                              MapManager.nativeGetDownloadedCount(), MapManager.nativeIsDownloading()))
      return;
    // The shown flag is written before the snackbar, so it is recorded even when no content view
    // is found.
    prefs.edit().putBoolean(PREF_TIP_SHOWN, true).apply();
    View root = activity.findViewById(android.R.id.content);
    if (root != null)
      Snackbar.make(root, R.string.road_ready_tip, 10000)
          .setAction(R.string.road_ready_tip_action, v -> show(activity, null))
          .show();
  }

  /** Sums the gzip bytes per state from a remote index; empty on any failure. */
  public static Map<String, Long> fetchIndex(String url)
  {
    Map<String, Long> sizes = new HashMap<>();
    HttpURLConnection conn = null;
    try
    {
      // Both timeouts are 8 seconds, so a slow server yields an empty map rather than blocking the
      // IO thread for long.
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(8000);
      conn.setRequestProperty("User-Agent", UserAgent.get());
      // Any status other than 200 returns the empty map at once.
      if (conn.getResponseCode() != 200)
        return sizes;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream in = conn.getInputStream())
      {
        byte[] buf = new byte[16384];
        int read;
        // Reading stops once 4 MB are in.
        while ((read = in.read(buf)) > 0 && out.size() < 4194304)
          out.write(buf, 0, read);
      }
      JSONArray regions = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8))
                              .getJSONArray("regions");
      for (int i = 0; i < regions.length(); i++)
      {
        JSONObject region = regions.getJSONObject(i);
        // The name comes from "state", else "region", else "". Entries with no name or no positive
        // size are skipped; two entries for the same state, 100 and 50 bytes, sum to 150.
        String state = region.optString("state", region.optString("region", ""));
        long bytes = region.optLong("gzip_bytes", 0);
        if (!state.isEmpty() && bytes > 0)
          sizes.put(state, (sizes.containsKey(state) ? sizes.get(state) : 0L) + bytes);
      }
    }
    catch (Exception e)
    {
      // A failure part-way drops the partial sums, so callers see all or nothing.
      sizes.clear();
    }
    finally
    {
      if (conn != null)
        conn.disconnect();
    }
    return sizes;
  }

  /**
   * One dialog instance: builds its views, tracks the ticks and the location fix, and writes the
   * choice to preferences on Download. It listens for location until a fix is noted or the dialog
   * is dismissed.
   */
  public static final class Step implements LocationListener
  {
    /**
     * Used as the bird pack size in its row and in the total; the real pack size is not queried.
     */
    private static final long BIRD_PACK_BYTES = 1186966;

    public final ComponentActivity mActivity;
    public final Runnable mThen;
    /**
     * Start time used by mode() to tell how long the dialog has waited for a fix.
     */
    public final long mOpenedAt = System.currentTimeMillis();
    public final float mDp;
    public Dialog mDialog;
    public LinearLayout mList;
    public TextView mTotal;
    public MaterialButton mDownload;
    public boolean mVoiceChecked;
    public boolean mBirdChecked;
    /**
     * Fixed when the dialog opens; an item installed while it is open is still offered until the
     * next dialog.
     */
    public final boolean mVoiceOffered;
    public final boolean mBirdOffered;
    // Filled once the size indexes have been fetched.
    public Map<String, Long> mAddresses = Collections.emptyMap();
    public Map<String, Long> mPlaces = Collections.emptyMap();

    /**
     * Truncates dp times density, e.g. 24 dp at density 2.75 gives 66 px.
     */
    public final int px(int dp) { return (int) (dp * mDp); }
    public boolean mStateChecked = true;
    public boolean mWifiOnly = true;
    /**
     * Insertion-ordered, so the nearby maps are queued in the order they were ticked.
     */
    public final Set<String> mNearbyChecked = new LinkedHashSet<>();
    // The region under the first fix, "" where none was found.
    public String mFixRegion;
    /**
     * The state chosen in the picker; once set it wins over the fix and render treats the mode as
     * AUTO.
     */
    public String mPicked;
    public final int mOnSurface;
    public final int mOnSurfaceVariant;
    public final boolean mLocationAllowed;
    /**
     * Read once in the constructor, so the offline and mobile warnings reflect the network at
     * opening time.
     */
    public final RoadReadyPlan.Network mNetwork;

    public Step(ComponentActivity activity, Runnable then)
    {
      mActivity = activity;
      mThen = then;
      mDp = activity.getResources().getDisplayMetrics().density;
      mOnSurface = MaterialColors.getColor(activity, com.google.android.material.R.attr.colorOnSurface, 0xFF1B1B1B);
      mOnSurfaceVariant = MaterialColors.getColor(activity, com.google.android.material.R.attr.colorOnSurfaceVariant, 0xFF444444);
      mLocationAllowed = LocationUtils.checkLocationPermission(activity);
      mNetwork = network(activity);

      boolean voiceInstalled = VoicePack.nativeIsInstalled();
      mVoiceOffered = !voiceInstalled;
      // The voice default tick comes from RoadReadyPlan based on the network type.
      mVoiceChecked = !voiceInstalled && RoadReadyPlan.voiceChecked(mNetwork);
      // Offered only while the pack is not loaded and either the paywall is off or the mode is
      // unlocked.
      mBirdOffered = !BirdMode.nativeIsPackLoaded() && (!Extras.paywallEnabled() || Extras.birdModeUnlocked());
    }

    // Renders again once the wait for a fix has run out.
    public final Runnable mFixTimeout = () -> render();

    public void show()
    {
      mDialog = new Dialog(mActivity, com.google.android.material.R.style.Theme_Material3_DayNight_NoActionBar);
      // Not cancelable, so back or outside taps do nothing; Later and Download are the ways out,
      // and both mark the flow done.
      mDialog.setCancelable(false);
      mDialog.setOwnerActivity(mActivity);

      final int bg = MaterialColors.getColor(mActivity, com.google.android.material.R.attr.colorSurface, Color.WHITE);

      final LinearLayout root = new LinearLayout(mActivity);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setBackgroundColor(bg);

      final ScrollView scroll = new ScrollView(mActivity);
      scroll.setFillViewport(true);
      final LinearLayout body = new LinearLayout(mActivity);
      body.setOrientation(LinearLayout.VERTICAL);
      body.setPadding(px(24), px(28), px(24), px(12));

      final TextView title = text(mActivity.getString(R.string.road_ready_title), 26, true);
      ViewCompat.setAccessibilityHeading(title, true);
      body.addView(title);

      final TextView para = text(mActivity.getString(R.string.road_ready_text), 17, false);
      para.setPadding(0, px(10), 0, px(8));
      body.addView(para);

      mList = new LinearLayout(mActivity);
      mList.setOrientation(LinearLayout.VERTICAL);
      body.addView(mList);

      scroll.addView(body, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                      ViewGroup.LayoutParams.WRAP_CONTENT));
      // Weight 1 with zero height lets the scroll take all space left over by the total and the
      // buttons.
      root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

      // Outside the scroll: the total and the buttons stay in view.
      mTotal = text("", 15, false);
      mTotal.setPadding(px(24), px(8), px(24), 0);
      ViewCompat.setAccessibilityLiveRegion(mTotal, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
      root.addView(mTotal);

      final LinearLayout buttons = new LinearLayout(mActivity);
      buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
      buttons.setPadding(px(20), px(8), px(20), px(20));

      final MaterialButton later = new MaterialButton(mActivity, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
      later.setText(R.string.road_ready_later);
      later.setMinHeight(px(48));
      later.setOnClickListener(v -> onLater());

      mDownload = new MaterialButton(mActivity);
      mDownload.setText(R.string.road_ready_download);
      mDownload.setMinHeight(px(48));
      mDownload.setOnClickListener(v -> onDownload());

      final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
      lp.setMarginEnd(px(12));
      buttons.addView(later, lp);
      buttons.addView(mDownload, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      root.addView(buttons);

      final FrameLayout pane = new FrameLayout(mActivity);
      pane.setBackgroundColor(bg);
      pane.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                      ViewGroup.LayoutParams.MATCH_PARENT));
      TabletLayout.cap(root, pane);
      mDialog.setContentView(pane);
      // Dismissal removes the pending timeout and location listener; sShowing is cleared only if
      // it still points to this dialog, so a newer dialog is not forgotten.
      mDialog.setOnDismissListener(d ->
      {
        sMain.removeCallbacks(mFixTimeout);
        MwmApplication.from(mActivity).getLocationHelper().removeListener(this);
        if (sShowing == mDialog)
          sShowing = null;
      });
      // Set before show() so isShowing() guards repeated calls as soon as this method runs.
      sShowing = mDialog;

      if (mLocationAllowed)
      {
        LocationHelper loc = MwmApplication.from(mActivity).getLocationHelper();
        // The saved fix if there is one, else updates until the deadline.
        Location last = loc.getSavedLocation();
        // A saved fix decides the region at once; only without one does the dialog listen and
        // schedule a re-render after 8250 ms.
        if (last != null)
          noteFix(last);
        if (mFixRegion == null)
        {
          sMain.postDelayed(mFixTimeout, 8250);
          loc.addListener(this);
        }
      }

      // First render happens before the size indexes arrive, so sizes start as map sizes only and
      // grow when render runs again.
      render();
      mDialog.show();

      sIo.execute(() ->
      {
        final Map<String, Long> a = fetchIndex(ADDRESSES_INDEX_URL);
        final Map<String, Long> p = fetchIndex(PLACES_INDEX_URL);
        // The maps are swapped in on the main thread; a dialog already dismissed keeps them but is
        // not redrawn.
        sMain.post(() ->
        {
          mAddresses = a;
          mPlaces = p;
          if (mDialog.isShowing())
            render();
        });
      });
    }

    @Override
    public void onLocationUpdated(Location loc)
    {
      // Any noted fix, even one with no region (""), ends the search, so later updates are
      // ignored.
      if (mFixRegion != null)
        return;
      noteFix(loc);
      // noteFix always leaves a non-null value, so the first update stops listening, cancels the
      // timeout and redraws.
      if (mFixRegion != null)
      {
        MwmApplication.from(mActivity).getLocationHelper().removeListener(this);
        sMain.removeCallbacks(mFixTimeout);
        render();
      }
    }

    public final void noteFix(Location loc)
    {
      // A point outside every region maps to "", which tells "no region found" apart from null,
      // "no fix yet".
      String r = MapManager.nativeFindCountry(loc.getLatitude(), loc.getLongitude());
      mFixRegion = r != null ? r : "";
    }

    public final RoadReadyPlan.Mode mode()
    {
      // RoadReadyPlan picks the mode from permission, the fix and the time spent waiting since the
      // dialog opened.
      return RoadReadyPlan.mode(mLocationAllowed, mFixRegion, System.currentTimeMillis() - mOpenedAt);
    }

    public final String state()
    {
      if (mPicked != null)
        return mPicked;
      // Without a pick, a state is guessed only in AUTO mode with a fix; RoadReadyPlan walks up
      // from the fix region by parent id, with the root id as the stop.
      if (mode() != RoadReadyPlan.Mode.AUTO || mFixRegion == null)
        return null;
      String root = MapManager.nativeGetRoot();
      return RoadReadyPlan.stateFor(mFixRegion, id -> attrs(id).directParentId, root);
    }

    /**
     * A new item is filled by the native side on each call; nothing is cached, so sizes are
     * queried again on every render and total.
     */
    public static CountryItem attrs(String id)
    {
      CountryItem item = new CountryItem(id);
      MapManager.nativeGetAttributes(item);
      return item;
    }

    // The map and its address and place packs, as one number.
    public final long bytes(String id)
    {
      // Pack sizes are 0 until the indexes have loaded or when a fetch failed, so the figure may
      // rise after the first render.
      return attrs(id).totalSize + RoadReadyPlan.packBytes(id, mAddresses, mPlaces);
    }

    public final String size(long bytes)
    {
      return Formatter.formatShortFileSize(mActivity, bytes);
    }

    /**
     * Rebuilds every row from the fields, so ticks survive because each new checkbox is set from
     * mStateChecked, mVoiceChecked, mBirdChecked and mNearbyChecked.
     */
    public final void render()
    {
      mList.removeAllViews();
      final String state = state();
      RoadReadyPlan.Mode mode = mPicked != null ? RoadReadyPlan.Mode.AUTO : mode();

      mList.addView(header(mActivity.getString(R.string.road_ready_your_state)));

      // Three outcomes: a known state shows its map tick and a Change link, WAITING shows a
      // spinner, anything else offers the picker button.
      if (state != null)
      {
        final String name = MapManager.nativeGetName(state);
        mList.addView(check(mActivity.getString(R.string.road_ready_state_map, name),
                            mActivity.getString(R.string.road_ready_state_detail, size(bytes(state))),
                            mStateChecked, v -> mStateChecked = v));
        mList.addView(link(mActivity.getString(R.string.road_ready_change)));
      }
      else if (mode == RoadReadyPlan.Mode.WAITING)
      {
        LinearLayout line = new LinearLayout(mActivity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setMinimumHeight(px(48));
        ProgressBar spinner = new ProgressBar(mActivity);
        spinner.setIndeterminate(true);
        spinner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        line.addView(spinner, new LinearLayout.LayoutParams(px(28), px(28)));
        TextView waiting = text(mActivity.getString(R.string.road_ready_finding), 16, false);
        waiting.setPadding(px(12), 0, 0, 0);
        line.addView(waiting);
        mList.addView(line);
      }
      else
      {
        MaterialButton pick = new MaterialButton(mActivity, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        pick.setText(R.string.road_ready_pick);
        pick.setMinHeight(px(48));
        pick.setOnClickListener(v -> pickState());
        mList.addView(pick, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                          LinearLayout.LayoutParams.WRAP_CONTENT));
      }

      if (mVoiceOffered)
        mList.addView(check(mActivity.getString(R.string.road_ready_voice),
                            mActivity.getString(R.string.road_ready_voice_detail, size(VoicePack.nativeBytes())),
                            mVoiceChecked, v -> mVoiceChecked = v));

      // Neighbours exist only for a known state; with none, the nearby header is left out.
      List<String> near = state != null ? RoadReadyPlan.neighbours(state) : Collections.<String>emptyList();
      // Drops ticked neighbours of a state that is no longer shown.
      mNearbyChecked.retainAll(near);
      if (!near.isEmpty())
      {
        mList.addView(header(mActivity.getString(R.string.road_ready_nearby)));
        for (String id : near)
        {
          mList.addView(check(MapManager.nativeGetName(id), size(bytes(id)),
                              mNearbyChecked.contains(id), v ->
          {
            if (v) mNearbyChecked.add(id); else mNearbyChecked.remove(id);
          }));
        }
      }

      if (mBirdOffered)
      {
        // An empty header gives the bird row spacing without a heading.
        mList.addView(header(""));
        mList.addView(check(mActivity.getString(R.string.road_ready_bird),
                            mActivity.getString(R.string.road_ready_bird_detail, size(BIRD_PACK_BYTES)),
                            mBirdChecked, v -> mBirdChecked = v));
      }

      MaterialSwitch dial = new MaterialSwitch(mActivity);
      dial.setText(twoLines(mActivity.getString(R.string.road_ready_wifi_only),
                            mActivity.getString(R.string.road_ready_wifi_only_detail)));
      dial.setTextColor(mOnSurface);
      dial.setMinHeight(px(56));
      // Set from mWifiOnly, so the switch keeps the user's choice across re-renders.
      dial.setChecked(mWifiOnly);
      TextView warn = text("", 14, false);
      warn.setTextColor(mOnSurfaceVariant);
      // Tells why a download would not start now.
      Runnable warnFn = () ->
      {
        // Offline wins over the mobile warning; with Wi-Fi-only off on mobile, or on Wi-Fi, the
        // text is empty and the view is hidden.
        final String s = mNetwork == RoadReadyPlan.Network.NONE
            ? mActivity.getString(R.string.road_ready_offline)
            : (mWifiOnly && mNetwork == RoadReadyPlan.Network.CELLULAR
                   ? mActivity.getString(R.string.road_ready_on_mobile) : "");
        warn.setText(s);
        warn.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);
      };
      dial.setOnCheckedChangeListener((b, v) ->
      {
        mWifiOnly = v;
        warnFn.run();
      });

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                       LinearLayout.LayoutParams.WRAP_CONTENT);
      params.topMargin = px(16);
      mList.addView(dial, params);
      // Run once now so the warning matches the switch before any change.
      warnFn.run();
      mList.addView(warn);

      updateTotal();
    }

    public final void updateTotal()
    {
      long total = total();
      mTotal.setText(mActivity.getString(R.string.road_ready_total, size(total)));
      // INVISIBLE keeps the row's height, so the buttons do not jump when the total goes to or
      // from zero.
      mTotal.setVisibility(total > 0 ? View.VISIBLE : View.INVISIBLE);
      mDownload.setEnabled(total > 0);
    }

    public final List<String> chosenMaps()
    {
      // The state comes first when ticked, then neighbours in tick order; an unticked state with
      // no neighbours gives an empty list.
      List<String> maps = new ArrayList<>();
      final String state = state();
      if (state != null && mStateChecked)
        maps.add(state);
      maps.addAll(mNearbyChecked);
      return maps;
    }

    /** Bytes of everything currently ticked. */
    public final long total()
    {
      long total = 0;
      for (String id : chosenMaps())
        total += bytes(id);
      // The offered checks matter because the ticked flags alone do not mean the item is shown.
      if (mVoiceOffered && mVoiceChecked)
        total += VoicePack.nativeBytes();
      if (mBirdOffered && mBirdChecked)
        total += BIRD_PACK_BYTES;
      return total;
    }

    public final void pickState()
    {
      // Each id is paired with its display name so the sort and the dialog use names while the
      // choice keeps the id.
      final List<String> states = RoadReadyPlan.pickable();
      final List<String[]> named = new ArrayList<>();
      for (String id : states)
        named.add(new String[]{ id, MapManager.nativeGetName(id) });
      // Canadian regions sort after the states.
      Collections.sort(named, (a, b) ->
      {
        // Ids starting with "Canada_" go after all others; within each group names compare
        // case-insensitively, so "alaska" sorts before "Maine".
        boolean ca = a[0].startsWith("Canada_");
        if (ca != b[0].startsWith("Canada_"))
          return ca ? 1 : -1;
        return a[1].compareToIgnoreCase(b[1]);
      });
      String[] names = new String[named.size()];
      for (int i = 0; i < named.size(); i++)
        names[i] = named.get(i)[1];

      new MaterialAlertDialogBuilder(mActivity)
          .setTitle(R.string.road_ready_your_state)
          .setItems(names, (d, which) ->
          {
            // A pick re-ticks the state map even if it was unticked for the previous state.
            mPicked = named.get(which)[0];
            mStateChecked = true;
            render();
          })
          .setNegativeButton(android.R.string.cancel, null)
          .show();
    }

    public final void onLater()
    {
      // Marks the flow done and records the time, which maybeTip later hands to
      // RoadReadyPlan.tipDue.
      prefs(mActivity).edit()
          .putBoolean(PREF_DONE, true)
          .putLong(PREF_LATER_AT, System.currentTimeMillis())
          .apply();
      close();
    }

    private void onDownload()
    {
      // Checks space for the whole ticked total before anything is stored; on failure the dialog
      // stays open.
      if (!MapManager.nativeHasSpaceToDownloadAmount(total()))
      {
        new MaterialAlertDialogBuilder(mActivity)
            .setTitle(R.string.downloader_no_space_title)
            .setMessage(R.string.downloader_no_space_message)
            .setPositiveButton(android.R.string.ok, null)
            .show();
        return;
      }

      SharedPreferences prefs = prefs(mActivity);
      // Merged with the maps already pending.
      Set<String> maps = new LinkedHashSet<>(split(prefs.getString(PREF_MAPS, "")));
      maps.addAll(chosenMaps());

      // Voice and bird flags are OR'd with the stored ones, so a download still pending from
      // before is not cancelled by an unticked box.
      prefs.edit()
          .putBoolean(PREF_DONE, true)
          .remove(PREF_LATER_AT)
          .putBoolean(PREF_WIFI_ONLY, mWifiOnly)
          .putString(PREF_MAPS, TextUtils.join("\n", maps))
          .putBoolean(PREF_VOICE, prefs.getBoolean(PREF_VOICE, false) || (mVoiceOffered && mVoiceChecked))
          .putBoolean(PREF_BIRD, prefs.getBoolean(PREF_BIRD, false) || (mBirdOffered && mBirdChecked))
          .apply();

      // The network is read again here rather than using mNetwork, so the message matches what
      // startPending will find.
      RoadReadyPlan.Network network = network(mActivity);
      Toast.makeText(mActivity,
          RoadReadyPlan.canStart(mWifiOnly, network) ? R.string.road_ready_started
          : (mWifiOnly && network == RoadReadyPlan.Network.CELLULAR ? R.string.road_ready_waiting_wifi
                                                                    : R.string.road_ready_waiting_net),
          Toast.LENGTH_LONG).show();
      // Closing first runs `then`; startPending then reads the preferences just written.
      close();
      startPending(mActivity);
    }

    private void close()
    {
      // Dismissal runs the listener that clears sShowing and stops location updates.
      mDialog.dismiss();
      if (mThen != null)
        mThen.run();
    }

    private TextView text(String s, int sp, boolean bold)
    {
      TextView tv = new TextView(mActivity);
      tv.setText(s);
      tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
      tv.setTextColor(mOnSurface);
      if (bold)
        tv.setTypeface(Typeface.DEFAULT_BOLD);
      tv.setLineSpacing(0, 1.1f);
      return tv;
    }

    public final TextView header(String s)
    {
      TextView tv = text(s, 14, true);
      tv.setTextColor(MaterialColors.getColor(mActivity, androidx.appcompat.R.attr.colorPrimary, 0xFF1E4E8C));
      // Top padding separates sections; the colour falls back to a fixed blue when the theme has
      // no primary colour.
      tv.setPadding(0, px(18), 0, px(4));
      // An empty header is only a spacer, so TalkBack skips it.
      if (s.isEmpty())
        tv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      else
        ViewCompat.setAccessibilityHeading(tv, true);
      return tv;
    }

    // A title line with a smaller, dimmer detail line under it.
    public final CharSequence twoLines(String title, String detail)
    {
      SpannableStringBuilder sb = new SpannableStringBuilder(title).append('\n');
      final int start = sb.length();
      sb.append(detail);
      sb.setSpan(new RelativeSizeSpan(0.85f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      sb.setSpan(new ForegroundColorSpan(mOnSurfaceVariant), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      return sb;
    }

    public interface OnCheck { void set(boolean v); }

    /**
     * Each change updates its field through the callback and then the total, so the Download
     * button follows every tick.
     */
    public final View check(String label, String sub, boolean checked, OnCheck listener)
    {
      CheckBox cb = new CheckBox(mActivity);
      cb.setText(twoLines(label, sub));
      cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
      cb.setTextColor(mOnSurface);
      cb.setMinHeight(px(56));
      cb.setPadding(px(8), px(6), 0, px(6));
      cb.setChecked(checked);
      cb.setOnCheckedChangeListener((b, v) ->
      {
        listener.set(v);
        updateTotal();
      });
      return cb;
    }

    public final View link(String label)
    {
      MaterialButton b = new MaterialButton(mActivity, null, com.google.android.material.R.attr.borderlessButtonStyle);
      b.setText(label);
      b.setMinHeight(px(48));
      // The description adds the section name so TalkBack says what the Change button changes.
      b.setContentDescription(label + ", " + mActivity.getString(R.string.road_ready_your_state));
      b.setOnClickListener(v -> pickState());
      LinearLayout row = new LinearLayout(mActivity);
      row.setGravity(Gravity.START);
      row.addView(b);
      return row;
    }
  }
}
