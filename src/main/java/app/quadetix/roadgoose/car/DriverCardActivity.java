/*
 * Builds the driver card screen entirely in code: a toolbar sits above a scrolling column that
 * holds a nickname field, the card view and a set of action buttons. The card combines the stored
 * nickname, the car and fuel lines from CarUi, lifetime totals from DriveRecorder, and a
 * three-column badge grid. rebuild throws away the whole column and creates it again, so car
 * setup, fuel edits and the founder result all refresh the page by calling it. The nickname is
 * kept in the default shared preferences under driver_nickname and is read back each time the card
 * is built.
 */
package app.quadetix.roadgoose.car;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import app.quadetix.R;
import app.quadetix.base.BaseMwmFragmentActivity;
import app.quadetix.convoy.TripRecapActivity;
import app.quadetix.roadgoose.FounderPass;
import app.quadetix.roadgoose.drive.DriveRecorder;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.settings.UnitLocale;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The shareable driver card — nickname, car, fuel, lifetime totals and the badge shelf
 * on one card that can be shared as an image. Founders get the founder goose.
 */
public class DriverCardActivity extends BaseMwmFragmentActivity
{
  // Fixed colours, because the shareable card is painted as an image, not themed XML.
  public static final int CARD = Color.rgb(251, 243, 228);
  public static final int INK = Color.rgb(27, 27, 27);
  public static final int ACCENT = Color.rgb(190, 24, 93);
  public static final int MUTED = Color.rgb(126, 101, 80);

  public LinearLayout mContent;
  public LinearLayout mCard;
  /**
   * Points at the name text inside the current card, so the nickname watcher can update it without
   * rebuilding; each buildCard call replaces it.
   */
  public TextView mNameView;
  /**
   * Starts false, so the first rebuild draws the plain goose; the founder callback later sets it
   * and builds the page again.
   */
  public boolean mFounder;

  public static void start(Context context)
  {
    context.startActivity(new Intent(context, DriverCardActivity.class));
  }

  @Override
  public void onSafeCreate(Bundle savedInstanceState)
  {
    super.onSafeCreate(savedInstanceState);

    // The content column scrolls because the card, the badge grid and up to four buttons can be
    // taller than the screen.
    ScrollView scroll = new ScrollView(this);
    mContent = new LinearLayout(this);
    mContent.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(16);
    mContent.setPadding(pad, pad, pad, pad);
    scroll.addView(mContent);

    // The scroll view's BACKGROUND stays a themed attribute, so the page follows the
    // light/dark theme.
    final TypedValue colour = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.colorBackground, colour, true);
    scroll.setBackgroundColor(colour.data);

    // Themed toolbar with a back arrow, then the content.
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    MaterialToolbar toolbar = (MaterialToolbar) getLayoutInflater().inflate(R.layout.toolbar_default, root, false);
    toolbar.setTitle(R.string.driver_card_title);
    app.quadetix.util.UiUtils.setupHomeUpButtonAsNavigationIcon(toolbar, v -> onBackPressed());
    toolbar.setNavigationContentDescription(androidx.appcompat.R.string.abc_action_bar_up_description);
    ViewCompat.setOnApplyWindowInsetsListener(toolbar,
        app.quadetix.util.WindowInsetUtils.PaddingInsetsListener.excludeBottom());
    root.addView(toolbar);
    // Height 0 with weight 1 gives the scroll view all the height the toolbar does not use.
    root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
    // Pad the CONTENT (edge to edge) so it clears the navigation bar.
    ViewCompat.setOnApplyWindowInsetsListener(scroll, (v, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      // Top padding stays 0 because the toolbar, which sits above, already takes the top inset
      // through its own listener.
      v.setPadding(bars.left, 0, bars.right, bars.bottom);
      return insets;
    });

    // Rebuilds only while the activity is still alive, so a founder result that arrives during
    // finishing does not touch a closing screen.
    FounderPass.isFounder(founder -> {
      mFounder = founder;
      if (!isFinishing())
        rebuild();
    });

