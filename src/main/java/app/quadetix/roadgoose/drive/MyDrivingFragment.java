/*
 * A screen showing the user's driving record. render() rebuilds it from scratch on every resume
 * and after each permission result. render() clears one vertical list and appends the drive watch
 * switch and the weekly flock line. It then adds either an empty notice, or today, week and
 * all-time cards followed by a community line, share button, badge grid and states; both paths end
 * with the privacy text. The watch switch runs a two-step permission flow through mAskFine and
 * mAskBackground before calling DriveWatchService.setEnabled. Sharing draws the chosen card style
 * to a PNG in the cache and hands it to a chooser through a FileProvider URI.
 */
package app.quadetix.roadgoose.drive;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.quadetix.R;
import app.quadetix.roadgoose.diag.Trace;
import app.quadetix.sdk.mydriving.DriveSummary;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.settings.UnitLocale;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * The personal driving record: totals, badges, share cards and the
 * always-on drive watch switch, with the privacy text visible on the screen
 * it describes.
 */
public final class MyDrivingFragment extends Fragment
{
  private LinearLayout mList;

  /**
   * The launchers are registered in field initialisers because the activity result API requires
   * registration before the fragment is started.
   */
  private final ActivityResultLauncher<String> mAskFine =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        // A fine grant chains straight into the background request; a refusal turns watching off.
        if (granted)
          askBackground();
        else
          denied();
      });
  private final ActivityResultLauncher<String> mAskBackground =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        if (granted)
          DriveWatchService.setEnabled(requireContext(), true);
        else
          denied();
        // This renders in both cases so the switch matches the real state. On refusal, denied()
        // has already rendered once.
        render();
      });

  /**
   * Only the empty scrolling container is built here; render() fills it from onResume.
   */
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    Context context = requireContext();
    ScrollView scroll = new ScrollView(context);
    mList = new LinearLayout(context);
    mList.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(16);
    mList.setPadding(pad, pad, pad, pad);
    scroll.addView(mList);
    return scroll;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    render();
  }

  private void addFlockLine()
  {
    int miles = DriveSummary.nativeFlockWeekMiles(System.currentTimeMillis());
    // A negative count means the figure is not ready. Only one retry runs per render: if the value
    // is still negative after three seconds, nothing is rendered and polling stops until the next
    // render.
    if (miles < 0)
    {
      // Not available yet: check again shortly and re-render once it is.
      mList.postDelayed(() -> {
        // isAdded stops a render into a fragment that left its activity during the delay.
        if (isAdded() && DriveSummary.nativeFlockWeekMiles(System.currentTimeMillis()) >= 0)
          render();
      }, 3000);
      return;
    }
    mList.addView(text(getString(R.string.flock_week_line, DailySummary.milesText(miles)),
                           13, false, secondary()));
  }

  private void render()
  {
    // Every call rebuilds the whole list from the current native and permission state.
    mList.removeAllViews();
    addWatchSwitch();
    addFlockLine();
    MyDriving.Summary summary = DriveRecorder.summary();
    // With no recorded days, only the switch, the flock line, the empty notice and the privacy
    // text are shown.
    if (summary == null || summary.all.days == 0)
    {
      mList.addView(text(getString(R.string.my_driving_empty), 16, false, secondary()));
      mList.addView(text(getString(R.string.my_driving_privacy), 13, false, secondary()));
      return;
    }

    card(getString(R.string.my_driving_today), summary.todayTotals, false);
    card(getString(R.string.my_driving_week), summary.week, false);
    // Only the all-time card adds the longest drive and the day count.
    card(getString(R.string.my_driving_all_time), summary.all, true);

    MaterialButton readerNow = new MaterialButton(requireContext(), null,
                                                  com.google.android.material.R.attr.materialButtonOutlinedStyle);
    readerNow.setText(R.string.drive_summary_open);
    readerNow.setOnClickListener(v -> DailySummary.show(requireContext(), null));
    mList.addView(readerNow);

    // The community line, shown only when there is one.
    String community = DailySummary.communityLine(requireContext(),
                                                  DriveSummary.nativeWeekJson());
    if (!community.isEmpty())
      mList.addView(text(community, 13, false, secondary()));

    MaterialButton share = new MaterialButton(requireContext());
    share.setText(R.string.my_driving_share);
    // The summary captured at render time is what gets shared, even if the data changes before the
    // tap.
    share.setOnClickListener(v -> chooseCard(summary));
    LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    shareParams.bottomMargin = dp(16);
    mList.addView(share, shareParams);

    addBadges(summary);

    // States as plain text only.
    MyDriving.Totals all = summary.all;
    // The heading carries the state count, and the names follow joined by middle dots.
    if (all.states.length > 0)
    {
      mList.addView(text(getString(R.string.my_driving_states, all.states.length),
                             15, true, 0));
      mList.addView(text(String.join(" · ", all.states), 15, false, 0));
    }
    TextView privacy = text(getString(R.string.my_driving_privacy), 13, false, secondary());
    privacy.setPadding(0, dp(20), 0, 0);
    mList.addView(privacy);
  }

  private void chooseCard(@NonNull MyDriving.Summary summary)
  {
    // The row index is used as the ordinal of ShareCards.Style. So this array must list the styles
    // in enum order and must not be longer than the enum.
    String[] names = getResources().getStringArray(R.array.my_driving_card_styles);
    new MaterialAlertDialogBuilder(requireContext())
        .setTitle(R.string.my_driving_share)
        .setItems(names, (dialog, which) ->
            shareCard(summary, ShareCards.Style.values()[which]))
        .show();
  }

  private void shareCard(@NonNull MyDriving.Summary summary, @NonNull ShareCards.Style style)
  {
    Context context = requireContext();
    try
    {
      // The last argument is true when units are set to 1, the same test distance() uses for
      // miles.
      Bitmap card = ShareCards.render(context, style, summary, UnitLocale.getUnits() == 1);
      File dir = new File(context.getCacheDir(), "share");
      if (!dir.isDirectory() && !dir.mkdirs())
        throw new IOException("no " + dir);
      // The file name is fixed, so each share overwrites the previous image in the same cache
      // folder.
      File file = new File(dir, "roadgoose-my-driving.png");
      try (FileOutputStream out = new FileOutputStream(file))
      {
        // PNG is lossless, so the quality value has no effect.
        card.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      // The authority must match a FileProvider declared for this app. Otherwise getUriForFile
      // throws and the catch below shows the failure toast.
      Uri uri = FileProvider.getUriForFile(context,
                                           "app.roadgoose.web.provider", file);
      Intent send = new Intent(Intent.ACTION_SEND)
          .setType("image/png")
          .putExtra(Intent.EXTRA_STREAM, uri)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      send.setClipData(ClipData.newRawUri(null, uri)); // carries the read grant to the chosen app
      startActivity(Intent.createChooser(send, getString(R.string.my_driving_share)));
    }
    catch (Exception e)
    {
      // Any failure, from drawing the card to launching the chooser, ends in a log entry and a
      // long toast instead of a crash.
      Log.w("MyDriving", "share card: " + e);
      Trace.err("MyDrivingFragment", e);
      Toast.makeText(context, R.string.my_driving_share_failed, Toast.LENGTH_LONG).show();
    }
  }

  private void addBadges(@NonNull MyDriving.Summary summary)
  {
    Context context = requireContext();
    MyDriving.Badge[] badges = summary.badges;
    int earned = summary.earned;
    mList.addView(text(getString(R.string.my_driving_badges, earned, badges.length),
                           15, true, 0));

    GridLayout grid = new GridLayout(context);
    grid.setColumnCount(3);
    for (MyDriving.Badge badge : badges)
    {
      LinearLayout cell = new LinearLayout(context);
      cell.setOrientation(LinearLayout.VERTICAL);
      cell.setGravity(Gravity.CENTER_HORIZONTAL);
      cell.setPadding(dp(4), dp(8), dp(4), dp(8));

      // Unearned badges stay on the page, greyed out.
      cell.setAlpha(badge.earned() ? 1f : 0.4f);

      TextView emoji = text(badge.emoji, 30, false, 0);
      emoji.setGravity(Gravity.CENTER);
      cell.addView(emoji);

      TextView title = text(badge.title, 13, true, 0);
      title.setGravity(Gravity.CENTER);
      cell.addView(title);

      // Earned badges say so; unearned ones show their hint text instead.
      TextView status = text(badge.earned() ? getString(R.string.my_driving_badge_earned)
                                            : badge.hint, 11, false, secondary());
      status.setGravity(Gravity.CENTER);
      cell.addView(status);

      // Width 0 with a column weight of 1 splits each row of three into equal columns.
      GridLayout.LayoutParams params = new GridLayout.LayoutParams(
          GridLayout.spec(GridLayout.UNDEFINED),
          GridLayout.spec(GridLayout.UNDEFINED, 1f));
      params.width = 0;
      grid.addView(cell, params);
    }
    LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    gridParams.bottomMargin = dp(16);
    mList.addView(grid, gridParams);
  }

  private void addWatchSwitch()
  {
    Context context = requireContext();
    MaterialSwitch watch = new MaterialSwitch(context);
    watch.setText(R.string.my_driving_watch);
    watch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    // The switch is checked only when watching is enabled and still permitted, so a revoked
    // permission shows as off. It is set before the listener is attached, so this does not fire a
    // change.
    watch.setChecked(DriveWatchService.isEnabled(context) &&
                     DriveWatchService.hasPermissions(context));
    watch.setOnCheckedChangeListener((view, checked) -> {
      // Turning off needs no permission and takes effect at once.
      if (!checked)
      {
        DriveWatchService.setEnabled(context, false);
        return;
      }
      // Permissions are asked in order. Fine comes first, and its grant callback then asks for
      // background; if fine is already granted, only background is asked.
      if (DriveWatchService.hasPermissions(context))
        DriveWatchService.setEnabled(context, true);
      else if (ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) !=
               PackageManager.PERMISSION_GRANTED)
        mAskFine.launch(ACCESS_FINE_LOCATION);
      else
        askBackground();
    });
    mList.addView(watch);
    TextView explain = text(getString(R.string.my_driving_watch_summary), 13, false,
                            secondary());
    explain.setPadding(0, 0, 0, dp(16));
    mList.addView(explain);
  }

  private void askBackground()
  {
    // Android 10 and later need a separate background grant. Older versions treat fine location as
    // enough, matching hasPermissions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      mAskBackground.launch(ACCESS_BACKGROUND_LOCATION);
    else
    {
      DriveWatchService.setEnabled(requireContext(), true);
      render();
    }
  }

  private void denied()
  {
    Toast.makeText(requireContext(), R.string.my_driving_watch_denied,
                   Toast.LENGTH_LONG).show();
    // The switch may still show on after a refusal; turning watching off and re-rendering brings
    // it back in line with the stored state.
    DriveWatchService.setEnabled(requireContext(), false);
    render();
  }

  private void card(@NonNull String heading, @NonNull MyDriving.Totals totals, boolean showTotals)
  {
    Context context = requireContext();
    MaterialCardView card = new MaterialCardView(context);
    LinearLayout body = new LinearLayout(context);
    body.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(16);
    body.setPadding(pad, dp(14), pad, dp(14));

    body.addView(text(heading.toUpperCase(Locale.getDefault()), 12, true, secondary()));
    body.addView(text(distance(totals.metres), 40, true, 0));
    // Exactly one trip uses its own singular string; zero and larger counts use the formatted
    // plural string.
    String stats = duration(totals.seconds) + " · " +
        (totals.trips == 1 ? getString(R.string.my_driving_trip_one)
                           : getString(R.string.my_driving_trips, totals.trips));
    body.addView(text(stats, 15, false, 0));
    body.addView(text(getString(R.string.my_driving_alpr_passed, totals.alprPassed),
                      15, false, 0));
    // The cameras line is left out when none were passed, unlike the plate reader line, which
    // shows even at zero.
    if (totals.camsPassed > 0)
      body.addView(text(getString(R.string.my_driving_cams_passed, totals.camsPassed),
                        15, false, 0));
    if (showTotals)
    {
      body.addView(text(getString(R.string.my_driving_longest,
                                  distance(totals.longestMetres)), 15, false, 0));
      String days = totals.days == 1 ? getString(R.string.my_driving_day_one)
                                     : getString(R.string.my_driving_days, totals.days);
      body.addView(text(days, 15, false, 0));
    }

    card.addView(body);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = dp(12);
    mList.addView(card, params);
  }

  /**
   * Values below 100 units keep one decimal; larger values are rounded and grouped. For example,
   * 8046.72 m gives 5.0 mi, 250000 m gives 155 mi, 2500 m gives 2.5 km and 123456 m gives 123 km,
   * with the decimal mark taken from the default locale.
   */
  @NonNull
  private String distance(double metres)
  {
    // Units 1 means miles.
    if (UnitLocale.getUnits() == 1)
      return String.format(Locale.getDefault(), metres < 160934.0 ? "%.1f mi" : "%,.0f mi",
                       metres / 1609.344);
    return String.format(Locale.getDefault(), metres < 100_000 ? "%.1f km" : "%,.0f km",
                        metres / 1000.0);
  }

  /**
   * Integer division drops leftover seconds: 59 s gives 0 min, and 3725 s gives 62 minutes, shown
   * as 1 h 2 min.
   */
  @NonNull
  private static String duration(long seconds)
  {
    long minutes = seconds / 60;
    if (minutes < 60)
      return minutes + " min";
    return (minutes / 60) + " h " + (minutes % 60) + " min";
  }

  @NonNull
  private TextView text(@NonNull String value, int sp, boolean bold, int color)
  {
    TextView view = new TextView(requireContext());
    view.setText(value);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    if (bold)
      view.setTypeface(Typeface.DEFAULT_BOLD);
    // Colour 0 means keep the theme's default text colour, so fully transparent black cannot be
    // requested.
    if (color != 0)
      view.setTextColor(color);
    return view;
  }

  private int secondary()
  {
    // A fixed grey is used when the theme does not define the attribute.
    return MaterialColors.getColor(requireContext(),
                                   com.google.android.material.R.attr.colorOnSurfaceVariant, 0xFF616161);
  }

  private int dp(int dp)
  {
    // Converts density-independent pixels to pixels with rounding: 16 dp at density 2.75 gives 44
    // px.
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }
}
