/*
 * Builds the route-report bottom sheets from views made in code and turns each user choice into a
 * native RouteReports call, handing every returned result to ReportController.onSendResult. show
 * opens the main sheet: a grid of one-tap report types, a button that opens the emoji and phrase
 * sub-sheet, and a dictation button. Dictated text goes to confirmSpoken or confirmText, which ask
 * for confirmation in an alert before sending. The grid and confirmSpoken both index EMOJI and
 * LABELS with the same report index. Small static helpers build every view, with sizes given in
 * dp.
 */
package app.quadetix.routechat;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.quadetix.R;
import app.quadetix.sdk.routechat.RouteReports;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The route-chat "report" UI: one big button per report type, "Say something" (emojis +
 * quick phrases), voice dictation with confirm-and-send, and the crowd-data policy link.
 * Reports are chosen from the fixed list / phrase menu or dictated — there is no typing.
 * The spoken-text parsing and sending live in native code.
 */
public abstract class ReportSheet
{
  // Report types, index-aligned with the native report type order.
  public static final String[] EMOJI =
      {"\uD83D\uDE97\uD83D\uDCA5", "\uD83E\uDEA8", "\uD83D\uDEA7", "\uD83D\uDC04", "\uD83D\uDE93", "\uD83D\uDEFB", "\u26D4"};
  /**
   * Must keep the same length and order as EMOJI, because the grid loop runs to EMOJI.length and
   * reads LABELS[i], and confirmSpoken reads both arrays with one parsed index.
   */
  public static final int[] LABELS = {R.string.report_crash, R.string.report_debris, R.string.report_lane_closed,
                                      R.string.report_animal, R.string.report_police, R.string.report_stalled,
                                      R.string.report_road_closed};

