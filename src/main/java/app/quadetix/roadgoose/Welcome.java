/*
 * Runs a first-launch welcome as a full-screen dialog that cannot be cancelled, paging through the
 * three cards in CARDS and ending with a location permission request. The static fields sActivity,
 * sLocation and sShowing are shared by every step: register must run before the activity starts so
 * the permission launcher exists, and showUntilAcknowledged builds the dialog and rebinds
 * sActivity. Next on the last card calls askLocation, whose result, granted or not, goes to
 * onLocationResult and then finish. finish records completion in the default preferences, closes
 * the dialog and offers the tour, and does nothing once completion is already recorded.
 */
package app.quadetix.roadgoose;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.roadgoose.diag.Diag;
import app.quadetix.roadgoose.diag.SharingConsent;
import app.quadetix.sdk.location.LocationState;
import app.quadetix.sdk.settings.UnitLocale;
import app.quadetix.sdk.util.Config;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.Collections;
import java.util.Map;

/**
 * Holds only static members, so all state lives in the s-prefixed fields below.
 */
public abstract class Welcome
{
  /**
   * Each row holds a drawable, a tint flag, a title string and a body string. The number of rows
   * sets the page count, the dots and which page is last. Index 1 is hard-coded as the sharing
   * card and index 2 as the page reached after answering.
   */
  public static final int[][] CARDS = {
      // icon, 1 = tinted with the accent, title, text
      {R.drawable.ic_goose, 0, R.string.welcome_title, R.string.welcome_text},
      {app.quadetix.sdk.R.drawable.ic_lock, 1, R.string.welcome_private_title, R.string.welcome_private_text},
      {R.drawable.ic_ux4_location, 1, R.string.welcome_location_title, R.string.welcome_location_text},
  };

  /**
   * Whether the welcome has been completed.
   */
  public static boolean isFinished(Context context)
  {
    // Defaults to false, so a fresh install counts as unfinished until finish writes the same key.
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean(context.getString(R.string.pref_roadgoose_welcome_shown), false);
  }

  /**
   * Set by both register and showUntilAcknowledged. While it is null, finish and askLocation
   * return at once and onLocationResult skips starting location.
   */
  public static ComponentActivity sActivity;
  /**
   * Stays null without register, and askLocation then skips the request and goes straight to
   * onLocationResult.
   */
  public static ActivityResultLauncher<String[]> sLocation;
  /**
   * Read by the duplicate check in showUntilAcknowledged, and dismissed and cleared by finish.
   */
  public static Dialog sShowing;

  /**
   * Must run before the activity is started, as registerForActivityResult requires.
   */
  public static void register(ComponentActivity activity)
  {
    sActivity = activity;
    // Every launch through sLocation reports back to onLocationResult, which always ends in
    // finish.
    sLocation = activity.registerForActivityResult(
        new ActivityResultContracts.RequestMultiplePermissions(),
        Welcome::onLocationResult);
  }

  /** The sharing card cannot be left until a choice has been made, when one is asked for. */
  public static boolean needsAnswer(Context context, int position)
  {
    // Blocks only index 1, and only while the start mode is ASK with no recorded answer. In
    // ON_WITH_NOTICE mode the card shows a switch instead and never blocks.
    return position == 1 && Diag.start(context) == SharingConsent.Start.ASK && !Diag.isAnswered(context);
  }

  public static void finish()
  {
    if (sActivity == null)
      return;

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sActivity);
    // Returns early once the flag is set, so repeat calls neither dismiss again nor offer the tour
    // twice.
    if (prefs.getBoolean(sActivity.getString(R.string.pref_roadgoose_welcome_shown), false))
      return;

    // apply writes to disk later, but the in-memory value changes at once, so a following
    // isFinished already returns true.
    prefs.edit().putBoolean(sActivity.getString(R.string.pref_roadgoose_welcome_shown), true).apply();
    if (sShowing != null)
      sShowing.dismiss();
    sShowing = null;

