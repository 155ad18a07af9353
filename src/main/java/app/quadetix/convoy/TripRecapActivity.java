/*
 * Shows a trip recap screen from a JSON trip summary and lets the user share it as an image or
 * close it. start serializes the summary into the "recap" extra, and onSafeCreate parses it back
 * and builds a scrolling column. The column holds the card from buildCard, then share and close
 * buttons. The card is kept in mCard so share can render that same view to a PNG later. A
 * main-thread handler closes the screen after a fixed delay unless onSafeDestroy removes the
 * pending callback first.
 */
package app.quadetix.convoy;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.quadetix.R;
import app.quadetix.base.BaseMwmFragmentActivity;
import app.quadetix.sdk.util.log.Logger;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen trip recap: a card rendered from the trip summary JSON passed in
 * the "recap" extra, with buttons to share the card as a PNG or to close.
 * Fields missing from the summary simply render empty or zero.
 */
public class TripRecapActivity extends BaseMwmFragmentActivity {
  public static final String TAG = TripRecapActivity.class.getSimpleName();

  // Recap card palette.
  public static final int CARD = Color.rgb(251, 243, 228);
  public static final int INK = Color.rgb(27, 27, 27);
  public static final int ACCENT = Color.rgb(190, 24, 93);
  public static final int MUTED = Color.rgb(126, 101, 80);

  /**
   * Set only in onSafeCreate after a successful parse, and read by share.
   */
  public LinearLayout mCard;

  private final Handler mHandler = new Handler(Looper.getMainLooper());
  /**
   * The same Runnable instance is posted and later removed, so removeCallbacks can match it.
   */
  private final Runnable mAutoClose = this::finish;

  /** Launch with the trip summary JSON. */
  public static void start(@NonNull Context context, @NonNull JSONObject summary) {
    // FLAG_ACTIVITY_NEW_TASK lets this be called with a non-Activity context such as the
    // application context.
    context.startActivity(new Intent(context, TripRecapActivity.class)
        .putExtra("recap", summary.toString())
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }

  @Override
  public void onSafeCreate(@Nullable Bundle savedInstanceState) {
    super.onSafeCreate(savedInstanceState);
    // Close the recap automatically after 30 seconds.
    mHandler.postDelayed(mAutoClose, 30_000);
    // A missing extra makes getStringExtra return null, and the JSONObject constructor then throws
    // NullPointerException. That case and malformed JSON both end the activity before any view is
    // built.
    JSONObject s;
    try {
      s = new JSONObject(getIntent().getStringExtra("recap"));
    } catch (JSONException | NullPointerException e) {
      finish();
      return;
    }

    final ScrollView scroll = new ScrollView(this);
    LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    final int pad = dp(16);
    body.setPadding(pad, pad, pad, pad);
    scroll.addView(body);

    final TypedValue tv = new TypedValue();
    // The scroll view takes the theme's colorBackground so the area around the card matches the
    // rest of the app.
    getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true);
    scroll.setBackgroundColor(tv.data);
    setContentView(scroll);

    // Pad the content clear of the system bars.
    ViewCompat.setOnApplyWindowInsetsListener(scroll, (v, insets) -> {
      // The system-bar insets replace the scroll view's padding on every inset pass. Returning
      // CONSUMED stops the insets from reaching the children.
      Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
      return WindowInsetsCompat.CONSUMED;
    });

    mCard = buildCard(s);
    body.addView(mCard);
    body.addView(button(getString(R.string.convoy_recap_share), v -> share()));
    body.addView(button(getString(R.string.convoy_recap_close), v -> finish()));
  }

  @Override
  protected void onSafeDestroy() {
    mHandler.removeCallbacks(mAutoClose);
    super.onSafeDestroy();
  }

  /** The recap card, built from the trip summary payload. */
  @NonNull
  public final LinearLayout buildCard(@NonNull JSONObject s) {
    // Each stat is read with opt* getters, so an absent key gives "" or 0 instead of throwing.
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    final int p = dp(20);
    card.setPadding(p, p, p, p);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(CARD);
    bg.setCornerRadius(dp(24));
    bg.setStroke(dp(3), ACCENT);
    card.setBackground(bg);

    ImageView goose = new ImageView(this);
    goose.setImageResource(R.drawable.ic_goose);
    card.addView(goose, new LinearLayout.LayoutParams(dp(96), dp(96)));

    card.addView(text(getString(R.string.convoy_recap_title), 24, true, INK));

    final String name = s.optString("convoy_name");
    // The convoy name line is added only when the name is non-empty.
    if (!name.isEmpty()) card.addView(text(name, 16, false, MUTED));

    stat(card, getString(R.string.convoy_recap_distance), s.optString("dist"));
    stat(card, getString(R.string.convoy_recap_time), minutes(s.optInt("minutes")));
    final String leader = s.optString("leader_name");
    // With a non-empty leader name, the value is either the "you" string or the name, followed by
    // " · " and the leader's time. For leader_min 75 that time comes from minutes(75). With an
    // empty leader name, only the unknown-leader string is shown and no time is appended.
    stat(card, getString(R.string.convoy_recap_leader),
        leader.isEmpty()
            ? getString(R.string.convoy_recap_leader_unknown)
            : (s.optBoolean("leader_is_me") ? getString(R.string.convoy_you) : leader)
                + " · " + minutes(s.optInt("leader_min")));
    stat(card, getString(R.string.convoy_recap_honks),
        String.valueOf(s.optInt("honks")));
    stat(card, getString(R.string.convoy_recap_messages),
        String.valueOf(s.optInt("messages")));
    stat(card, getString(R.string.convoy_recap_alpr_passed),
        String.valueOf(s.optInt("alpr_passed")));

    // Group driving line, shown only when at least 2 group cars were seen.
    final int gaggleCars = s.optInt("group_cars");
    // For group_cars 1 or 0 the line is skipped. For 3 cars, the format receives 3, the group_dist
    // string and the group_alpr count.
    if (gaggleCars >= 2) {
      card.addView(text(getString(R.string.gaggle_recap_group,
              gaggleCars, s.optString("group_dist"), s.optInt("group_alpr")),
          15, true, INK));
    }

    card.addView(text(getString(R.string.convoy_recap_footer), 13, false, MUTED));
    return card;
  }

