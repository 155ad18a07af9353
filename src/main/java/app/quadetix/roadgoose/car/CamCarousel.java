/*
 * Builds the route-camera card: a header with a count and close button above a horizontal,
 * snapping list of camera pages, which can start collapsed to a one-line summary strip until the
 * header is tapped. The strip and every page get their images through load, which shares one
 * background fetch per URL, runs the waiting callbacks on the main thread and keeps recent bitmaps
 * in a small memory cache. All views read one JSONArray of camera objects with keys such as url,
 * name, dist, lat and lon. The adapter removes entries from that same array, so the header count
 * and the scroll handler see the shorter list. When the list comes to rest, the map focus moves to
 * the camera in view; detaching the card resets it.
 */
package app.quadetix.roadgoose.car;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.quadetix.R;
import app.quadetix.roadgoose.GooseReaderDrawable;
import app.quadetix.roadgoose.RoadCams;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.routing.RoutingController;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Swipeable carousel of road-camera thumbnails along the route. */
public abstract class CamCarousel
{
  /**
   * Gets the thumbnail, or null when the fetch gave no bitmap. On a cache hit it runs at once on
   * the caller's thread; otherwise it runs from a post to the main looper.
   */
  public interface Loaded { void onImage(Bitmap bitmap); }

  /**
   * Two worker threads, so at most two thumbnail fetches run at once and any others wait in the
   * executor's queue.
   */
  public static final ExecutorService sIo = Executors.newFixedThreadPool(2);
  public static final Handler sMain = new Handler(Looper.getMainLooper());
  /**
   * LruCache's default sizeOf counts entries, so at most six bitmaps are kept and the least
   * recently used one is evicted first.
   */
  public static final LruCache<String, Bitmap> sCache = new LruCache<>(6);
  /**
   * URLs with a fetch queued or running. Adding to it is the check that lets each URL have only
   * one fetch at a time.
   */
  public static final Set<String> sLoading = new HashSet<>();
  /** Callbacks waiting on each in-flight URL. Only the main thread changes this map. */
  private static final Map<String, List<Loaded>> sWaiting = new HashMap<>();

  /**
   * Changes sWaiting and sLoading without locks, so it must be called on the main thread, as every
   * caller in this class is.
   */
  public static void load(String url, Loaded loaded)
  {
    final Bitmap cached = sCache.get(url);
    if (cached != null) { loaded.onImage(cached); return; }
    // An empty URL gets no callback at all. Every caller for an in-flight URL hears back when
    // that one fetch ends.
    if (url.isEmpty())
      return;
    // The callback is queued before the in-flight check, so a second call for the same URL joins
    // this list and is answered by the first fetch.
    sWaiting.computeIfAbsent(url, k -> new ArrayList<>()).add(loaded);
    // add returns false when a fetch for this URL is already pending, and the callback queued
    // above is then enough.
    if (!sLoading.add(url))
      return;
    // The network fetch runs off the main thread, and the shared state is touched only inside the
    // posted block.
    sIo.execute(() -> {
      final Bitmap bitmap = RoadCams.fetchCameraThumbnail(url);
      // sLoading is cleared and the waiting list taken in the same main-thread step, so a later
      // load for this URL starts a new fetch instead of joining a finished one.
      sMain.post(() -> {
        sLoading.remove(url);
        final List<Loaded> waiting = sWaiting.remove(url);
        // Failures are not cached, and the callbacks still get null.
        if (bitmap != null) sCache.put(url, bitmap);
        if (waiting != null)
          for (final Loaded each : waiting)
            each.onImage(bitmap);
      });
    });
  }

