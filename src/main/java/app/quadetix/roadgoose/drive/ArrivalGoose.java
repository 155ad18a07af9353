/*
 * Draws a goose from fixed path strings and plays one 2.2-second run of body sway, wing flap, head
 * turn, a wink and three fading puffs, then rests on a neutral frame. The path strings are parsed
 * once per instance by svg, tokens and num into Path objects. start records the uptime clock and
 * posts run, which re-posts itself about every 16 ms and invalidates so that draw computes
 * pose(elapsed) and renders it. pose samples keyframe tracks through key, which shapes each
 * segment with the cubic-bezier ease/bez pair. Two shared paints are recoloured before every part
 * and scaled by mAlpha.
 */
package app.quadetix.roadgoose.drive;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Animated goose drawable: an arrival waddle with three puffs (~2.2s). Vector paths are parsed
 * from SVG path data and drawn scaled into the drawable bounds.
 */
public final class ArrivalGoose extends Drawable implements Animatable, Runnable {
  // SVG path data for the goose parts.
  private static final String LEGS_PATH = "M42 76 v6 M54 76 v6";
  private static final String TAIL_PATH =
      "M22 60 C16 56 12 55 10 56 C11 61 15 65 22 67 Z";
  private static final String BODY_PATH =
      "M20 64 C20 50 34 44 50 44 C64 44 76 52 76 63 C76 74 64 79 48 79 C32 79 20 75 20 64 Z";
  private static final String BREAST_PATH =
      "M60 47 C70 50 76 56 76 63 C76 71 69 77 60 78 C66 70 66 56 60 47 Z";
  private static final String WING_PATH =
      "M27 60 C34 52 50 51 58 57 C52 64 38 67 29 66 C27 64 26 62 27 60 Z";
  private static final String WING_LINES_PATH = "M33 60 q4 -2 8 -1 M38 62 q4 -2 8 -1";
  private static final String NECK_PATH =
      "M58 52 C57 43 58 36 59 30 L73 30 C71 36 70 43 71 52 C67 54.5 62 54.5 58 52 Z";
  private static final String BEAK_PATH = "M76 21 C81 21 84 23 84 25 C84 27 81 28.5 76 28 Z";
  private static final String CHEEK_PATH =
      "M60.5 25 C60.5 31.5 68 34 75 29.5 C71 29 67.5 27.5 66 22.5 C64 22 61.5 22.8 60.5 25 Z";
  private static final String LID_PATH = "M66.6 20.4 q3.4 2.6 6.8 0";

  public static final int[] PUFF_COLORS = {0xFF9A7E62, 0xFFE4D6C0, 0xFF7E6550};
  /**
   * Oval bounds in the same design units as the paths; index i pairs with PUFF_COLORS[i],
   * PUFF_DELAY_S[i] and the three-element puff arrays in Pose.
   */
  public final RectF[] mPuffs = {
      new RectF(37.8f, 45.8f, 42.2f, 54.2f),
      new RectF(46f, 43.2f, 50f, 50.8f),
      new RectF(32.2f, 49.6f, 35.8f, 56.4f)};

  /**
   * run() stops ticking at 2200 ms, and pose() returns the neutral frame for any time at or past
   * this.
   */
  private static final double DURATION_S = 2.2;
  /**
   * Per-puff start offset: puff i follows its own timeline (seconds - delay) / DURATION_S, so puff
   * 2 runs 0.12 s behind puff 0.
   */
  public static final double[] PUFF_DELAY_S = {0.0, 0.06, 0.12};

  // Cubic bezier easing curves (x1, y1, x2, y2).
  public static final double[] IN_OUT = {0.42, 0.0, 0.58, 1.0};
  public static final double[] OUT = {0.0, 0.0, 0.58, 1.0};
  public static final double[] LOOK = {0.4, 0.0, 0.2, 1.0};

  public final Path mLegs = svg(LEGS_PATH);
  public final Path mTail = svg(TAIL_PATH);
  public final Path mBody = svg(BODY_PATH);
  public final Path mBreast = svg(BREAST_PATH);
  public final Path mWing = svg(WING_PATH);
  public final Path mWingLines = svg(WING_LINES_PATH);
  public final Path mNeck = svg(NECK_PATH);
  public final Path mBeak = svg(BEAK_PATH);
  public final Path mCheek = svg(CHEEK_PATH);
  public final Path mLid = svg(LID_PATH);

