/*
 * Builds the share-drive screen in code as one vertical column inside a scroll view, and clears
 * and rebuilds that column whenever ShareDriveController reports a state. The state JSON picks at
 * most one watching section (ask for a name, connecting, watching, ended) and then at most one
 * sharing section (starting, active, start form), all under a goose image. A share link that
 * arrives by extra or intent data waits in mPendingLink until the user gives a name and watch()
 * hands it to the native engine. The screen subscribes in onResume and unsubscribes in onPause.
 * Buttons call ShareDrive natives directly, and later controller events redraw the screen.
 */
package app.quadetix.convoy;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.base.BaseMwmFragmentActivity;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.convoy.Convoy;
import app.quadetix.sdk.convoy.ShareDrive;
import app.quadetix.sdk.routing.RoutingController;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The share screen: a name, the chance to end the drive early, and -- once you
 * are sharing -- the link and who is watching. Also lets you watch someone
 * else's drive from a shared link.
 */
@SuppressWarnings("NotNullFieldNotInitialized")
public class ShareDriveActivity extends BaseMwmFragmentActivity implements ShareDriveController.StateListener
{
  /**
   * Share lengths offered, in hours; the default mDurationH of 2 is one of them, and starting
   * multiplies the chosen value by 3600 to pass seconds.
   */
  public static final int[] DURATIONS_H = {1, 2, 4, 8, 12};
  private static final String EXTRA_LINK = "share_drive_link";
  private static final String PREF_SHARE_INTRO_SEEN = "rg_share_intro_seen";

  @NonNull
  public LinearLayout mContent;
  @Nullable
  public EditText mNameField;
  public int mDurationH = 2;
  @Nullable
  public String mPendingLink;
  /**
   * Time of the last rebuild triggered by an event, used with mRebuildPending to throttle
   * "changed" events.
   */
  public long mLastRebuildMs;
  public boolean mRebuildPending;

  /**
   * The link is only kept later if ShareDriveLinks recognises it as a share link.
   */
  public static void start(@NonNull Context context, @Nullable String link)
  {
    final Intent intent = new Intent(context, ShareDriveActivity.class);
    if (link != null)
      intent.putExtra(EXTRA_LINK, link);
    context.startActivity(intent);
  }

  /**
   * One-time explainer about sharing your location, shown until it is acknowledged.
   */
  private void showIntroOnce()
  {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    if (prefs.getBoolean(PREF_SHARE_INTRO_SEEN, false))
      return;
    // Never interrupt an active navigation session with a sharing explainer
    if (RoutingController.get().isNavigating())
      return;
    // The seen flag is only written from the positive button, so dismissing the dialog any other
    // way shows it again on the next create.
    new MaterialAlertDialogBuilder(this)
        .setTitle(R.string.share_drive_intro_title)
        .setMessage(R.string.share_drive_intro_text)
        .setPositiveButton(R.string.gaggle_intro_ok,
            (d, w) -> prefs.edit().putBoolean(PREF_SHARE_INTRO_SEEN, true).apply())
        .show();
  }

  @Override
  public void onSafeCreate(Bundle savedInstanceState)
  {
    super.onSafeCreate(savedInstanceState);
    // The controller must be initialised before any state is read; repeat calls return at once, so
    // every create may call it.
    ShareDriveController.get().init(this);
    showIntroOnce();

    final ScrollView scroll = new ScrollView(this);
    mContent = new LinearLayout(this);
    mContent.setOrientation(LinearLayout.VERTICAL);
    final int pad = dp(16);
    mContent.setPadding(pad, pad, pad, pad);
    scroll.addView(mContent);
    scroll.setBackgroundColor(resolveColor(android.R.attr.colorBackground));
    setContentView(scroll);

    // Pads by system bars and keyboard together so fields and buttons stay visible while typing,
    // and consumes the insets so children do not pad again.
    ViewCompat.setOnApplyWindowInsetsListener(scroll, (v, wi) -> {
      final Insets sys = wi.getInsets(WindowInsetsCompat.Type.systemBars()
                                    | WindowInsetsCompat.Type.ime());
      v.setPadding(sys.left, sys.top, sys.right, sys.bottom);
      return WindowInsetsCompat.CONSUMED;
    });

    readIntent(getIntent());
    // The saved link is only a fallback when the intent yields none.
    if (mPendingLink == null && savedInstanceState != null)
      mPendingLink = savedInstanceState.getString(EXTRA_LINK);
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Keeps a link not yet used across recreation; null is stored when there is none.
    outState.putString(EXTRA_LINK, mPendingLink);
  }

