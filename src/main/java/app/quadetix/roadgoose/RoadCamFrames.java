package app.quadetix.roadgoose;

import android.util.Log;

import app.quadetix.sdk.util.UserAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Road-camera frames: from per-route snapshot bundles, from the live endpoint, or from the camera image directly. A missing camera is a frame marked {@code missing}. */
public abstract class RoadCamFrames
{
    /**
     * One camera frame. {@code live} marks a frame pulled from the live endpoint; {@code missing} a camera that isn't there.
     */
    public static final class Frame
    {
        public final byte[] jpeg;
        public final boolean missing; // missing camera, distinct from a transient failure
        public final boolean live;    // pulled from the live endpoint
        public final long captured;   // capture time; 0 = unknown
        public final long generated;  // generation time; 0 = unknown

        /**
         * The parameter order differs from the field order: jpeg, captured, generated, missing,
         * live.
         */
        public Frame(byte[] jpeg, long captured, long generated, boolean missing, boolean live)
        {
            this.live = live;
            this.jpeg = jpeg;
            this.captured = captured;
            this.generated = generated;
            this.missing = missing;
        }
    }

    /** A route bundle parsed into its cams: name to {captured, offset, length}, with the shared body kept once. */
    public static final class Bundle
    {
        public long fetched;         // System.currentTimeMillis() of the last fetch, for the refresh cadence
        public long generated;       // bundle generation time
        public String etag;          // server-issued, replayed for 304s
        public final Map<String, long[]> cams = new HashMap<>();
        public byte[] body = new byte[0]; // the concatenated image bodies
    }

    /** A route's snapshot index: camera path to marker, with the index's "every" as the cadence. */
    public static final class Index
    {
        /**
         * This default applies until the first index parse.
         */
        public long everyMs = 60 * 1000; // the index's "every", floored at 10s
        public final Map<String, String> cams = new HashMap<>();
        public String etag;              // replayed for 304s
        public long fetched, tried;      // System.currentTimeMillis() of the last fetch, and of the last attempt
    }

    /**
     * Keyed by base + "|" + route.
     */
    public static final Map<String, Index> sIndexes = new HashMap<>();

    /**
     * Keyed by the full bundle URL.
     */
    public static final Map<String, Bundle> sBundles = new HashMap<>();

    /** The last frame pulled from the live endpoint for one camera. */
    public static final class Live
    {
        public byte[] jpeg;
        public String etag; // replayed for 304s
        public long captured;     // this frame's, epoch ms
        public long backoffUntil; // epoch ms; no live pull before then
    }

    public static final Map<String, Live> sLive = new HashMap<>();

    /** A thumbnail-size frame, from the snapshot store or the camera image directly. */
    public static Frame thumbnail(String path) throws IOException
    {
        return frame(path, false);
    }

    /** A full-size frame: live where the index marks the camera, else from the snapshot store or the camera image directly. */
    public static Frame full(String path) throws IOException
    {
        return frame(path, true);
    }

    /** Road ref of a camera path ("/cams/img/SR520/..." gives "SR520"), "" if not a camera path. */
    public static String routeOf(String path)
    {
        final var start = path.indexOf("/cams/img/");
        if (start < 0)
            return "";
        // "/cams/img/SR520/a.jpg" splits into "", "cams", "img", "SR520", "a.jpg".
        // "/cams/img/SR520" has no fifth part and gives "".
        final var p = stripQuery(path.substring(start)).split("/", 5);
        return p.length > 4 && !p[3].isEmpty() ? p[3] : "";
    }

    /** Camera-image part of a path ("/cams/img/..."), query stripped, "" if not one. */
    public static String pathOf(String path)
    {
        final var start = path.indexOf("/cams/img/");
        return start < 0 ? "" : stripQuery(path.substring(start));
    }

