package app.quadetix.roadgoose;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.quadetix.roadgoose.diag.Trace;
import app.quadetix.sdk.util.UserAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * The chain's brand logo. A Wikidata Q-code or a brand name is turned
 * into one {@code /logos/v1/} image, which is fetched in the background
 * and stored in the local cache; {@link #badge} otherwise falls back to
 * a colored initials badge.
 */
public abstract class ChainLogo
{
  /**
   * One letter Q, a first digit of 1–9 and up to 11 more digits, so "Q0" and "Q012" are rejected
   * and the longest id has 12 digits.
   */
  public static final Pattern QID = Pattern.compile("^Q[1-9][0-9]{0,11}$");
  public static final Handler sMain = new Handler(Looper.getMainLooper());
  /**
   * A single worker runs fetches one at a time in submission order, so two requests for the same
   * path never write the same cache file at once.
   */
  public static final ExecutorService sIo = Executors.newSingleThreadExecutor();

  /**
   * Replaces whatever {@code row}'s leading drawable is with the
   * logo for {@code detail}, fetched in the background.
   * Leaves the bare row alone when nothing resolves.
   */
  public static void bind(TextView row, String detail)
  {
    // Cleared first, so a reused row never shows the previous logo while the new one loads.
    row.setCompoundDrawablesRelative(null, null, null, null);
    // The tag marks the current request; the callback compares against it to drop results for a
    // row that has since been rebound.
    row.setTag(detail);
    final String gen = detail == null ? "" : detail.trim();
    final String path = pathFor(gen);
    if (path == null)
      return;

    final Context ctx = row.getContext().getApplicationContext();
    final float density = ctx.getResources().getDisplayMetrics().density;
    sIo.execute(() -> {
      Bitmap bmp = fetch(ctx, path);
      if (bmp == null)
        return;
      // Scaled on the worker, not the main thread; 32dp at density 2.625 is 84 px.
      Bitmap squared = squared(bmp, Math.round(32f * density));
      sMain.post(() -> {
        String want = row.getTag() == null ? "" : ((String)row.getTag()).trim();
        if (!gen.equals(want))
          return; // the row was rebound while we fetched
        Drawable drawable = new BitmapDrawable(ctx.getResources(), squared);
        // Bounds must be set because setCompoundDrawablesRelative draws at the drawable's existing
        // bounds.
        drawable.setBounds(0, 0, squared.getWidth(), squared.getHeight());
        row.setCompoundDrawablePadding(Math.round(8f * density));
        row.setCompoundDrawablesRelative(drawable, null, null, null);
      });
    });
  }

  /**
   * A 32dp square representing {@code detail} (Q-code, brand name,
   * or whatever the builder had): the server image when it exists,
   * colored initials of {@code detail} (or {@code name} when the detail
   * is blank) until then, or {@code fallbackGlyph} when there are no
   * initials to show.
   */
  public static View badge(Context ctx, String detail, String fallbackGlyph, String name)
  {
    final float density = ctx.getResources().getDisplayMetrics().density;
    final int size = Math.round(32f * density);
    final FrameLayout frame = new FrameLayout(ctx);

    TextView initials = new TextView(ctx);
    // A blank detail falls back to name, and the same string picks both the letters and the tint.
    String fallbackName = detail != null && !detail.trim().isEmpty() ? detail : name;
    String letters = fallbackName == null ? null : initials(fallbackName);
    if (letters != null)
    {
      initials.setText(letters);
      // Two letters get a smaller size so they fit the same 32dp square.
      initials.setTextSize(letters.length() > 1 ? 12f : 15f);
      initials.setTypeface(Typeface.DEFAULT_BOLD);
      initials.setTextColor(Color.WHITE);
      GradientDrawable chip = new GradientDrawable();
      chip.setColor(tint(fallbackName));
      chip.setCornerRadius(6f * density);
      initials.setBackground(chip);
    }
    else
    {
      initials.setText(fallbackGlyph);
      initials.setTextSize(20f);
    }
    initials.setGravity(Gravity.CENTER);
    frame.addView(initials, new FrameLayout.LayoutParams(size, size));

    // Checked against the trimmed detail on the main thread, as in bind.
    frame.setTag(detail);
    final String d = detail == null ? "" : detail.trim();
    final String path = pathFor(d);
    if (path == null)
      return frame;

    final Context app = ctx.getApplicationContext();
    sIo.execute(() -> {
      Bitmap bmp = fetch(app, path);
      if (bmp == null)
        return;
      Bitmap squared = squared(bmp, size);
      sMain.post(() -> {
        String want = frame.getTag() == null ? "" : ((String)frame.getTag()).trim();
        if (!d.equals(want))
          return;
        ImageView img = new ImageView(ctx);
        img.setImageBitmap(squared);
        // Replaces the initials, so the badge shows either the image or the letters, never both.
        frame.removeAllViews();
        frame.addView(img, new FrameLayout.LayoutParams(size, size));
      });
    });
    return frame;
  }

  /**
   * First letters of the first two words; "BK Pizza" reads BP.
   * The article "the" is noise, not initials.
   */
  public static String initials(String name)
  {
    List<String> words = new ArrayList<>();
    // Splits on runs of anything but letters and digits; "The Coffee Bean" gives CB.
    for (String w : name.split("[^\\p{L}\\p{N}]+"))
      if (!w.isEmpty() && !w.equalsIgnoreCase("the"))
        words.add(w);
    if (words.isEmpty())
      return null;

    String first = words.get(0);
    if (words.size() == 1)
    {
      // Acronyms stand alone: BK stays BK.
      if (first.length() <= 3 && first.equals(first.toUpperCase()))
        return first;
      return first.substring(0, 1).toUpperCase();
    }
    return (first.substring(0, 1) + words.get(1).substring(0, 1)).toUpperCase();
  }

  /**
   * A fixed hue chosen by a hash of the name, so a brand keeps its
   * color between renders.
   */
  public static int tint(String name)
  {
    final int[] palette = { 0xFFBE185D, 0xFF7C3AED, 0xFF0B6B3A, 0xFFB45309, 0xFF1D4ED8, 0xFF0F766E, 0xFF9D174D, 0xFF4338CA };
    int hash = 5381;
    // Lowercased with the root locale, so "STARBUCKS" and "Starbucks" share a color;
    // multiplication binds before xor.
    for (byte b : name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))
      hash = hash * 33 ^ (b & 0xff);
    // The unsigned remainder keeps the index in 0..7 after the hash wraps negative. For "a":
    // 5381·33 = 177573, xor 97 gives 177604, remainder 4.
    return palette[Integer.remainderUnsigned(hash, palette.length)];
  }

  /**
   * A Q-code is addressed under {@code /logos/v1/q/}; anything else is
   * treated as a brand name under {@code /logos/v1/brand/}. Empty or
   * overlong input has no path.
   */
  public static String pathFor(String detail)
  {
    // detail must be non-null and already trimmed; callers pass "" for null.
    if (detail.isEmpty() || detail.length() > 100)
      return null;
    if (QID.matcher(detail).matches())
      return "/logos/v1/q/" + detail + ".png";
    try
    {
      // URLEncoder writes a space as "+" and a literal plus as %2B, so only spaces become %20; a
      // slash is encoded and cannot add path segments. "Burger King" gives
      // /logos/v1/brand/Burger%20King.png.
      return "/logos/v1/brand/" + URLEncoder.encode(detail, "UTF-8").replace("+", "%20") + ".png";
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /** Cache only, never the network; runs on the caller's own thread. */
  public static Bitmap cached(Context ctx, String detail)
  {
    String path = pathFor(detail == null ? "" : detail.trim());
    if (path == null)
      return null;
    // Strips the 10-character "/logos/v1/" prefix and flattens the rest, e.g. q_Q42.png; this must
    // match the name fetch uses. No age check here, so a stale file is still returned.
    File file = new File(new File(ctx.getCacheDir(), "chain_logos2"),
                         path.substring(10).replace('/', '_'));
    return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
  }

  /** Background-thread only: cache, then network. */
  public static Bitmap fetch(Context ctx, String path)
  {
    File dir = new File(ctx.getCacheDir(), "chain_logos2");
    //noinspection ResultOfMethodCallIgnored
    dir.mkdirs();
    File file = new File(dir, path.substring(10).replace('/', '_'));
    File failFile = new File(file.getPath() + ".miss");
    try
    {
      boolean exists = file.exists();
      // The L suffix keeps the product in long; 30 days is 2,592,000,000 ms, past the int range.
      if (exists && (System.currentTimeMillis() - file.lastModified()) < 30L * 86_400_000L)
        return BitmapFactory.decodeFile(file.getPath());
      // A miss is remembered a week rather than re-asked every time
      // the row is bound.
      if (!exists && failFile.exists()
          && (System.currentTimeMillis() - failFile.lastModified()) < 7L * 86_400_000L)
        return null;

      HttpURLConnection conn = (HttpURLConnection)new URL("https://logo-server.example" + path).openConnection();
      conn.setRequestProperty("User-Agent", UserAgent.get());
      conn.setConnectTimeout(10_000);
      conn.setReadTimeout(10_000);
      try
      {
        int code = conn.getResponseCode();
        if (code == 404)
        {
          // Remember the miss.
          file.delete();
          try (FileOutputStream miss = new FileOutputStream(failFile))
          {
            miss.write(0);
          }
          return null;
        }
        if (code != 200)
          return exists ? BitmapFactory.decodeFile(file.getPath()) : null;

        byte[] data;
        try (InputStream in = conn.getInputStream())
        {
          // Give up on anything larger than about 200KB.
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte[] buf = new byte[8192];
          for (int n; (n = in.read(buf)) > 0; )
          {
            out.write(buf, 0, n);
            if (out.size() > 200_000)
              return null;
          }
          data = out.toByteArray();
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Only bytes that decode are written to the cache. A leftover .miss marker is harmless
        // because it is read only when no image file exists.
        if (bitmap != null)
          try (FileOutputStream out = new FileOutputStream(file))
          {
            out.write(data);
          }
        return bitmap;
      }
      finally
      {
        conn.disconnect();
      }
    }
    catch (IOException | RuntimeException e)
    {
      // A row's logo is never worth a crash; fall back to any cached copy.
      Log.w("ChainLogo", "chain logo: " + e.getClass().getSimpleName());
      Trace.err("ChainLogo", e);
      return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }
  }

  /**
   * The bitmap fitted, centered, into a rounded square of the given size.
   */
  public static Bitmap squared(Bitmap bmp, int size)
  {
    Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(out);
    Path clip = new Path();
    // Corner radius is a fifth of the side, 16.8 px for an 84 px square.
    clip.addRoundRect(new RectF(0, 0, size, size), size / 5f, size / 5f, Path.Direction.CW);
    canvas.clipPath(clip);

    // Fits rather than fills, scaling small images up too; a 200×100 image in 84 px becomes 84×42
    // starting 21 px down, with transparent bands.
    float scale = Math.min(size / (float)bmp.getWidth(), size / (float)bmp.getHeight());
    float w = bmp.getWidth() * scale;
    float h = bmp.getHeight() * scale;
    RectF dst = new RectF((size - w) / 2, (size - h) / 2, (size + w) / 2, (size + h) / 2);
    canvas.drawBitmap(bmp, null, dst, null);
    return out;
  }
}