    // Offers the tour, after RoadReady when that is owed.
    final ComponentActivity activity = sActivity;
    // Kept as a Runnable so it can either be handed to RoadReady.show or run directly. Yes starts
    // CoachMarks and No only closes the dialog.
    final Runnable tour = () -> new MaterialAlertDialogBuilder(activity)
        .setTitle(R.string.welcome_tour_title)
        .setMessage(R.string.ux4_tour_intro)
        .setPositiveButton(R.string.welcome_tour_yes, (d, w) -> CoachMarks.start(activity))
        .setNegativeButton(R.string.welcome_tour_no, null)
        .show();
    if (RoadReady.isOwed(activity))
      RoadReady.show(activity, tour);
    else
      tour.run();
  }

  /** Shows the welcome unless it has been completed or is already showing. */
  public static void showUntilAcknowledged(ComponentActivity activity)
  {
    if (isFinished(activity))
      return;
    // Only a live dialog owned by this same activity blocks. A dialog left from another activity
    // does not, so a recreated activity gets its own.
    if (sShowing != null && sShowing.isShowing() && sShowing.getOwnerActivity() == activity)
      return;

    // Rebound so that askLocation and finish act on the activity now showing the dialog.
    sActivity = activity;
    // Units may not have been initialised yet.
    if (UnitLocale.getUnits() == -1)
      UnitLocale.initializeCurrentUnits();

    final Dialog dialog = new Dialog(activity,
        com.google.android.material.R.style.Theme_Material3_DayNight_NoActionBar);
    // Back cannot close the dialog; only finish dismisses it.
    dialog.setCancelable(false);
    // The owner is what the check above compares.
    dialog.setOwnerActivity(activity);
    final float d = activity.getResources().getDisplayMetrics().density;
    final int surface = MaterialColors.getColor(activity, com.google.android.material.R.attr.colorSurface,
        Color.WHITE);

    final LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setBackgroundColor(surface);

    final ViewPager2 pager = new ViewPager2(activity);
    // Zero height with weight 1 lets the pager take all the room left by the indicator and the
    // button row.
    content.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    // Page indicator; the content description reads the position as numbers.
    final TextView position = new TextView(activity);
    position.setGravity(Gravity.CENTER);
    position.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
    position.setTextColor(MaterialColors.getColor(activity,
        com.google.android.material.R.attr.colorOnSurfaceVariant, Color.DKGRAY));
    content.addView(position);

    final LinearLayout actions = new LinearLayout(activity);
    actions.setGravity(Gravity.CENTER_VERTICAL);
    // At density 2 this gives 40px side and bottom padding and 20px top padding.
    final int pad = (int) (20 * d);
    actions.setPadding(pad, pad / 2, pad, pad);

    final MaterialButton next = new MaterialButton(activity);
    next.setText(R.string.welcome_next);
    // The weighted empty view pushes the Next button to the end of the row.
    actions.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
    actions.addView(next);
    content.addView(actions);

    // Lets the adapter refresh the controls once a choice is made.
    final Runnable[] self = new Runnable[1];
    // Rebuilds the indicator and controls from the current page. For index 1 of 3 the dots read "○
    // ● ○" and the description "2 / 3".
    final Runnable sync = () -> {
      final int index = pager.getCurrentItem();
      final StringBuilder dots = new StringBuilder();
      for (int j = 0; j < CARDS.length; j++)
        dots.append(j == index ? "\u25CF " : "\u25CB ");
      position.setText(dots.toString().trim());
      position.setContentDescription((index + 1) + " / " + CARDS.length);
      // A choice that has not been made cannot be stepped over.
      final boolean blocked = needsAnswer(activity, index);
      pager.setUserInputEnabled(!blocked);
      // INVISIBLE rather than GONE keeps the row's height, so the layout does not jump when the
      // button returns.
      next.setVisibility(blocked ? View.INVISIBLE : View.VISIBLE);
      // On the last card the label changes to the location prompt, matching the click handler
      // below, which then calls askLocation.
      next.setText(index == CARDS.length - 1 ? R.string.welcome_allow_location : R.string.welcome_next);
    };
    // The callback goes through self[0], which is filled in before the adapter is attached.
    pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
    {
      @Override
      public void onPageSelected(int position)
      {
        self[0].run();
      }
    });
    self[0] = sync;
    // After a sharing answer, this re-syncs to unblock the pager and then jumps to index 2, the
    // location card.
    pager.setAdapter(new CardsAdapter(() -> {
      self[0].run();
      pager.setCurrentItem(2, true);
    }));
    // Sets the dots and button state for page 0 right away.
    sync.run();

    next.setOnClickListener(v -> {
      if (pager.getCurrentItem() < CARDS.length - 1)
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
      else
        askLocation();
    });

    // Fills the dialog with the surface colour around the content.
    final FrameLayout root = new FrameLayout(activity);
    root.setBackgroundColor(surface);
    // The content must be a FrameLayout child, because TabletLayout.cap only changes FrameLayout
    // params.
    root.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Keeps the content from growing too wide on large screens.
    TabletLayout.cap(content, root);
    dialog.setContentView(root);
    // Assigned before show so the duplicate check sees the dialog straight away.
    sShowing = dialog;
    dialog.show();
  }

  /**
   * Produces one page per CARDS row. Every view is rebuilt on each bind, so no per-card state is
   * held in views.
   */
  public static final class CardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
  {
    /** Run when a choice is made somewhere the pager's own callback cannot reach. */
    public final Runnable mAnswered;

    public CardsAdapter(Runnable answered)
    {
      mAnswered = answered;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
      // Each card scrolls on its own, so long text stays reachable.
      final ScrollView scroll = new ScrollView(parent.getContext());
      scroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      scroll.setFillViewport(true);
      // Uses one anonymous holder type, since every page has the same scroll container.
      return new RecyclerView.ViewHolder(scroll) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
      final ScrollView scroll = (ScrollView) holder.itemView;
      // A recycled holder may still hold an earlier card.
      scroll.removeAllViews();
      final Context context = scroll.getContext();
      final float d = context.getResources().getDisplayMetrics().density;
      final int onSurface = MaterialColors.getColor(context, com.google.android.material.R.attr.colorOnSurface,
          0xFF1B1B1B);

      final LinearLayout content = new LinearLayout(context);
      content.setOrientation(LinearLayout.VERTICAL);
      content.setGravity(Gravity.CENTER);
      final int pad = (int) (28 * d);
      content.setPadding(pad, pad, pad, pad);

      // The row's icon, tint flag, title and text are read by index in the steps below.
      final int[] card = CARDS[position];
      final ImageView icon = new ImageView(context);
      icon.setImageResource(card[0]);
      icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      // A flag of 1 tints the icon with colorPrimary, falling back to a fixed blue.
      if (card[1] == 1)
        icon.setImageTintList(ColorStateList.valueOf(
            MaterialColors.getColor(context, androidx.appcompat.R.attr.colorPrimary, 0xFF1E4E8C)));
      // The first card's icon is drawn larger.
      final int size = (int) ((position == 0 ? 160 : 96) * d);
      content.addView(icon, new LinearLayout.LayoutParams(size, size));

      final TextView title = new TextView(context);
      title.setText(card[2]);
      title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
      title.setTypeface(Typeface.DEFAULT_BOLD);
      title.setTextColor(onSurface);
      title.setGravity(Gravity.CENTER);
      ViewCompat.setAccessibilityHeading(title, true);
      title.setPadding(0, (int) (20 * d), 0, (int) (12 * d));
      content.addView(title);

      final TextView text = new TextView(context);
      text.setText(card[3]);
      text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
      text.setTextColor(onSurface);
      text.setGravity(Gravity.CENTER);
      text.setLineSpacing(0f, 1.15f);
      content.addView(text);

      // The second card carries the sharing choice.
      if (position == 1)
        content.addView(shareChoice(context, d, onSurface), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

      // The content wraps its height while fillViewport stretches short cards, so the centre
      // gravity takes effect.
      scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds one of two forms depending on Diag.start: a switch for ON_WITH_NOTICE, or yes/no
     * buttons with a result line for any other value.
     */
    public final View shareChoice(Context context, float d, int onSurface)
    {
      final LinearLayout box = new LinearLayout(context);
      box.setOrientation(LinearLayout.VERTICAL);
      box.setPadding(0, (int) (24 * d), 0, 0);

      final TextView ask = new TextView(context);
      ask.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
      ask.setTextColor(onSurface);
      ask.setGravity(Gravity.CENTER);
      ask.setLineSpacing(0f, 1.1f);
      box.addView(ask);

      final LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      row.topMargin = (int) (16 * d);

      // No mAnswered call is made here, because needsAnswer never blocks in this mode.
      if (Diag.start(context) == SharingConsent.Start.ON_WITH_NOTICE)
      {
        // The beta default is applied and shown with a switch to change it.
        Diag.applyBetaDefault(context);
        ask.setText(R.string.welcome_share_beta);
        final MaterialSwitch toggle = new MaterialSwitch(context);
        toggle.setText(R.string.diag_one_switch);
        toggle.setTextColor(onSurface);
        // Keeps the touch target at least 48dp tall.
        toggle.setMinHeight((int) (48 * d));
        // The switch starts from the current state after the default has been applied, and each
        // toggle records the new choice.
        toggle.setChecked(Diag.isOn(context));
        toggle.setOnCheckedChangeListener((b, on) -> Diag.choose(context, on));
        box.addView(toggle, row);
        return box;
      }

      ask.setText(R.string.welcome_share_ask);

      // Shows the recorded choice once one is made; the live region announces it.
      final TextView result = new TextView(context);
      result.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
      result.setTextColor(onSurface);
      result.setGravity(Gravity.CENTER);
      ViewCompat.setAccessibilityLiveRegion(result, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
      // Hidden until an answer exists; then it states whether sharing is on or off.
      final Runnable shown = () -> {
        result.setVisibility(Diag.isAnswered(context) ? View.VISIBLE : View.GONE);
        result.setText(Diag.isOn(context) ? R.string.welcome_share_on : R.string.welcome_share_off);
      };

      final LinearLayout buttons = new LinearLayout(context);
      buttons.setOrientation(LinearLayout.HORIZONTAL);
      final int[] labels = {R.string.welcome_share_no, R.string.welcome_share_yes};
      final boolean[] answers = {false, true};
      // Index 0 is "no" (false) and index 1 is "yes" (true), laid out in equal halves.
      for (int i = 0; i < 2; i++)
      {
        final boolean on = answers[i];
        final MaterialButton button = new MaterialButton(context, null,
            com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(labels[i]);
        button.setMinHeight((int) (48 * d));
        // Records the choice, refreshes the result line, then lets the dialog unblock and advance.
        button.setOnClickListener(v -> {
          Diag.choose(context, on);
          shown.run();
          mAnswered.run();
        });
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // A 6dp end margin on the first button and a 6dp start margin on the second give a 12dp
        // gap.
        if (i != 0)
          params.setMarginStart((int) (6 * d));
        if (i == 0)
          params.setMarginEnd((int) (6 * d));
        buttons.addView(button, params);
      }
      box.addView(buttons, row);

      final LinearLayout.LayoutParams stamp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      stamp.topMargin = (int) (10 * d);
      box.addView(result, stamp);
      // Shows an answer already recorded, for example when this card is bound again.
      shown.run();

      return box;
    }

    @Override
    public int getItemCount()
    {
      return CARDS.length;
    }
  }

  public static void askLocation()
  {
    if (sActivity == null)
      return;
    // Marks location as requested, whatever the answer.
    Config.setLocationRequested();
    // If fine location is already granted, or there is no launcher, it skips the system prompt and
    // calls the result handler with an empty map.
    if (ContextCompat.checkSelfPermission(sActivity, android.Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        || sLocation == null)
    {
      onLocationResult(Collections.emptyMap());
      return;
    }
    // Asks for coarse and fine together, and the answer arrives in onLocationResult.
    sLocation.launch(new String[]{
        android.Manifest.permission.ACCESS_COARSE_LOCATION,
        android.Manifest.permission.ACCESS_FINE_LOCATION});
  }

  /**
   * Ignores the map and checks fine permission directly, so the direct call above with an empty
   * map behaves the same as a real result.
   */
  public static void onLocationResult(Map<String, Boolean> results)
  {
    // Coarse-only results are not acted on.
    if (sActivity != null
        && ContextCompat.checkSelfPermission(sActivity, android.Manifest.permission.ACCESS_FINE_LOCATION)
               == PackageManager.PERMISSION_GRANTED)
    {
      final MwmApplication app = MwmApplication.from(sActivity);
      // Starts location updates only when fine permission is held.
      app.getLocationHelper().start();

      // From mode 1, start the pending position mode.
      if (LocationState.getMode() == 1)
        LocationState.nativeStartPendingPositionMode();

    }

    // Runs whether or not permission was granted, so a refusal still completes the welcome.
    finish();
  }
}
