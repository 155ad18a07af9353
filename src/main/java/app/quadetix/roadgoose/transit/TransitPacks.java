package app.quadetix.roadgoose.transit;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import app.quadetix.roadgoose.diag.Trace;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.util.UserAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local cache of signed transit packs.
 *
 * <p>The index is downloaded and <b>verified through the core</b> ({@link Framework#nativeCheckTransitIndex})
 * before it is trusted; each downloaded pack is then checked against the sha256 the index lists.
 * Downloaded packs are cached under {@code filesDir/transit/}, and older versions of a pack are deleted
 * once a newer one is stored. The index is re-fetched after a TTL to pick up refreshed packs; a cached
 * index is used if the network is down.
 */
public final class TransitPacks
{
  private static final String TAG = "TransitPacks";
  private static final String INDEX_URL = "https://maps.example/transit/index.json";

  /** One entry of the signed index. */
  public static final class Pack
  {
    public final String id;
    public final String name;
    public final String attribution;
    public final String url;        // path relative to the server
    public final String sha256;
    public final String version;
    public final long size;
    /** start of {@code valid_to}'s date in UTC, ms (0 = unknown). */
    public final long endsAtMs;
    /** the feed's own time zone. */
    public final TimeZone timeZone;
    /** relative refresh paths for this feed's GTFS-RT; null = static only. */
    public final String rtTripUpdates, rtVehicles;
    public final double minLat, minLon, maxLat, maxLon;

    public Pack(JSONObject p) throws JSONException
    {
      id = p.getString("id");
      name = p.getString("name");
      attribution = p.optString("attribution", "");
      url = p.getString("url");
      sha256 = p.getString("sha256");
      version = p.getString("version");
      size = p.optLong("size", 0);
      endsAtMs = endsAt(p.optString("valid_to", ""));
      // a malformed zone id falls back to the device timezone
      String tz = p.optString("tz", "");
      // Only ids shaped like "UTC", "Europe/Berlin" or "America/Argentina/Buenos_Aires" reach
      // TimeZone.getTimeZone. An id that fits the shape but is unknown still comes back from it as
      // GMT, not the device zone.
      timeZone = tz.matches("[A-Za-z_]+(/[A-Za-z0-9_+-]+){0,2}") ? TimeZone.getTimeZone(tz)
                                                                 : TimeZone.getDefault();
      JSONObject rt = p.optJSONObject("rt");
      // Without an "rt" object both live paths are null. A path that fails livePath is also null,
      // so a bad trip_updates path leaves the feed timetable-only.
      rtTripUpdates = rt == null ? null : livePath(rt.optString("trip_updates", ""));
      rtVehicles = rt != null ? livePath(rt.optString("vehicles", "")) : null;
      // Fewer than four numbers in bbox throws, which rejects the whole entry.
      JSONArray bbox = p.getJSONArray("bbox"); // [minLat, minLon, maxLat, maxLon]
      minLat = bbox.getDouble(0);
      minLon = bbox.getDouble(1);
      maxLat = bbox.getDouble(2);
      maxLon = bbox.getDouble(3);

      // These strings land in on-disk filenames and in a URL path. Bound them to a safe charset
      // here, so even a bad index cannot build a filename or URL that walks out of /transit/.
      // Neither char class admits '/'.
      if (!id.matches("[a-z0-9-]{1,64}") || !version.matches("[0-9A-Za-z.-]{1,32}"))
        throw new JSONException("bad pack id or version");
      if (!validPackUrl(url))
        throw new JSONException("bad pack url");
    }

    /** A pack URL must be {@code /transit/<safe filename>.bin.gz} with no traversal, query or scheme. */
    public static boolean validPackUrl(String url)
    {
      // For example "/transit/de-bw.bin.gz" passes. The first name char cannot be '.', and no char
      // class admits '/', so ".." or a nested path never matches.
      return url.matches("/transit/[A-Za-z0-9_-][A-Za-z0-9._-]{0,127}\\.bin\\.gz");
    }

    /** A live-feed path from the index, whitelisted to its known shape. */
    public static String livePath(String path)
    {
      // No match, including the empty default, gives null, which callers read as no live feed.
      return path.matches("/transit/rt/[a-z0-9-]{1,64}/[a-z_]{1,32}\\.pb") ? path : null;
    }

    /**
     * A zero endsAtMs never expires. Otherwise the pack stops serving from 00:00 UTC of its
     * valid_to day, not at the end of that day.
     */
    public boolean expired() { return endsAtMs > 0 && System.currentTimeMillis() >= endsAtMs; }

    public static long endsAt(String validTo)
    {
      if (!validTo.matches("\\d{4}-\\d{2}-\\d{2}"))
        return 0;
      Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      // clear() zeroes the time-of-day fields, so the result is midnight rather than the current
      // time on that date.
      c.clear();
      // Calendar months are zero-based, so "-07-" becomes 6.
      c.set(Integer.parseInt(validTo.substring(0, 4)), Integer.parseInt(validTo.substring(5, 7)) - 1,
            Integer.parseInt(validTo.substring(8, 10)));
      return c.getTimeInMillis();
    }

    public boolean contains(double lat, double lon)
    {
      // Edges are inclusive, so a point on the bbox border counts as covered.
      return lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
    }
  }

  public final File mDir;

  public TransitPacks(Context context)
  {
    mDir = new File(context.getFilesDir(), "transit");
  }

  /**
   * The signed pack whose bbox contains both ends, from the cached index.
   */
  @Nullable
  public Pack find(double fromLat, double fromLon, double toLat, double toLon) throws IOException
  {
    // The forced refresh happens at most once. A pack still expired after it is returned as is,
    // and callers check expired() themselves.
    Pack pack = find(index(false), fromLat, fromLon, toLat, toLon);
    // an expired pack must never serve: force one re-fetch for a replacement
    return pack != null && pack.expired() ? find(index(true), fromLat, fromLon, toLat, toLon) : pack;
  }

  @Nullable
  public static Pack find(JSONArray packs, double fromLat, double fromLon, double toLat, double toLon)
  {
    // The first covering entry in index order wins. A malformed entry is logged and skipped, so it
    // does not hide the entries after it.
    for (int i = 0; i < packs.length(); ++i)
    {
      try
      {
        Pack p = new Pack(packs.getJSONObject(i));
        if (p.contains(fromLat, fromLon) && p.contains(toLat, toLon))
          return p;
      }
      catch (JSONException e) { Trace.err(TAG, e); }
    }
    return null;
  }

  /**
   * An unexpired pack of the cached index whose bbox covers the point and which is already stored
   * locally. Synchronous: reads only the disk.
   */
  @Nullable
  public Pack cachedPack(double lat, double lon)
  {
    // Reads the verified index regardless of its age and never refetches. A missing index or pack
    // file gives null.
    File cached = new File(mDir, "index.verified.json");
    if (!cached.isFile())
      return null;
    try
    {
      JSONArray packs = cachedPacks();
      for (int i = 0; i < packs.length(); ++i)
      {
        try
        {
          Pack p = new Pack(packs.getJSONObject(i));
          // only a pack we already hold -- this path must never download
          if (p.contains(lat, lon) && !p.expired() && new File(mDir, p.id + "-" + p.version + ".bin").isFile())
            return p;
        }
        catch (JSONException e) { Trace.err(TAG, e); }
      }
    }
    catch (IOException | JSONException e) { Trace.err(TAG, e); }
    return null;
  }

  /**
   * Fetches a live-feed path conditionally against the feed's stored ETag; null on 304.
   * Unlike the index and the packs, live feeds carry no signature.
   */
  @Nullable
  public static byte[] fetchLive(String path, String[] etag) throws IOException
  {
    final HttpURLConnection conn = (HttpURLConnection)new URL("https://maps.example" + path).openConnection();
    conn.setRequestProperty("User-Agent", UserAgent.get());
    conn.setConnectTimeout(20_000);
    conn.setReadTimeout(20_000);
    // etag is a one-element in/out slot. A null slot sends an unconditional request.
    if (etag[0] != null)
      conn.setRequestProperty("If-None-Match", etag[0]);
    try
    {
      int code = conn.getResponseCode();
      if (code == HttpURLConnection.HTTP_NOT_MODIFIED)
        return null;
      if (code != HttpURLConnection.HTTP_OK)
        throw new IOException("HTTP " + code + " for " + path);

      // A server that sends no ETag stores null, so the next fetch is unconditional.
      etag[0] = conn.getHeaderField("ETag");
      try (InputStream in = conn.getInputStream())
      {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Live bodies are capped at 16 MiB.
        copy(in, bos, 16L << 20);
        return bos.toByteArray();
      }
    }
    finally
    {
      conn.disconnect();
    }
  }

  /** @return where the decompressed pack is stored locally. */
  public File localFile(Pack pack)
  {
    return new File(mDir, pack.id + "-" + pack.version + ".bin");
  }

  /** @return the decompressed, verified pack (cached). May block for the download the first time. */
  public File file(Pack pack) throws IOException
  {
    File out = new File(mDir, pack.id + "-" + pack.version + ".bin");
    // The rename below makes out appear only when complete, so an existing file needs no re-check.
    if (!out.isFile())
    {
      mkdirs();
      // prefer the big-file mirror; the sha256 check below applies to both sources.
      // Fall back to the main server if the mirror is unset or unreachable.
      final String pkg = "https://maps.example" + pack.url;
      final String big = app.quadetix.sdk.Framework.nativeBigFileUrl(pkg);
      byte[] compressed = null;
      // An unchanged URL means no mirror is configured.
      if (!big.equals(pkg))
      {
        // Compressed downloads are capped at 64 MiB from either source.
        try { compressed = download(big, 64L << 20); }
        catch (IOException e) { /* fall through to the main server */ }
      }
      if (compressed == null)
        compressed = download(pkg, 64L << 20);
      // The checksum covers the compressed bytes as served. hex() gives lowercase, hence the
      // case-insensitive compare.
      if (!hex(sha256(compressed)).equalsIgnoreCase(pack.sha256))
        throw new IOException("transit pack checksum mismatch: " + pack.id);

      // decompress to a temporary file first, then move it into place
      File tmp = new File(mDir, pack.id + ".tmp");
      try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed));
           OutputStream os = new FileOutputStream(tmp))
      {
        // The decompressed size is capped at 256 MiB. A failed or oversized inflate removes the
        // partial temp file.
        copy(in, os, 256L << 20);
      }
      catch (IOException e)
      {
        //noinspection ResultOfMethodCallIgnored
        tmp.delete();
        throw e;
      }
      if (!tmp.renameTo(out))
        throw new IOException("cannot store transit pack " + pack.id);

      // keep only the current version of this pack on disk
      File[] stale = mDir.listFiles((dir, name) -> name.startsWith(pack.id + "-") && name.endsWith(".bin")
                                                   && !name.equals(out.getName()) && !belongsToOtherPack(pack, name));
      if (stale != null)
        for (File f : stale)
          //noinspection ResultOfMethodCallIgnored
          f.delete();
    }
    return out;
  }

  /** The packs of the verified index on disk, whatever its age. */
  private JSONArray cachedPacks() throws IOException, JSONException
  {
    return new JSONObject(new String(Files.readAllBytes(new File(mDir, "index.verified.json").toPath()),
                                     StandardCharsets.UTF_8)).getJSONArray("packs");
  }

  /** Whether a file name starting with this pack's id belongs to another indexed pack with a longer id. */
  private boolean belongsToOtherPack(Pack pack, String name)
  {
    try
    {
      JSONArray packs = cachedPacks();
      for (int i = 0; i < packs.length(); ++i)
      {
        String other = packs.getJSONObject(i).optString("id", "");
        if (other.startsWith(pack.id + "-") && name.startsWith(other + "-"))
          return true;
      }
      return false;
    }
    catch (IOException | JSONException e)
    {
      Trace.err(TAG, e);
      return true;
    }
  }

  /**
   * The verified index, from a bounded-TTL cache, falling back to the last verified copy on failure.
   *
   * <p>These are <b>network + crypto and must stay off the main thread</b>.
   *
   * <p>Only a verified index is ever cached, so a bad or unverified index can never overwrite a good one.
   */
  public final JSONArray index(boolean forceRefresh) throws IOException
  {
    File cached = new File(mDir, "index.verified.json");
    byte[] index = null;
    // 6 * 60 * 60 * 1000 = 21,600,000 ms. lastModified is the time of the last successful rename.
    boolean fresh = !forceRefresh && cached.isFile()
                    && System.currentTimeMillis() - cached.lastModified() <= 6 * 60 * 60 * 1000L; // six hours
    if (!fresh)
    {
      byte[] body = null;
      boolean verified = false;
      try
      {
        // only a failed verification is retried; a network error falls back to the cached copy at once
        for (int attempt = 0; attempt < 2 && !verified; ++attempt)
        {
          if (attempt > 0)
            SystemClock.sleep(2_000);
          // The index is capped at 1 MiB and its signature at 4 KiB.
          body = download(INDEX_URL, 1 << 20);
          // a missing signature is a verification failure, not an error of its own
          byte[] sig = null;
          try
          {
            sig = download(INDEX_URL + ".sig", 4096);
          }
          catch (IOException noSig)
          {
            Trace.err(TAG, noSig);
          }
          // verified against the key pinned in the core
          verified = Framework.nativeCheckTransitIndex(body, sig);
        }
        if (!verified)
          throw new IOException("transit index signature missing or invalid");
        mkdirs();
        // Written to a temp file and renamed, so the cached index is never partial.
        File tmp = new File(mDir, "index.verified.json.tmp");
        try (OutputStream os = new FileOutputStream(tmp))
        {
          os.write(body);
        }
        if (!tmp.renameTo(cached))
          throw new IOException("cannot store the transit index");
        index = body;
      }
      catch (IOException e)
      {
        // a verified download is still served when only storing it failed
        if (verified)
          index = body;
        Trace.err(TAG, e);
        if (index == null && !cached.isFile())
          throw e;
      }
    }
    // a stale copy is still the signed index
    if (index == null)
      index = Files.readAllBytes(cached.toPath());
    try
    {
      // A body without a "packs" array surfaces as IOException, like a network failure.
      return new JSONObject(new String(index, StandardCharsets.UTF_8)).getJSONArray("packs");
    }
    catch (JSONException e)
    {
      throw new IOException("bad transit index", e);
    }
  }

  public final void mkdirs() throws IOException
  {
    if (!mDir.isDirectory() && !mDir.mkdirs())
      throw new IOException("cannot create " + mDir);
  }

  public static byte[] download(String url, long limit) throws IOException
  {
    final HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
    conn.setRequestProperty("User-Agent", UserAgent.get());
    conn.setConnectTimeout(20_000);
    conn.setReadTimeout(20_000);
    try
    {
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
      try (InputStream in = conn.getInputStream())
      {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        copy(in, bos, limit);
        return bos.toByteArray();
      }
    }
    finally
    {
      conn.disconnect();
    }
  }

  public static void copy(InputStream in, OutputStream out, long limit) throws IOException
  {
    final byte[] buf = new byte[64 << 10];
    long total = 0;
    // The limit is checked before writing, so out never receives more than limit bytes. read
    // returns -1 at end of stream, which ends the loop.
    for (int n; (n = in.read(buf)) > 0;)
    {
      total += n;
      if (total > limit)
        throw new IOException("transit download over " + limit + " bytes");
      out.write(buf, 0, n);
    }
  }

  public static byte[] sha256(byte[] data)
  {
    try
    {
      // Every Java platform must provide SHA-256, so the catch is not expected to run.
      return MessageDigest.getInstance("SHA-256").digest(data);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public static String hex(byte[] bytes)
  {
    final StringBuilder sb = new StringBuilder(2 * bytes.length);
    for (byte b : bytes)
      sb.append(String.format("%02x", b));
    return sb.toString();
  }
}
