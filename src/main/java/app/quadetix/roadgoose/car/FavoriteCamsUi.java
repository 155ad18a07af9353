/*
 * Shows the user's saved road cameras: bindRow draws one summary entry with a count, and tapping
 * it opens a bottom sheet that lists each camera with a thumbnail, an age label and a title.
 * Thumbnails are fetched one at a time on a shared background thread and then applied on the UI
 * thread. Tapping a row opens the full-screen viewer at that camera; long-pressing asks whether to
 * remove it, after which the list is filled again and the caller's onChanged callback runs so the
 * summary count can be redrawn.
 */
package app.quadetix.roadgoose.car;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.quadetix.R;
import app.quadetix.roadgoose.FavoriteCams;
import app.quadetix.roadgoose.RoadCams;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * My saved cameras — a list of thumbnails, tap to go full-screen, long-press to remove.
 * Empty state when nothing's been saved yet.
 */
public abstract class FavoriteCamsUi
{
  /**
   * A single thread fetches thumbnails one after another in the order the rows were built, keeping
   * network work off the UI thread.
   */
  public static final ExecutorService sIo = Executors.newSingleThreadExecutor();

  /** Fill a row with the My Cameras entry; tap opens My Cameras. */
  public static void bindRow(final Activity activity, LinearLayout row)
  {
    // Clears and rebuilds the row, so calling this again after a removal redraws the count instead
    // of adding a second entry.
    row.removeAllViews();
    row.setOrientation(LinearLayout.VERTICAL);
    int px16 = RouteStyle.dp(activity, 16);
    row.setPadding(px16, RouteStyle.dp(activity, 4), px16, RouteStyle.dp(activity, 8));

    LinearLayout card = new LinearLayout(activity);
    card.setGravity(Gravity.CENTER_VERTICAL);
    card.setMinimumHeight(RouteStyle.dp(activity, 48));
    int inner = RouteStyle.dp(activity, 14);
    card.setPadding(inner, 0, inner, 0);
    card.setBackground(RouteStyle.rounded(activity, 0xFF18171E, 18));

    TextView left = RouteStyle.text(activity, "📷  " + activity.getString(R.string.cam_my_cameras),
        16, 0xFFFFFFFF, true);
    card.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

    int n = FavoriteCams.all(activity).size();
    // The count label is added only when at least one camera is saved; with none, the entry shows
    // just the title and chevron.
    if (n > 0)
    {
      TextView count = RouteStyle.text(activity, activity.getString(R.string.cam_my_cameras_count, n),
          14, 0xFFC9C3D3, false);
      count.setPadding(0, 0, RouteStyle.dp(activity, 8), 0);
      card.addView(count);
    }
    TextView chevron = RouteStyle.text(activity, "›", 18, 0xFFF472B6, true);
    card.addView(chevron);

    // The sheet's change callback rebinds this same row, so removing cameras there updates the
    // count shown here.
    card.setOnClickListener(v -> show(activity, () -> bindRow(activity, row)));
    row.addView(card);
  }

  /** Show all favorites in a bottom sheet. */
  public static void showSheet(final Activity activity)
  {
    // The no-op callback is for callers that have no summary row to refresh.
    show(activity, () -> {});
  }

  public static void show(final Activity activity, final Runnable onChanged)
  {
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    // The header's close action must refer to the dialog, which exists only after the content is
    // built; the one-slot array lets the lambda read it later, when the close is tapped.
    final BottomSheetDialog[] holder = new BottomSheetDialog[1];

    content.addView(RouteStyle.header(activity, activity.getString(R.string.cam_my_cameras),
        () -> holder[0].dismiss()));

    final LinearLayout list = new LinearLayout(activity);
    list.setOrientation(LinearLayout.VERTICAL);
    int pad = RouteStyle.dp(activity, 16);
    list.setPadding(pad, RouteStyle.dp(activity, 4), pad, pad);
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(list);
    content.addView(scroll);

    // The list is filled before the sheet is created, so the sheet opens with its rows already in
    // place.
    fill(activity, list, onChanged);
    holder[0] = RouteStyle.sheet(activity, content);
    holder[0].show();
  }