  public final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * mStart stays -1 until the first start(); draw() only uses elapsed time when running and mStart
   * is set, otherwise it draws the resting frame.
   */
  public boolean mRunning;
  public long mStart = -1;
  /**
   * 0–255 from setAlpha; each part multiplies it by its own opacity through alpha().
   */
  public int mAlpha = 255;

  public ArrivalGoose() {
    mStroke.setStyle(Paint.Style.STROKE);
    mStroke.setStrokeCap(Paint.Cap.ROUND);
  }

  /**
   * Matches the 108 divisor in draw(), so at intrinsic size the scale factor is exactly 1.
   */
  @Override public int getIntrinsicWidth() { return 108; }
  @Override public int getIntrinsicHeight() { return 108; }

  /**
   * A second call while running is ignored, so it does not restart the clock; the first frame is
   * drawn now and the first tick is posted 16 ms later.
   */
  @Override public void start() {
    if (mRunning) return;
    mRunning = true;
    mStart = SystemClock.uptimeMillis();
    invalidateSelf();
    scheduleSelf(this, mStart + 16);
  }

  /**
   * Clearing the flag makes draw() fall back to the resting pose, so the redraw shows the neutral
   * goose.
   */
  @Override public void stop() {
    mRunning = false;
    unscheduleSelf(this);
    invalidateSelf();
  }

  @Override public boolean isRunning() { return mRunning; }

  /**
   * Each tick either re-posts itself or, once the run is over, stops re-posting and invalidates
   * once more so the resting frame replaces the last animated one.
   */
  @Override public void run() {
    if (!mRunning) return;
    long now = SystemClock.uptimeMillis();
    if (now - mStart >= (long) (DURATION_S * 1000)) {
      mRunning = false;
      invalidateSelf();
      return;
    }
    invalidateSelf();
    scheduleSelf(this, now + 16);
  }

  @Override public void draw(Canvas canvas) {
    double seconds = mRunning && mStart >= 0
        ? (SystemClock.uptimeMillis() - mStart) / 1000.0 : DURATION_S;
    draw(canvas, pose(seconds));
  }

