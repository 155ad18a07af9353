/*
 * Runs a main-thread timer that, every five seconds, gives the native layer the current time in
 * seconds and whether any card is visible, then acts on its answer. A "card" answer builds an
 * overlay on the activity's content frame, mirrors it to the car alert surface, plays a sound,
 * then may speak a fact; a "town" answer does the same without sound. The first eligible tick
 * resets native trip state and loads any installed pack. The settings binding toggles the mode,
 * and turning it on can start a pack download: a single worker thread fetches the manifest,
 * signature and archive, then native code installs them on the main thread. The singleton holds
 * the timer, the visible card and the download flag; the static helpers build views, play files
 * and open links.
 */
package app.quadetix.roadgoose;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.roadgoose.diag.Trace;
import app.quadetix.sdk.birdmode.BirdMode;
import app.quadetix.sdk.util.Config;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Bird Mode UI and autopilot. Every five seconds it asks the native layer,
 * handing it the current time, whether a card should be shown; a card is shown
 * on the phone and in the car, with its call and, optionally, a spoken fact.
 *
 * The imagery comes in a pack that is downloaded, checked natively and
 * installed natively.
 */
public final class BirdModeUi
{
  private static final String TAG = "bird";
  /**
   * Base for the manifest, signature and archive downloads; each fetch appends a file name.
   */
  private static final String PACKS = "https://downloads.example/packs/";

  /**
   * A single worker thread, so pack downloads run one at a time and off the main thread.
   */
  public static final ExecutorService sIo = Executors.newSingleThreadExecutor();
  /**
   * Created by the first start() and kept afterwards; download() uses its flag only when it
   * exists.
   */
  public static BirdModeUi sInstance;

  /**
   * Timer ticks, card timeouts and card removal all run through this handler, so they share the
   * main thread.
   */
  public final Handler mMain = new Handler(Looper.getMainLooper());
  public final Runnable mTick = new Runnable()
  {
    @Override
    public void run()
    {
      // The next run is scheduled after tick returns, so every early-return path in tick still
      // keeps the five-second loop alive.
      tick();
      mMain.postDelayed(this, 5000);
    }
  };

  /**
   * Weak, so the timer does not keep a finished activity alive; each start() points it at the
   * newest activity.
   */
  public WeakReference<Activity> mActivity = new WeakReference<>(null);
  public boolean mLoaded;
  public boolean mDownloading;
  /**
   * The card on screen, or null; tick passes its presence to native as part of the card-showing
   * flag.
   */
  public View mCard;

  /** Start the autopilot. Idempotent, and cheap when the mode is off. */
  public static void start(@NonNull Activity activity)
  {
    // Only the first call creates the instance and starts the timer, so repeated calls never start
    // a second loop.
    if (sInstance == null)
    {
      sInstance = new BirdModeUi();
      sInstance.mMain.postDelayed(sInstance.mTick, 5000);
    }
    sInstance.mActivity = new WeakReference<>(activity);
  }

  @NonNull
  public static java.io.File packDir(@NonNull Context context)
  {
    return new java.io.File(context.getFilesDir(), "birds");
  }

  public void ensureLoaded(@NonNull Activity activity)
  {
    if (mLoaded)
      return;
    // Set before loading, so a missing pack or a failed load is not retried by later ticks;
    // setEnabled tries loading again.
    mLoaded = true;
    BirdMode.nativeResetTrip();
    if (packDir(activity).isDirectory())
      BirdMode.nativeLoadPack(packDir(activity).getAbsolutePath());
  }

  public void tick()
  {
    Activity activity = mActivity.get();
    if (activity == null || activity.isFinishing())
      return;
    // The native calls below need the core running; until it is, the tick does nothing and retries
    // five seconds later.
    if (!app.quadetix.MwmApplication.from(activity).getQuadeTix().arePlatformAndCoreInitialized())
      return;

    // This runs before the enabled check, so the trip reset happens on the first tick after core
    // init even when the mode is off.
    ensureLoaded(activity);
    if (!BirdMode.nativeIsEnabled())
      return;
    // A card is a foreground event: only while the activity is resumed.
    if (!((androidx.lifecycle.LifecycleOwner) activity).getLifecycle().getCurrentState()
        .isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED))
      return;

