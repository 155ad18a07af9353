package app.quadetix.convoy;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The one arbiter for everyone who wants to talk: TTS, roger beeps, live
 * talkers and queued catch-up bursts. Incoming audio takes the focus, and
 * everything else yields while it plays, with a short settle so the tail
 * does not clip.
 *
 * Pure logic (no android.* imports) so the contention rules are unit-testable;
 * the caller does the platform audio focus calls, Focus tells it which.
 */
public final class ConvoyVoiceGate
{
  private static final long SETTLE_MS = 300;
  /** Catch-up bursts older than this are dropped. */
  private static final long MAX_AGE_MS = 600000;
  private static final int MAX_QUEUE = 6;
  /** Quiet time after the last live frame before catch-up may play. */
  private static final long LIVE_QUIET_MS = 1000;

  public long mAudioEndMs;
  public boolean mFocusHeld;
  public final ArrayDeque<CatchUp> mQueue = new ArrayDeque<>();
  public final Set<String> mSeen = new HashSet<>();
  // Far in the past, yet safe to subtract from.
  public long mLastLiveMs = Long.MIN_VALUE / 2;

  /** The focus transition the caller drives on the platform. */
  public enum Focus
  {
    NONE,
    REQUEST,
    ABANDON
  }

  /** Queues a catch-up burst unless it is too old, the queue is full or
   *  its key was seen before. */
  public synchronized boolean offer(CatchUp up, long nowMs)
  {
    dropExpired(nowMs);
    // The seen set is checked last so a burst refused for age or a full queue is not marked seen
    // and may be offered again. Once accepted, its key stays seen until clear(), even after it has
    // played or expired.
    if (nowMs < up.mBurstMs + MAX_AGE_MS && mQueue.size() < MAX_QUEUE && mSeen.add(up.mKey))
    {
      mQueue.addLast(up);
      return true;
    }
    return false;
  }

  /** Puts a burst back at the head of the queue. */
  public synchronized void requeue(CatchUp up)
  {
    // No age, size or seen check is made here, so the queue can briefly exceed MAX_QUEUE. A stale
    // burst goes at the next dropExpired.
    mQueue.addFirst(up);
  }

  public synchronized void onLiveFrame(long nowMs)
  {
    mLastLiveMs = nowMs;
  }

  /** The next catch-up burst to play, or null while anything else is busy
   *  or live audio was heard recently. */
  public synchronized CatchUp next(long nowMs, boolean ttsBusy, boolean liveBusy, boolean playing)
  {
    // Expired bursts are pruned first so a stale one is never handed out. An empty queue also
    // yields null.
    dropExpired(nowMs);
    if (!ttsBusy && !liveBusy && !playing && nowMs - mLastLiveMs >= LIVE_QUIET_MS)
      return mQueue.pollFirst();
    return null;
  }

  /** Declares audio lasting until audioEndMs; requests focus unless
   *  it is already held. */
  public synchronized Focus onAudio(long audioEndMs)
  {
    // Keeping the later end stops a shorter overlapping clip from releasing focus early.
    mAudioEndMs = Math.max(mAudioEndMs, audioEndMs);
    if (mFocusHeld)
      return Focus.NONE;
    mFocusHeld = true;
    return Focus.REQUEST;
  }

  /** Driven by a timer: abandon once the declared audio (plus settle)
   *  has played and nothing is speaking. */
  public synchronized Focus tick(long nowMs, boolean ttsBusy)
  {
    // Focus is kept past the declared end while TTS still speaks, then for SETTLE_MS more.
    if (mFocusHeld && !ttsBusy && nowMs >= mAudioEndMs + SETTLE_MS)
    {
      mFocusHeld = false;
      return Focus.ABANDON;
    }
    return Focus.NONE;
  }

  public synchronized boolean focusHeld()
  {
    return mFocusHeld;
  }

  public synchronized void clear()
  {
    // mLastLiveMs is not reset, so the live quiet period still applies after a clear.
    mQueue.clear();
    mSeen.clear();
    mFocusHeld = false;
    mAudioEndMs = 0;
  }

  /**
   * Called from offer and next under the gate's lock. It takes no lock itself.
   */
  public final void dropExpired(long nowMs)
  {
    Iterator<CatchUp> it = mQueue.iterator();
    while (it.hasNext())
    {
      if (nowMs >= it.next().mBurstMs + MAX_AGE_MS)
        it.remove();
    }
  }

  public static boolean mayPlayLive(boolean blocked)
  {
    return !blocked;
  }

  /** A recorded burst waiting to be played back. */
  public static final class CatchUp
  {
    public final String mKey;
    public final String mName;
    public final long mBurstMs;
    public final byte[][] mFrames;

    public CatchUp(String key, String name, long burstMs, byte[][] frames)
    {
      mKey = key;
      mName = name;
      mBurstMs = burstMs;
      mFrames = frames;
    }
  }
}