    /**
     * Synchronized because the static caches are plain HashMaps. thumbnail and full reach them
     * only through here, and noteRequest shares this same class lock.
     */
    public static synchronized Frame frame(String path, boolean live) throws IOException
    {
        final var route = routeOf(path);
        // A path that isn't a camera image is reported as a missing camera, not as an error.
        if (route.isEmpty())
            return new Frame(null, 0, 0, true, false);
        // routeOf was non-empty, so "/cams/img/" is present and base is everything before it.
        final var base = path.substring(0, path.indexOf("/cams/img/"));
        final var camPath = pathOf(path);
        final var frame = fromStore(base, route, camPath, live);
        // A null from the store, which includes any store failure, falls back to fetching the
        // camera image itself.
        return frame != null ? frame : direct(base, camPath);
    }


    public static Frame fromStore(String base, String route, String camPath, boolean live)
    {
        try
        {
            var marker = place(base, route, camPath, false);
            if (marker == null)
                marker = place(base, route, camPath, true); // one index refresh on a miss
            if (marker == null) // not in the index
                return null;
            // The marker's parts are the bundle name, the generation, and an optional "L" for a
            // live camera.
            final var parts = marker.split("/");
            if (parts.length < 2)
                return null; // garbled index entry
            if (live && parts.length > 2 && "L".equals(parts[2]))
            {
                final var frame = live(base, camPath);
                if (frame != null)
                    return frame;
                // no live frame: fall back to the snapshot bundle
            }
            final var index = sIndexes.get(base + "|" + route);
            // Full-size bundles follow the index's cadence, floored at 10s, and thumbnails are
            // kept 60s. Here the live flag means full size.
            final var ttl = live ? Math.max(10 * 1000, index != null ? index.everyMs : 60 * 1000) : 60 * 1000;
            var bundle = bundle(base + bundleFile(parts, live), ttl);
            var entry = bundle.cams.get(camPath);
            if (entry == null)
            {
                // The bundle doesn't hold the camera: re-read the index and fetch the bundle it now names.
                final var fresh = place(base, route, camPath, true);
                final var np = fresh != null ? fresh.split("/") : new String[0];
                if (np.length < 2)
                    return null; // no longer in the index
                // A ttl of 0 skips the cache and forces a conditional re-fetch of the bundle the
                // fresh marker names.
                bundle = bundle(base + bundleFile(np, live), 0);
                entry = bundle.cams.get(camPath);
                if (entry == null)
                    return null; // gone between the reads
            }
            final var image = new byte[(int)entry[2]];
            // parse checked this range against the file, so the int casts and the copy stay in
            // bounds.
            System.arraycopy(bundle.body, (int)entry[1], image, 0, image.length);
            return new Frame(image, entry[0], bundle.generated, false, false);
        }
        catch (IOException e)
        {
            Log.d("RoadCamFrames", "snapshot store: " + e);
            return null;
        }
    }

    /** The route bundle holding the camera: f/ full size (named by the marker's bundle and generation), t/ thumbnails. */
    public static String bundleFile(String[] parts, boolean full)
    {
        return full
                ? "/cams/snap/v1/f/" + parts[0] + "_g" + parts[1] + ".bin"
                : "/cams/snap/v1/t/" + parts[0] + ".bin";
    }

    public static Frame direct(String base, String camPath) throws IOException
    {
        final var r = get(base + camPath, null);
        if (r.code == 404 || r.code == 410) // genuine absence
            return new Frame(null, 0, 0, true, false);
        if (r.code != 200 || r.body == null || r.body.length == 0)
            throw new IOException("camera image: HTTP " + r.code);
        if (!completeJpeg(r.body))
            throw new IOException("camera image: cut short"); // a truncated transfer is a failure, not absence
        final var generated = r.date > 0 ? r.date : System.currentTimeMillis();
        final var captured = r.modified > 0 ? r.modified : generated;
        // Frame times here are in seconds. A missing Date header falls back to now, and a missing
        // Last-Modified falls back to that.
        return new Frame(r.body, captured / 1000, generated / 1000, false, false);
    }

    /** Whether the JPEG bytes run to EOI (trailing newlines, carriage returns and zeros are forgiven). */
    public static boolean completeJpeg(byte[] b)
    {
        if (b.length < 4 || (b[0] & 0xFF) != 0xFF || (b[1] & 0xFF) != 0xD8)
            return true; // not a JPEG at all: not this check's call
        var end = b.length;
        // Trimming never goes below two bytes. For example, a body ending FF D9 0D 0A is judged on
        // its FF D9 once the last two bytes are dropped.
        while (end > 2 && (b[end - 1] == (byte)'\n' || b[end - 1] == (byte)'\r' || b[end - 1] == 0))
            end--;
        return end >= 4 && (b[end - 2] & 0xFF) == 0xFF && (b[end - 1] & 0xFF) == 0xD9;
    }

