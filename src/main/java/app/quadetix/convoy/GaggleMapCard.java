package app.quadetix.convoy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.quadetix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// The ride map: the road classes, the route and one dot per member at their reported position.
public final class GaggleMapCard extends View
{
  public final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final float mDensity;

  // The map document (dots, roads, route) and the member list. Paths and dots are rebuilt when
  // either changes.
  public JSONObject mMap;
  public JSONArray mMembers;
  public final Path[] mRoads = new Path[]{ new Path(), new Path(), new Path(), new Path() };
  public final Path mRoute = new Path();
  public final List<Dot> mDots = new ArrayList<>();
  // node_id -> map position of that member.
  public final Map<String, float[]> mPositions = new HashMap<>();

  public GaggleMapCard(Context context)
  {
    super(context);
    mDensity = context.getResources().getDisplayMetrics().density;
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xFF1B1828);
    background.setCornerRadius(12 * mDensity);
    setBackground(background);
    setClipToOutline(true);
    mPaint.setStrokeCap(Paint.Cap.ROUND);
    mPaint.setStrokeJoin(Paint.Join.ROUND);
    mText.setColor(0xFFFFFFFF);
    mText.setTextAlign(Paint.Align.CENTER);
    mText.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
  }

  public void setMap(JSONObject map)
  {
    mMap = map;
    mPositions.clear();
    JSONArray dots = map.optJSONArray("dots");
    if (dots != null)
    {
      for (int i = 0; i < dots.length(); ++i)
      {
        JSONObject d = dots.optJSONObject(i);
        if (d != null)
          mPositions.put(d.optString("node_id"), new float[]{ (float) d.optDouble("x"),
                                                              (float) d.optDouble("y") });
      }
    }
    placeDots();
    buildPaths();
    invalidate();
  }

  public void setMembers(JSONArray members)
  {
    mMembers = members;
    placeDots();
    invalidate();
  }

  public int dotCount()
  {
    return mDots.size();
  }

  // Members without a position on the map get no dot, so they are listed in a row under the map
  // instead. Returns null when every member has a position.
  public View waitingRow()
  {
    if (mMembers == null) return null;
    Context c = getContext();
    LinearLayout row = new LinearLayout(c);
    row.setOrientation(LinearLayout.HORIZONTAL);
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < mMembers.length(); ++i)
    {
      JSONObject m = mMembers.optJSONObject(i);
      if (m == null || mPositions.containsKey(m.optString("node_id"))) continue;
      if (names.length() > 0) names.append(", ");
      names.append(m.optString("name"));
      TextView dot = new TextView(c);
      dot.setText(GaggleVHeader.letter(m.optString("name")));
      dot.setTextColor(0xFFFFFFFF);
      dot.setTextSize(11);
      dot.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
      dot.setGravity(Gravity.CENTER);
      GradientDrawable d = new GradientDrawable();
      d.setShape(GradientDrawable.OVAL);
      d.setColor(GaggleVHeader.color(m.optString("node_id")));
      dot.setBackground(d);
      int px = (int) (24 * mDensity);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
      lp.setMarginEnd((int) (6 * mDensity));
      row.addView(dot, lp);
    }
    if (row.getChildCount() == 0)
      return null;
    row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    row.setContentDescription(c.getString(R.string.gaggle_map_no_position, names.toString()));
    return row;
  }

  public final void placeDots()
  {
    mDots.clear();
    if (mMembers == null) return;
    for (int i = 0; i < mMembers.length(); ++i)
    {
      JSONObject m = mMembers.optJSONObject(i);
      if (m == null) continue;
      String node = m.optString("node_id");
      float[] pos = mPositions.get(node);
      if (pos != null)  // no position = not on the map; waitingRow() says who they are
      {
        Dot dot = new Dot();
        dot.mX = pos[0];
        dot.mY = pos[1];
        dot.mLetter = GaggleVHeader.letter(m.optString("name"));
        dot.mColor = GaggleVHeader.color(node);
        dot.mIsMe = m.optBoolean("is_me");
        mDots.add(dot);
      }
    }
  }

  // Coordinates are in 0..FIXED_SCALE of the card's width and height, so a size change only has
  // to rebuild the paths.
  public final void buildPaths()
  {
    for (Path p : mRoads) p.reset();
    mRoute.reset();
    if (mMap == null)
      return;
    JSONArray roads = mMap.optJSONArray("roads");
    if (roads != null)
    {
      for (int i = 0; i < roads.length(); ++i)
      {
        JSONObject r = roads.optJSONObject(i);
        if (r == null) continue;
        int cls = r.optInt("cls", -1);
        if (cls < 0 || cls >= mRoads.length) continue;
        addLine(mRoads[cls], r.optJSONArray("coords"));
      }
    }
    JSONArray route = mMap.optJSONArray("route");
    if (route != null)
      for (int i = 0; i < route.length(); ++i)
        addLine(mRoute, route.optJSONArray(i));
  }

  public final void addLine(Path path, JSONArray coords)
  {
    if (coords == null || coords.length() < 4) return;
    path.moveTo(x(coords.optDouble(0)), y(coords.optDouble(1)));
    for (int i = 2; i + 1 < coords.length(); i += 2)
      path.lineTo(x(coords.optDouble(i)), y(coords.optDouble(i + 1)));
  }
  public final float x(double f) { return (float) (f / FIXED_SCALE * getWidth()); }
  public final float y(double f) { return (float) (f / FIXED_SCALE * getHeight()); }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    buildPaths();
  }

  @Override
  public void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    mPaint.setStyle(Paint.Style.STROKE);
    // Road classes from the last to the first, each with its own width and colour.
    for (int c = mRoads.length - 1; c >= 0; --c)
    {
      mPaint.setStrokeWidth(ROAD_WIDTHS_DP[c] * mDensity);
      mPaint.setColor(ROAD_COLORS[c]);
      canvas.drawPath(mRoads[c], mPaint);
    }
    mPaint.setStrokeWidth(3.5f * mDensity);
    mPaint.setColor(0xFFC8185F);  // the route is the thread dots are strung on

    canvas.drawPath(mRoute, mPaint);

    // Dots that crowd each other are fanned out by spread(); your own dot is drawn last, on top.
    float[][] fanned = spread();
    for (int i = 0; i < fanned.length; ++i)
      if (!mDots.get(i).mIsMe) drawDot(canvas, mDots.get(i), fanned[i][0], fanned[i][1]);
    for (int i = 0; i < fanned.length; ++i)
      if (mDots.get(i).mIsMe) drawDot(canvas, mDots.get(i), fanned[i][0], fanned[i][1]);
  }

  // Screen positions of the dots. Dots closer than a bubble's diameter to a not yet placed dot are
  // spread on a small ring around their mean position; the ring grows a little with the group. A
  // lone dot stays exactly where it is.
  public final float[][] spread()
  {
    int n = mDots.size();
    float[][] pos = new float[n][];
    float r = 24 * mDensity;
    boolean[] done = new boolean[n];
    for (int i = 0; i < n; ++i)
      pos[i] = new float[]{ x(mDots.get(i).mX), y(mDots.get(i).mY) };
    for (int i = 0; i < n; ++i)
    {
      if (done[i]) continue;
      List<Integer> cluster = new ArrayList<>();
      float cx = 0, cy = 0;
      for (int j = i; j < n; ++j)
      {
        if (done[j]) continue;
        if (Math.hypot(pos[j][0] - pos[i][0], pos[j][1] - pos[i][1]) < r)
        {
          cluster.add(j);
          cx += pos[j][0];
          cy += pos[j][1];
        }
      }
      if (cluster.size() < 2) continue;  // lone dots stay exactly on their road
      cx /= cluster.size();
      cy /= cluster.size();
      float ring = (15 + 3 * Math.min(cluster.size() - 2, 4)) * mDensity;
      for (int m = 0; m < cluster.size(); ++m)
      {
        double angle = Math.PI * 2 * m / cluster.size() - Math.PI / 2;
        int j = cluster.get(m);
        done[j] = true;
        pos[j][0] = cx + (float) Math.cos(angle) * ring;
        pos[j][1] = cy + (float) Math.sin(angle) * ring;
      }
    }
    return pos;
  }

  public final void drawDot(Canvas canvas, Dot d, float x, float y)
  {
    float radius = (d.mIsMe ? 14 : 12) * mDensity;  // your dot may be told apart from the rest
    mPaint.setStyle(Paint.Style.FILL);
    if (d.mIsMe)
    {
      mPaint.setColor(0x47FFFFFF);
      canvas.drawCircle(x, y, radius + 7 * mDensity, mPaint);
    }
    mPaint.setColor(d.mColor);
    canvas.drawCircle(x, y, radius, mPaint);
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth((d.mIsMe ? 3 : 2) * mDensity);
    mPaint.setColor(0xFFFFFFFF);  // the ring keeps the bubble legible over the route stripe
    canvas.drawCircle(x, y, radius, mPaint);
    mText.setTextSize((d.mIsMe ? 14 : 12) * mDensity);
    // Centre the letter vertically on the dot.
    canvas.drawText(d.mLetter, x, y - (mText.ascent() + mText.descent()) / 2, mText);
  }

  // Full width or height of the card in map coordinates.
  private static final float FIXED_SCALE = 10000.f;
  // Stroke widths per road class, indexed like mRoads.
  public static final float[] ROAD_WIDTHS_DP = { 2.5f, 2.0f, 1.5f, 1.0f };

  public static final int[] ROAD_COLORS = { 0xFF9A96AB, 0xFF7A768C, 0xFF5E5A70, 0xFF474358 };

  public static final class Dot
  {
    public float mX, mY;       // map coordinates, 0..FIXED_SCALE
    public String mLetter;
    public int mColor;
    public boolean mIsMe;
  }

}
