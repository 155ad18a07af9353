/*
 * Builds the whole gaggle screen in code from the JSON state that ConvoyController supplies, and
 * rebuilds every view from scratch whenever that state changes. onResume registers the screen as a
 * listener and starts a card-map request that repeats every 10 s; onPause undoes both and
 * withdraws any NFC invite offer. rebuild chooses one of three layouts from "state": "active",
 * "pending"/"starting", or anything else, which shows the saved-offline and idle page. Text typed
 * into fields survives a rebuild through the field references and mDraft, and user actions go to
 * Convoy native calls. The talk button splits a press between its touch listener and
 * dispatchTouchEvent, and the two share the mTalk* fields.
 */
package app.quadetix.convoy;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.base.BaseMwmFragmentActivity;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bike.BikeMode;
import app.quadetix.sdk.convoy.Convoy;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.util.UiUtils;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import io.nayuki.qrcodegen.QrCode;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The gaggle screen: create or join a gaggle, and while in one show its
 * members, messages, talk button, stops and invite. The whole page is
 * rebuilt from the controller's state whenever that state changes.
 */
public class ConvoyActivity extends BaseMwmFragmentActivity implements ConvoyController.StateListener
{
  /**
   * Handles the result from ConvoyScanActivity, acting only on RESULT_OK with a link under
   * EXTRA_INVITE_URL. Redrawing with mJoinLink set lets the idle page offer the one-tap join
   * button. With a saved display name and an idle state, it then joins at once. Clearing mJoinLink
   * before nativeJoin keeps the page from offering the same link again.
   */
  private final ActivityResultLauncher<Intent> mScan =
      registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // The result intent can be null, for example when the scan is cancelled, so the link is
        // read only when an intent is present.
        final String url = result.getData() == null ? null : result.getData().getStringExtra(EXTRA_INVITE_URL);
        if (result.getResultCode() == RESULT_OK && url != null)
        {
          mJoinLink = url;
          rebuild(ConvoyController.getState());
          // Without a name the link stays in the field for the user to join by hand.
          final String name = Convoy.nativeGetDisplayName().trim();
          // Only the "idle" state joins directly; an active, pending or starting gaggle leaves the
          // link in place.
          if (!name.isEmpty() && "idle".equals(ConvoyController.getState().optString("state", "idle")))
          {
            mJoinLink = null;
            Convoy.nativeJoin(url, name);
            // The native join does not redraw this screen by itself, so listeners, including this
            // one, are told to read the new state.
            ConvoyController.get().notifyListeners();
          }
        }
      });

  /**
   * Runs after a camera permission request from the scan button; a grant opens the same scanner
   * the button opens when permission is already held.
   */
  private final ActivityResultLauncher<String> mCameraPermission =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        if (granted)
          mScan.launch(new Intent(this, ConvoyScanActivity.class));
        else
          Toast.makeText(this, R.string.convoy_camera_denied, Toast.LENGTH_LONG).show();
      });

  /**
   * Used whenever toggleTalk returns false (from pressTalk, toggleTalk and the ask_mic extra); a
   * grant retries the toggle once.
   */
  private final ActivityResultLauncher<String> mMicPermission =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        if (granted)
          ConvoyController.get().toggleTalk(this);
        else
          Toast.makeText(this, R.string.convoy_mic_denied, Toast.LENGTH_LONG).show();
      });

  // Bluetooth permissions are asked at most once per screen, and only while
  // a gaggle is active.
  private boolean mAskedBluetooth;

  /**
   * The per-permission results are ignored and hasPermissions is checked again, so a partial grant
   * does not start the mesh.
   */
  private final ActivityResultLauncher<String[]> mBluetoothPermission =
      registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), results -> {
        if (GaggleMesh.hasPermissions(this))
          GaggleMesh.start(this);
      });

  /**
   * Called from onResume and after each state change that rebuilds the page. The flag is set
   * before the request is launched, so a burst of state events cannot stack several dialogs. It
   * resets only when a new activity instance is created.
   */
  private void maybeAskBluetooth()
  {
    if (mAskedBluetooth || !Convoy.nativeIsActive() || !GaggleMesh.isEnabled(this)
        || GaggleMesh.hasPermissions(this))
      return;
    mAskedBluetooth = true;
    mBluetoothPermission.launch(GaggleMesh.permissions());
  }

  /**
   * The single vertical container that rebuild empties and refills. It is null before
   * onSafeCreate, and rebuild and askCardMap return early while it is null.
   */
  private LinearLayout mContent;
  /**
   * These references point at the EditTexts of the current page only. rebuild reads them and then
   * nulls them, and fields that the new layout does not build stay null, so text() falls back to
   * saved values.
   */
  private EditText mNameField;
  private EditText mConvoyNameField;
  private EditText mLinkField;
  private EditText mRelayField;
  private EditText mDraftField;
  /**
   * An invite link waiting to be joined. readIntent or a scan sets it; it is cleared when a join
   * starts or when a gaggle is already active.
   */
  private String mJoinLink;
  // Null until the user has touched the toggle; then it overrides the default
  // (shown while the gaggle has at most one member).
  private Boolean mShowInvite;
  /**
   * Expanded settings view; for the host it also unlocks the reorder and regroup buttons on each
   * stop.
   */
  private boolean mShowMore;
  private boolean mShowPhrases;
  /**
   * A place handed over by the intent. mPlaceTitle being null means there is no place, and it is
   * reset after the place is added or suggested.
   */
  private double mPlaceLat;
  private double mPlaceLon;
  private String mPlaceTitle;
  /**
   * The message draft, kept in step by the field's TextWatcher, so it outlives the EditText that
   * every rebuild recreates.
   */
  private String mDraft = "";

  private final Handler mHandler = new Handler(Looper.getMainLooper());
  /**
   * Reposts itself every 10 s once started. onResume starts it and onPause removes it, and
   * askCardMap does nothing unless the gaggle is active.
   */
  private final Runnable mAskCardMap = new Runnable()
  {
    @Override public void run()
    {
      askCardMap();
      mHandler.postDelayed(this, 10000);
    }
  };
  // State of a press on the talk button, resolved on release in dispatchTouchEvent.
  private long mTalkPressedAt;
  /**
   * mTalkPressedAt is 0 when no press is in progress, otherwise it holds the uptime in ms of the
   * press; the other fields record whether talking was on at the press and the raw press position.
   */
  private boolean mTalkWasTalking;
  private float mTalkDownX;
  private float mTalkDownY;

  /** @param inviteOrWeb optional; pre-fills the join field (from a scan or an opened link). */
  public static void start(Context context, String inviteOrWeb)
  {
    final Intent intent = new Intent(context, ConvoyActivity.class);
    if (inviteOrWeb != null)
      intent.putExtra(EXTRA_INVITE_URL, inviteOrWeb);
    context.startActivity(intent);
  }

  /**
   * The same key is used to start this screen and to carry the link back in ConvoyScanActivity's
   * result, which mScan reads.
   */
  public static final String EXTRA_INVITE_URL = "invite_url";

  private static final String KEY_INTRO_SEEN = "rg_gaggle_intro_seen";

  private void showIntroOnce()
  {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Not shown while navigating.
    if (prefs.getBoolean(KEY_INTRO_SEEN, false) || RoutingController.get().isNavigating())
      return;
    // The flag is written only from the OK button, so a dialog dismissed by back or an outside tap
    // appears again on the next create.
    new MaterialAlertDialogBuilder(this)
        .setTitle(R.string.gaggle_intro_title)
        .setMessage(R.string.gaggle_intro_text)
        .setPositiveButton(R.string.gaggle_intro_ok,
            (dialog, which) -> prefs.edit().putBoolean(KEY_INTRO_SEEN, true).apply())
        .show();
  }

  /**
   * The controller is initialised first because readIntent, run last, reads
   * ConvoyController.getState().
   */
  @Override
  protected void onSafeCreate(@Nullable Bundle savedInstanceState)
  {
    super.onSafeCreate(savedInstanceState);
    ConvoyController.get().init(this);
    showIntroOnce();

    // The scroll view holds mContent; the insets listener below pads the scroll view rather than
    // the content.
    final ScrollView scroll = new ScrollView(this);
    mContent = new LinearLayout(this);
    mContent.setOrientation(LinearLayout.VERTICAL);
    final int pad = dp(16);
    mContent.setPadding(pad, pad, pad, pad);
    scroll.addView(mContent);
    scroll.setBackgroundColor(resolveColor(android.R.attr.colorBackground));
    setContentView(scroll);

    // Status bar icons follow the page background.
    final int bg = resolveColor(android.R.attr.colorBackground);
    // Luminance above 0.5 counts as a light background and selects dark status-bar icons; a white
    // background has luminance 1.0 and gives a light status bar.
    boolean light = ColorUtils.calculateLuminance(bg) > 0.5;
    UiUtils.setLightStatusBar(this, light);

    // IME insets are included, so the keyboard raises the bottom padding and the message field can
    // scroll above it. Returning CONSUMED stops child views from applying the same insets again.
    ViewCompat.setOnApplyWindowInsetsListener(scroll, (v, insets) -> {
      final Insets bars = insets.getInsets(
          WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
      v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return WindowInsetsCompat.CONSUMED;
    });

    readIntent(getIntent());
  }

  /**
   * The link field's text is set directly because rebuild prefers an existing field's text over
   * mJoinLink. Without this line, a new invite would not replace what the field already shows.
   */
  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    readIntent(intent);
    if (mLinkField != null && mJoinLink != null)
      mLinkField.setText(mJoinLink);
    rebuild(ConvoyController.getState());
  }

  /**
   * When the intent carries both a data URI and the extra, the extra wins because it is assigned
   * second. A data URI is taken only if ConvoyLinks accepts it as an invite link.
   */
  private void readIntent(@Nullable Intent intent)
  {
    if (intent == null)
      return;
    final Uri data = intent.getData();
    if (data != null && ConvoyLinks.isInviteLink(data.toString()))
      mJoinLink = data.toString();
    final String extra = intent.getStringExtra(EXTRA_INVITE_URL);
    if (extra != null)
    {
      mJoinLink = extra;
    }
    // Already in a gaggle: an invite never replaces the live one.
    if (mJoinLink != null && "active"
        .equals(ConvoyController.getState().optString("state", "idle")))
    {
      // Only "active" drops the link; while the state is pending or starting, the link is kept.
      Toast.makeText(this, R.string.convoy_invite_in_gaggle, Toast.LENGTH_LONG).show();
      mJoinLink = null;
    }
    // Asked once; the extra is removed so a recreated screen does not ask again.
    if (intent.getBooleanExtra("ask_mic", false))
    {
      intent.removeExtra("ask_mic");
      mMicPermission.launch(Manifest.permission.RECORD_AUDIO);
    }
    // A place handed over to be added to (or suggested for) the gaggle route.
    if (intent.hasExtra("place_lat"))
    {
      // Presence is tested on place_lat only. If place_title is missing, mPlaceTitle stays null
      // and buildStops offers no place button; lat and lon default to 0 when absent.
      mPlaceTitle = intent.getStringExtra("place_title");
      mPlaceLat = intent.getDoubleExtra("place_lat", 0);
      mPlaceLon = intent.getDoubleExtra("place_lon", 0);
    }
  }

  @Override protected void onResume()
  {
    super.onResume();
    // The listener is added before the card-map runnable is posted, and that runnable first runs
    // on a later loop iteration.
    ConvoyController.get().addListener(this);
    mHandler.post(mAskCardMap);
    maybeAskBluetooth();
  }

  @Override protected void onPause()
  {
    // The steps run in reverse of onResume. stopNfc also releases the NFC preferred-service
    // setting, which Android ties to the foreground activity.
    mHandler.removeCallbacks(mAskCardMap);
    ConvoyController.get().removeListener(this);
    stopNfc();
    super.onPause();
  }

  /**
   * s is the full state; event, which may be null, names what changed. A null event always leads
   * to a rebuild.
   */
  @Override public void onConvoyChanged(JSONObject s, @Nullable JSONObject event)
  {
    // A new map for the card updates the card only; the page is rebuilt just
    // when the number of dots changes, since that changes the layout.
    if (event != null && "gaggle_map".equals(event.optString("type")))
    {
      // The dot count is taken before both setMembers and setMap, so the comparison catches a
      // change from either one.
      final int before = cardMap().dotCount();
      final JSONArray members = s.optJSONArray("members");
      if (members != null)
        cardMap().setMembers(members);
      cardMap().setMap(event);
      if (before == cardMap().dotCount())
        return;
      // A focused draft field blocks the rebuild even when the dot count changed, because
      // rebuilding destroys the EditText along with its focus and keyboard.
      if (mDraftField != null && mDraftField.hasFocus())
        return;
      rebuild(s);
      return;
    }
    // Position and gap updates rebuild the page at most once per 1.5 s.
    if (event != null && ("position".equals(event.optString("type"))
        || "gaps".equals(event.optString("type"))))
    {
      final long now = System.currentTimeMillis();
      // The first such event always passes because the timestamp starts at 0. For example, events
      // at 0 s, 1.0 s and 1.6 s rebuild at 0 s and 1.6 s and drop the one at 1.0 s. A dropped
      // event is not replayed; the page waits for the next event.
      if (now - mLastPositionRebuildMs < 1500)
        return;
      mLastPositionRebuildMs = now;
    }
    // While the message field has focus, only these events rebuild the page.
    if (mDraftField != null && mDraftField.hasFocus() && event != null)
    {
      // The throttle timestamp above is already updated, so a position event let through by the
      // throttle can still be dropped here while typing.
      switch (event.optString("type"))
      {
        case "message", "ended", "started", "local_wipe" -> {}
        default -> { return; }
      }
    }
    rebuild(s);
    // Asked after the rebuild, so the state change that makes a gaggle active is the moment the
    // Bluetooth request can first appear.
    maybeAskBluetooth();
  }

  /**
   * Wall-clock ms of the last position or gaps rebuild; 0 until the first one.
   */
  private long mLastPositionRebuildMs;

  private void rebuild(JSONObject s)
  {
    if (mContent == null)
      return;
    // Typed values survive the rebuild.
    final String name = text(mNameField, Convoy.nativeGetDisplayName());
    final String convoyName = text(mConvoyNameField, "");
    final String link = text(mLinkField, mJoinLink != null ? mJoinLink : "");
    final String relay = text(mRelayField, Convoy.nativeGetRelayUrl());
    mRelayField = null;
    mLinkField = null;
    mConvoyNameField = null;
    mNameField = null;
    mDraftField = null;
    mContent.removeAllViews();
    // The goose header always comes first on every layout.
    goose(s.optBoolean("bluetooth_live"));
    // Leaving the active state forgets the membership, so the first active build after rejoining
    // counts no one as a newcomer.
    if (!"active".equals(s.optString("state")))
      mVKnown = null;
    switch (s.optString("state", "idle"))
    {
      case "active" -> {
        // The card or header is added before buildActive, so it sits at the top of the page.
        vFormation(s);
        buildActive(s);
      }
      case "pending", "starting" -> {
        final String stage = s.optString("join_stage");
        title(getString(R.string.convoy_title));
        if ("request_sent".equals(stage))
          body(getString(R.string.convoy_join_request_sent));
        else if ("connecting".equals(stage))
          body(getString(R.string.convoy_join_connecting));
        else
          body(getString("pending".equals(s.optString("state"))
              ? R.string.convoy_waiting_approval : R.string.convoy_connecting));
        // Cancel uses the same native call as ending or leaving a live gaggle.
        button(getString(R.string.cancel), v -> Convoy.nativeEndOrLeave());
        // Shown to joiners only; copyDebugButton adds nothing when there is no debug text.
        if (!s.optBoolean("is_host"))
          copyDebugButton();
      }
      default -> {
        // The click validates and saves the name field built further down by buildIdle, and
        // nativeJoin then reads the saved name.
        if (mJoinLink != null && ConvoyController.get().canRejoin())
        {
          section(getString(R.string.convoy_join));
          button(getString(R.string.convoy_join), v -> {
            if (!saveSettings())
              return;
            final String url = mJoinLink;
            mJoinLink = null;
            Convoy.nativeJoin(url, Convoy.nativeGetDisplayName());
            ConvoyController.get().notifyListeners();
          });
        }
        // buildOffline adds nothing unless a saved gaggle has an id, so the idle controls follow
        // it directly in that case.
        buildOffline(s);
        buildIdle(name, convoyName, link, relay);
      }
    }
  }

  /** Node ids seen on the last build, to spot newcomers and membership changes. */
  private Set mVKnown;

  /**
   * Example: previous {a,b}, current {a,b,c}. The newcomers are {c}, and because the sets differ a
   * card map is requested. Members without node_id all map to "" and count as one id.
   */
  private void vFormation(JSONObject s)
  {
    final JSONArray members = s.optJSONArray("members");
    // With no members, nothing is drawn and mVKnown keeps its previous value.
    if (members == null || members.length() == 0)
      return;
    final Set ids = new HashSet<>();
    for (int i = 0; i < members.length(); ++i)
    {
      final JSONObject m = members.optJSONObject(i);
      if (m != null)
        ids.add(m.optString("node_id"));
    }
    // Members not seen on the previous build; none on the first build.
    final Set newcomers = new HashSet<>(ids);
    if (mVKnown == null)
      newcomers.clear();
    else
      newcomers.removeAll(mVKnown);
    // A new card map is requested only when the membership changed.
    if (!ids.equals(mVKnown))
      mHandler.post(this::askCardMap);
    mVKnown = ids;
    final GaggleMapCard card = cardMap();
    card.setMembers(members);
    // No dots to draw: show the header with the members' names instead.
    if (card.dotCount() == 0)
    {
      // The header receives the newcomers so it can mark them.
      mContent.addView(GaggleVHeader.build(this, members, newcomers));
      return;
    }
    // The card is reused across rebuilds, so detach it from the old page first.
    if (card.getParent() != null)
      ((ViewGroup) card.getParent()).removeView(card);
    // The 170 dp height must match the divisor in askCardMap, which derives the card's aspect
    // ratio from it.
    mContent.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(170)));
    final View waiting = card.waitingRow();
    if (waiting != null)
    {
      final LinearLayout.LayoutParams lp =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      lp.topMargin = dp(8);
      mContent.addView(waiting, lp);
    }
  }

  private GaggleMapCard mCardMap;

  /**
   * Created once and kept for the activity's lifetime, so its map and members survive rebuilds;
   * vFormation detaches it before re-adding it.
   */
  private GaggleMapCard cardMap()
  {
    if (mCardMap == null)
    {
      mCardMap = new GaggleMapCard(this);
      mCardMap.setContentDescription(getString(R.string.gaggle_map_card));
      // Tapping the card shows the members on the main map.
      mCardMap.setOnClickListener(v -> {
        // The screen closes only when the native call reports that it showed the members.
        if (Convoy.nativeShowMembersOnMap())
          finish();
      });
    }
    return mCardMap;
  }

  private void askCardMap()
  {
    if (mContent == null || !"active".equals(ConvoyController.getState().optString("state")))
      return;
    // Example at density 3: 1080 px wide minus 2×48 px padding gives 984 px; dp(170) is 510 px, so
    // the ratio is about 1.93.
    final int width = mContent.getWidth() - mContent.getPaddingLeft() - mContent.getPaddingRight();
    // Aspect ratio of the card: content width (or the screen width before layout) over its height.
    Convoy.nativeRequestCardMap(
        (double) (width <= 0 ? getResources().getDisplayMetrics().widthPixels : width) / dp(170));
  }

  private void buildMute(JSONObject s)
  {
    if (s.optBoolean("nobody_connected"))
      small(getString(R.string.gaggle_nobody_connected));
    // "muted" defaults to true, so a state without the key is shown as muted; the button asks for
    // the opposite of the current value.
    final boolean muted = s.optBoolean("muted", true);
    final LinearLayout row = row();
    rowText(row, getString(muted ? R.string.gaggle_muted_summary : R.string.gaggle_unmuted_summary));
    rowButton(row, getString(muted ? R.string.gaggle_mute_button_muted : R.string.gaggle_mute_button_on),
        v -> ConvoyController.get().setGaggleMuted(!muted));
  }

  // The last 30 messages, then the quick buttons two per row, then the
  // free text field with its send button. Without `live` only the quick
  // replies are offered besides the field.
  private void buildMessages(JSONObject s, boolean live)
  {
    section(getString(R.string.gaggle_messages_title));
    // Messages come from the saved local record, not from s, which is why the offline page can
    // show them too.
    final JSONObject local = ConvoyController.getLocal();
    final JSONArray msgs = local.optJSONArray("messages");
    if (msgs == null || msgs.length() == 0)
      small(getString(R.string.gaggle_no_messages));
    else
    {
      final DateFormat time = android.text.format.DateFormat.getTimeFormat(this);
      // Shows at most the last 30; with 45 messages the loop starts at index 15 and ends at 44.
      for (int i = Math.max(0, msgs.length() - 30); i < msgs.length(); ++i)
      {
        final JSONObject m = msgs.optJSONObject(i);
        if (m == null)
          continue;
        final boolean mine = m.optBoolean("mine");
        final StringBuilder line = new StringBuilder(
            mine ? getString(R.string.gaggle_message_you) : m.optString("name"));
        // "ms" is an epoch timestamp, formatted with the user's 12- or 24-hour time setting.
        line.append(" \u00b7 ").append(time.format(new Date(m.optLong("ms"))));
        // Own messages not yet sent are marked as waiting.
        if (mine && !m.optBoolean("sent", true))
          line.append(" \u00b7 ").append(getString(R.string.gaggle_message_waiting));
        small(line.toString());
        body(m.optString("text"));
      }
    }

    final List<String> labels = new ArrayList<>();
    final List<View.OnClickListener> taps = new ArrayList<>();
    // Quick replies from the state are offered whether or not the gaggle is live.
    final JSONArray chips = s.optJSONArray("quick_replies");
    for (int i = 0; chips != null && i < chips.length(); ++i)
    {
      final String chip = chips.optString(i);
      labels.add(chip);
      taps.add(v -> sendMessage(chip));
    }
    // On the bike the rider phrases (id, label pairs) replace the fixed taps.
    if (live && BikeMode.isOn())
    {
      final String[] phrases = BikeMode.riderPhrases();
      // Entries come in id, label pairs; each id must parse as an int, and an odd trailing entry
      // is skipped by the i + 1 bound.
      for (int i = 0; i + 1 < phrases.length; i += 2)
      {
        final int id = Integer.parseInt(phrases[i]);
        labels.add(phrases[i + 1]);
        taps.add(v -> tap(0, id));
      }
    }
    else if (live)
    {
      // The fixed taps send types 2 to 5 with parameter 0; phrase taps send type 0 with the phrase
      // id.
      labels.add(getString(R.string.convoy_tap_need_gas));
      taps.add(v -> tap(2, 0));
      labels.add(getString(R.string.convoy_tap_pull_over));
      taps.add(v -> tap(3, 0));
      labels.add(getString(R.string.convoy_tap_wait_for_me));
      taps.add(v -> tap(4, 0));
      labels.add(getString(R.string.convoy_tap_hazard));
      taps.add(v -> tap(5, 0));
    }
    // The phrase book ("id|label" entries), shown behind the toggle.
    if (live && mShowPhrases)
    {
      for (final String p : Convoy.nativeGetPhrases())
      {
        // The limit of 2 lets a label contain '|': "12|a|b" gives id 12 and label "a|b".
        final String[] parts = p.split("\\|", 2);
        final int id = Integer.parseInt(parts[0]);
        labels.add(parts[1]);
        taps.add(v -> tap(0, id));
      }
    }
    // A new row starts at every even index, so an odd count leaves the last button alone on its
    // row, where its weight lets it fill the full width.
    LinearLayout row = null;
    for (int i = 0; i < labels.size(); ++i)
    {
      if (i % 2 == 0)
        row = row();
      gridButton(row, labels.get(i), taps.get(i));
    }
    if (live)
      toggle(getString(mShowPhrases ? R.string.convoy_fewer_messages : R.string.convoy_more_messages),
          () -> mShowPhrases = !mShowPhrases);

    // "may_type" defaults to true; false disables both the field and the send button and shows a
    // note.
    final boolean mayType = s.optBoolean("may_type", true);
    final LinearLayout line = row();
    mDraftField = new EditText(this);
    mDraftField.setHint(getString(R.string.gaggle_message_hint));
    mDraftField.setText(mDraft);
    mDraftField.setSingleLine(true);
    mDraftField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    line.addView(mDraftField, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    // Caps the typed draft at 140 characters.
    mDraftField.setFilters(new android.text.InputFilter[]{
        new android.text.InputFilter.LengthFilter(140) });
    mDraftField.setEnabled(mayType);
    // The draft outlives rebuilds of the page.
    mDraftField.addTextChangedListener(new android.text.TextWatcher()
    {
      @Override public void onTextChanged(CharSequence cs, int a, int b, int c)
      { mDraft = cs.toString(); }

      @Override public void beforeTextChanged(CharSequence cs, int a, int b, int c) {}

      @Override public void afterTextChanged(android.text.Editable e) {}
    });
    final MaterialButton sendBtn = new MaterialButton(this);
    sendBtn.setText(R.string.gaggle_send);
    sendBtn.setAllCaps(false);
    sendBtn.setMinHeight(dp(48));
    // Whitespace-only drafts are ignored. On success mDraft is emptied, and the field shows the
    // empty draft the next time the page is rebuilt.
    sendBtn.setOnClickListener(v -> {
      final String text = mDraft.trim();
      if (!text.isEmpty())
        sendMessage(text);
    });
    final LinearLayout.LayoutParams slp =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    slp.setMarginStart(dp(8));
    line.addView(sendBtn, slp);
    sendBtn.setEnabled(mayType);
    if (!mayType)
      small(getString(R.string.gaggle_typing_disabled));
  }

  /**
   * Shared by quick replies and the send button; the draft is kept when the controller rejects the
   * text.
   */
  private void sendMessage(String text)
  {
    if (ConvoyController.get().sendText(text))
      mDraft = "";
    else
      Toast.makeText(this, R.string.gaggle_message_rejected, Toast.LENGTH_SHORT).show();
  }

  // The last saved gaggle while not connected: where everyone was and how
  // long ago, the saved messages, a rejoin button and a way to forget it.
  private void buildOffline(JSONObject s)
  {
    final JSONObject local = ConvoyController.getLocal();
    // No saved gaggle id means there is nothing offline to show.
    if (!local.has("id"))
      return;
    title(local.optString("name"));
    body(getString(R.string.gaggle_rejoin_hint));
    if (ConvoyController.get().canRejoin())
      button(getString(R.string.gaggle_rejoin), v -> ConvoyController.get().rejoin());

    section(getString(R.string.gaggle_offline_positions));
    final JSONArray members = local.optJSONArray("members");
    final long now = System.currentTimeMillis();
    for (int i = 0; members != null && i < members.length(); ++i)
    {
      final JSONObject m = members.optJSONObject(i);
      // Skips null entries and the user's own entry.
      if (m == null || m.optBoolean("me"))
        continue;
      // A member without "fix_ms" has never reported a position and gets the "none" age text.
      final String age = m.has("fix_ms")
          ? age(now - m.optLong("fix_ms")) : getString(R.string.gaggle_age_none);
      body(m.optString("name") + " \u00b7 " + age);
    }
    // With live false, only the state's quick replies and the text field are offered.
    buildMessages(s, false);

    button(getString(R.string.convoy_leave), v ->
        new MaterialAlertDialogBuilder(this)
            .setTitle(R.string.convoy_leave_confirm)
            .setPositiveButton(R.string.convoy_leave,
                (dialog, which) -> ConvoyController.get().forgetSaved())
            .setNegativeButton(android.R.string.cancel, null)
            .show());
  }

  /**
   * Whole minutes, with negative ages clamped to 0. Examples: 30 s gives "now", 45 min gives
   * minutes 45, and 200 min gives hours 3 through integer division.
   */
  private String age(long msAgo)
  {
    final long min = Math.max(0, msAgo) / 60000;
    if (min < 1)
      return getString(R.string.gaggle_age_now);
    if (min < 120)
      return getString(R.string.gaggle_age_min, (int) min);
    return getString(R.string.gaggle_age_hours, (int) (min / 60));
  }

  private void copyDebugButton()
  {
    if (Convoy.nativeGetJoinDebug().isEmpty())
      return;
    // The debug text is read again at click time, so the latest text is copied.
    button(getString(R.string.convoy_copy_debug), v -> {
      final ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      if (cm != null)
        cm.setPrimaryClip(ClipData.newPlainText("Roadgoose join", Convoy.nativeGetJoinDebug()));
      Toast.makeText(this, R.string.convoy_debug_copied, Toast.LENGTH_LONG).show();
    });
  }

  /**
   * The parameters carry the values typed on the page before this rebuild.
   */
  private void buildIdle(String name, String convoyName, String link, String relay)
  {
    title(getString(R.string.convoy_title));
    body(getString(R.string.convoy_intro));

    mNameField = field(getString(R.string.convoy_your_name), name, InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
    final MaterialSwitch darkRoad = new MaterialSwitch(this);
    darkRoad.setText(R.string.convoy_relay_only);
    darkRoad.setChecked(Convoy.nativeGetRelayOnly());
    // This switch writes immediately, unlike the name and relay, which are saved only by
    // saveSettings when an action runs.
    darkRoad.setOnCheckedChangeListener((b, enabled) -> Convoy.nativeSetRelayOnly(enabled));
    mContent.addView(darkRoad);
    small(getString(R.string.convoy_relay_only_note));

    section(getString(R.string.convoy_create));
    mConvoyNameField = field(getString(R.string.convoy_name_hint), convoyName,
        InputType.TYPE_CLASS_TEXT);
    button(getString(R.string.convoy_create), v -> {
      if (!saveSettings())
        return;
      // An empty gaggle name falls back to the user's name.
      final String chosen = text(mConvoyNameField, "").trim();
      Convoy.nativeCreate(chosen.isEmpty() ? Convoy.nativeGetDisplayName() : chosen,
          Convoy.nativeGetDisplayName());
      ConvoyController.get().notifyListeners();
    });
    small(getString(R.string.gaggle_purpose));

    section(getString(R.string.convoy_join));
    // An empty join field is pre-filled with an invite found on the clipboard.
    final String clip = link.isEmpty() ? clipboardInvite() : link;
    button(getString(R.string.convoy_scan), v -> {
      if (!saveSettings())
        return;
      // Settings are saved before the scanner opens, so the scan result can join straight away
      // with the saved name.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
          == PackageManager.PERMISSION_GRANTED)
        mScan.launch(new Intent(this, ConvoyScanActivity.class));
      else
        mCameraPermission.launch(Manifest.permission.CAMERA);
    });
    // A failed join says why: an expired invite or a general failure.
    final JSONObject join = ConvoyController.getState();
    if ("failed".equals(join.optString("join_stage")))
    {
      // A join_error that contains "expired" selects the expired-invite message; any other failure
      // gets the general one.
      body(getString(join.optString("join_error").contains("expired")
          ? R.string.convoy_invite_expired_member : R.string.convoy_join_failed));
      copyDebugButton();
    }
    mLinkField = field(getString(R.string.convoy_link_hint), clip, InputType.TYPE_TEXT_VARIATION_URI);
    button(getString(R.string.convoy_join), v -> {
      if (!saveSettings())
        return;
      // Pasted text may contain more than the link: take the link out of it.
      final String pasted = text(mLinkField, "").trim();
      // Example: pasted text with a link inside it yields just the link; text with no link is
      // checked as it stands and rejected unless it is itself an invite link.
      final String url = ConvoyLinks.find(pasted).isEmpty() ? pasted : ConvoyLinks.find(pasted);
      if (!ConvoyLinks.isInviteLink(url))
      {
        Toast.makeText(this, R.string.convoy_bad_link, Toast.LENGTH_SHORT).show();
        return;
      }
      mJoinLink = null;
      Convoy.nativeJoin(url, Convoy.nativeGetDisplayName());
      ConvoyController.get().notifyListeners();
    });

    section(getString(R.string.convoy_relay_url));
    small(relay.isEmpty() ? getString(R.string.convoy_relay_default)
        : getString(R.string.convoy_relay_custom_now, relay));
    // The hint is the placeholder relay URL from native code.
    mRelayField = field(Convoy.nativeGetPlaceholderRelayUrl(), relay, InputType.TYPE_TEXT_VARIATION_URI);
    // No custom relay: the field stays hidden until the user asks for it.
    if (relay.isEmpty())
    {
      mRelayField.setVisibility(View.GONE);
      final MaterialButton open = button(getString(R.string.convoy_relay_use_custom), null);
      // Reveals the relay field and hides this button until the next rebuild.
      open.setOnClickListener(v -> {
        mRelayField.setVisibility(View.VISIBLE);
        mRelayField.requestFocus();
        open.setVisibility(View.GONE);
      });
    }
  }

  private boolean saveSettings()
  {
    final String name = text(mNameField, "").trim();
    if (name.isEmpty() || name.length() > 32)
    {
      Toast.makeText(this, R.string.convoy_name_required, Toast.LENGTH_SHORT).show();
      return false;
    }
    final String relay = text(mRelayField, "").trim();
    if (!relay.isEmpty() && !relay.startsWith("https://"))
    {
      Toast.makeText(this, R.string.convoy_relay_https, Toast.LENGTH_SHORT).show();
      return false;
    }
    Convoy.nativeSetDisplayName(name);
    Convoy.nativeSetRelayUrl(relay);
    return true;
  }

  private void buildActive(JSONObject s)
  {
    // Order on the page: host join requests, invite, regroup, members, talk, mute, messages,
    // suggestions, stops, ETA board, more, end.
    final boolean host = s.optBoolean("is_host");
    title(s.optString("convoy_name"));

    // Join requests come first for the host.
    final JSONArray pending = s.optJSONArray("pending");
    if (host && pending != null && pending.length() > 0)
    {
      section(getString(R.string.convoy_join_requests));
      for (int i = 0; i < pending.length(); ++i)
      {
        final JSONObject p = pending.optJSONObject(i);
        final String node = p.optString("node_id");
        final LinearLayout row = row();
        rowText(row, getString(R.string.convoy_wants_to_join, p.optString("name")))
            .setTypeface(Typeface.DEFAULT_BOLD);
        // Each row's buttons capture that request's node_id.
        rowButton(row, getString(R.string.convoy_approve), v -> Convoy.nativeApprove(node));
        rowButton(row, getString(R.string.convoy_deny), v -> Convoy.nativeDeny(node));
      }
    }

    buildInviteTop(s, host);
    buildRegroup(s, host);
    buildMembers(s, host);

    // Who is talking, shown only when it is someone else.
    final String talker = s.optString("talker");
    // Whether this device is talking comes from the controller, not from the state JSON.
    final boolean self = ConvoyController.get().isTalking();
    if (!talker.isEmpty() && !self)
      body(getString(R.string.convoy_is_talking, s.optString("talker_name")));

    final MaterialButton talk = button(getString(self ? R.string.convoy_talk_stop : R.string.convoy_talk_start),
        v -> toggleTalk());
    // The press starts talking; the release is handled in dispatchTouchEvent.
    talk.setOnTouchListener((v, e) -> {
      if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
      {
        mTalkDownX = e.getRawX();
        mTalkDownY = e.getRawY();
        pressTalk();
      }
      return true;
    });
    talk.setMinHeight(dp(72));
    // Red while this device is talking.
    if (self)
      talk.setBackgroundColor(Color.rgb(0xE5, 0x39, 0x35));

    buildMute(s);

    buildMessages(s, true);
    buildSuggestions(s);
    buildStops(s);
    buildEtaBoard(s);

    // Less used settings live behind one toggle.
    toggle(getString(mShowMore ? R.string.convoy_less : R.string.convoy_more), () -> mShowMore = !mShowMore);
    if (mShowMore)
      buildMore(s, host);

    // An empty section title works as a spacer before the end or leave button.
    section("");
    button(getString(host ? R.string.convoy_end : R.string.convoy_leave), v ->
        new MaterialAlertDialogBuilder(this)
            .setTitle(host ? R.string.convoy_end_confirm : R.string.convoy_leave_confirm)
            .setPositiveButton(host ? R.string.convoy_end : R.string.convoy_leave,
                (dialog, which) -> Convoy.nativeEndOrLeave())
            .setNegativeButton(android.R.string.cancel, null)
            .show());
  }

  // One line per member: colour dot, name, role, gap, off-route and a
  // connection label when the member is not reachable.
  private void buildMembers(JSONObject s, boolean host)
  {
    // Gaps are indexed by node_id; a member with no gap entry gets no gap text.
    section(getString(R.string.convoy_members));
    final java.util.Map<String, JSONObject> gaps = new java.util.HashMap<>();
    final JSONArray ga = s.optJSONArray("gaps");
    for (int i = 0; ga != null && i < ga.length(); ++i)
      gaps.put(ga.optJSONObject(i).optString("node_id"), ga.optJSONObject(i));

    final JSONArray members = s.optJSONArray("members");
    for (int i = 0; members != null && i < members.length(); ++i)
    {
      final JSONObject m = members.optJSONObject(i);
      final boolean me = m.optBoolean("is_me");
      final LinearLayout row = row();

      final TextView swatch = new TextView(this);
      swatch.setText("\u25CF");
      // The colour is forced opaque: 0x3366CC becomes 0xFF3366CC.
      swatch.setTextColor(0xFF000000 | m.optInt("color"));
      swatch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
      swatch.setPadding(0, 0, dp(8), 0);
      row.addView(swatch);

      final StringBuilder line = new StringBuilder(m.optString("name"));
      if ("host".equals(m.optString("role")))
        line.append(" \u00b7 ").append(getString(R.string.convoy_host));
      if (me)
        line.append(" \u00b7 ").append(getString(R.string.convoy_you));
      else
      {
        // The gap line without its leading name part.
        final JSONObject g = gaps.get(m.optString("node_id"));
        final String conn = m.optString("conn");
        if (g != null)
        {
          final String gapLine = ConvoySuggestUi.gapLine(this, g);
          final int dot = gapLine.indexOf(" \u00b7 ");
          // Without a " · " separator, nothing from the gap line is appended.
          if (dot >= 0)
            line.append(gapLine.substring(dot));
        }
        if (m.optBoolean("off_route"))
          line.append(" \u00b7 ").append(getString(R.string.convoy_board_off_route));
        // Any conn other than "direct" or "relayed", including an empty one, is labelled;
        // connLabel maps all such values to the "none" text.
        if (!"direct".equals(conn) && !"relayed".equals(conn))
          line.append(" \u00b7 ").append(connLabel(conn));
      }
      rowText(row, line.toString());

      // The host can remove members that are not connected.
      final String conn = m.optString("conn");
      // Here the host can remove only members that are not connected; the expanded view offers
      // removal for every other member.
      if (host && !me && !"direct".equals(conn) && !"relayed".equals(conn))
      {
        final String node = m.optString("node_id");
        rowButton(row, getString(R.string.convoy_remove), v -> Convoy.nativeRemoveMember(node));
      }
    }
  }

  // The gaggle route: the numbered stops, per-stop actions, and ways to add
  // stops or follow the route.
  private void buildStops(JSONObject s)
  {
    final boolean host = s.optBoolean("is_host");
    String hostName = s.optString("host_name");
    section(getString(R.string.convoy_gaggle_route));
    small(host ? getString(R.string.convoy_route_you_note)
        : getString(R.string.convoy_route_host_note, hostName.isEmpty() ? getString(R.string.convoy_host) : hostName));

    final JSONArray stops = s.optJSONArray("stops");
    final int n = stops == null ? 0 : stops.length();
    for (int i = 0; i < n; ++i)
    {
      final JSONObject stop = stops.optJSONObject(i);
      final String id = stop.optString("id");
      final LinearLayout row = row();
      // Stops are numbered from 1 in array order.
      String name = (i + 1) + ". " + stop.optString("name");
      if (stop.optBoolean("regroup"))
        name += " \u00b7 " + getString(R.string.convoy_regroup);
      if (stop.optBoolean("reached"))
        name += " \u2713";
      final String crew = ConvoySuggestUi.join(stop.optJSONArray("yes_names"));
      if (!crew.isEmpty())
        name += " \u00b7 " + crew + " \u2713";
      final boolean skipped = stop.optBoolean("skipped");
      if (skipped)
        name += " (" + getString(R.string.convoy_skipping) + ")";
      rowText(row, name);
      // Members may skip an open stop; a skipped stop can be joined again.
      if (!stop.optBoolean("is_final") && !stop.optBoolean("reached") && (!host || skipped))
        rowButton(row, getString(skipped ? R.string.convoy_join_stop : R.string.convoy_skip_for_me),
            v -> Convoy.nativeSkipStop(id, !skipped));
      if (host)
      {
        // Reordering and the regroup flag only in the expanded view.
        if (mShowMore)
        {
          // The index is copied into a final local for the lambdas. The first stop gets no up
          // button and the last gets no down button.
          final int index = i;
          if (i > 0)
            rowButton(row, "\u2191", v -> Convoy.nativeMoveStop(id, index - 1));
          if (i + 1 < n)
            rowButton(row, "\u2193", v -> Convoy.nativeMoveStop(id, index + 1));
          final boolean regroup = stop.optBoolean("regroup");
          rowButton(row, regroup ? "\u2691" : "\u2690", v -> Convoy.nativeSetStopRegroup(id, !regroup));
        }
        rowButton(row, "\u2715", v -> Convoy.nativeRemoveStop(id));
      }
    }

    // A place handed over by the intent: the host adds it, a member suggests it.
    if (mPlaceTitle != null)
    {
      // An empty title falls back to a generic place label.
      final String place = mPlaceTitle.isEmpty() ? getString(R.string.convoy_selected_place) : mPlaceTitle;
      if (host)
        button(getString(R.string.convoy_add_to_route, place), v -> {
          // The host's stop title is cut to 48 code points, while a member's suggestion sends the
          // full title.
          Convoy.nativeAddStop(trim48(place), mPlaceLat, mPlaceLon, false);
          // Clearing the title hides this button the next time the page is rebuilt.
          mPlaceTitle = null;
        });
      else
        button(getString(R.string.convoy_suggest_place, place), v -> {
          Convoy.nativeSuggest(0, place, mPlaceLat, mPlaceLon);
          Toast.makeText(this, R.string.convoy_suggestion_sent, Toast.LENGTH_SHORT).show();
          mPlaceTitle = null;
        });
    }

    button(getString(R.string.convoy_stops_ahead_button), v -> StopsAheadActivity.start(this, 1));

    if (host)
    {
      final LinearLayout row = row();
      rowButton(row, getString(R.string.convoy_add_my_location), v -> addMyLocation());
      rowButton(row, getString(R.string.convoy_add_map_center), v -> {
        final double[] center = Framework.nativeGetScreenRectCenter();
        Convoy.nativeAddStop(getString(R.string.convoy_map_point), center[0], center[1], false);
      });
    }

    // Route buttons appear only when there are stops; "follow_route" defaults to true.
    if (n > 0)
    {
      if (s.optBoolean("follow_route", true))
      {
        button(getString(R.string.convoy_navigate_stops), v -> {
          ConvoyController.get().requestRouteThroughStops();
          // Closes the screen once the route through the stops has been requested.
          finish();
        });
        if (!host)
          button(getString(R.string.convoy_route_leave), v -> {
            Convoy.nativeSetFollowRoute(false);
            Toast.makeText(this, R.string.convoy_route_left, Toast.LENGTH_SHORT).show();
          });
      }
      else
      {
        button(getString(R.string.convoy_route_follow), v -> {
          Convoy.nativeSetFollowRoute(true);
          finish();
        });
      }
    }
  }

  // The expanded view: connection mode, passenger and auto-add switches,
  // the gap alert, and for the host a remove button per member.
  private void buildMore(JSONObject s, boolean host)
  {
    small(getString(s.optBoolean("relay_only") ? R.string.convoy_mode_relay_only
        : R.string.convoy_mode_direct));

    final MaterialSwitch passenger = new MaterialSwitch(this);
    passenger.setText(R.string.convoy_passenger);
    passenger.setChecked(s.optBoolean("passenger"));
    passenger.setOnCheckedChangeListener((b, on) -> Convoy.nativeSetPassenger(on));
    mContent.addView(passenger);

    if (host)
    {
      final MaterialSwitch autoAdd = new MaterialSwitch(this);
      autoAdd.setText(R.string.convoy_auto_add);
      autoAdd.setChecked(s.optBoolean("auto_add"));
      autoAdd.setOnCheckedChangeListener((b, on) -> Convoy.nativeSetAutoAdd(on));
      mContent.addView(autoAdd);
      small(getString(R.string.convoy_auto_add_note));
    }
    else
      small(s.optBoolean("auto_add") ? getString(R.string.convoy_auto_add_on)
          : getString(R.string.convoy_host_decides_note, s.optString("host_name")));

    buildGapAlert(s);

    // Unlike buildMembers, this list offers removal for every other member whatever their
    // connection.
    if (host)
    {
      final JSONArray members = s.optJSONArray("members");
      for (int i = 0; members != null && i < members.length(); ++i)
      {
        final JSONObject m = members.optJSONObject(i);
        if (m.optBoolean("is_me"))
          continue;
        final String node = m.optString("node_id");
        final LinearLayout row = row();
        rowText(row, m.optString("name") + " \u00b7 " + connLabel(m.optString("conn")));
        rowButton(row, getString(R.string.convoy_remove), v -> Convoy.nativeRemoveMember(node));
      }
    }
  }

  // A flat text button that runs the action and rebuilds the page.
  private void toggle(String label, Runnable onTap)
  {
    final MaterialButton b = button(label, v -> { onTap.run(); rebuild(ConvoyController.getState()); });
    b.setBackgroundColor(Color.TRANSPARENT);
    b.setTextColor(resolveColor(com.google.android.material.R.attr.colorSecondary));
  }

  // The invite is expanded by default while the gaggle has at most one
  // member, folded otherwise; the user's choice overrides that.
  private void buildInviteTop(JSONObject s, boolean host)
  {
    final JSONArray members = s.optJSONArray("members");
    final boolean forming = members == null || members.length() <= 1;
    final boolean expanded = mShowInvite != null ? mShowInvite : forming;
    if (!expanded)
    {
      // A folded invite also withdraws the NFC offer, since no link is on show.
      stopNfc();
      final MaterialButton b = new MaterialButton(this);
      b.setText(R.string.convoy_invite);
      b.setAllCaps(false);
      b.setIconResource(R.drawable.ic_share);
      b.setMinHeight(dp(48));
      b.setOnClickListener(v -> {
        mShowInvite = Boolean.TRUE;
        rebuild(ConvoyController.getState());
      });
      final LinearLayout.LayoutParams blp =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      blp.topMargin = dp(8);
      mContent.addView(b, blp);
      return;
    }
    // ConvoyLinks.best chooses between the web and app invite URLs.
    buildInvite(ConvoyLinks.best(s.optString("invite_web_url"), s.optString("invite_url")), host);
    // Expanded by default: no hide toggle.
    if (forming && mShowInvite == null)
      return;
    toggle(getString(R.string.convoy_hide_invite), () -> mShowInvite = Boolean.FALSE);
  }

  private void buildInvite(String link, boolean host)
  {
    section(getString(R.string.convoy_invite));
    // A host without a link still gets the new-invite button below.
    if (link.isEmpty() && !host)
    {
      // A member without an invite link only gets the notice.
      stopNfc();
      body(getString(R.string.convoy_invite_expired_member));
      return;
    }
    if (!link.isEmpty())
    {
      // The screen width minus the 16 dp padding on each side, capped at 420 dp. At density 3,
      // 1080 − 96 = 984 px, which is under the 1260 px cap.
      final int px = Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(420));
      final ImageView qr = new ImageView(this);
      qr.setImageBitmap(qrBitmap(link, px));
      qr.setContentDescription(getString(R.string.convoy_invite));
      final LinearLayout.LayoutParams plp =
          new LinearLayout.LayoutParams(px, px);
      plp.gravity = Gravity.CENTER_HORIZONTAL;
      mContent.addView(qr, plp);
      small(getString(host ? R.string.convoy_invite_note : R.string.convoy_invite_note_member));
      // Called on every rebuild that shows the link, which refreshes the offered link.
      startNfc(link);
    }
    final LinearLayout row = row();
    if (!link.isEmpty())
    {
      rowButton(row, getString(R.string.convoy_copy_link), v -> {
        final ClipboardManager cm = getSystemService(ClipboardManager.class);
        if (cm != null)
          cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.convoy_invite), link));
        Toast.makeText(this, R.string.convoy_link_copied, Toast.LENGTH_SHORT).show();
      });
      // Shares the invite as plain text through the system chooser.
      rowButton(row, getString(R.string.share), v ->
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, getString(R.string.convoy_share_text, link)),
            getString(R.string.convoy_invite))));
    }
    if (host)
      rowButton(row, getString(R.string.convoy_new_invite), v -> Convoy.nativeNewInvite());
  }

  /**
   * Lets stopNfc act only when this screen has set an offer.
   */
  private boolean mNfcShowing;

  /** Offers the invite link to a phone tapped against this one, while the invite shows. */
  private void startNfc(String link)
  {
    ConvoyNfcService.setLink(link);
    mNfcShowing = true;
    final NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
    if (nfc != null)
    {
      try
      {
        // Failures are swallowed; the link is still handed to the service, even without NFC
        // hardware.
        CardEmulation.getInstance(nfc).setPreferredService(this, new ComponentName(this, ConvoyNfcService.class));
      }
      catch (Exception ignored)
      {
      }
    }
  }

  /** Withdraws the NFC invite offer, if this screen holds one. */
  private void stopNfc()
  {
    if (!mNfcShowing)
      return;
    mNfcShowing = false;
    ConvoyNfcService.setLink(null);
    final NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
    if (nfc != null)
    {
      try
      {
        // Exceptions are swallowed for the same reason as in startNfc; the offer flag and link are
        // cleared first in any case.
        CardEmulation.getInstance(nfc).unsetPreferredService(this);
      }
      catch (Exception ignored)
      {
      }
    }
  }

  /**
   * Drawn only when the state has a "regroup" object. The "here" line is always shown, even when
   * it is empty, while "missing" shows only when it is non-empty.
   */
  private void buildRegroup(JSONObject s, boolean host)
  {
    final JSONObject r = s.optJSONObject("regroup");
    if (r == null)
      return;
    section(getString(R.string.convoy_regroup_at, r.optString("name")));
    body(getString(R.string.convoy_regroup_here, join(r.optJSONArray("here"))));
    final String missing = join(r.optJSONArray("missing"));
    if (!missing.isEmpty())
      body(getString(R.string.convoy_regroup_missing, missing));
    if (host)
      button(getString(r.optBoolean("all_here") ? R.string.convoy_regroup_continue
          : R.string.convoy_regroup_continue_anyway), v -> Convoy.nativeRegroupContinue()).setMinHeight(dp(64));
  }

  // Suggested stops: the cards to answer, and the user's own suggestion.
  private void buildSuggestions(JSONObject s)
  {
    final JSONArray cards = s.optJSONArray("cards");
    final JSONObject own = s.optJSONObject("own_suggestion");
    // The section is hidden when there are no cards and no own suggestion.
    if ((cards == null || cards.length() == 0) && own == null)
      return;
    section(getString(R.string.convoy_suggested_stops));
    final String host = s.optString("host_name");
    // The card callbacks are passed straight on to the controller.
    final ConvoySuggestUi.CardActions actions = new ConvoySuggestUi.CardActions()
    {
      @Override public void answer(String[] ids, String verb) { ConvoyController.get().answer(ids, verb); }

      @Override public void dismiss(String[] ids) { ConvoyController.get().dismiss(ids); }
    };
    for (int i = 0; cards != null && i < cards.length(); ++i)
      addBoxed(ConvoySuggestUi.cardView(this, cards.optJSONObject(i), host, 0, 0, false, actions));
    if (own != null)
      addBoxed(ConvoySuggestUi.ownCardView(this, own, host, s.optBoolean("is_host"), false, actions));
  }

  /**
   * Frames a view with a white fill, 12 dp corners and a 1 dp grey stroke, adds 12 dp padding and
   * 4 dp vertical margins, and appends it full width.
   */
  private void addBoxed(View v)
  {
    final android.graphics.drawable.GradientDrawable box = new android.graphics.drawable.GradientDrawable();
    box.setColor(0xFFFFFFFF);
    box.setCornerRadius(dp(12));
    box.setStroke(dp(1), 0xFFBDBDBD);
    v.setBackground(box);
    v.setPadding(dp(12), dp(12), dp(12), dp(12));
    final LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, dp(4), 0, dp(4));
    mContent.addView(v, lp);
  }

  // The gap alert setting: a button showing the current value that opens a
  // single-choice dialog of all values.
  private void buildGapAlert(JSONObject s)
  {
    // The value defaults to "off"; "imperial" picks the unit used in the labels.
    final String current = s.optString("gap_alert", "off");
    final boolean imperial = s.optBoolean("imperial");
    button(
        getString(R.string.convoy_gap_alert, ConvoySuggestUi.gapAlertLabel(this, current, imperial)),
        v -> {
          final String[] values = ConvoySuggestUi.GAP_ALERT_VALUES;
          final String[] labels = new String[values.length];
          // Stays at index 0 when the current value is not in the list.
          int checked = 0;
          for (int i = 0; i < values.length; ++i)
          {
            labels[i] = ConvoySuggestUi.gapAlertLabel(this, values[i], imperial);
            if (values[i].equals(current))
              checked = i;
          }
          new MaterialAlertDialogBuilder(this)
              .setTitle(getString(R.string.convoy_gap_alert, ""))
              .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                Convoy.nativeSetGapAlert(values[which]);
                dialog.dismiss();
                rebuild(ConvoyController.getState());
              })
              .show();
        });
  }

  // ETA board: one line per member with the gap and, where given, the ETAs
  // to the next stop and to the destination.
  private void buildEtaBoard(JSONObject s)
  {
    final JSONArray board = s.optJSONArray("board");
    if (board == null || board.length() == 0)
      return;
    section(getString(R.string.convoy_board));
    for (int i = 0; i < board.length(); ++i)
    {
      final JSONObject row = board.optJSONObject(i);
      final StringBuilder line = new StringBuilder();
      if (row.optBoolean("is_me"))
        line.append(row.optString("name")).append(" (").append(getString(R.string.convoy_you)).append(')');
      else
        line.append(ConvoySuggestUi.gapLine(this, row));
      // The next-stop ETA is shown only when both the minutes and the stop name are present.
      if (row.has("eta_next_min") && !row.optString("next_stop_name").isEmpty())
        line.append(" \u00b7 ").append(getString(R.string.convoy_eta_next,
            row.optInt("eta_next_min"), row.optString("next_stop_name")));
      if (row.has("eta_dest_min"))
        line.append(" \u00b7 ").append(getString(R.string.convoy_eta_dest, row.optInt("eta_dest_min")));
      body(line.toString());
    }
  }

  /**
   * Null gives ""; for example, ["x", "y"] gives "x, y".
   */
  private static String join(@Nullable JSONArray names)
  {
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; names != null && i < names.length(); ++i)
    {
      if (sb.length() > 0)
        sb.append(", ");
      sb.append(names.optString(i));
    }
    return sb.toString();
  }

  // QR bitmap with a four-module quiet zone, scaled to fit `px`.
  private static Bitmap qrBitmap(String content, int px)
  {
    final QrCode qr = QrCode.encodeText(content, QrCode.Ecc.MEDIUM);
    int scale = Math.max(1, px / (qr.size + 8));
    int total = (qr.size + 8) * scale;
    int[] pixels = new int[total * total];
    for (int y = 0; y < total; ++y)
      for (int x = 0; x < total; ++x)
      {
        int mx = x / scale - 4;
        int my = y / scale - 4;
        pixels[y * total + x] = qr.getModule(mx, my) ? 0xFF000000 : 0xFFFFFFFF;
      }
    return Bitmap.createBitmap(pixels, total, total, Bitmap.Config.ARGB_8888);
  }

  // Press on the talk button: starts talking unless already talking. Whether
  // the release stops it is decided in dispatchTouchEvent.
  private void pressTalk()
  {
    // Ignores a second down event while a press is already pending.
    if (mTalkPressedAt != 0)
      return;
    mTalkWasTalking = ConvoyController.get().isTalking();
    mTalkPressedAt = SystemClock.uptimeMillis();
    // A failed start clears the press so its release does nothing, then asks for the microphone.
    if (!mTalkWasTalking && !ConvoyController.get().toggleTalk(this))
    {
      mTalkPressedAt = 0;
      mMicPermission.launch(Manifest.permission.RECORD_AUDIO);
    }
    rebuild(ConvoyController.getState());
  }

  // The release of a talk press is seen here, wherever the finger ends up.
  // Talking stops if it was already on at the press, if the press was held
  // for 600 ms or more, or if the finger moved more than 24 dp; a short tap
  // keeps talking on.
  @Override
  public boolean dispatchTouchEvent(MotionEvent e)
  {
    final int action = e.getActionMasked();
    if (mTalkPressedAt != 0
        && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))
    {
      // Uptime is unaffected by wall-clock changes, unlike currentTimeMillis.
      final boolean held = SystemClock.uptimeMillis() - mTalkPressedAt >= 600;
      mTalkPressedAt = 0;
      final boolean moved = Math.hypot(e.getRawX() - mTalkDownX, e.getRawY() - mTalkDownY) > dp(24);
      if ((mTalkWasTalking || held || moved) && ConvoyController.get().isTalking())
      {
        ConvoyController.get().toggleTalk(this);
        rebuild(ConvoyController.getState());
      }
    }
    return super.dispatchTouchEvent(e);
  }

  /**
   * The same microphone fallback as pressTalk, followed by a rebuild for the new label and colour.
   */
  private void toggleTalk()
  {
    if (!ConvoyController.get().toggleTalk(this))
      mMicPermission.launch(Manifest.permission.RECORD_AUDIO);
    rebuild(ConvoyController.getState());
  }

  /**
   * Sends the tap and confirms it with a toast.
   */
  private void tap(int type, int param)
  {
    ConvoyController.get().sendTap(type, param);
    Toast.makeText(this, R.string.convoy_sent, Toast.LENGTH_SHORT).show();
  }

  private void addMyLocation()
  {
    // Uses the last saved fix; with none, the stop is not added.
    final Location loc = MwmApplication.from(this).getLocationHelper().getSavedLocation();
    if (loc == null)
    {
      Toast.makeText(this, R.string.convoy_no_location, Toast.LENGTH_SHORT).show();
      return;
    }
    Convoy.nativeAddStop(getString(R.string.convoy_my_location_stop, Convoy.nativeGetDisplayName()),
        loc.getLatitude(), loc.getLongitude(), true);
  }

  /** An invite link found on the clipboard, or an empty string. */
  private String clipboardInvite()
  {
    try
    {
      final ClipboardManager cm = (ClipboardManager)
          getSystemService(CLIPBOARD_SERVICE);
      final ClipData clip = cm == null ? null : cm.getPrimaryClip();
      if (clip != null && clip.getItemCount() > 0)
      {
        // Only the first clip item is examined.
        final CharSequence t = clip.getItemAt(0).getText();
        if (t != null)
          return ConvoyLinks.find(t.toString());
      }
    }
    catch (Exception denied)
    {
      // Clipboard not readable: the field stays empty.
    }
    return "";
  }

  /**
   * Any value other than "direct" or "relayed" maps to the "none" label.
   */
  private String connLabel(String name)
  {
    return switch (name)
    {
      case "direct" -> getString(R.string.convoy_conn_direct);
      case "relayed" -> getString(R.string.convoy_conn_relayed);
      default -> getString(R.string.convoy_conn_none);
    };
  }

  // Cuts to 48 code points, never inside a surrogate pair.
  private static String trim48(String title)
  {
    // Example: 50 emoji of two chars each have 50 code points, so offsetByCodePoints(0, 48) is 96
    // and the first 48 emoji are kept.
    return title.codePointCount(0, title.length()) <= 48 ? title : title.substring(0, title.offsetByCodePoints(0, 48));
  }

  private static String text(@Nullable EditText e, String whenNull)
  {
    // A null field returns the fallback, which is how rebuild and saveSettings tell a missing
    // field from an empty one.
    return e == null ? whenNull : e.getText().toString();
  }

  private int dp(int dp)
  {
    // Rounded pixels; at density 2.625, dp(16) is 42 and dp(170) is 446 (446.25 rounded).
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
  }

  private int resolveColor(int attr)
  {
    final TypedValue value = new TypedValue();
    getTheme().resolveAttribute(attr, value, true);
    // An attribute can resolve to an inline colour or to a colour resource; the resource is looked
    // up only in the second case.
    if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
      return value.data;
    return ContextCompat.getColor(this, value.resourceId);
  }

  // The goose header, with a Bluetooth badge in the top end corner while the mesh is live.
  private void goose(boolean bluetoothLive)
  {
    // An 88 dp goose centred in a full-width frame, with the 56 dp badge at the top end only while
    // the mesh is live.
    final FrameLayout frame = new FrameLayout(this);
    final ImageView goose = new ImageView(this);
    goose.setImageResource(R.drawable.ic_goose);
    goose.setContentDescription(null);
    frame.addView(goose, new FrameLayout.LayoutParams(dp(88), dp(88), Gravity.CENTER_HORIZONTAL));
    if (bluetoothLive)
    {
      final ImageView badge = new ImageView(this);
      badge.setImageResource(R.drawable.ic_goose_bluetooth);
      badge.setContentDescription(getString(R.string.convoy_bluetooth_live));
      frame.addView(badge, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.TOP | Gravity.END));
    }
    mContent.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(88)));
  }

  /**
   * The page title: 24 sp bold in the primary text colour.
   */
  private void title(String text)
  {
    final TextView tv = new TextView(this);
    tv.setText(text);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
    tv.setTypeface(Typeface.DEFAULT_BOLD);
    tv.setTextColor(resolveColor(android.R.attr.textColorPrimary));
    mContent.addView(tv);
  }

  /**
   * Section heading: 18 sp bold with 20 dp space above.
   */
  private void section(String text)
  {
    final TextView tv = new TextView(this);
    tv.setText(text);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    tv.setTypeface(Typeface.DEFAULT_BOLD);
    tv.setTextColor(resolveColor(android.R.attr.textColorPrimary));
    tv.setPadding(0, dp(20), 0, dp(4));
    mContent.addView(tv);
  }

  /**
   * Body text: 16 sp with 4 dp padding above and below.
   */
  private void body(String text)
  {
    final TextView tv = new TextView(this);
    tv.setText(text);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    tv.setTextColor(resolveColor(android.R.attr.textColorPrimary));
    tv.setPadding(0, dp(4), 0, dp(4));
    mContent.addView(tv);
  }

  /**
   * Secondary note text at 13 sp.
   */
  private void small(String text)
  {
    final TextView tv = new TextView(this);
    tv.setText(text);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    tv.setTextColor(resolveColor(android.R.attr.textColorSecondary));
    mContent.addView(tv);
  }

  private EditText field(String hint, String value, int inputType)
  {
    final EditText et = new EditText(this);
    et.setHint(hint);
    et.setText(value);
    et.setSingleLine(true);
    // The class is always TEXT, so callers pass only a variation flag.
    et.setInputType(InputType.TYPE_CLASS_TEXT | inputType);
    mContent.addView(et, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    return et;
  }

  /**
   * A full-width button with a 56 dp minimum height; it is returned so callers can restyle it or
   * set its listener later.
   */
  private MaterialButton button(String label, View.OnClickListener onClick)
  {
    final MaterialButton b = new MaterialButton(this);
    b.setText(label);
    b.setAllCaps(false);
    b.setOnClickListener(onClick);
    b.setMinHeight(dp(56));
    mContent.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    return b;
  }

  /**
   * Adds a horizontal row to the page and returns it for rowText, rowButton and gridButton to
   * fill.
   */
  private LinearLayout row()
  {
    final LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    mContent.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    return row;
  }

  private TextView rowText(LinearLayout row, String text)
  {
    final TextView tv = new TextView(this);
    tv.setText(text);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    tv.setTextColor(resolveColor(android.R.attr.textColorPrimary));
    // Weight 1 makes the text take whatever width the row's buttons leave.
    row.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    return tv;
  }

  private void gridButton(LinearLayout row, String label, View.OnClickListener listener)
  {
    final MaterialButton btn = new MaterialButton(this);
    btn.setText(label);
    btn.setAllCaps(false);
    btn.setMinHeight(dp(56));
    btn.setOnClickListener(listener);
    // Weight 1 with zero width gives two buttons in a row equal halves.
    final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    lp.setMarginStart(dp(4));
    row.addView(btn, lp);
  }

  // Glyph labels (two characters or fewer) keep their own width; longer
  // labels share the row by weight.
  private void rowButton(LinearLayout row, String label, View.OnClickListener onClick)
  {
    final MaterialButton b = new MaterialButton(this);
    b.setText(label);
    b.setAllCaps(false);
    b.setMinHeight(dp(56));
    b.setOnClickListener(onClick);
    final LinearLayout.LayoutParams lp = label.length() <= 2
        ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    lp.setMarginStart(dp(4));
    row.addView(b, lp);
  }
}