  public static void fill(final Activity activity, final LinearLayout list, final Runnable onChanged)
  {
    list.removeAllViews();
    final List<FavoriteCams.Cam> all = FavoriteCams.all(activity);
    // With nothing saved, a single empty-state message is shown and no rows are built.
    if (all.isEmpty())
    {
      list.addView(RouteStyle.text(activity,
          activity.getString(R.string.cam_my_cameras_empty), 15, 0xFFC9C3D3, false));
      return;
    }

    // Collects every camera into one array, so the full-screen viewer gets the whole list and can
    // start at the tapped index.
    JSONArray cams = new JSONArray();
    for (FavoriteCams.Cam c : all)
      cams.put(c.row());

    for (int i = 0; i < all.size(); i++)
    {
      final FavoriteCams.Cam cam = all.get(i);
      final int index = i;
      // After a removal the row refills this same list from storage and then tells the caller; the
      // first row gets no top gap and later rows get 8 dp.
      list.addView(row(activity, cam, index, cams, () -> {
        fill(activity, list, onChanged);
        onChanged.run();
      }), RouteStyle.below(activity, i == 0 ? 0 : 8));
    }
  }

  public static View row(final Activity activity, final FavoriteCams.Cam cam, final int index,
      final JSONArray all, final Runnable onChanged)
  {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    int pad = RouteStyle.dp(activity, 8);
    row.setPadding(pad, pad, pad, pad);
    row.setBackground(RouteStyle.rounded(activity, 0xFF2B2933, 14));

    final ImageView thumb = new ImageView(activity);
    thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
    thumb.setBackground(RouteStyle.rounded(activity, 0xFF222222, 8));
    thumb.setClipToOutline(true);
    LinearLayout.LayoutParams thumbLp = new LinearLayout.LayoutParams(
        RouteStyle.dp(activity, 88), RouteStyle.dp(activity, 66));
    thumbLp.setMarginEnd(RouteStyle.dp(activity, 12));
    row.addView(thumb, thumbLp);

    LinearLayout text = new LinearLayout(activity);
    text.setOrientation(LinearLayout.VERTICAL);
    TextView title = RouteStyle.text(activity,
        cam.title.isEmpty() ? activity.getString(R.string.cam_favorite_untitled) : cam.title,
        14, 0xFFFFFFFF, true);
    title.setMaxLines(2);
    title.setEllipsize(TextUtils.TruncateAt.END);
    text.addView(title);
    final TextView age = CamFullScreen.ageLabel(activity);
    age.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    CamFullScreen.tickAge(age);
    text.addView(age, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    final TextView noPicture = RouteStyle.text(activity,
        activity.getString(R.string.cam_favorite_no_picture), 12, 0xFFC9C3D3, false);
    noPicture.setVisibility(View.GONE);
    text.addView(noPicture);
    row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

    // Each row queues its own thumbnail fetch, and the result is posted back through the thumbnail
    // view so the view is changed on the UI thread.
    sIo.execute(() -> {
      final Bitmap bmp = RoadCams.fetchCameraThumbnail(cam.url);
      thumb.post(() -> {
        // A picture sets the age label's tag to the URL and paints its age; with no picture, the
        // no-picture note appears only for a hidden camera, and otherwise the empty thumbnail
        // stays.
        if (bmp != null)
        {
          thumb.setImageBitmap(bmp);
          age.setTag(cam.url);
          CamFullScreen.paintAge(age, cam.url);
        }
        else if (RoadCams.isHidden(cam.url))
          noPicture.setVisibility(View.VISIBLE);
      });
    });

    // Spoken description of the row: the camera's name and its image.
    final String cameraName = cam.title.isEmpty() ? activity.getString(R.string.cam_favorite_untitled) : cam.title;
    // The description is built when it is read aloud, not when the row is made.
    CamFullScreen.speakAtReadTime(row, () -> CamFullScreen.imageDescription(activity, cameraName, cam.url));

    // Opens the full-screen viewer on the whole saved list, positioned at this row's index.
    row.setOnClickListener(v -> CamFullScreen.show(activity, all, index, null));
    // Returning true consumes the long press, so the tap action does not also run.
    row.setOnLongClickListener(v -> {
      new MaterialAlertDialogBuilder(activity)
          .setTitle(cameraName)
          .setMessage(R.string.cam_favorite_remove_q)
          .setPositiveButton(R.string.cam_favorite_remove, (d, w) -> {
            FavoriteCams.remove(activity, cam);
            onChanged.run();
          })
          .setNegativeButton(R.string.cancel, null)
          .show();
      return true;
    });
    return row;
  }
}
