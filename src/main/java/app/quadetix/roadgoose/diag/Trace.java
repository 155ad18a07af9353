package app.quadetix.roadgoose.diag;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;

import app.quadetix.sdk.util.log.TraceHook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Diagnostic event trace. While on, each event goes to logcat and is appended
// by one background thread to rg-trace.txt in the app's files dir; past 4 MiB
// the file rolls over to rg-trace.prev.txt (one previous generation kept).
// tail() returns the end of both files.
public abstract class Trace {
  /**
   * One thread runs every file task in submission order. The deletes queued by update() therefore
   * finish before any later append, and rotation never races a write.
   */
  public static final ExecutorService sIo = Executors.newSingleThreadExecutor();
  private static final int MAX_BYTES = 4 * 1024 * 1024;

  // Marks stamped by this process; mark() returns the running count.
  public static int sMarks;

  public static File sDir;
  public static volatile boolean sOn = false;

  public static boolean isOn() { return sOn; }

  // At most one "err" line per message (first 48 chars) per minute.
  public static final Map<String, Long> sErrAt = new HashMap<>();

  public static boolean throttled(String msg) {
    if (msg.length() > 48) msg = msg.substring(0, 48);
    long now = SystemClock.elapsedRealtime();
    synchronized (sErrAt) {
      Long last = sErrAt.get(msg);
      // elapsedRealtime keeps the one-minute window correct across wall-clock changes.
      if (last != null && now - last < 60000) return true;
      // Past 500 keys the whole map is emptied, so throttling restarts for every message.
      if (sErrAt.size() > 500) sErrAt.clear(); // bounded
      sErrAt.put(msg, now);
    }
    return false;
  }

  public static void update(Context ctx) {
    sDir = ctx.getApplicationContext().getFilesDir();
    // On while diagnostics are shared; the sdk's warnings and errors then join the trace.
    sOn = Diag.isOn(ctx);
    TraceHook.setSink(sOn ? Trace::event : null);
    if (sOn) return;
    // Off: drop the files of the previous session.
    File dir = sDir;
    sIo.execute(() -> {
      new File(dir, "rg-trace.txt").delete();
      new File(dir, "rg-trace.prev.txt").delete();
    });
  }

  public static void event(String tag, String msg) {
    if (!sOn) return;
    if ("err".equals(tag) && throttled(msg)) return;
    long ms = System.currentTimeMillis();
    String line = format(ms, tag, msg);
    Log.i("RG", tag + " " + msg);
    // sDir is read once so the queued append writes where tracing pointed when the event happened.
    File dir = sDir;
    if (dir != null) sIo.execute(() -> append(dir, line, MAX_BYTES));
  }

  public static void err(String where, Throwable t) {
    if (!sOn) return;
    event("err", where + " " + t.getClass().getSimpleName() + ": " + t.getMessage());
  }

  // Writes a numbered "mark" line and gives haptic feedback on the given view.
  // Returns the mark count (0 when tracing is off).
  public static int mark(View haptic, String tag) {
    if (!sOn) return 0;
    event("mark", "#" + (++sMarks) + " " + tag);
    if (haptic != null)
      haptic.performHapticFeedback(
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
          ? HapticFeedbackConstants.CONFIRM
          : HapticFeedbackConstants.LONG_PRESS);
    return sMarks;
  }

  // Shortens a path to its last two segments ("<dir>/<name>").
  public static String camId(String path) {
    String p = TraceHook.path(path);
    int s = p.lastIndexOf('/');
    // "/x/y/z.txt" gives "y/z.txt"; "z.txt" and "/z.txt" are returned whole.
    int s0 = s > 0 ? p.lastIndexOf('/', s - 1) : -1;
    return s0 >= 0 ? p.substring(s0 + 1) : p;
  }

  public static String tail(int maxBytes) {
    File dir = sDir;
    if (dir == null) return "";
    StringBuilder b = new StringBuilder();
    b.append(read(new File(dir, "rg-trace.prev.txt"), maxBytes));
    b.append(read(new File(dir, "rg-trace.txt"), maxBytes));
    // Each file gives at most maxBytes bytes, older file first. The join is cut to its last
    // maxBytes chars, so the result may be shorter in bytes than maxBytes.
    return b.length() > maxBytes ? b.substring(b.length() - maxBytes) : b.toString();
  }

  public static String format(long ms, String tag, String msg) {
    return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(ms)) + ' ' + tag + ' ' + msg + '\n';
  }

  public static void append(File dir, String line, long max) {
    File f = new File(dir, "rg-trace.txt");
    byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
    // The size check counts the line about to be written. A single line longer than max still gets
    // written, alone, into a fresh file after the rotation. A missing file has length 0.
    if (f.length() + bytes.length > max) {
      // Rotate: keep one previous generation for the tail.
      File old = new File(dir, "rg-trace.prev.txt");
      old.delete();
      f.renameTo(old);
    }
    try (FileOutputStream out = new FileOutputStream(f, true)) {
      out.write(bytes);
    } catch (IOException e) {
      Log.w("RG", "trace: " + e);
    }
  }

  public static String read(File f, int maxBytes) {
    if (!f.exists()) return "";
    try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
      // A byte offset can fall inside a multi-byte UTF-8 character; the decoder replaces that
      // partial character.
      long off = Math.max(0, raf.length() - maxBytes);
      byte[] buf = new byte[(int)(raf.length() - off)];
      raf.seek(off);
      raf.readFully(buf);
      return new String(buf, StandardCharsets.UTF_8);
    } catch (IOException e) {
      return "";
    }
  }
}