    // Draws the page straight away with mFounder as it is now; the callback above redraws it if
    // the founder value arrives later.
    rebuild();
  }

  public final SharedPreferences prefs()
  {
    return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
  }

  public final void rebuild()
  {
    // Clears the old views first, so a repeated rebuild replaces the page instead of adding a
    // second copy below it.
    mContent.removeAllViews();

    // Nickname — a quiet edit field; it saves and updates the card live.
    TextView nicknameLabel = new TextView(this);
    nicknameLabel.setText(R.string.driver_card_nickname);
    mContent.addView(nicknameLabel);
    final EditText name = new EditText(this);
    name.setSingleLine(true);
    // Limits the nickname to 30 characters, which keeps the 24sp name line on the card short.
    name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
    name.setHint(R.string.driver_card_nickname_hint);
    name.setText(prefs().getString("driver_nickname", ""));
    name.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override public void afterTextChanged(Editable s)
      {
        // Saves the trimmed text, so a nickname made only of spaces is stored as empty and the
        // card falls back to the title string.
        prefs().edit().putString("driver_nickname", s.toString().trim()).apply();
        // Skips the update while mNameView is null, before any card exists.
        if (mNameView != null)
          mNameView.setText(name());
      }
    });
    mContent.addView(name);
    TextView hint = new TextView(this);
    hint.setText(R.string.driver_card_private);
    hint.setTextSize(13);
    mContent.addView(hint);

    // The card itself — exactly what gets shared.
    mCard = buildCard();
    LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    cardLp.topMargin = dp(12);
    mContent.addView(mCard, cardLp);

    // Passing rebuild as the callback redraws the card once the vehicle setup changes the car.
    button(getString(R.string.car_setup_title), v -> CarUi.showVehicleSetup(this, this::rebuild));
    // The fuel button is added only when a car is set, and its label switches to the charging
    // title for an EV.
    if (CarUi.isSet(CarUi.car()))
      button(CarUi.isEv(CarUi.car()) ? getString(R.string.car_charge_title) : getString(R.string.car_fuel_title),
          v -> CarUi.showFuel(this, this::rebuild));

    // Same share path as the ride card.
    button(getString(R.string.driver_card_share),
        v -> TripRecapActivity.shareViewAsPng(this, mCard, "roadgoose-driver-card.png",
            getString(R.string.driver_card_share)));

    button(getString(R.string.close), v -> finish());
  }

  /**
   * An empty stored nickname shows the card title instead, so the name line is never blank.
   */
  private String name()
  {
    String stored = prefs().getString("driver_nickname", "");
    return stored.isEmpty() ? getString(R.string.driver_card_title) : stored;
  }

  public final LinearLayout buildCard()
  {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    int pad = dp(20);
    card.setPadding(pad, pad, pad, pad);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(CARD);
    bg.setCornerRadius(dp(24));
    bg.setStroke(dp(3), ACCENT);
    card.setBackground(bg);

    ImageView goose = new ImageView(this);
    // Picks the founder goose when the founder callback has reported true.
    goose.setImageResource(mFounder ? R.drawable.ic_goose_founder : R.drawable.ic_goose);
    card.addView(goose, new LinearLayout.LayoutParams(dp(80), dp(80)));

    mNameView = text(name(), 24, true, INK);
    card.addView(mNameView);
    if (mFounder)
      card.addView(text(getString(R.string.driver_card_founder), 16, true, ACCENT));

    JSONObject car = CarUi.car();
    card.addView(text(CarUi.carLine(this, car), 16, false, INK));
    if (CarUi.isSet(car))
      card.addView(text(CarUi.fuelLine(this, car), 14, false, MUTED));

    // The lifetime totals: distance, trips and states.
    MyDriving.Summary summary = DriveRecorder.summary();
    // When DriveRecorder has no summary, the totals line is left out and the badge grid follows
    // straight after the car lines.
    if (summary != null)
    {
      MyDriving.Totals all = summary.all;
      // Exactly 1 trip or 1 state uses the singular string; any other count, 0 included, goes into
      // the plural string with the number.
      String recap = getString(R.string.driver_card_totals,
          distance(all.metres),
          all.trips == 1 ? getString(R.string.driver_card_trip_one) : getString(R.string.driver_card_trips, all.trips),
          all.states.length == 1 ? getString(R.string.driver_card_state_one) : getString(R.string.driver_card_states, all.states.length));
      card.addView(text(recap, 15, false, INK));
    }

    GridLayout shelf = new GridLayout(this);
    shelf.setColumnCount(3);
    // Each badge becomes one cell, filled row by row across 3 columns, so 7 badges make rows of 3,
    // 3 and 1.
    for (MyDriving.Badge badge : MyDriving.nativeDriverBadges(mFounder))
    {
      shelf.addView(badge(badge));
    }
    LinearLayout.LayoutParams shelfLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    shelfLp.topMargin = dp(12);
    card.addView(shelf, shelfLp);

    card.addView(text(getString(R.string.driver_card_footer), 12, false, MUTED));
    return card;
  }

  public final View badge(MyDriving.Badge badge)
  {
    // A badge counts as earned only at progress 1.0 or more; 0.99 is still drawn dimmed.
    boolean earned = badge.progress >= 1.0;
    LinearLayout cell = new LinearLayout(this);
    cell.setOrientation(LinearLayout.VERTICAL);
    cell.setGravity(Gravity.CENTER_HORIZONTAL);
    cell.setPadding(dp(4), dp(6), dp(4), dp(6));
    // Unearned badges are drawn at 40% opacity, and the description below adds the not-yet string
    // so screen readers hear the same state.
    cell.setAlpha(earned ? 1.0f : 0.4f);
    cell.addView(text(badge.emoji, 28, false, INK));
    // Fit the label by its LONGEST WORD being narrower than the tile, not its full
    // width — so words break between each other, and a word breaks inside only when it
    // is itself wider than the tile.
    TextView label = text(badge.title, 13, true, INK);
    int tileWidth = dp(96);
    fitLongestWord(label, tileWidth - dp(8));
    cell.addView(label);
    cell.addView(text(badge.hint, 11, false, MUTED));
    cell.setContentDescription(badge.title + ", " + badge.hint + (earned ? "" : ", " + getString(R.string.driver_card_not_yet)));
    GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
    lp.width = tileWidth;
    cell.setLayoutParams(lp);
    return cell;
  }

  /**
   * Scale the label down only when its longest WORD is wider than {@code maxWidthPx}.
   * Soft wrap breaks between words, so only a word wider than the width forces a split
   * inside a word; every other title is left untouched.
   */
  public static void fitLongestWord(TextView view, int maxWidthPx)
  {
    // Splits on single spaces only, so a title with no spaces is measured as one word.
    String[] words = view.getText().toString().split(" ");
    float longest = 0;
    for (String word : words)
      longest = Math.max(longest, view.getPaint().measureText(word));
    // Leaves the size alone when the widest word already fits.
    if (longest <= maxWidthPx)
      return;
    // Scales the size by the fraction that fits: at density 2 the limit is 192 − 16 = 176 px, so a
    // 220 px word at 26 px becomes 26 × 176 / 220 = 20.8.
    float size = view.getTextSize() * maxWidthPx / longest;
    // Rounding down (20.8 becomes 20 px) keeps the word at or just under the limit rather than
    // just over it.
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(size));
  }

  /**
   * Divides metres by 1609.344 for miles or by 1000 for kilometres, then rounds to whole units
   * with locale grouping, so 16093.44 m prints "10 mi" and 1234567 m prints "1,235 km" in an
   * English locale.
   */
  public final String distance(double metres)
  {
    // 1 = imperial units
    if (UnitLocale.getUnits() == 1)
      return String.format(Locale.getDefault(), "%,.0f mi", metres / 1609.344);
    return String.format(Locale.getDefault(), "%,.0f km", metres / 1000.0);
  }

  private TextView text(String s, int sizeSp, boolean bold, int colour)
  {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    t.setTextColor(colour);
    t.setGravity(Gravity.CENTER_HORIZONTAL);
    if (bold)
      t.setTypeface(Typeface.DEFAULT_BOLD);
    return t;
  }

  public final void button(String label, View.OnClickListener onClick)
  {
    MaterialButton b = new MaterialButton(this);
    b.setText(label);
    b.setAllCaps(false);
    b.setMinHeight(dp(56));
    b.setOnClickListener(onClick);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(12);
    mContent.addView(b, lp);
  }

  private int dp(int value)
  {
    // Converts dp to pixels by the screen density and rounds to the nearest pixel, so dp(16) at
    // density 2.625 is 42.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