    public static Frame live(String base, String camPath)
    {
        var cached = sLive.get(camPath);
        if (cached == null)
        {
            // The cache is cleared before the put, so it holds at most 17 cameras. Entries are
            // keyed by camera path alone, without the base.
            if (sLive.size() > 16) // cap the cache
                sLive.clear();
            cached = new Live();
            sLive.put(camPath, cached);
        }
        final var now = System.currentTimeMillis();
        if (now < cached.backoffUntil)
            return null; // backing off: the caller falls back to the snapshot

        try
        {
            final var r = get(base + "/cams/live/v1" + camPath, cached.etag);
            if (r.code == 200 && r.body != null && completeJpeg(r.body))
            {
                cached.jpeg = r.body;
                cached.etag = r.etag;
                cached.captured = r.captured > 0 ? r.captured : now;
            }
            else if (r.code != 304 || cached.jpeg == null) // anything but a 304 for a held frame backs off
            {
                cached.backoffUntil = now + (r.code == 504 ? 3 * 1000 : 30 * 1000); // 504: retry after 3s; else 30s
                return null;
            }
        }
        catch (IOException e)
        {
            cached.backoffUntil = now + 30 * 1000;
            return null;
        }
        // Both times are the capture time, in seconds.
        return new Frame(cached.jpeg, cached.captured / 1000, cached.captured / 1000, false, true);
    }

    /** A verdict on a frame by its pixels: {@code "tiny"} under 120x90, {@code "uniform"} a luma standard deviation under 4, else null. */
    public static String blankOf(int width, int height, int[] pixels)
    {
        if (width < 120 || height < 90)
            return "tiny";
        double sum = 0;
        double sumSq = 0;
        for (final var px : pixels)
        {
            // Pixels are packed ARGB, with red in bits 16 to 23, green in 8 to 15 and blue in 0 to
            // 7. Alpha is ignored. The weights are the Rec. 601 luma coefficients.
            final double luma = (px >> 16 & 0xFF) * 0.299 + (px >> 8 & 0xFF) * 0.587 + (px & 0xFF) * 0.114;
            sum += luma;
            sumSq += luma * luma;
        }
        final var mean = sum / pixels.length;
        // Variance is the mean of squares minus the square of the mean. The max keeps rounding
        // from going negative before the square root.
        return Math.sqrt(Math.max(0.0, sumSq / pixels.length - mean * mean)) < 4.0 ? "uniform" : null;
    }

    /** Strips any {@code ?query} from a request path. */
    public static String stripQuery(String path)
    {
        final var q = path.indexOf('?');
        return q < 0 ? path : path.substring(0, q);
    }

    /** The camera's marker: "{bundle}/{generation}[/L]", from the route index. The index is re-fetched after 10 minutes; with {@code allowRefresh}, at most once a minute. */
    public static String place(String base, String route, String camPath, boolean allowRefresh) throws IOException
    {
        final var key = base + "|" + route;
        var index = sIndexes.get(key);
        final var now = System.currentTimeMillis();
        if (index == null)
        {
            index = new Index();
            sIndexes.put(key, index);
        }
        // fetched stays 0 until a fetch succeeds, and a fetch that throws never sets it. A stale
        // index is therefore retried on every call, without the throttle.
        final var stale = index.fetched == 0 || now - index.fetched > 10 * 60 * 1000;
        final var missThrottled = allowRefresh && now - index.tried > 60 * 1000;
        if (stale || missThrottled)
        {
            // This is set before the request, so a failed fetch still throttles the next refresh.
            index.tried = now;
            final var r = get(base + "/cams/snap/v1/idx/" + route + ".json", index.etag);
            if (r.code == 200)
            {
                try
                {
                    final var cams = new JSONObject(new String(r.body, StandardCharsets.UTF_8)).getJSONObject("cams");
                    index.everyMs = Math.max(10 * 1000,
                            new JSONObject(new String(r.body, StandardCharsets.UTF_8)).optLong("every", 60) * 1000);
                    index.cams.clear();
                    for (final var it = cams.keys(); it.hasNext(); )
                    {
                        final var k = it.next();
                        index.cams.put(k, cams.getString(k));
                    }
                    index.etag = r.etag;
                }
                catch (JSONException e)
                {
                    throw new IOException("camera index: " + e);
                }
            }
            else if (r.code != 304)
                throw new IOException("camera index: HTTP " + r.code);
            index.fetched = now; // success (or unchanged 304): the throttle runs from here
        }
        return index.cams.get(camPath);
    }

