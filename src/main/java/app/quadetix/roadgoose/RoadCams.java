package app.quadetix.roadgoose;

import androidx.annotation.NonNull;

import app.quadetix.sdk.util.UserAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The road cameras' pictures, and the small blocking downloads the place page's image parts share.
 * Call from a worker thread.
 */
public abstract class RoadCams
{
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
        in.transferTo(out);
        return out.toByteArray();
      }
    }
    finally
    {
      cx.disconnect();
    }
  }
}
