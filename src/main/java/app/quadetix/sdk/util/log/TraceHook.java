package app.quadetix.sdk.util.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Where the sdk's trace lines go while the app's diagnostic trace is on, and the form URLs take in
 * a trace: the path alone, without host or query.
 */
public abstract class TraceHook
{
  /** Takes one trace line. */
  public interface Sink
  {
    void event(@NonNull String tag, @NonNull String msg);
  }

  @Nullable
  private static volatile Sink sSink;

  /** Null stops the lines. */
  public static void setSink(@Nullable Sink sink)
  {
    sSink = sink;
  }

  static void emit(@NonNull String tag, @NonNull String msg)
  {
    final Sink sink = sSink;
    if (sink != null)
      sink.event(tag, msg);
  }

  /** "https://host/a/b?q=1" gives "/a/b"; a plain path loses only its query. */
  @NonNull
  public static String path(@NonNull String url)
  {
    String p = url;
    final int scheme = p.indexOf("://");
    if (scheme >= 0)
    {
      final int slash = p.indexOf('/', scheme + 3);
      p = slash >= 0 ? p.substring(slash) : "/";
    }
    final int query = p.indexOf('?');
    return query >= 0 ? p.substring(0, query) : p;
  }
}
