/*
 * Paints share-card bitmaps from a driving rollup. render sends the year-to-date totals to poster
 * and story and the seven-day totals to minimal and ticket. Each treatment allocates its own
 * ARGB_8888 bitmap, fills a background, then composes the card from shared helpers: text, mono and
 * stat build a fresh Paint through paint for each draw, tiles lays out the state grid from the
 * engine's tile map, and codes turns state names into the sorted code set that tiles and the
 * ticket route both use. Units carries the metric or imperial choice into every distance string,
 * and no state survives between calls.
 */
package app.quadetix.roadgoose.drive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import app.quadetix.R;
import app.quadetix.sdk.mydriving.MyDriving;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Draws the share images: one totals summary, four treatments.
 *
 * <p>All numbers come from the engine's {@link MyDriving.Summary} rollup - this class only paints. Output is a
 * 1080x1080 {@link Bitmap}, except {@link Style#STORY}, which is 810x1440.
 */
public abstract class ShareCards
{
  public enum Style { POSTER, MINIMAL, TICKET, STORY }

  /** Renders the chosen treatment from one rollup snapshot. */
  public static Bitmap render(Context ctx, Style style, MyDriving.Summary s, boolean imperial)
  {
    var year = s.year;
    // The ticket's week number comes from the device clock under the default locale's calendar,
    // not from the rollup, so it is the week in which the card is rendered.
    var week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
    var ytd = s.yearToDate;
    var week7 = s.week;
    var u = new Units(imperial);
    // A switch expression over the enum must cover every constant, so adding a Style without a
    // case here fails to compile.
    return switch (style)
    {
      // Poster and Story carry the year-to-date story; Minimal and Ticket, the last seven days.
      case POSTER -> poster(ctx, ytd, year, u);
      case MINIMAL -> minimal(week7, u);
      case TICKET -> ticket(week7, week, u);
      case STORY -> story(ytd, year, u);
    };
  }

  // ---- Poster: the year so far ----

  public static Bitmap poster(Context ctx, MyDriving.Totals t, int year, Units u)
  {
    final int size = 1080;
    final Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    final Canvas c = new Canvas(bmp);
    c.drawColor(0xFF1E4E8C);

    // Brand row.
    final Drawable goose = AppCompatResources.getDrawable(ctx, R.drawable.ic_goose);
    // getDrawable may return null; the wordmark still draws at x 162, leaving the icon slot empty.
    if (goose != null)
    {
      goose.setBounds(70, 64, 150, 144);
      goose.draw(c);
    }
    text(c, "Roadgoose", 162, 120, 40, true, 0xFFFFFFFF, Paint.Align.LEFT);
    // Alpha 0xD9 is about 85%; right alignment makes x 1000 the text's right edge, 80 px in from
    // the border.
    text(c, year + " so far", 1000, 118, 28, false, 0xD9FFFFFF, Paint.Align.RIGHT);

    // Headline: states and distance.
    text(c, plural(t.states.length, "state", "states") + ",", 80, 250, 80, true, 0xFFFFFFFF, Paint.Align.LEFT);
    text(c, u.distance(t.metres), 80, 340, 80, true, 0xFFFFFFFF, Paint.Align.LEFT);

    // The lit-states map.
    tiles(c, 80 + 16 + 75, 390, 60, codes(t.states), 0xFFF2A93B, 0xFF2E62A6, 0xFF1B2430, 0xFFA9C1E3);

    // Row of three stat columns.
    stat(c, 80, 1000, hours(t.seconds), "behind the wheel", 0xFFFFFFFF);
    stat(c, 400, 1000, String.valueOf(t.trips), t.trips == 1 ? "drive" : "drives", 0xFFFFFFFF);
    stat(c, 700, 1000, u.distance(t.longestMetres), "longest drive", 0xFFFFFFFF);
    return bmp;
  }

  // ---- Minimal: light, the last week, the number as a typographic hero ----

  public static Bitmap minimal(MyDriving.Totals t, Units u)
  {
    final int size = 1080;
    final Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    final Canvas c = new Canvas(bmp);
    c.drawColor(Color.WHITE);

    text(c, "LAST 7 DAYS", 88, 140, 28, false, 0xFF5A6575, Paint.Align.LEFT);

    // The distance is the headline.
    text(c, u.number(t.metres), 88, 330, 190, true, 0xFF16202C, Paint.Align.LEFT);

    // Per-day average over the seven days; omitted when no day has a drive.
    final var avg = t.days == 0 ? "" : " \u00b7 " + u.distance(t.metres / 7.0) + " a day";
    // For example "km driven · 3 states · 70.0 km a day", drawn under the bare hero number.
    text(c, u.unitWord() + " driven \u00b7 " + plural(t.states.length, "state", "states") + avg,
         88, 400, 40, false, 0xFF34404F, Paint.Align.LEFT);

    // With t 56 the gap is round(56/9) = 6, so tiles step 62 px.
    tiles(c, 88, 450, 56, codes(t.states), 0xFF1E4E8C, 0xFFE6EBF1, 0xFFFFFFFF, 0xFF8592A3);

    text(c, "Longest drive " + u.distance(t.longestMetres), 88, 1000, 26, false, 0xFF5A6575, Paint.Align.LEFT);
    text(c, "Roadgoose", 992, 1000, 26, true, 0xFF1E4E8C, Paint.Align.RIGHT);
    return bmp;
  }

  // ---- Ticket: the week receipt ----

  public static Bitmap ticket(MyDriving.Totals t, int week, Units u)
  {
    final int size = 1080;
    final Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    final Canvas c = new Canvas(bmp);
    c.drawColor(0xFFF2A93B);

    var paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(0xFFFFFFFF);
    c.drawRoundRect(new RectF(72, 250, size - 72, 830), 36, 36, paint);

    text(c, "ROADGOOSE \u00b7 ROAD TICKET", 128, 330, 26, false, 0xFF5A6575, Paint.Align.LEFT);
    text(c, "WEEK " + week, size - 128, 330, 26, false, 0xFF5A6575, Paint.Align.RIGHT);

    // Route line: up to four state codes in sorted order; falls back to the raw state names.
    final var ordered = new ArrayList<>(codes(t.states));
    final String route;
    if (ordered.isEmpty())
      route = t.states.length == 0 ? "\u2014" : String.join(" \u00b7 ", t.states);
    else
    {
      // With six codes the first four are joined by arrows and an ellipsis is appended.
      var shown = String.join("  \u2192  ", ordered.subList(0, Math.min(4, ordered.size())));
      route = ordered.size() > 4 ? shown + "  \u2026" : shown;
    }
    // Raw state names are longer than codes, so they get half the font size.
    text(c, route, 128, 450, ordered.isEmpty() ? 48 : 96, true, 0xFF16202C, Paint.Align.LEFT);

    var dots = new Paint(Paint.ANTI_ALIAS_FLAG);
    dots.setColor(0xFFD3DAE3);
    dots.setStrokeWidth(4);
    dots.setStyle(Paint.Style.STROKE);
    // The line is 14 px drawn, then 10 px blank, repeated.
    dots.setPathEffect(new DashPathEffect(new float[]{14, 10}, 0));
    c.drawLine(104, 520, size - 104, 520, dots);

    // The loop below hard-codes six entries and places them row-major in a 3×2 grid, so the order
    // here sets the layout.
    final String[][] rows = {
        {u.unitWord().toUpperCase(Locale.US), u.number(t.metres)},
        {"TIME", hours(t.seconds)},
        {"STATES", String.valueOf(t.states.length)},
        {"DRIVES", String.valueOf(t.trips)},
        {"DAYS", String.valueOf(t.days)},
        {"LONGEST", u.distance(t.longestMetres)},
    };
    for (int i = 0; i < 6; i++)
    {
      // For i = 4: x = 128 + 290 = 418 and y = 720, with the value drawn 50 px lower at 770.
      final int x = 128 + (i % 3) * 290;
      final int y = 600 + (i / 3) * 120;
      mono(c, rows[i][0], x, y, 22, 0xFF5A6575);
      mono(c, rows[i][1], x, y + 50, 44, 0xFF16202C);
    }
    return bmp;
  }

  // ---- Story: tall, dark, year-to-date ----

  public static Bitmap story(MyDriving.Totals t, int year, Units u)
  {
    final int w = 810, h = 1440;
    final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    final Canvas c = new Canvas(bmp);
    c.drawColor(0xFF0F1B2D);

    var paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    for (int i = 0; i < 4; i++)
    {
      paint.setColor(i < 2 ? 0xFFF2A93B : 0xFF3A4B63);
      // Each bar is 165 px wide with a 12 px gap (step 177); the first two take the accent colour.
      c.drawRoundRect(new RectF(60 + i * 177, 72, 225 + i * 177, 78), 3, 3, paint);
    }
    text(c, "YOUR " + year + " ON THE ROAD", 60, 150, 28, false, 0xFFA8B6C9, Paint.Align.LEFT);

    text(c, "You drove through", 60, 260, 80, true, 0xFFFFFFFF, Paint.Align.LEFT);
    // This line is drawn straight with a Paint in the accent colour rather than the white used for
    // the line above.
    var accent = paint(80, true, 0xFFF2A93B, Paint.Align.LEFT);
    c.drawText(plural(t.states.length, "state", "states") + ".", 60, 352, accent);

    text(c, u.distance(t.metres) + " in " + hours(t.seconds) + ".", 60, 440, 34, false, 0xFFC8D3E2, Paint.Align.LEFT);
    text(c, "Longest drive: " + u.distance(t.longestMetres) + ".", 60, 490, 34, false, 0xFFC8D3E2, Paint.Align.LEFT);

    tiles(c, 60, 560, 56, codes(t.states), 0xFFF2A93B, 0xFF22324A, 0xFF1B2430, 0xFF6F819B);

    text(c, "Tap for " + u.unitWord(), 60, 1370, 26, false, 0xFFA8B6C9, Paint.Align.LEFT);
    text(c, "Roadgoose", w - 60, 1370, 26, true, 0xFFFFFFFF, Paint.Align.RIGHT);
    return bmp;
  }

  // ---- Shared pieces ----

  /** The state grid from the engine's tile map; each entry reads "code,row,column". */
  public static void tiles(Canvas c, float x, float y, float t, Set<String> lit, int litFill,
                           int unlitFill, int litText, int unlitText)
  {
    // The gap is about a ninth of the tile size, with a floor of 4 px.
    final float gap = Math.max(4, Math.round(t / 9f));
    var paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The colour 0 is only a starting value; each tile sets the label colour below.
    var label = paint(Math.max(14, 0.34f * t), true, 0, Paint.Align.CENTER);
    for (var tile : MyDriving.nativeUsTileMap())
    {
      var parts = tile.split(",");
      var state = parts[0];
      // Fields are "code,row,column", so index 2 is the column; a short or non-numeric entry
      // throws here.
      var col = Integer.parseInt(parts[2]);
      var row = Integer.parseInt(parts[1]);
      float left = x + col * (t + gap);
      float top = y + row * (t + gap);
      // Membership is tested on the code from the tile map, so lit must hold codes such as those
      // from codes, not state names.
      boolean isLit = lit.contains(state);
      paint.setColor(isLit ? litFill : unlitFill);
      c.drawRoundRect(new RectF(left, top, left + t, top + t), 8, 8, paint);
      label.setColor(isLit ? litText : unlitText);
      // ascent is negative, so subtracting half of (descent + ascent) moves the baseline down
      // until the glyphs sit centred in the tile.
      c.drawText(state, left + t / 2f, top + t / 2f - (label.descent() + label.ascent()) / 2f, label);
    }
  }

  public static void stat(Canvas c, float x, float baseline, String value, String name, int color)
  {
    // The value's baseline sits 40 px above the caption's.
    text(c, value, x, baseline - 40, 52, true, color, Paint.Align.LEFT);
    // Caption in the same colour at 85% alpha.
    text(c, name, x, baseline, 26, false, color & 0xFFFFFF | 0xD9000000, Paint.Align.LEFT);
  }

  public static Set<String> codes(String[] states)
  {
    // Sorted set of the US state codes for the given states.
    return new TreeSet<>(Arrays.asList(MyDriving.nativeUsStateCodes(states)));
  }

  public static void text(Canvas c, String s, float x, float y, float sp, boolean bold,
                          int color, Paint.Align align)
  {
    c.drawText(s, x, y, paint(sp, bold, color, align));
  }

  public static void mono(Canvas c, String s, float x, float y, float sp, int color)
  {
    var p = paint(sp, false, color, Paint.Align.LEFT);
    p.setTypeface(Typeface.MONOSPACE);
    c.drawText(s, x, y, p);
  }

  public static Paint paint(float sp, boolean bold, int color, Paint.Align align)
  {
    // Each call returns a new Paint, so callers may change it (as mono does) without affecting
    // other draws.
    var p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setTextSize(sp);
    p.setColor(color);
    p.setTextAlign(align);
    p.setTypeface(bold ? Typeface.create(Typeface.DEFAULT, Typeface.BOLD) : Typeface.DEFAULT);
    return p;
  }

  public static String plural(int n, String one, String many)
  {
    // Only exactly 1 takes the singular; 0 gives "0 states".
    return n + " " + (n == 1 ? one : many);
  }

  public static String hours(long seconds)
  {
    // Rounding decides the unit: 1,800 s rounds to 1 and gives "1 h", while 1,799 s rounds to 0
    // and falls back to round(29.98) = "30 min".
    var h = Math.round(seconds / 3600.0);
    return h >= 1 ? h + " h" : Math.round(seconds / 60.0) + " min";
  }

  /** Distance formatting in metric or imperial units. */
  public static final class Units
  {
    public final boolean imperial;

    public Units(boolean imperial) { this.imperial = imperial; }

    public String unitWord() { return imperial ? "miles" : "km"; }

    /** Bare number, for heroes where the unit label rides separately ("1,740" / "miles"). */
    public String number(double metres)
    {
      // 1609.344 is the number of metres in an international mile.
      double v = metres / (imperial ? 1609.344 : 1000.0);
      // Values under 100 keep one decimal; larger ones are grouped with no decimals in the default
      // locale's style, e.g. 2,800,000 m imperial is 1739.8, shown as "1,740".
      return String.format(Locale.getDefault(), v < 100 ? "%.1f" : "%,.0f", v);
    }

    public String distance(double metres)
    {
      // This appends the short unit "mi" or "km", unlike unitWord, which gives "miles".
      return number(metres) + (imperial ? " mi" : " km");
    }
  }
}