  @NonNull
  public final String minutes(int m) {
    // Values of 60 or more are split into hours and remainder. For 135 the hours-minutes format
    // gets 2 and 15, and for 45 the plain-minutes format gets 45.
    return m >= 60
        ? getString(R.string.convoy_recap_hours_min, m / 60, m % 60)
        : getString(R.string.convoy_recap_min, m);
  }

  /** A label/value stat row on one line. */
  public final void stat(@NonNull LinearLayout parent, @NonNull String label, @NonNull String value) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setPadding(0, dp(10), 0, 0);
    TextView key = text(label, 16, false, MUTED);
    // A width of 0 with weight 1 lets the label take all the width the value does not need, which
    // pushes the value to the row's right end.
    row.addView(key, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    row.addView(text(value, 18, true, INK));
    parent.addView(row, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /** Render the card view to a PNG and open the share sheet. */
  public final void share() {
    // The file name is fixed, so each share overwrites the previous image in the cache.
    shareViewAsPng(this, mCard, "roadgoose-gaggle-recap.png",
        getString(R.string.convoy_recap_share));
  }

  /**
   * Renders the view to a PNG in the app cache and shares it through a
   * {@link FileProvider} content URI with a temporary read grant.
   * Shows a toast if anything fails.
   */
  @SuppressWarnings("SameParameterValue")
  public static void shareViewAsPng(@NonNull Activity activity, @NonNull View source,
                                    @NonNull String fileName, @NonNull String title) {
    try {
      // Render the card to a bitmap.
      Bitmap bmp = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
          Bitmap.Config.ARGB_8888);
      // Drawing the view onto a canvas reproduces the card, including its rounded, stroked
      // background.
      source.draw(new Canvas(bmp));

      // Write it into the app-private cache (so FileProvider can serve it).
      File dir = new File(activity.getCacheDir(), "share");
      // The directory is created only when it is missing. A failed mkdirs is turned into an
      // IOException so that it reaches the same catch.
      if (!dir.isDirectory() && !dir.mkdirs()) {
        throw new IOException("no " + dir);
      }
      File png = new File(dir, fileName);
      try (FileOutputStream out = new FileOutputStream(png)) {
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
      }

      // Export it: FileProvider URI + temporary read grant.
      Uri uri = FileProvider.getUriForFile(activity, "app.roadgoose.web.provider", png);
      Intent send = new Intent(Intent.ACTION_SEND)
          .setType("image/png")
          .putExtra(Intent.EXTRA_STREAM, uri)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // ClipData so the read grant reaches the target picked in the chooser.
      send.setClipData(ClipData.newRawUri(null, uri));
      activity.startActivity(Intent.createChooser(send, title));
    } catch (Exception e) {
      // Every failure in rendering, writing or launching the chooser is logged and reported the
      // same way, and none of them propagates to the caller.
      Logger.w(TAG, "share card", e);
      Toast.makeText(activity, R.string.my_driving_share_failed, Toast.LENGTH_LONG).show();
    }
  }

  @NonNull
  public final TextView text(@NonNull String s, int sp, boolean bold, int color) {
    TextView tv = new TextView(this);
    tv.setText(s);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    tv.setTextColor(color);
    // Centering the text keeps titles and footer lines aligned with the card's horizontal
    // centering.
    tv.setGravity(Gravity.CENTER_HORIZONTAL);
    if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
    return tv;
  }

  private MaterialButton button(@NonNull String label, @NonNull View.OnClickListener click) {
    MaterialButton b = new MaterialButton(this);
    b.setText(label);
    b.setAllCaps(false);
    // Each button spans the full width with a minimum height, and the top margin separates it from
    // the card or the previous button.
    b.setMinHeight(dp(56));
    b.setOnClickListener(click);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(12);
    b.setLayoutParams(lp);
    return b;
  }

  private int dp(int v) {
    // Delegates to the shared helper, so sizes here follow the same scaling as other convoy
    // screens.
    return ConvoySuggestUi.dp(this, v);
  }
}