  /** One-line summary: nearest cam thumbnail, "1 · name", distance, age and cam count. */
  public static View strip(Activity activity, JSONArray cams, boolean thumb)
  {
    final float density = activity.getResources().getDisplayMetrics().density;
    final JSONObject first = cams.optJSONObject(0);
    final LinearLayout bar = new LinearLayout(activity);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(0, Math.round(9 * density), 0, Math.round(9 * density));
    final ImageView img = new ImageView(activity);
    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
    img.setBackgroundColor(0xFF212121);
    img.setClipToOutline(true);
    img.setOutlineProvider(new android.view.ViewOutlineProvider() {
      @Override
      public void getOutline(View v, android.graphics.Outline outline)
      { outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), density * 6); }
    });
    // The description uses the first cam's name and URL, or empty strings when the array has no
    // object at index 0.
    CamFullScreen.speakAtReadTime(img, () -> CamFullScreen.imageDescription(
        activity, first == null ? "" : first.optString("name"), first == null ? "" : first.optString("url")));
    bar.addView(img, new LinearLayout.LayoutParams(Math.round(76 * density), Math.round(48 * density)));
    final LinearLayout caption = new LinearLayout(activity);
    caption.setOrientation(LinearLayout.VERTICAL);
    caption.setPadding(Math.round(10 * density), 0, Math.round(8 * density), 0);
    final TextView title = new TextView(activity);
    title.setText("1 · " + (first == null ? "" : first.optString("name")));
    title.setTextColor(Color.WHITE);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setSingleLine(true);
    title.setEllipsize(android.text.TextUtils.TruncateAt.END);
    caption.addView(title);
    final LinearLayout info = new LinearLayout(activity);
    info.setGravity(Gravity.CENTER_VERTICAL);
    final TextView meta = new TextView(activity);
    meta.setText(activity.getString(R.string.route_cam_ahead, first == null ? "" : first.optString("dist")));
    meta.setTextColor(0xFFC9C3D3);
    meta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    meta.setSingleLine(true);
    meta.setEllipsize(android.text.TextUtils.TruncateAt.END);
    info.addView(meta);
    final TextView age = new TextView(activity);
    age.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    age.setSingleLine(true);
    age.setEllipsize(android.text.TextUtils.TruncateAt.END);
    age.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    // At a font scale of 1.2 or more, the age label goes under the distance text. For example, 1.3
    // stacks them, while 1.15 keeps one row with 6dp of padding before the age.
    final boolean stack =
        activity.getResources().getConfiguration().fontScale >= 1.2f;
    info.setOrientation(stack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    if (!stack) age.setPadding(Math.round(6 * density), 0, 0, 0);
    info.addView(age);
    caption.addView(info);
    bar.addView(caption, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    final TextView count = new TextView(activity);
    // The cam count picks the plural form and also fills the placeholder.
    count.setText(activity.getResources().getQuantityString(
        R.plurals.route_cams_strip_count, cams.length(), cams.length()));
    count.setTextColor(Color.WHITE);
    count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    count.setTypeface(Typeface.DEFAULT_BOLD);
    bar.addView(count);
    final String url = first == null ? "" : first.optString("url");
    // When thumb is false or the first cam has no URL, nothing is fetched and the image keeps its
    // dark background.
    if (thumb && !url.isEmpty())
      load(url, bitmap -> {
        // On a failed fetch the placeholder stays and the age label is not painted.
        if (bitmap == null)
          return;
        img.setImageBitmap(bitmap);
        CamFullScreen.paintAge(age, url);
      });
    return bar;
  }

  /** Focuses the camera at the position on the map; relocates only while a route is being planned. */
  public static void focus(JSONArray cams, int position)
  {
    // relocate defaults to true, so the map still moves only if routing is also in planning.
    focus(cams, position, true);
  }

  /**
   * Asks the native map to highlight the cam at this index. relocate is ANDed with the planning
   * state, so a caller passing false never moves the map. An index out of range gives a null
   * object and returns early.
   */
  public static void focus(JSONArray cams, int position, boolean relocate)
  {
    final JSONObject cam = cams.optJSONObject(position);
    /* Cams without coordinates can't be shown on the map. */
    if (cam == null || !cam.has("lat") || !cam.has("lon"))
      return;
    // position + 1 is the cam's 1-based number, matching the "3 · name" labels in the list: index
    // 2 is sent as 3.
    MyDriving.nativeFocusRouteCam(
        cam.optString("id"), cam.optDouble("lat"), cam.optDouble("lon"),
        position + 1, relocate && RoutingController.get().isPlanning());
  }

  /**
   * open means images load without a tap, and thumb starts the card collapsed to the strip. The
   * close button only runs onGone; the card does not remove itself.
   */
  public static View build(Activity activity, JSONArray cams, boolean open, boolean thumb, Runnable onGone)
  {
    // One-element arrays let lambdas and the adapter read and change this flag after build
    // returns. The adapter sets it when a closed page is tapped.
    final boolean[] opened = {open};
    final float density = activity.getResources().getDisplayMetrics().density;
    final MaterialCardView card = new MaterialCardView(activity);
    card.setRadius(14 * density);
    card.setCardElevation(6 * density);
    card.setCardBackgroundColor(0xFF18171E);
    card.setStrokeWidth(0);
    final LinearLayout column = new LinearLayout(activity);
    column.setOrientation(LinearLayout.VERTICAL);
    card.addView(column);
    final LinearLayout header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(Math.round(14 * density), Math.round(4 * density), 0, 0);
    final TextView title = new TextView(activity);
    title.setText(activity.getString(R.string.route_cams_count, cams.length()));
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    title.setTextColor(Color.WHITE);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setMaxLines(2);
    title.setEllipsize(android.text.TextUtils.TruncateAt.END);
    header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    final ImageButton close = new ImageButton(activity);
    close.setImageResource(R.drawable.ic_close);
    close.setBackground(null);
    close.setColorFilter(0xFFC9C3D3);
    close.setContentDescription(activity.getString(R.string.close));
    close.setOnClickListener(v -> onGone.run());
    header.addView(close, new LinearLayout.LayoutParams(Math.round(44 * density), Math.round(44 * density)));
    column.addView(header);
    final RecyclerView rail = new RecyclerView(activity);
    final LinearLayoutManager rows = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
    /* No prefetch and a small view cache: pages load as they come into view. */
    rows.setItemPrefetchEnabled(false);
    rail.setLayoutManager(rows);
    rail.setItemViewCacheSize(1);
    // Snapping leaves one page at rest, so the first completely visible position names the current
    // cam.
    new PagerSnapHelper().attachToRecyclerView(rail);
    final boolean[] collapsed = {thumb};
    // Runs after each removal. It rewrites the title with the new count, adds the ▾ marker only
    // while collapsed, and hides the whole card once the last cam is gone.
    rail.setAdapter(new Adapter(activity, cams, opened, () -> {
      title.setText(activity.getString(R.string.route_cams_count, cams.length())
          + (collapsed[0] ? "  ▾" : ""));
      if (cams.length() == 0)
        card.setVisibility(View.GONE);
    }));
    // Holds the strip so the header click can remove it. It stays null when thumb is false.
    final View[] strip = new View[1];
    rail.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView view, int state)
      {
        if (state != RecyclerView.SCROLL_STATE_IDLE)
          return;
        // This is -1 when no page is fully visible. focus then gets a null object and does
        // nothing, and the loop below warms only index 0.
        final int top = rows.findFirstCompletelyVisibleItemPosition();
        focus(cams, top);
        // Warms the pages on both sides of the one at rest: resting on 3 loads 2 and 4. Indices
        // outside 0 to length-1 are skipped.
        for (final int position : new int[]{top - 1, top + 1})
        {
          // Nothing is fetched while images still wait for a tap.
          if (!opened[0] || position < 0 || position >= cams.length())
            continue;
          final String url = cams.optJSONObject(position).optString("url");
          /* Warm the cache only. */
          load(url, b -> {});
        }
      }
    });
    card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {}

      // Sends an empty id and zero position to the native side when the card leaves the window.
      @Override
      public void onViewDetachedFromWindow(View v)
      { MyDriving.nativeFocusRouteCam("", 0, 0, 0, false); }
    });
    // Posted so it runs after build returns. It focuses the first cam without moving the map, and
    // warms the second page only when images are open and the rail is expanded.
    rail.post(() -> {
      focus(cams, 0, false);
      if (opened[0] && !collapsed[0] && cams.length() > 1)
        load(cams.optJSONObject(1).optString("url"), b -> {});
    });
    column.addView(rail, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Without thumb the card is returned already expanded.
    if (!thumb)
      return card;
    rail.setVisibility(View.GONE);
    // The strip fetches its thumbnail only when images are already open.
    strip[0] = strip(activity, cams, opened[0]);
    title.setVisibility(View.GONE);
    header.addView(strip[0], 0, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    /* Tap on the one-line strip expands it to the carousel below. */
    header.setOnClickListener(v -> {
      // Only the first tap expands the card; later header taps return here.
      if (!collapsed[0])
        return;
      collapsed[0] = false;
      header.removeView(strip[0]);
      title.setVisibility(View.VISIBLE);
      // Rewritten without the ▾ marker, which the removal callback adds only while collapsed.
      title.setText(activity.getString(R.string.route_cams_count, cams.length()));
      rail.setVisibility(View.VISIBLE);
      // Only the second page is warmed here. When open, the strip has already loaded the first URL
      // into the cache.
      if (opened[0] && cams.length() > 1)
        load(cams.optJSONObject(1).optString("url"), b -> {});
    });
    return card;
  }

  /**
   * Keeps the page's image and text views so binding does not search the tree. The tap hint is the
   * one view still found by its tag.
   */
  public static final class Holder extends RecyclerView.ViewHolder
  {
    public final ImageView image;
    public final TextView name;
    public final TextView line;
    public final TextView age;

    public Holder(View view, ImageView image, TextView name, TextView line, TextView age)
    {
      super(view);
      this.image = image;
      this.name = name;
      this.line = line;
      this.age = age;
    }
  }

  /**
   * One page per JSON object in mCams. Removal edits this same array, so getItemCount and the
   * card's scroll and title code use the same count.
   */
  public static final class Adapter extends RecyclerView.Adapter<Holder>
  {
    public final Activity mActivity;
    public final JSONArray mCams;
    /**
     * Shared with build. Tapping any page while it is false sets it and rebinds the pages.
     */
    public final boolean[] mOpen;
    public final Runnable mOnRemoved;

    public Adapter(Activity activity, JSONArray cams, boolean[] open, Runnable onRemoved)
    {
      mActivity = activity;
      mCams = cams;
      mOpen = open;
      mOnRemoved = onRemoved;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      final float density = mActivity.getResources().getDisplayMetrics().density;
      final LinearLayout root = new LinearLayout(mActivity);
      root.setOrientation(LinearLayout.VERTICAL);
      final int margin = Math.round(12 * density);
      root.setPadding(margin, 0, margin, Math.round(8 * density));
      root.setLayoutParams(new RecyclerView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      final ImageView image = new ImageView(mActivity);
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      image.setBackgroundColor(0xFF222222);
      image.setContentDescription(mActivity.getString(R.string.road_cam_image));
      final DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
      // Page height is 14% of the screen height in dp, clamped to 84–140dp and then turned into
      // pixels. For example, 2400px at density 3 is 800dp, giving 112dp or 336px. A 480dp screen
      // gives 67.2dp, which is raised to 84dp.
      final int height = Math.round(Math.min(140, Math.max(84, metrics.heightPixels / density * 0.14f)) * density);
      final FrameLayout showPort = new FrameLayout(mActivity);
      showPort.addView(image, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, height));
      final TextView age = CamFullScreen.ageLabel(mActivity);
      final FrameLayout.LayoutParams ageParams =
          new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
      ageParams.setMargins(Math.round(6 * density), Math.round(6 * density), 0, 0);
      showPort.addView(age, ageParams);
      final TextView tap = new TextView(mActivity);
      // Tagged so onBindViewHolder can find it in the image's parent frame.
      tap.setTag("tap");
      tap.setText(R.string.route_cams_tap_to_load);
      tap.setTextColor(0xFFC9C3D3);
      tap.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
      tap.setGravity(Gravity.CENTER);
      showPort.addView(tap, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, height));
      CamFullScreen.tickAge(age);
      root.addView(showPort, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, height));
      final TextView name = new TextView(mActivity);
      name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
      name.setTextColor(Color.WHITE);
      name.setSingleLine(true);
      name.setEllipsize(android.text.TextUtils.TruncateAt.END);
      name.setPadding(0, Math.round(4 * density), 0, 0);
      root.addView(name);
      final TextView line = new TextView(mActivity);
      line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
      line.setTextColor(0xFFC9C3D3);
      line.setSingleLine(true);
      line.setEllipsize(android.text.TextUtils.TruncateAt.END);
      root.addView(line);
      return new Holder(root, image, name, line, age);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position)
    {
      final JSONObject cam = mCams.optJSONObject(position);
      final String route = cam.optString("route");
      holder.name.setText((position + 1) + " · " + cam.optString("name")
          + (route.isEmpty() ? "" : " · " + route));
      final String credit = cam.optString("credit");
      holder.line.setText(
          mActivity.getString(R.string.route_cam_ahead, cam.optString("dist"))
          + (credit.isEmpty() ? "" : " · " + credit));
      final String url = cam.optString("url");
      // The URL tag records which cam this recycled view now shows, and the load callback checks
      // it.
      holder.image.setTag(url);
      /* Description is built when the image is read out. */
      CamFullScreen.speakAtReadTime(holder.image, () -> CamFullScreen.imageDescription(
          mActivity, cam.optString("name"), url));
      // The tap-to-load hint shows only until images are opened.
      ((ViewGroup) holder.image.getParent()).findViewWithTag("tap")
          .setVisibility(mOpen[0] ? View.GONE : View.VISIBLE);
      // Reset on every bind so a recycled page does not show the previous cam's age. The tag gets
      // the URL only after a bitmap arrives.
      holder.age.setTag("");
      CamFullScreen.paintAge(holder.age, "");
      if (!mOpen[0])
      {
        // Clears any bitmap left from an earlier bind of this recycled view.
        holder.image.setImageDrawable(null);
        holder.itemView.setOnClickListener(v -> {
          mOpen[0] = true;
          // Rebinding the full range hides every tap hint and starts loads for each bound page,
          // not just the tapped one.
          notifyItemRangeChanged(0, getItemCount());
        });
        return;
      }
      // Placeholder shown until the bitmap arrives.
      holder.image.setImageDrawable(new GooseReaderDrawable(mActivity));
      load(url, bitmap -> {
        // The view may have been rebound to another cam while the fetch ran, so a stale result is
        // dropped.
        if (!url.equals(holder.image.getTag()))
          return;
        if (bitmap != null)
        {
          holder.image.setImageBitmap(bitmap);
          holder.age.setTag(url);
          CamFullScreen.paintAge(holder.age, url);
          return;
        }
        // A failed load removes the cam only when RoadCams reports its URL as hidden. Other
        // failures leave the placeholder in place.
        if (!RoadCams.isHidden(url))
          return;
        remove(url);
      });
      // Opens the full-screen viewer at the current adapter position. When it reports a new index,
      // the rail scrolls there and the map focus follows.
      holder.itemView.setOnClickListener(v -> CamFullScreen.show(mActivity, mCams,
          holder.getBindingAdapterPosition(), into -> {
        // When the page is no longer in a RecyclerView, the scroll is skipped but the map still
        // focuses.
        if (holder.itemView.getParent() instanceof RecyclerView rail)
          rail.scrollToPosition(into);
        focus(mCams, into);
      }));
    }

    /**
     * Removes the first cam whose URL matches and stops there. An unknown URL changes nothing.
     * Later positions are rebound because their numbers shift: removing index 1 of 5 turns "3 · …"
     * into "2 · …".
     */
    public void remove(String url)
    {
      for (int i = 0; i < mCams.length(); i++)
      {
        if (!url.equals(mCams.optJSONObject(i).optString("url")))
          continue;
        // The array shrinks before the notifications, so getItemCount already reports the new size
        // when they run.
        mCams.remove(i);
        notifyItemRemoved(i);
        notifyItemRangeChanged(i, mCams.length() - i);
        mOnRemoved.run();
        return;
      }
    }

    @Override
    public int getItemCount() { return mCams.length(); }
  }
}