  /**
   * Maps the 108-unit design box onto the bounds with one uniform factor from the smaller side,
   * anchored at the top-left; bounds of 216 by 300 give u = 2 and leave the extra height empty.
   * translate(4, 8) then offsets the figure inside the box.
   */
  public void draw(Canvas canvas, Pose pose) {
    int checkpoint = canvas.save();
    Rect bounds = getBounds();
    float u = Math.min(bounds.width(), bounds.height()) / 108f;
    canvas.translate(bounds.left, bounds.top);
    canvas.scale(u, u);
    canvas.translate(4f, 8f);

    // Body group rotates about a point below the feet; wing and head are nested inside it.
    int bodySave = canvas.save();
    // The pivot (48, 82) sits under the legs; every part drawn before bodySave is restored sways
    // with it.
    canvas.rotate((float) pose.bodyDegrees, 48f, 82f);
    stroke(canvas, mLegs, 0xFF1B1B1B, 4.0f, 1.0);
    fill(canvas, mTail, 0xFF1B1B1B, 1.0);
    fill(canvas, mBody, 0xFF9A7E62, 1.0);
    fill(canvas, mBreast, 0xFFE4D6C0, 1.0);

    // Translate to (56, 58), rotate, scale, translate back: the wing turns and grows about that
    // point instead of the canvas origin.
    int wingSave = canvas.save();
    canvas.translate(56f, 58f);
    canvas.rotate((float) pose.wingDegrees);
    canvas.scale((float) pose.wingScale, (float) pose.wingScale);
    canvas.translate(-56f, -58f);
    fill(canvas, mWing, 0xFF7E6550, 1.0);
    stroke(canvas, mWingLines, 0xFF5F4B3B, 1.2f, 0.7);
    // Restored before the head so the wing transform does not carry over to it.
    canvas.restoreToCount(wingSave);

    int headSave = canvas.save();
    canvas.translate(65f, 50f);
    // A headScaleX of -1 mirrors the head about x = 65 so it faces the other way; the tilt is
    // applied inside that mirrored space.
    canvas.scale((float) pose.headScaleX, 1f);
    canvas.rotate((float) pose.headDegrees);
    canvas.translate(-65f, -50f);
    fill(canvas, mNeck, 0xFF1B1B1B, 1.0);
    mFill.setColor(0xFF1B1B1B);
    mFill.setAlpha(alpha(1.0));
    canvas.drawCircle(66f, 24f, 12f, mFill);
    fill(canvas, mBeak, 0xFF1B1B1B, 1.0);
    fill(canvas, mCheek, 0xFFFBF8F1, 1.0);
    // The wink replaces the dark eye and its white highlight with a light stroked lid.
    if (pose.winking) {
      stroke(canvas, mLid, 0xFFFBF8F1, 1.6f, 1.0);
    } else {
      mFill.setColor(0xFF0A0A0A);
      mFill.setAlpha(alpha(1.0));
      canvas.drawCircle(70f, 20f, 3f, mFill);
      mFill.setColor(0xFFFFFFFF);
      mFill.setAlpha(alpha(1.0));
      canvas.drawCircle(71f, 19f, 1.1f, mFill);
    }
    canvas.restoreToCount(headSave);
    // Restoring the body save also drops the nested transforms, so the puffs below are drawn
    // without the sway.
    canvas.restoreToCount(bodySave);

    // Puffs are drawn outside the body rotation.
    for (int i = 0; i < mPuffs.length; i++) {
      // All puff opacities are 0 in the resting pose, so no ovals are drawn then.
      if (pose.puffOpacity[i] <= 0) continue;
      int puffSave = canvas.save();
      // puffMove from 0 to 1 drifts a puff up to 6 units left and 18 up and turns it up to -30°;
      // the rotation is about the drawing origin, not the oval's centre.
      canvas.translate((float) (-6 * pose.puffMove[i]), (float) (-18 * pose.puffMove[i]));
      canvas.rotate((float) (-30 * pose.puffMove[i]));
      mFill.setColor(PUFF_COLORS[i]);
      mFill.setAlpha(alpha(pose.puffOpacity[i]));
      canvas.drawOval(mPuffs[i], mFill);
      canvas.restoreToCount(puffSave);
    }
    canvas.restoreToCount(checkpoint);
  }

  /**
   * An alpha of 255 and a factor of 0.5 give Math.round(127.5) = 128.
   */
  private int alpha(double factor) {
    return (int) Math.round(mAlpha * factor);
  }

  /**
   * setAlpha must follow setColor, because setColor replaces the paint alpha with the colour's
   * own, which is 0xFF for every colour used here.
   */
  public final void fill(Canvas canvas, Path path, int color, double opacity) {
    mFill.setColor(color);
    mFill.setAlpha(alpha(opacity));
    canvas.drawPath(path, mFill);
  }

  public final void stroke(Canvas canvas, Path path, int color, float width, double opacity) {
    mStroke.setColor(color);
    mStroke.setStrokeWidth(width);
    mStroke.setAlpha(alpha(opacity));
    canvas.drawPath(path, mStroke);
  }

  /**
   * Field defaults form the resting frame: no rotation, unit scales, eye open, puffs invisible.
   */
  public static final class Pose {
    public double bodyDegrees;
    public double wingDegrees;
    public double wingScale = 1;
    public double headDegrees;
    public double headScaleX = 1;
    public boolean winking;
    public final double[] puffOpacity = new double[3];
    public final double[] puffMove = new double[3];
  }

