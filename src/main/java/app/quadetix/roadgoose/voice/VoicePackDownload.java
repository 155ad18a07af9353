package app.quadetix.roadgoose.voice;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.quadetix.sdk.sound.VoicePack;
import app.quadetix.sdk.util.UserAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The one-shot voice pack fetch. The source, file path and size come from the
 * core. The download resumes a partial file, falls back from the first URL to
 * the origin URL, and then has the core install the pack.
 */
public final class VoicePackDownload {

  public interface Listener {
    /** Reported at most every 250 ms; 'total' is the pack size. */
    void onProgress(long downloaded, long total);
    /** Whether the pack was downloaded and installed. */
    void onFinished(boolean installed);
  }

  /**
   * Shared and single-threaded: downloads run one at a time, so no two write the pack file
   * together.
   */
  public static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

  /**
   * Never reset; once cancelled, this instance stays cancelled.
   */
  public final AtomicBoolean mCancelled = new AtomicBoolean(false);
  public final Handler mMain = new Handler(Looper.getMainLooper());

  /** Listener callbacks are delivered on the main thread. */
  public void start(@NonNull Listener listener) {
    sExecutor.execute(() -> {
      boolean installed = false;
      try {
        // Install runs only when the whole file is on disk and no cancel has come in.
        installed = download(listener) && !mCancelled.get() && VoicePack.nativeInstall();
      } catch (IOException ignore) {
        // Network or file error; reported as not installed.
      }
      final boolean done = installed;
      mMain.post(() -> listener.onFinished(done));
    });
  }

  /** Stops between reads; the partial file waits for the next attempt. */
  public void cancel() {
    mCancelled.set(true);
  }

  /** Mirror first, origin when the mirror fails. */
  public final boolean download(@NonNull Listener listener) throws IOException {
    final String mirror = VoicePack.nativeUrl();
    final String origin = VoicePack.nativeOriginUrl();
    try {
      if (downloadFrom(mirror, listener)) return true;
    } catch (IOException e) {
      // Mirror unreachable; the origin may still be.
      if (mirror.equals(origin)) throw e;
    }
    return !mirror.equals(origin) && !mCancelled.get() && downloadFrom(origin, listener);
  }

  /** @return true once the file on disk is the whole pack. */
  public final boolean downloadFrom(@NonNull String url, @NonNull Listener listener)
      throws IOException {
    final long expected = VoicePack.nativeBytes();
    final File file = new File(VoicePack.nativeDownloadPath());
    long done = file.exists() ? file.length() : 0;
    if (done > expected) {
      // Larger than the pack: start over.
      if (!file.delete()) return false;
      done = 0;
    }
    // Already complete: no request is made.
    if (done == expected) return true;

    final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(20_000);
    conn.setReadTimeout(30_000);
    conn.setRequestProperty("User-Agent", UserAgent.get());
    // Byte counts and Range offsets must match the bytes written to disk.
    conn.setRequestProperty("Accept-Encoding", "identity");
    // For example, 1_000_000 bytes on disk asks for "bytes=1000000-".
    if (done > 0) conn.setRequestProperty("Range", "bytes=" + done + "-");
    try {
      final int code = conn.getResponseCode();
      final boolean resumed = code == 206;
      if (!resumed && code != 200) return false;
      // 200 means the whole body is coming, so the file is rewritten from the start rather than
      // appended to.
      if (!resumed) done = 0;
      try (final InputStream in = conn.getInputStream();
           final FileOutputStream out = new FileOutputStream(file, resumed)) {
        final byte[] buffer = new byte[64 * 1024];
        long lastProgress = 0;
        int read;
        while ((read = in.read(buffer)) > 0) {
          // The block just read is not written, so the file holds only whole earlier writes and
          // can be resumed.
          if (mCancelled.get()) return false;
          out.write(buffer, 0, read);
          done += read;
          // More bytes than the pack has: give up.
          if (done > expected) return false;
          final long now = System.currentTimeMillis();
          // lastProgress starts at 0, so the first read is always reported.
          if (now - lastProgress > 250) {
            lastProgress = now;
            final long reported = done;
            mMain.post(() -> listener.onProgress(reported, expected));
          }
        }
      }
      // A stream that ends early leaves the partial file for the next attempt.
      return done == expected;
    } finally {
      conn.disconnect();
    }
  }
}