    /** A route bundle, from cache while younger than {@code everyMs}, else conditionally re-fetched (a 304 renews the cached one). The cache is cleared once it holds more than 8 bundles. */
    public static Bundle bundle(String fileUrl, long everyMs) throws IOException
    {
        var bundle = sBundles.get(fileUrl);
        final var now = System.currentTimeMillis();
        // An everyMs of 0 never passes this test, so the bundle is always re-requested.
        if (bundle != null && now - bundle.fetched < everyMs)
            return bundle;

        final var r = get(fileUrl, bundle != null ? bundle.etag : null);
        // A 304 with nothing cached can't be served, so it fails below as a non-200. A 304 with a
        // cached bundle only renews its fetched time.
        if (r.code != 304 || bundle == null)
        {
            if (r.code != 200)
                throw new IOException("camera bundle: HTTP " + r.code);
            bundle = parse(r.body);
            bundle.etag = r.etag;
            // The cache is cleared before the put, so it holds at most 9 bundles.
            if (sBundles.size() > 8)
                sBundles.clear();
            sBundles.put(fileUrl, bundle);
        }
        bundle.fetched = now;
        return bundle;
    }

    /** One RGB1 bundle: "RGB1", a big-endian header length, a UTF-8 JSON header, then the concatenated bodies its cam entries {name, captured, offset, length} address. Offsets are checked against the file. */
    public static Bundle parse(byte[] file) throws IOException
    {
        if (file.length < 8 || file[0] != 'R' || file[1] != 'G' || file[2] != 'B' || file[3] != '1')
            throw new IOException("not a camera bundle");
        // ByteBuffer reads big-endian by default. With n = 100, the JSON header is bytes 8..107
        // and the bodies start at 108.
        final var n = ByteBuffer.wrap(file, 4, 4).getInt();
        if (n < 0 || 8 + n > file.length)
            throw new IOException("camera bundle: bad header");
        final var bundle = new Bundle();
        try
        {
            final var h = new JSONObject(new String(file, 8, n, StandardCharsets.UTF_8));
            bundle.generated = h.optLong("generated");
            final var cams = h.getJSONArray("cams");
            for (var i = 0; i < cams.length(); i++)
            {
                final var e = cams.getJSONArray(i);
                final var off = e.getLong(2);
                final var len = e.getLong(3);
                // Offsets are relative to the body start at 8 + n. With n = 100, an entry at
                // offset 0 of length 5000 needs a file of at least 5108 bytes.
                if (off < 0 || len < 0 || 8 + n + off + len > file.length)
                    throw new IOException("camera bundle: bad offsets");
                // The entry layout is {captured, offset, length}, and fromStore reads it in that
                // order.
                bundle.cams.put(e.getString(0), new long[]{e.getLong(1), off, len});
            }
            bundle.body = new byte[file.length - 8 - n];
            System.arraycopy(file, 8 + n, bundle.body, 0, bundle.body.length);
        }
        catch (JSONException e)
        {
            throw new IOException("camera bundle: " + e);
        }
        return bundle;
    }

    public static long sMinuteStart;
    public static int sMinuteRequests;
    public static int sMinuteNotModified;