  /**
   * t is the elapsed fraction of the run, clamped to [0, 1], so negative times show the first
   * keyframes; each track has its own keyframe times on that scale.
   */
  public static Pose pose(double seconds) {
    Pose pose = new Pose();
    if (seconds >= DURATION_S) return pose;  // resting frame: neutral pose, puffs invisible
    double t = Math.min(Math.max(seconds / DURATION_S, 0), 1);

    double[] kt = {0, 0.06, 0.10, 0.14, 0.18, 0.22, 0.26, 1};
    // For example, the body reaches -4° at t = 0.10, which is 0.22 s, and settles at 0 from t =
    // 0.26.
    pose.bodyDegrees = key(t, kt, new double[] {0, 0, -4, 4, -3, 2, 0, 0}, IN_OUT);

    double[] kt2 = {0, 0.06, 0.12, 0.18, 0.26, 0.34, 1};
    pose.wingDegrees = key(t, kt2, new double[] {0, 0, -12, 4, -6, 0, 0}, IN_OUT);
    pose.wingScale = key(t, kt2, new double[] {1, 1, 1.1, 1.06, 1.08, 1, 1}, IN_OUT);

    double[] kt3 = {0, 0.36, 0.46, 0.82, 0.92, 1};
    // The head flips from facing right to mirrored between t = 0.36 and 0.46, holds, then flips
    // back between 0.82 and 0.92, with a -6° tilt while mirrored.
    pose.headScaleX = key(t, kt3, new double[] {1, 1, -1, -1, 1, 1}, LOOK);
    pose.headDegrees = key(t, kt3, new double[] {0, 0, -6, -6, 0, 0}, LOOK);
    // The wink lasts from about 1.30 s to 1.56 s.
    pose.winking = t >= 0.59 && t < 0.71;

    for (int i = 0; i < 3; i++) {
      // Uses raw seconds minus the delay, so each puff starts late but ends at the same relative
      // point. Its opacity peaks at 0.9 at puffT 0.14 and is 0 by 0.4, before its drift returns to
      // 0.
      double puffT = Math.min(Math.max((seconds - PUFF_DELAY_S[i]) / DURATION_S, 0), 1);
      pose.puffMove[i] = key(puffT, new double[] {0, 0.08, 0.4, 1},
          new double[] {0, 0, 1, 0}, OUT);
      pose.puffOpacity[i] = key(puffT, new double[] {0, 0.08, 0.14, 0.4, 1},
          new double[] {0, 0, 0.9, 0, 0}, OUT);
    }
    return pose;
  }

  // Keyframe value at time t: hold the first value before times[0], then easing per segment.
  public static double key(double t, double[] times, double[] values, double[] bezier) {
    // The loop picks the first keyframe at or after t and eases between it and the one before. A
    // zero-length segment gives fraction 1 and jumps to its end value. With the body track at t =
    // 0.08, the segment is 0.06–0.10, so the fraction is 0.5; IN_OUT is symmetric, so the eased
    // value is about 0.5 and the result is about -2°. values must be at least as long as times.
    if (t <= times[0]) return values[0];
    for (int i = 1; i < times.length; i++) {
      if (t <= times[i]) {
        double span = times[i] - times[i - 1];
        double fraction = span > 0 ? (t - times[i - 1]) / span : 1;
        return values[i - 1] + (values[i] - values[i - 1])
            * ease(fraction, bezier[0], bezier[1], bezier[2], bezier[3]);
      }
    }
    // Only reached when t lies past the last keyframe time; the last value is held.
    return values[values.length - 1];
  }

  /**
   * Thirty halvings narrow s to within 2^-30, starting from the probe s = t. This relies on x(s)
   * increasing, which holds for the x1 and x2 values in [0, 1] used here.
   */
  public static double ease(double t, double x1, double y1, double x2, double y2) {
    // Solve the bezier x(s) = t by bisection, then evaluate y at that s.
    double s0 = 0, s1 = 1, s = t;
    for (int i = 0; i < 30; i++) {
      if (bez(s, x1, x2) < t) s0 = s; else s1 = s;
      s = (s0 + s1) / 2;
    }
    return bez(s, y1, y2);
  }

  /**
   * One coordinate of a cubic bezier whose end points are fixed at 0 and 1, with control values p1
   * and p2.
   */
  public static double bez(double s, double p1, double p2) {
    double a = 1 - s;
    return 3 * s * a * a * p1 + 3 * s * s * a * p2 + s * s * s;
  }