  public static void show(Activity activity)
  {
    // The controller is initialised with this activity before any tile or button can call
    // onSendResult.
    ReportController.get().init(activity);
    RouteReports.nativeRefresh();
    final BottomSheetDialog dialog = new BottomSheetDialog(activity);
    // One Dictation per sheet, stopped when the sheet closes so the recognizer can't outlive it.
    final Dictation dictation = new Dictation();
    // Every way the sheet closes runs this listener and stops the recognizer: a tile tap, the say
    // button, a dictation result or a swipe.
    dialog.setOnDismissListener(d -> dictation.stop());

    LinearLayout col = column(activity);
    col.addView(text(activity, activity.getString(R.string.report_title), 20, true));
    col.addView(text(activity, activity.getString(R.string.report_notice), 13, false));

    // Grid of one-tap report types, three per row.
    GridLayout grid = new GridLayout(activity);
    grid.setColumnCount(3);
    for (int i = 0; i < EMOJI.length; i++)
    {
      // The loop variable is copied into an effectively final local so the click lambda can
      // capture it.
      final int idx = i;
      View tile = tile(activity, EMOJI[i], activity.getString(LABELS[i]));
      tile.setOnClickListener(v -> {
        // A one-tap report sends false and an empty phrase, while confirmSpoken sends true with
        // the recognised phrase.
        ReportController.get().onSendResult(RouteReports.nativeSendReport(idx, false, ""));
        dialog.dismiss();
      });
      // A column spec with weight 1f, together with width 0, makes the three columns share the row
      // width equally. With seven types this gives rows of 3, 3 and 1 tiles.
      GridLayout.LayoutParams p = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),
                                                              GridLayout.spec(GridLayout.UNDEFINED, 1f));
      p.width = 0;
      p.setMargins(dp(activity, 4), dp(activity, 4), dp(activity, 4), dp(activity, 4));
      grid.addView(tile, p);
    }
    col.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    TextView say = wideButton(activity, "\uD83D\uDCAC " + activity.getString(R.string.report_say_something));
    say.setOnClickListener(v -> {
      // Dismissing here also stops this sheet's dictation; the sub-sheet creates its own
      // Dictation.
      dialog.dismiss();
      showSaySomething(activity);
    });
    col.addView(say);

    TextView speak = wideButton(activity, activity.getString(R.string.report_speak));
    speak.setOnClickListener(v -> {
      // The label reads "listening" while dictation runs, and the third argument's callback
      // restores it.
      speak.setText(R.string.report_listening);
      dictation.start(activity,
                      spoken -> {
                        // On a result the sheet closes, which stops its recognizer. The text then
                        // goes to confirmSpoken to be mapped to a report type.
                        dialog.dismiss();
                        confirmSpoken(activity, spoken);
                      },
                      () -> speak.setText(R.string.report_speak));
    });
    col.addView(speak);
    col.addView(text(activity, activity.getString(R.string.report_speak_hint), 12, false));
    // Warn when speech recognition is not done on the device.
    if (!Dictation.isOnDevice(activity))
      col.addView(text(activity, activity.getString(R.string.report_cloud_stt_warning), 12, false));
    // The policy link is added last so it sits at the bottom of the sheet.
    col.addView(policyLink(activity));
    showSheet(dialog, col);
  }

  public static void showSaySomething(Activity activity)
  {
    BottomSheetDialog dialog = new BottomSheetDialog(activity);
    // Stop the dictation recognizer when the sub-sheet closes too.
    final Dictation dictation = new Dictation();
    dialog.setOnDismissListener(d -> dictation.stop());
    LinearLayout col = column(activity);
    col.addView(text(activity, "\uD83D\uDCAC " + activity.getString(R.string.report_say_something), 20, true));

    TextView dictate = wideButton(activity, activity.getString(R.string.report_dictate));
    dictate.setOnClickListener(v -> {
      dictate.setText(R.string.report_listening);
      dictation.start(activity,
                      spoken -> {
                        dialog.dismiss();
                        confirmText(activity, spoken);
                      },
                      () -> dictate.setText(R.string.report_dictate));
    });
    col.addView(dictate);
    if (!Dictation.isOnDevice(activity))
      col.addView(text(activity, activity.getString(R.string.report_cloud_stt_warning), 12, false));

    // One horizontally-scrolling row of emojis — sending one is a single tap, no text needed.
    LinearLayout row = new LinearLayout(activity);
    // Each native line has the form "index<TAB>label". The limit of 2 keeps any further tabs
    // inside the label. Lines without a tab are skipped, including the single empty string that
    // empty input splits into. For example, "4\tslow down" gives idx 4 and shows "slow down". A
    // non-numeric index makes parseInt throw NumberFormatException.
    for (String line : RouteReports.nativeEmojis().split("\n"))
    {
      String[] parts = line.split("\t", 2);
      if (parts.length != 2)
        continue;
      final int idx = Integer.parseInt(parts[0]);
      TextView e = text(activity, parts[1], 30, false);
      e.setPadding(dp(activity, 10), dp(activity, 6), dp(activity, 10), dp(activity, 6));
      e.setOnClickListener(v -> {
        ReportController.get().onSendResult(RouteReports.nativeSendEmoji(idx));
        dialog.dismiss();
      });
      row.addView(e);
    }
    HorizontalScrollView scroll = new HorizontalScrollView(activity);
    scroll.addView(row);
    col.addView(scroll);

    col.addView(text(activity, activity.getString(R.string.report_quick_phrases), 15, true));
    // Phrases use the same index-tab-label format as emojis, and each phrase becomes a wide button
    // that sends its index.
    for (String line : RouteReports.nativePhrases().split("\n"))
    {
      String[] parts = line.split("\t", 2);
      if (parts.length != 2)
        continue;
      final int idx = Integer.parseInt(parts[0]);
      TextView phrase = wideButton(activity, parts[1]);
      phrase.setOnClickListener(v -> {
        ReportController.get().onSendResult(RouteReports.nativeSendPhrase(idx));
        dialog.dismiss();
      });
      col.addView(phrase);
    }
    col.addView(policyLink(activity));
    // Unlike the main sheet, this column is wrapped in a ScrollView so a long phrase list can
    // scroll.
    ScrollView sheetScroll = new ScrollView(activity);
    sheetScroll.addView(col);
    showSheet(dialog, sheetScroll);
  }

  // Confirm dictated speech before sending (never auto-submit) — and only if the native
  // parser maps it to a known type; otherwise a "not understood" toast.
  public static void confirmSpoken(Activity activity, String spoken)
  {
    // A null result means the text matched no report type, and the toast echoes the spoken text.
    // Otherwise element 0 holds the index as a string and element 1 the matched phrase.
    String[] parsed = RouteReports.nativeParseSpoken(spoken);
    if (parsed == null)
    {
      Toast.makeText(activity, activity.getString(R.string.report_not_understood, spoken), Toast.LENGTH_LONG).show();
      return;
    }
    // The index goes straight into EMOJI and LABELS without a range check, so the parser must
    // return a value from 0 to 6.
    final int idx = Integer.parseInt(parsed[0]);
    final String phrase = parsed[1];
    new AlertDialog.Builder(activity)
        .setTitle(R.string.report_confirm_spoken)
        .setMessage(EMOJI[idx] + " " + activity.getString(LABELS[idx]) + "\n\u201C" + phrase + "\u201D")
        .setPositiveButton(R.string.report_send,
                           (d, w) -> ReportController.get().onSendResult(RouteReports.nativeSendReport(idx, true, phrase)))
        .setNegativeButton(R.string.report_cancel, null)
        .show();
  }

  /**
   * Only the exact, case-sensitive string "Ok" from nativeCheckText leads to the confirm dialog.
   * Any other value, including null, goes unchanged to onSendResult and no dialog appears.
   */
  public static void confirmText(Activity activity, String spoken)
  {
    String check = RouteReports.nativeCheckText(spoken);
    if (!"Ok".equals(check))
    {
      ReportController.get().onSendResult(check);
      return;
    }
    new AlertDialog.Builder(activity)
        .setTitle(R.string.report_confirm_spoken)
        .setMessage("\uD83D\uDCAC \u201C" + spoken + "\u201D")
        .setPositiveButton(R.string.report_send,
                           (d, w) -> ReportController.get().onSendResult(RouteReports.nativeSendText(spoken)))
        .setNegativeButton(R.string.report_cancel, null)
        .show();
  }

  public static void showSheet(BottomSheetDialog dialog, View content)
  {
    dialog.setContentView(content);
    // The sheet opens fully expanded. With skipCollapsed, a downward swipe hides it instead of
    // stopping at the collapsed height.
    dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    dialog.getBehavior().setSkipCollapsed(true);
    dialog.show();
  }

  public static LinearLayout column(Activity activity)
  {
    LinearLayout col = new LinearLayout(activity);
    col.setOrientation(LinearLayout.VERTICAL);
    // At density 2.0, 16dp of padding becomes 32 px on each side.
    int pad = dp(activity, 16);
    col.setPadding(pad, pad, pad, pad);
    return col;
  }

  public static TextView text(Activity activity, String s, int sp, boolean bold)
  {
    TextView t = new TextView(activity);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    if (bold)
      t.setTypeface(t.getTypeface(), Typeface.BOLD);
    t.setPadding(0, dp(activity, 4), 0, dp(activity, 4));
    return t;
  }

  public static TextView wideButton(Activity activity, String s)
  {
    TextView b = text(activity, s, 18, false);
    b.setGravity(Gravity.CENTER_VERTICAL);
    // The 56dp minimum height sets the button height, and the horizontal-only padding together
    // with CENTER_VERTICAL gravity centres the text.
    b.setMinHeight(dp(activity, 56));
    b.setPadding(dp(activity, 16), 0, dp(activity, 16), 0);
    b.setBackground(rounded(activity));
    b.setClickable(true);
    b.setFocusable(true);
    // These are LinearLayout params, so callers must add the button to a LinearLayout. The 6dp top
    // margin spaces stacked buttons apart.
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    p.setMargins(0, dp(activity, 6), 0, 0);
    b.setLayoutParams(p);
    return b;
  }

  // A big tappable grid tile: the glyph over a short label. contentDescription carries the
  // label for screen readers.
  public static View tile(Activity activity, String glyph, String label)
  {
    LinearLayout t = new LinearLayout(activity);
    t.setOrientation(LinearLayout.VERTICAL);
    t.setGravity(Gravity.CENTER);
    t.setMinimumHeight(dp(activity, 96));
    t.setBackground(rounded(activity));
    t.setClickable(true);
    t.setFocusable(true);
    t.setContentDescription(label);
    // The tile has no fixed width; the grid gives it width through its column weight.
    TextView g = text(activity, glyph, 36, false);
    g.setGravity(Gravity.CENTER);
    t.addView(g);
    TextView l = text(activity, label, 15, true);
    l.setGravity(Gravity.CENTER);
    t.addView(l);
    return t;
  }

  public static GradientDrawable rounded(Activity activity)
  {
    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(dp(activity, 12));
    // The colour is ARGB: alpha 0x22 makes a faint translucent grey that works on both light and
    // dark sheets.
    bg.setColor(0x22888888);
    return bg;
  }

  // Link to the crowd-data policy, shown on every sheet.
  public static View policyLink(Activity activity)
  {
    TextView link = text(activity, activity.getString(R.string.report_policy), 14, false);
    link.setTextColor(0xFF1E88E5);
    link.setPadding(0, dp(activity, 12), 0, 0);
    link.setOnClickListener(
        v -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps-app.example/policy"))));
    return link;
  }

  public static int dp(Activity activity, int dp)
  {
    // Converts dp to pixels by multiplying by the display density and rounding; for example, 56dp
    // at density 2.75 is 154 px.
    return Math.round(dp * activity.getResources().getDisplayMetrics().density);
  }
}