    // Seconds since the epoch, for example 1700000000123 ms becomes 1700000000. The flag is true
    // while a road warning card or this class's card is up.
    String[] r = BirdMode.nativeTick(System.currentTimeMillis() / 1000, RoadWarningCard.isShowing() || mCard != null);
    // Fewer than three fields means there is nothing to show.
    if (r == null || r.length < 3)
      return;

    // A card uses fields 1 to 6 as title, subtitle, line, thumbnail path, sound path and fact, so
    // it needs at least seven entries.
    if ("card".equals(r[0]) && r.length >= 7)
    {
      Trace.event(TAG, "line " + r[2]);
      show(activity, r[1], r[2], r[3], r[4]);
      app.quadetix.car.util.CarAlerts.show(r[1] + " · " + r[2], r[3]);
      // The fact is captured for the callback, so it is spoken only after the sound ends or is
      // skipped, and the two never overlap.
      String fact = r[6];
      playFile(activity, r[5], () -> {
        if (BirdMode.nativeGetSpeakFacts() && app.quadetix.sdk.sound.TtsPlayer.isEnabled())
          app.quadetix.sdk.sound.TtsPlayer.INSTANCE.speak(fact);
      });
      return;
    }

    // A town answer uses field 1 as the name and field 2 as the line. It gets a localized
    // subtitle, no thumbnail and no sound, and its speech starts at once.
    if ("town".equals(r[0]))
    {
      Trace.event(TAG, "town " + r[1]);
      show(activity, r[1], activity.getString(R.string.bird_town), r[2], "");
      app.quadetix.car.util.CarAlerts.show(r[1], r[2]);
      if (BirdMode.nativeGetSpeakFacts() && app.quadetix.sdk.sound.TtsPlayer.isEnabled())
        app.quadetix.sdk.sound.TtsPlayer.INSTANCE.speak(r[1] + ". " + r[2]);
    }
  }

  /**
   * The card shown at the top of the map. It replaces any card already shown
   * and hides itself after six seconds.
   */
  public void show(@NonNull Activity activity, @NonNull String title, @NonNull String sub,
                   @NonNull String line, @NonNull String thumb)
  {
    // Removes the previous card first, so only one card is tracked and shown at a time.
    hide();

    ViewGroup root = activity.findViewById(android.R.id.content);
    // The card is placed with FrameLayout gravity and margins. Any other root shows nothing, and
    // mCard stays null after the hide above.
    if (!(root instanceof FrameLayout))
      return;
    // Sizes below are dp times density; at density 2.0, the 12 dp padding is 24 px.
    float d = activity.getResources().getDisplayMetrics().density;

    LinearLayout card = new LinearLayout(activity);
    card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER_VERTICAL);
    android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
    bg.setColor(0xFF18171E);
    bg.setCornerRadius(18 * d);
    card.setBackground(bg);
    card.setElevation(12 * d);
    card.setClickable(true);
    int pad = Math.round(12 * d);
    // The end padding is small because the close button brings its own 48 dp touch area.
    card.setPadding(pad, pad, Math.round(4 * d), pad);

    // An empty path, or a file that cannot be decoded, leaves the card without an image.
    android.graphics.Bitmap bmp = thumb.isEmpty() ? null : android.graphics.BitmapFactory.decodeFile(thumb);
    if (bmp != null)
    {
      ImageView img = new ImageView(activity);
      img.setImageBitmap(bmp);
      img.setScaleType(ImageView.ScaleType.CENTER_CROP);
      android.graphics.drawable.GradientDrawable clip = new android.graphics.drawable.GradientDrawable();
      clip.setCornerRadius(10 * d);
      img.setBackground(clip);
      // Clipping to the rounded background outline gives the image rounded corners.
      img.setClipToOutline(true);
      img.setContentDescription(sub);
      LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(Math.round(64 * d), Math.round(64 * d));
      ip.setMarginEnd(pad);
      card.addView(img, ip);
    }

    LinearLayout col = new LinearLayout(activity);
    col.setOrientation(LinearLayout.VERTICAL);
    col.addView(text(activity, title, 16, 0xFFFFFFFF, true));
    col.addView(text(activity, sub, 13, 0xFF5EEAD4, true));
    col.addView(text(activity, line, 14, 0xFFC9C3D3, false));
    // A zero width with weight 1 gives the text column all the width left beside the image and the
    // close button.
    card.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    TextView close = text(activity, "✕", 18, 0xFFC9C3D3, true);
    close.setGravity(Gravity.CENTER);
    close.setMinWidth(Math.round(48 * d));
    close.setMinHeight(Math.round(48 * d));
    close.setContentDescription(activity.getString(R.string.close));
    close.setOnClickListener(v -> hide());
    card.addView(close);

    FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
    // While the root has no window insets, the card is offset by the margin only.
    androidx.core.graphics.Insets bars = androidx.core.view.ViewCompat
        .getRootWindowInsets(root) == null ? androidx.core.graphics.Insets.NONE
        : androidx.core.view.ViewCompat.getRootWindowInsets(root)
            .getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars());
    int margin = Math.round(10 * d);
    // At density 2.0 with a 48 px status bar, top = 20 + 48 = 68 px.
    int top = margin + bars.top;
    // Sit below whatever the map is already showing on that edge: the search
    // bar while browsing.
    View search = activity.findViewById(R.id.where_to_bar);
    if (search != null && search.isShown() && search.getHeight() > 0)
    {
      int[] sy = new int[2];
      int[] ry = new int[2];
      search.getLocationInWindow(sy);
      root.getLocationInWindow(ry);
      // This is the bottom of the search bar relative to the root, plus the margin. A bar at
      // window y 100, with the root at 0 and a height of 112 px, gives 232; max keeps whichever
      // value is lower on screen.
      top = Math.max(top, sy[1] - ry[1] + search.getHeight() + margin);
    }
    // And the nav instruction panel while driving.
    View nav = activity.findViewById(R.id.nav_next_turn_container);
    if (nav != null && nav.isShown() && nav.getHeight() > 0)
    {
      int[] ny = new int[2];
      int[] ry = new int[2];
      nav.getLocationInWindow(ny);
      root.getLocationInWindow(ry);
      // Same rule for the navigation panel, so the card sits below the status bar, the search bar
      // and the panel, whichever reaches lowest.
      top = Math.max(top, ny[1] - ry[1] + nav.getHeight() + margin);
    }
    // The end margin of 64 dp leaves part of the map uncovered to the right of the card.
    cp.setMargins(margin + bars.left, top, Math.round(64 * d) + bars.right, 0);
    root.addView(card, cp);
    TabletLayout.cap(card, root);
    mCard = card;

    // The identity check stops an old timeout from removing a newer card that replaced this one.
    mMain.postDelayed(() -> { if (mCard == card) hide(); }, 6000);
  }

  public void hide()
  {
    // mCard is cleared before removal, so calling hide with no card, or twice, does nothing more.
    View card = mCard;
    mCard = null;
    if (card != null && card.getParent() instanceof ViewGroup)
      ((ViewGroup) card.getParent()).removeView(card);
  }

  @NonNull
  public static TextView text(@NonNull Context c, @NonNull String s, int sp, int color, boolean bold)
  {
    TextView t = new TextView(c);
    t.setText(s);
    t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    if (bold)
      t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    return t;
  }

  /**
   * Play a sound file, then run {@code after}. A silenced ringer, speaking TTS
   * and the user's sound setting all skip the sound; {@code after} still runs.
   */
  public static void playFile(@NonNull Context context, @NonNull String path, @Nullable Runnable after)
  {
    AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    // Vibrate counts as silent too: any ringer mode other than normal skips the sound.
    boolean silent = am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    boolean talking = app.quadetix.sdk.sound.TtsPlayer.isReady()
        && app.quadetix.sdk.sound.TtsPlayer.INSTANCE.isSpeaking();
    // Every skip path still runs the callback, so spoken facts do not depend on the sound playing.
    if (!Config.Sounds.isOn() || path.isEmpty() || silent || talking || !new java.io.File(path).isFile())
    {
      if (after != null)
        after.run();
      return;
    }

    MediaPlayer mp = new MediaPlayer();
    try
    {
      mp.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build());
      mp.setDataSource(path);
      mp.prepare();
    }
    catch (Exception e)
    {
      // If setup fails, the player is released and the callback runs just as it does when the
      // sound is skipped.
      mp.release();
      if (after != null)
        after.run();
      return;
    }
    mp.setOnCompletionListener(p -> { p.release(); if (after != null) after.run(); });
    mp.start();
  }

  /** Path of the goose call, or empty if the native library is not there. */
  @NonNull
  public static String gooseCall()
  {
    // If the native method is not linked, this returns an empty path, which playFile treats as no
    // sound.
    try { return BirdMode.nativeGooseCallPath(); }
    catch (UnsatisfiedLinkError e) { return ""; }
  }

  @NonNull
  public static String gooseFact(long id) { return BirdMode.nativeGooseFact(id); }

  // ----------------------------------------------------------------- prefs --

  /**
   * The Settings section. Rebound after every change, because what is visible
   * depends on the mode and on the pack.
   */
  public static void bindPrefs(@NonNull androidx.preference.PreferenceFragmentCompat fragment)
  {
    // Any of these may be missing from the screen, so each is null-checked before use.
    androidx.preference.TwoStatePreference mode = fragment.findPreference("pref_bird_mode");
    androidx.preference.TwoStatePreference speak = fragment.findPreference("pref_bird_speak");
    androidx.preference.Preference cams = fragment.findPreference("pref_bird_cams");
    androidx.preference.Preference credits = fragment.findPreference("pref_bird_credits");

    boolean enabled = BirdMode.nativeIsEnabled();
    if (mode != null)
    {
      mode.setChecked(enabled);
      // A locked mode is still listed, marked with a lock.
      mode.setTitle(app.quadetix.sdk.Extras.paywallEnabled()
          && !app.quadetix.sdk.Extras.birdModeUnlocked()
          && !enabled ? "🔒 " + fragment.getString(R.string.bird_mode)
                      : fragment.getString(R.string.bird_mode));
      mode.setOnPreferenceChangeListener((p, value) -> {
        boolean on = (Boolean) value;
        // Returning false leaves the switch off; the lock screen gets a callback that rebinds the
        // section.
        if (on && !app.quadetix.sdk.Extras.birdModeUnlocked())
        {
          ExtrasUi.showBirdLocked(fragment.requireActivity(),
              () -> bindPrefs(fragment));
          return false;
        }
        setEnabled(fragment.requireActivity(), on);
        // Rebinding refreshes what depends on the new state: speak visibility, and cams and
        // credits once a pack is loaded.
        bindPrefs(fragment);
        return true;
      });
    }
    if (speak != null)
    {
      speak.setVisible(enabled);
      speak.setChecked(BirdMode.nativeGetSpeakFacts());
      speak.setOnPreferenceChangeListener((p, value) -> {
        BirdMode.nativeSetSpeakFacts((Boolean) value);
        return true;
      });
    }
    // Cams and credits need the pack.
    for (androidx.preference.Preference p : new androidx.preference.Preference[] { cams, credits })
      if (p != null)
        p.setVisible(enabled && BirdMode.nativeIsPackLoaded());

    if (cams != null)
      cams.setOnPreferenceClickListener(p -> { showCams(fragment.requireActivity()); return true; });
    if (credits != null)
      credits.setOnPreferenceClickListener(p -> { showCredits(fragment.requireActivity()); return true; });
  }

  /**
   * Turn the mode on or off. Turning it on loads the installed pack, or fetches
   * one if there is none.
   */
  public static void setEnabled(@NonNull Activity activity, boolean enabled)
  {
    BirdMode.nativeSetEnabled(enabled);
    // Turning the mode off, or a pack already loaded, needs no further work.
    if (!enabled || BirdMode.nativeIsPackLoaded())
      return;
    // An installed pack on disk is tried first, and a download starts only if it is missing or
    // fails to load.
    if (packDir(activity).isDirectory() && BirdMode.nativeLoadPack(packDir(activity).getAbsolutePath()))
      return;
    // Ask before downloading on a metered connection; otherwise just start.
    android.net.ConnectivityManager cm =
        (android.net.ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // On a metered network the user confirms first. Choosing later leaves the mode on without a
    // pack, and the next enable asks again.
    if (cm != null && cm.isActiveNetworkMetered())
    {
      new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
          .setTitle(R.string.bird_mode)
          .setMessage(R.string.bird_pack_metered)
          .setPositiveButton(R.string.bird_pack_download, (d, w) -> download(activity))
          .setNegativeButton(R.string.bird_pack_later, null)
          .show();
      return;
    }
    download(activity);
  }

  /**
   * Fetch the pack: the manifest and its signature, checked natively, then the
   * archive into the cache, which is installed natively on the main thread.
   */
  public static void download(@NonNull Activity activity)
  {
    // Skips a second download while one runs; a successful download flips the flag back on the
    // main thread.
    if (sInstance != null && sInstance.mDownloading)
      return;
    if (sInstance != null)
      sInstance.mDownloading = true;
    Toast.makeText(activity, R.string.bird_pack_downloading, Toast.LENGTH_SHORT).show();

    final Context app = activity.getApplicationContext();
    final java.lang.ref.WeakReference<Activity> ref = new java.lang.ref.WeakReference<>(activity);
    sIo.execute(() -> {
      String error = null;
      java.io.File archive = null;
      byte[] json = null, sig = null;
      try
      {
        json = fetch(PACKS + "birds-v1.json", 64 * 1024);
        // A failed signature fetch is ignored and null is passed on; native then decides, and a
        // null archive name aborts the download.
        try { sig = fetch(PACKS + "birds-v1.json.sig", 1024); } catch (Exception e) { /* sig stays null */ }
        String archiveName = BirdMode.nativeCheckManifest(json, sig);
        if (archiveName == null)
          throw new IllegalStateException("unsigned manifest");
        JSONObject root = new JSONObject(new String(json, java.nio.charset.StandardCharsets.UTF_8));
        // The declared size caps the archive download at size + 1 bytes; a 1000-byte declaration
        // allows up to 1001 bytes.
        long size = root.getLong("size");

        archive = new java.io.File(app.getCacheDir(), archiveName);
        try (java.io.OutputStream os = new java.io.FileOutputStream(archive))
        {
          // The whole archive is held in memory before it is written to the cache file.
          os.write(fetch(PACKS + archiveName, (int) size + 1));
        }
      }
      catch (Exception e)
      {
        // Only the exception's class name is kept, and it is logged as the failure reason.
        error = e.getClass().getSimpleName();
      }
      final String err = error;
      final java.io.File tmp = archive;
      final byte[] finalJson = json;
      final byte[] finalSig = sig;
      // Installation and toasts run on the main thread, after all network work is done.
      new Handler(Looper.getMainLooper()).post(() -> {
        if (sInstance != null)
          sInstance.mDownloading = false;
        Activity a = ref.get();
        String shown = err;
        if (shown == null && tmp != null)
        {
          // Native returns an empty string on success; any other text is logged as the failure.
          String installed = BirdMode.nativeInstallPack(
              tmp.getAbsolutePath(), finalJson, finalSig, packDir(app).getAbsolutePath());
          shown = installed.isEmpty() ? null : installed;
        }
        // The cached archive is deleted whether or not the install succeeded, including one left
        // half-written by a failed fetch.
        if (tmp != null)
          tmp.delete();
        Trace.event(TAG, "pack " + (shown == null ? "ok" : shown));
        // The result is shown only if the activity that started the download is still alive.
        if (a != null && !a.isFinishing())
          Toast.makeText(a, shown == null ? R.string.bird_pack_ready : R.string.bird_pack_failed,
              Toast.LENGTH_LONG).show();
      });
    });
  }

  @NonNull
  public static byte[] fetch(@NonNull String url, int max) throws IOException
  {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(15_000);
    conn.setReadTimeout(30_000);
    conn.setRequestProperty("User-Agent", app.quadetix.sdk.util.UserAgent.get());
    try
    {
      // Any status other than 200 is an error, with the code in the message.
      if (conn.getResponseCode() != 200)
        throw new IllegalStateException("HTTP " + conn.getResponseCode());
      try (java.io.InputStream is = new java.io.BufferedInputStream(conn.getInputStream());
           java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream())
      {
        byte[] buf = new byte[16384];
        int n;
        while ((n = is.read(buf)) > 0)
        {
          out.write(buf, 0, n);
          // The size is checked after each chunk, so at most one 16 KiB buffer past the limit is
          // read before the fetch fails.
          if (out.size() > max)
            throw new IllegalStateException("too big");
        }
        return out.toByteArray();
      }
    }
    finally
    {
      conn.disconnect();
    }
  }

  /** The Cams list; tapping a row opens its page. */
  public static void showCams(@NonNull Activity activity)
  {
    String[] cams = BirdMode.nativeCams();
    float d = activity.getResources().getDisplayMetrics().density;
    LinearLayout col = new LinearLayout(activity);
    col.setOrientation(LinearLayout.VERTICAL);
    int pad = Math.round(20 * d);
    col.setPadding(pad, Math.round(8 * d), pad, 0);

    TextView intro = new TextView(activity);
    intro.setText(R.string.bird_cams_intro);
    intro.setPadding(0, 0, 0, Math.round(8 * d));
    col.addView(intro);

    // Cams come as flat groups of five; fields 0 to 3 are the name, second line, optional detail
    // and link. A trailing partial group is skipped: with 12 entries, rows start at 0 and 5 only.
    for (int i = 0; i + 4 < cams.length; i += 5)
    {
      String url = cams[i + 3];
      TextView row = new TextView(activity);
      row.setText(cams[i] + "\n" + cams[i + 1] + (cams[i + 2].isEmpty() ? "" : " · " + cams[i + 2]));
      row.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15);
      row.setMinHeight(Math.round(48 * d));
      row.setPadding(0, Math.round(8 * d), 0, Math.round(8 * d));
      // Only https links are opened.
      row.setOnClickListener(v -> openUrl(activity, url));
      col.addView(row);
    }
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(col);

    new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
        .setTitle(R.string.bird_cams)
        .setView(scroll)
        .setPositiveButton(R.string.done, null)
        .show();
  }

  /** The credits, one entry per pair of strings from the pack. */
  public static void showCredits(@NonNull Activity activity)
  {
    String[] credits = BirdMode.nativeCredits();
    StringBuilder sb = new StringBuilder(activity.getString(R.string.bird_credits_intro)).append("\n\n");
    // Credits are read as name and text pairs, and an odd last entry is ignored.
    for (int i = 0; i + 1 < credits.length; i += 2)
      sb.append(credits[i]).append('\n').append(credits[i + 1]).append("\n\n");

    float d = activity.getResources().getDisplayMetrics().density;
    TextView body = new TextView(activity);
    // Trimming drops the blank lines left after the last pair.
    body.setText(sb.toString().trim());
    body.setTextIsSelectable(true);
    int pad = Math.round(20 * d);
    body.setPadding(pad, Math.round(8 * d), pad, 0);
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(body);

    new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
        .setTitle(R.string.bird_credits)
        .setView(scroll)
        .setPositiveButton(R.string.done, null)
        .show();
  }

  public static void openUrl(@NonNull Activity activity, @NonNull String url)
  {
    if (!url.startsWith("https://"))
      return;
    try { activity.startActivity(new android.content.Intent(
        android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))); }
    catch (Exception e) { /* no app to open it */ }
  }
}