  /**
   * The value is stored and applied when each part is painted rather than set on the paints,
   * because per-part opacities multiply it.
   */
  @Override public void setAlpha(int alpha) {
    mAlpha = alpha;
    invalidateSelf();
  }

  @Override public void setColorFilter(ColorFilter cf) {
    mFill.setColorFilter(cf);
    mStroke.setColorFilter(cf);
    invalidateSelf();
  }

  /**
   * Anti-aliased edges and alpha-scaled parts leave partially transparent pixels.
   */
  @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

  // -- Minimal SVG path "d" parser for M, L, H, V, Q, C and Z; coordinates are resolved to
  // -- absolute. --

  public static Path svg(String d) {
    // cx, cy track the current point and sx, sy the start of the subpath, for Z. cmd persists, so
    // numbers without a letter repeat the last command, and after M it becomes L or l. For
    // example, "M42 76 v6" gives moveTo(42, 76), then lineTo(42, 82).
    List<String> tokens = tokens(d);
    Path path = new Path();
    float cx = 0, cy = 0, sx = 0, sy = 0;
    char cmd = 'M';
    int i = 0;
    while (i < tokens.size()) {
      char first = tokens.get(i).charAt(0);
      if (Character.isLetter(first)) {
        cmd = tokens.get(i++).charAt(0);
        if (cmd == 'Z' || cmd == 'z') {
          path.close();
          cx = sx; cy = sy;
          continue;
        }
      }
      boolean rel = Character.isLowerCase(cmd);
      // Relative offsets are taken from the point before this segment, so both a control point and
      // the end point of q or c are relative to the segment start.
      float ox = rel ? cx : 0, oy = rel ? cy : 0;
      switch (Character.toUpperCase(cmd)) {
        case 'M': {
          cx = ox + num(tokens, i++); cy = oy + num(tokens, i++);
          path.moveTo(cx, cy); sx = cx; sy = cy; cmd = rel ? 'l' : 'L';
          break;
        }
        case 'L': cx = ox + num(tokens, i++); cy = oy + num(tokens, i++); path.lineTo(cx, cy); break;
        case 'H': cx = ox + num(tokens, i++); path.lineTo(cx, cy); break;
        case 'V': cy = oy + num(tokens, i++); path.lineTo(cx, cy); break;
        case 'Q': {
          float x1 = ox + num(tokens, i++), y1 = oy + num(tokens, i++);
          cx = ox + num(tokens, i++); cy = oy + num(tokens, i++);
          path.quadTo(x1, y1, cx, cy); break;
        }
        case 'C': {
          float x1 = ox + num(tokens, i++), y1 = oy + num(tokens, i++);
          float x2 = ox + num(tokens, i++), y2 = oy + num(tokens, i++);
          cx = ox + num(tokens, i++); cy = oy + num(tokens, i++);
          path.cubicTo(x1, y1, x2, y2, cx, cy); break;
        }
        default: i++; break;  // unsupported command: skip its first number
      }
    }
    return path;
  }

  /**
   * Letters become single tokens, while spaces and commas end a number. A '-' that follows digits
   * ends that number and starts the next one, so "3-2" yields "3" and "-2".
   */
  public static List<String> tokens(String d) {
    List<String> out = new ArrayList<>();
    StringBuilder number = new StringBuilder();
    for (int i = 0; i < d.length(); i++) {
      char ch = d.charAt(i);
      if (Character.isLetter(ch)) {
        if (number.length() > 0) { out.add(number.toString()); number.setLength(0); }
        out.add(String.valueOf(ch));
      } else if (ch == ' ' || ch == ',') {
        if (number.length() > 0) { out.add(number.toString()); number.setLength(0); }
      } else if (ch == '-' && number.length() > 0) {
        out.add(number.toString()); number.setLength(0); number.append(ch);
      } else {
        number.append(ch);
      }
    }
    if (number.length() > 0) out.add(number.toString());
    return out;
  }

  /**
   * A missing coordinate throws IndexOutOfBoundsException from get, and a malformed one throws
   * NumberFormatException.
   */
  public static float num(List<String> tokens, int i) {
    return Float.parseFloat(tokens.get(i));
  }
}