  @Override
  public void onNewIntent(@NonNull Intent intent)
  {
    super.onNewIntent(intent);
    readIntent(intent);
    // No state event follows a new intent, so the screen is redrawn here to show the new link.
    rebuild(ShareDriveController.getState());
  }

  /**
   * Takes the link from the extra, else from the data URI, and keeps it only if it is a recognised
   * share link; otherwise mPendingLink keeps its old value. Removing the extra stops the same
   * intent handing over the link twice.
   */
  private void readIntent(@Nullable Intent intent)
  {
    if (intent == null)
      return;
    String link = intent.getStringExtra(EXTRA_LINK);
    final Uri data = intent.getData();
    if (link == null && data != null)
      link = data.toString();
    if (link != null && ShareDriveLinks.isShareLink(link))
    {
      intent.removeExtra(EXTRA_LINK);
      mPendingLink = link;
    }
  }

  @NonNull
  public static String knownName()
  {
    String name = Convoy.nativeGetDisplayName();
    if (name.isEmpty())
      name = ShareDrive.nativeGetShareName();
    return name;
  }

  public final void watch(@NonNull String link, @NonNull String name)
  {
    // Cleared before the engine call, so the ask-name section goes away even when the engine
    // rejects the link and a toast is shown.
    mPendingLink = null;
    if (!ShareDrive.nativeWatch(link, name))
      Toast.makeText(this, R.string.share_drive_bad_link, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Adding the listener delivers the current state at once, so each resume redraws the screen.
    ShareDriveController.get().addListener(this);
  }

  @Override
  public void onPause()
  {
    ShareDriveController.get().removeListener(this);
    super.onPause();
  }

  @Override
  public void onShareDriveChanged(@NonNull JSONObject state, @Nullable JSONObject event)
  {
    // Only "changed" events are throttled; a null event or any other type redraws at once.
    // Example: last rebuild at 10000 ms and a "changed" event at 10300 schedules one rebuild 700
    // ms later; further changed events before it runs are dropped because mRebuildPending is set,
    // and the delayed rebuild reads fresh state rather than the dropped event's state.
    final long now = System.currentTimeMillis();
    final boolean locationChanged =
        event != null && "changed".equals(event.optString("type"));
    // Frequent "changed" events rebuild the screen at most once a second
    if (locationChanged && now - mLastRebuildMs < 1000)
    {
      if (mRebuildPending || mContent == null)
        return;
      mRebuildPending = true;
      mContent.postDelayed(() -> {
        mRebuildPending = false;
        mLastRebuildMs = System.currentTimeMillis();
        rebuild(ShareDriveController.getState());
      }, 1000 - (now - mLastRebuildMs));
      return;
    }
    mLastRebuildMs = now;
    rebuild(state);
  }

  private void rebuild(@NonNull JSONObject state)
  {
    // Ignores states that arrive before onSafeCreate has built the column.
    if (mContent == null)
      return;
    // Typed text is carried into the new name field; the field reference is reset so a screen
    // without a field leaves it null.
    final String name = mNameField == null ? "" : mNameField.getText().toString();
    mNameField = null;
    mContent.removeAllViews();

    // The goose goes first, so it always sits above every section.
    goose();

    final JSONObject sharing = state.optJSONObject("sharing");
    final JSONObject watching = state.optJSONObject("watching");

    // Watching sections
    final String watchPhase = (watching == null) ? "none"
                                                 : watching.optString("phase", "none");
    // A pending link outranks every watch phase; "ended" still shows the ended notice together
    // with the start form below.
    if (mPendingLink != null)
      buildAskName(name);
    else if (state.optBoolean("starting_watch") || "waiting".equals(watchPhase))
      buildConnecting(watching);
    else if ("watching".equals(watchPhase) && watching != null)
      buildWatching(watching);
    else if ("ended".equals(watchPhase) && watching != null)
      buildWatchEnded(watching);

    // Sharing sections
    if (state.optBoolean("starting_share"))
    {
      title(getString(R.string.share_drive_title));
      body(getString(R.string.share_drive_starting));
    }
    else if (sharing != null && sharing.optBoolean("active"))
      buildSharing(sharing);
    else if (mPendingLink == null && !"watching".equals(watchPhase)
             && !"waiting".equals(watchPhase))
      buildStart(name);
  }

  /**
   * Start form: name, a row of duration buttons and the start button.
   */
  public final void buildStart(@NonNull String name)
  {
    title(getString(R.string.share_drive_title));
    body(getString(R.string.share_drive_intro));
    // An empty carried-over name is replaced by the known name, so clearing the field and
    // triggering a redraw refills it.
    final String seed = name.isEmpty() ? knownName() : name;
    mNameField = field(getString(R.string.share_drive_your_name), seed,
                       InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    section(getString(R.string.share_drive_ends));
    small(getString(R.string.share_drive_ends_note));
    final LinearLayout d = row();
    for (final int h : DURATIONS_H)
    {
      // The chosen duration is marked with a check mark; a tap stores it and redraws, keeping
      // typed text through rebuild.
      rowButton(d, (h == mDurationH ? "\u2713 " : "")
                       + getString(R.string.share_drive_hours, h), b -> {
        mDurationH = h;
        rebuild(ShareDriveController.getState());
      });
    }
    small(getString(R.string.share_drive_link_note));
    button(getString(R.string.share_drive_start), b -> {
      final String n = mNameField == null ? ""
                                          : mNameField.getText().toString().trim();
      if (n.isEmpty())
      {
        Toast.makeText(this, R.string.share_drive_need_name, Toast.LENGTH_SHORT).show();
        return;
      }
      // Example: 4 hours is passed as 14400 seconds; the cast to long happens before the multiply.
      // The failure toast fills its format with an empty error text.
      if (!ShareDrive.nativeStartSharing(n, (long) mDurationH * 3600L))
        Toast.makeText(this, getString(R.string.share_drive_start_failed, ""),
                       Toast.LENGTH_SHORT).show();
    });
  }

  /**
   * Shown while sharing is active: end time, link actions, viewer list and stop button.
   */
  public final void buildSharing(@NonNull JSONObject sharing)
  {
    title(getString(R.string.share_drive_sharing));
    body(getString(R.string.share_drive_until,
                   time(sharing.optLong("expires"))));

    final String webLink = sharing.optString("web_link");
    // The web link is preferred; a missing or empty one falls back to the plain link.
    final String link = webLink.isEmpty() ? sharing.optString("link") : webLink;
    section(getString(R.string.share_drive_link));
    small(getString(R.string.share_drive_link_note));
    final LinearLayout row = row();
    rowButton(row, getString(R.string.share), b -> startActivity(
        Intent.createChooser(
            new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT,
                          getString(R.string.share_drive_share_text, link)),
            getString(R.string.share_drive_link))));
    rowButton(row, getString(R.string.share_drive_copy), b -> {
      final ClipboardManager cm =
          (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
      if (cm != null)
        cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.share_drive_link), link));
      Toast.makeText(this, R.string.share_drive_copied, Toast.LENGTH_SHORT).show();
    });
    rowButton(row, getString(R.string.share_drive_new_link),
              b -> ShareDrive.nativeNewLink());

