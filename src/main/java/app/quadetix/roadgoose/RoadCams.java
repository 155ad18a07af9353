package app.quadetix.roadgoose;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.roadgoose.car.CamFullScreen;
import app.quadetix.sdk.util.UserAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * The road cameras' pictures, and the small blocking downloads the place page's image parts share.
 * Call from a worker thread.
 */
public abstract class RoadCams
{
  /** Cameras whose server says they are gone (404/410): shown as having no picture. */
  private static final Set<String> sHidden = new HashSet<>();

  /** The camera's thumbnail frame, or null when it is missing, undecodable or unreachable. */
  @Nullable
  public static Bitmap fetchCameraThumbnail(@NonNull String url)
  {
    final RoadCamFrames.Frame frame;
    try
    {
      frame = RoadCamFrames.thumbnail(url);
    }
    catch (IOException e)
    {
      return null;
    }
    synchronized (sHidden)
    {
      if (frame.missing)
        sHidden.add(url);
      else
        sHidden.remove(url);
    }
    final Bitmap bitmap = frame.jpeg == null ? null : BitmapFactory.decodeByteArray(frame.jpeg, 0, frame.jpeg.length);
    // The frame's times, in seconds here, give the age chips their anchor.
    if (bitmap != null)
      CamFullScreen.record(url, frame.captured * 1000, frame.generated * 1000);
    return bitmap;
  }

  /** Whether the camera was found missing on its last fetch. */
  public static boolean isHidden(@NonNull String url)
  {
    synchronized (sHidden)
    {
      return sHidden.contains(url);
    }
  }

  /** The body of a GET; any status but 200 is an IOException. */
  @NonNull
  public static byte[] downloadBytes(@NonNull String url) throws IOException
  {
    final HttpURLConnection cx = (HttpURLConnection) new URL(url).openConnection();
    cx.setRequestProperty("User-Agent", UserAgent.get());
    cx.setConnectTimeout(15 * 1000);
    cx.setReadTimeout(30 * 1000);
    try
    {
      if (cx.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException(url + ": HTTP " + cx.getResponseCode());
      try (InputStream in = cx.getInputStream())
      {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1)
          out.write(buf, 0, n);
        return out.toByteArray();
      }
    }
    finally
    {
      cx.disconnect();
    }
  }
}
