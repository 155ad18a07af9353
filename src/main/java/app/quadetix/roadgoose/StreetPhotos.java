package app.quadetix.roadgoose;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.quadetix.R;
import app.quadetix.roadgoose.diag.Trace;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.util.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Place-page card that, on tap, fetches the nearest street photo for a point and shows it together
 * with its source, capture date and attribution.
 */
public abstract class StreetPhotos
{
  public static final Handler sMain = new Handler(Looper.getMainLooper());
  /**
   * There is one worker thread, so downloads run one at a time in tap order.
   */
  public static final ExecutorService sIo = Executors.newSingleThreadExecutor();

  /** Reveal the tap-to-ask card for this placed point; hide it and drop any photo otherwise. */
  public static void bind(View root, double lat, double lon, boolean show)
  {
    if (root == null)
      return;
    if (!show)
    {
      // Clearing the tag also makes any load still in flight drop its result.
      root.setTag(null);
      root.setVisibility(View.GONE);
      return;
    }
    // Locale.ROOT keeps a '.' decimal point, and six decimals make the same point give the same
    // string. For example, 48.8566, 2.3522 gives "lat=48.856600&lon=2.352200".
    final String query = String.format(Locale.ROOT, "lat=%.6f&lon=%.6f", lat, lon);
    if (query.equals(root.getTag()))
      return; // same spot — the card already stands, photo and all
    // The tag holds the card's current query, and load results are applied only while it still
    // matches.
    root.setTag(query);
    root.setVisibility(View.VISIBLE);

    final View button = root.findViewById(R.id.pp__street_photos_button);
    final TextView status = root.findViewById(R.id.pp__street_photos_status);
    final ImageView photo = root.findViewById(R.id.pp__street_photo);
    final TextView credit = root.findViewById(R.id.pp__street_photo_credit);
    final TextView open = root.findViewById(R.id.pp__street_photo_open);
    button.setVisibility(View.VISIBLE);
    button.setEnabled(true);
    status.setVisibility(View.GONE);
    photo.setVisibility(View.GONE);
    photo.setImageDrawable(null);
    credit.setVisibility(View.GONE);
    open.setVisibility(View.GONE);
    button.setOnClickListener(v -> load(root, query, button, status, photo, credit, open));
    watchNavigation(root);
  }

  /**
   * Hide the card once navigation starts, checking once a second while the card is shown.
   */
  public static void watchNavigation(View root)
  {
    final Runnable tick = new Runnable()
    {
      @Override
      public void run()
      {
        // The loop stops when the card is hidden or detached, and the next bind starts a new one.
        if (root.getVisibility() != View.VISIBLE || !root.isAttachedToWindow())
          return; // card is gone; stop ticking
        if (RoutingController.get().isNavigating())
        {
          root.setTag(null);
          root.setVisibility(View.GONE);
          return;
        }
        root.postDelayed(this, 1000L);
      }
    };
    // The loop is stored under its own tag id so a rebind cancels the previous loop and only one
    // runs per card.
    Object prev = root.getTag(R.id.pp__street_photos);
    if (prev instanceof Runnable)
      root.removeCallbacks((Runnable) prev);
    root.setTag(R.id.pp__street_photos, tick);
    root.postDelayed(tick, 1000L);
  }

  public static void load(final View root, final String query, final View button,
                          final TextView status, final ImageView photo,
                          final TextView credit, final TextView open)
  {
    // The button is disabled so a second tap cannot queue another download while this one runs.
    button.setEnabled(false);
    status.setVisibility(View.GONE); // the loading drawable stands in for the status
    photo.setVisibility(View.VISIBLE);
    photo.setImageDrawable(new GooseReaderDrawable(photo.getContext()));
    sIo.execute(() -> {
      boolean failed = false;
      JSONObject meta = null;
      Bitmap bitmap = null;
      try
      {
        byte[] body = RoadCams.downloadBytes("https://streetphotos.example/photos/near?" + query);
        meta = new JSONObject(new String(body, StandardCharsets.UTF_8))
                   .optJSONObject("photo");
        // A missing "photo" object means no photo near the point, which is not a failure.
        if (meta != null)
        {
          String path = meta.getString("image_url");
          // Only image paths under the media root are accepted; anything else is an error.
          if (!path.startsWith("/photos/img/"))
            throw new IOException("unexpected image path");
          byte[] imageBytes = RoadCams.downloadBytes("https://streetphotos.example" + path);
          bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
          // Bytes that do not decode as an image count as a failure.
          if (bitmap == null)
            failed = true;
        }
      }
      catch (IOException | JSONException e)
      {
        failed = true;
        Log.w("StreetPhotos", "street photo: " + e.getClass().getSimpleName());
        Trace.err("StreetPhotos", e);
      }
      final boolean fail = failed;
      final JSONObject m = meta;
      final Bitmap b = bitmap;
      sMain.post(() -> {
        if (!query.equals(root.getTag()))
          return; // the card moved on — the stale sheet never repaints
        if (fail)
        {
          photo.setVisibility(View.GONE);
          status.setVisibility(View.GONE);
          // A failure leaves the button enabled for another try.
          button.setEnabled(true);
          return;
        }
        button.setVisibility(View.GONE);
        if (m == null)
        {
          // No photo near this point: hide the card.
          root.setVisibility(View.GONE);
          return;
        }
        photo.setImageBitmap(b);
        // Credit: source, capture date and attribution; tapping it opens the licence.
        String source = m.optString("source_name");
        String capturedAt = m.optString("captured_at");
        // This keeps the first 10 characters, the date part of an ISO-8601 timestamp; shorter
        // values stay as they are.
        if (capturedAt.length() >= 10)
          capturedAt = capturedAt.substring(0, 10);
        // optString gives "" for a missing key, so absent fields leave blanks rather than "null".
        credit.setText(source + " · " + capturedAt + "\n" + m.optString("attribution"));
        credit.setVisibility(View.VISIBLE);
        String licence = m.optString("licence_url");
        // Only https links are opened; otherwise the listener is cleared so no earlier one
        // remains.
        credit.setOnClickListener(licence.startsWith("https://") ? v -> Utils.openUrl(v.getContext(), licence)
                                                                 : null);
        // Link to the photo's page when it has one.
        String pageUrl = m.optString("page_url");
        if (pageUrl.startsWith("https://"))
        {
          open.setText(open.getContext().getString(R.string.street_photos_open, source));
          open.setOnClickListener(v -> Utils.openUrl(v.getContext(), pageUrl));
          open.setVisibility(View.VISIBLE);
        }
      });
    });
  }
}