    /** Counts one request (0 for a failure) towards the requests-per-minute trace line. */
    public static synchronized void noteRequest(int code)
    {
        final var now = android.os.SystemClock.elapsedRealtime();
        // elapsedRealtime is monotonic, so wall-clock changes don't skew the window. The previous
        // minute is reported on the first request after it ends, so a quiet stretch reports
        // nothing.
        if (now - sMinuteStart >= 60 * 1000)
        {
            if (sMinuteRequests > 0)
                app.quadetix.roadgoose.diag.Trace.event("cam", "requests/min " + sMinuteRequests + " (304: " + sMinuteNotModified + ")");
            sMinuteStart = now;
            sMinuteRequests = 0;
            sMinuteNotModified = 0;
        }
        ++sMinuteRequests;
        if (code == 304)
            ++sMinuteNotModified;
    }

    /// All camera traffic goes through here: counted per minute and, with tracing on, traced with its code, time and size.
    public static Response get(String url, String etag) throws IOException
    {
        final var t0 = android.os.SystemClock.elapsedRealtime();
        try
        {
            final var r = fetch(url, etag);
            noteRequest(r.code);
            if (app.quadetix.roadgoose.diag.Trace.isOn())
                app.quadetix.roadgoose.diag.Trace.event("net", app.quadetix.sdk.util.log.TraceHook.path(url) + " " + r.code + " " + (android.os.SystemClock.elapsedRealtime() - t0) + "ms " + (r.body != null ? r.body.length : 0) + "b");
            return r;
        }
        catch (IOException e)
        {
            // A failure counts as a request with code 0 before it is rethrown.
            noteRequest(0);
            if (app.quadetix.roadgoose.diag.Trace.isOn())
                app.quadetix.roadgoose.diag.Trace.event("net", app.quadetix.sdk.util.log.TraceHook.path(url) + " fail " + e.getClass().getSimpleName() + " " + (android.os.SystemClock.elapsedRealtime() - t0) + "ms");
            throw e;
        }
    }

    public static Response fetch(String url, String etag) throws IOException
    {
        var cx = (HttpURLConnection)new URL(url).openConnection();
        cx.setRequestProperty("User-Agent", UserAgent.get());
        cx.setConnectTimeout(15 * 1000);
        cx.setReadTimeout(30 * 1000);
        // This keeps the platform HTTP cache out, so 304s come only from the etags held here.
        cx.setUseCaches(false);
        if (etag != null)
            cx.setRequestProperty("If-None-Match", etag);
        try
        {
            final var r = new Response();
            r.code = cx.getResponseCode();
            r.etag = cx.getHeaderField("ETag");
            // getLastModified and getDate give 0 when the header is absent, and the max also
            // clamps negatives.
            r.modified = Math.max(0, cx.getLastModified());
            r.date = Math.max(0, cx.getDate());
            // X-Captured: the capture time, epoch ms; absent or unparsable reads as 0.
            try
            {
                final var hdr = cx.getHeaderField("X-Captured");
                r.captured = hdr != null ? Long.parseLong(hdr) : 0;
            }
            catch (NumberFormatException e)
            {
                r.captured = 0;
            }
            if (r.code == 200)
            {
                try (final var in = cx.getInputStream())
                {
                    final var out = new ByteArrayOutputStream();
                    final var buf = new byte[32 * 1024];
                    for (int n; (n = in.read(buf)) > 0; )
                    {
                        out.write(buf, 0, n);
                        // 16 << 20 is 16,777,216 bytes. The check runs after each write, so up to
                        // one 32 KB read past the cap is buffered before the throw.
                        if (out.size() > 16 << 20) // 16 MB cap
                            throw new IOException(url + ": too large");
                    }
                    r.body = out.toByteArray();
                }
            }
            // Every URL passed here contains "/cams/", so the substring start is never -1.
            Log.d("RoadCamFrames", url.substring(url.indexOf("/cams/")) + " " + r.code);
            return r;
        }
        finally
        {
            // This runs on every path, including a read that throws.
            cx.disconnect();
        }
    }

    /** One HTTP response: status, body, and the headers the caches use. */
    public static final class Response
    {
        public int code;              // HTTP status
        public byte[] body;           // only for 200
        public String etag;           // server-issued, sent back on the next conditional request
        public long modified, date;   // epoch ms from the server; either may be 0
        public long captured;         // X-Captured, epoch ms; 0 = header absent
    }
}