    final JSONArray viewers = sharing.optJSONArray("viewers");
    final int count = viewers == null ? 0 : viewers.length();
    // The heading counts every array entry, including entries skipped below because they are not
    // objects.
    section(getString(R.string.share_drive_watching_count, count));
    if (count == 0)
      small(getString(R.string.share_drive_nobody_yet));
    for (int i = 0; i < count; i++)
    {
      final JSONObject v = viewers.optJSONObject(i);
      if (v == null)
        continue;
      final String nodeId = v.optString("node_id");
      final LinearLayout r = row();
      rowText(r, v.optString("name"));
      // Each remove button captures its own viewer's node id.
      rowButton(r, getString(R.string.share_drive_remove),
                b -> ShareDrive.nativeRemoveViewer(nodeId));
    }

    button(getString(R.string.share_drive_stop), b -> ShareDrive.nativeStopSharing());
  }

  /**
   * Asks the watcher for a name before the pending link is handed to the engine.
   */
  public final void buildAskName(@NonNull String name)
  {
    title(getString(R.string.share_drive_watch_title));
    body(getString(R.string.share_drive_watch_intro));
    mNameField = field(getString(R.string.share_drive_your_name),
                        name.isEmpty() ? knownName() : name, InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    button(getString(R.string.share_drive_watch), b -> {
      final String n = mNameField == null ? ""
                                           : mNameField.getText().toString().trim();
      final String link = mPendingLink;
      // An empty name or a link already used makes the button do nothing, without a message.
      if (n.isEmpty() || link == null)
        return;
      watch(link, n);
      // Redraws at once because watch() cleared mPendingLink.
      rebuild(ShareDriveController.getState());
    });
  }

  /**
   * Watching may be null while starting_watch is set, so the sharer name falls back to empty and a
   * generic connecting text.
   */
  public final void buildConnecting(@Nullable JSONObject watching)
  {
    title(getString(R.string.share_drive_watch_title));
    final String name = watching == null ? "" : watching.optString("sharer_name");
    body(name.isEmpty()
             ? getString(R.string.share_drive_connecting)
             : getString(R.string.share_drive_connecting_to, name));
    button(getString(R.string.cancel), b -> ShareDrive.nativeStopWatching());
  }

  public final void buildWatching(@NonNull JSONObject watching)
  {
    final String name = watching.optString("sharer_name");
    title(getString(R.string.share_drive_watching_title, name));
    final JSONObject dest = watching.optJSONObject("destination");
    // A missing or JSON-null eta_min means no ETA; the body then picks destination with ETA,
    // destination only, ETA only, or no line at all.
    final boolean noEta = watching.isNull("eta_min");
    if (dest != null && !noEta)
      body(getString(R.string.share_drive_eta_to, watching.optInt("eta_min"),
                     dest.optString("name")));
    else if (dest != null)
      body(getString(R.string.share_drive_heading_to, dest.optString("name")));
    else if (!noEta)
      body(getString(R.string.share_drive_eta, watching.optInt("eta_min")));
    // Stale positions use the "last seen" wording, fresh ones "updated"; both are formatted with
    // the age in seconds.
    if (watching.optBoolean("has_position"))
      small(getString(watching.optBoolean("stale") ? R.string.share_drive_last_seen
                                                    : R.string.share_drive_updated,
                      watching.optLong("age_s")));
    else
      small(getString(R.string.share_drive_no_position_yet));
    small(getString(R.string.share_drive_until,
                    time(watching.optLong("expires"))));
    if (watching.optBoolean("has_position"))
    {
      // Coordinates are captured at build time, so the button shows the position as of this
      // redraw.
      final double lat = watching.optDouble("lat");
      final double lon = watching.optDouble("lon");
      button(getString(R.string.share_drive_show_on_map),
             b -> showOnMap(lat, lon));
    }
    button(getString(R.string.share_drive_stop_watching),
           b -> ShareDrive.nativeStopWatching());
  }

  public final void buildWatchEnded(@NonNull JSONObject watching)
  {
    // The ended reason code is turned into readable text by ShareDriveController.reason.
    title(getString(R.string.share_drive_watch_title));
    body(getString(R.string.share_drive_watch_ended,
                   watching.optString("sharer_name"),
                   ShareDriveController.reason(this, watching.optString("ended_reason"))));
  }

  /**
   * Zooms the map to the point at zoom 15 first, then brings the existing map activity to the
   * front instead of stacking a new one, and closes this screen.
   */
  public final void showOnMap(double lat, double lon)
  {
    Framework.nativeZoomToPoint(lat, lon, 15, true);
    startActivity(new Intent(this, MwmActivity.class)
                      .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    finish();
  }

  @NonNull
  public final String time(long unixSeconds)
  {
    // Zero or negative, including a missing field since optLong defaults to 0, gives an empty
    // string.
    if (unixSeconds <= 0)
      return "";
    // Example: 3600 becomes 3,600,000 ms and is shown in the device's 12- or 24-hour format.
    final java.text.DateFormat fmt = DateFormat.getTimeFormat(this);
    return fmt.format(new Date(unixSeconds * 1000L));
  }

  /**
   * Converts density-independent pixels to whole pixels for the current screen.
   */
  private int dp(int value)
  {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                                                 getResources().getDisplayMetrics()));
  }

  private int resolveColor(int attr)
  {
    final TypedValue tv = new TypedValue();
    getTheme().resolveAttribute(attr, tv, true);
    // A theme attribute holding a colour directly is used as is; otherwise it is treated as a
    // reference to a colour resource and loaded.
    if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT)
      return tv.data;
    return ContextCompat.getColor(this, tv.resourceId);
  }

  public final void goose()
  {
    final ImageView goose = new ImageView(this);
    goose.setImageResource(R.drawable.ic_goose);
    // Decorative, so accessibility services skip it.
    goose.setContentDescription(null);
    final LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(dp(72), dp(72));
    lp.gravity = Gravity.CENTER_HORIZONTAL;
    mContent.addView(goose, lp);
  }

  private void title(@NonNull String text)
  {
    final TextView v = new TextView(this);
    v.setText(text);
    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
    v.setTypeface(Typeface.DEFAULT_BOLD);
    v.setTextColor(resolveColor(android.R.attr.textColorPrimary));
    mContent.addView(v);
  }

  private void section(@NonNull String text)
  {
    final TextView v = new TextView(this);
    v.setText(text);
    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    v.setTypeface(Typeface.DEFAULT_BOLD);
    v.setTextColor(resolveColor(android.R.attr.textColorPrimary));
    v.setPadding(0, dp(20), 0, dp(4));
    mContent.addView(v);
  }

  private void body(@NonNull String text)
  {
    final TextView v = new TextView(this);
    v.setText(text);
    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    v.setTextColor(resolveColor(android.R.attr.textColorPrimary));
    v.setPadding(0, dp(4), 0, dp(4));
    mContent.addView(v);
  }

  private void small(@NonNull String text)
  {
    final TextView v = new TextView(this);
    v.setText(text);
    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    v.setTextColor(resolveColor(android.R.attr.textColorSecondary));
    mContent.addView(v);
  }

  /**
   * The extra flags are added to the plain-text input class.
   */
  private EditText field(@NonNull String hint, @NonNull String prefill, int inputType)
  {
    final EditText e = new EditText(this);
    e.setHint(hint);
    e.setText(prefill);
    e.setSingleLine(true);
    e.setInputType(InputType.TYPE_CLASS_TEXT | inputType);
    mContent.addView(e, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                       LinearLayout.LayoutParams.WRAP_CONTENT));
    return e;
  }

  private MaterialButton button(@NonNull String text, View.OnClickListener listener)
  {
    final MaterialButton b = new MaterialButton(this);
    b.setText(text);
    b.setAllCaps(false);
    b.setOnClickListener(listener);
    b.setMinHeight(dp(56));
    mContent.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                       LinearLayout.LayoutParams.WRAP_CONTENT));
    return b;
  }

  /**
   * Horizontal row appended to the column; callers fill it with rowText and rowButton.
   */
  private LinearLayout row()
  {
    final LinearLayout r = new LinearLayout(this);
    r.setOrientation(LinearLayout.HORIZONTAL);
    r.setGravity(Gravity.CENTER_VERTICAL);
    mContent.addView(r, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                       LinearLayout.LayoutParams.WRAP_CONTENT));
    return r;
  }

  public final void rowText(@NonNull LinearLayout row, @NonNull String text)
  {
    final TextView v = new TextView(this);
    v.setText(text);
    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    v.setTextColor(resolveColor(android.R.attr.textColorPrimary));
    // Weight 1 with zero width splits the row evenly with the buttons next to it.
    row.addView(v, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
  }

  /**
   * Buttons in a row share its width equally, each with a small start margin.
   */
  private void rowButton(@NonNull LinearLayout row, @NonNull String text,
                         View.OnClickListener listener)
  {
    final MaterialButton b = new MaterialButton(this);
    b.setText(text);
    b.setAllCaps(false);
    b.setMinHeight(dp(48));
    b.setOnClickListener(listener);
    final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    lp.setMarginStart(dp(4));
    row.addView(b, lp);
  }
}
