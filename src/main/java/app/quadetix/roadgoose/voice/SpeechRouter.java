package app.quadetix.roadgoose.voice;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;

/**
 * The plugin's one place for voice.
 *
 * Two threads: synthesis runs on one, speaking on the other, so a synthesis never
 * waits behind the voice. Lines are spoken in the order they were asked for and
 * reach the host through the Params callbacks.
 *
 * The guarantee: a line is either spoken, replaced by its backup, or explicitly
 * dropped, and never spoken twice.
 *
 * GENERATIONS. Every line carries the generation current at the instant it was
 * asked for. stop() bumps the generation and settles everything still pointing
 * at the old one:
 *   - queued for synthesis — the synth thread skips it,
 *   - synthesizing right now — finishes, but the answer is not played,
 *   - synthesized and waiting — dropped,
 *   - already heard — it stays heard.
 *
 * THE BUDGET. A line with a backup is waited for no longer than its budget,
 * clocked from when the speaker picks it up:
 *   - Engine warm — warmBudgetMs.
 *   - Engine cold — coldBudgetMs.
 * Past the budget the backup runs instead. A line without a backup is waited
 * for until its synthesis is done.
 */
public final class SpeechRouter {

  /** How a line got out. */
  public enum SpokenBy { NATURAL, BACKUP, DROPPED }

  /** The host supplies timing and transport; A is the type of its synthesized buffers. */
  public interface Params<A> {
    /** How long a line with a backup may be waited for while the engine is warm. */
    long warmBudgetMs();
    /** The same budget while the engine is cold. */
    long coldBudgetMs();
    /** Whether the engine is warm; selects the warm or cold budget. */
    boolean engineWarm();
    /** Play a synthesized buffer. Runs on the speaker thread. */
    void play(A audio);
    /** Runs on the speaker thread, right before a line is played, backed up or dropped. */
    void spoken(SpokenBy by, String text);
    /** The queue has gone quiet. */
    void idle();
  }

  /** Synthesizes one line. */
  public interface Synth {
    /** @return an opaque buffer for {@link Params#play(Object)}, or null. */
    Object synthesize();
  }

  /**
   * Host callbacks; play and spoken run on the speaker thread.
   */
  public final Params mParams;
  public final Thread mSynthThread;
  public final Thread mSpeakerThread;

  /**
   * Guards every mutable field here and in Line; both threads wait on it and every state change
   * calls notifyAll().
   */
  public final Object mLock = new Object();
  /** In the order they were asked for; spoken in this order. */
  public final ArrayDeque<Line> mLines = new ArrayDeque<>();
  /** Jobs run in order on the synth thread. */
  public final ArrayDeque<Runnable> mSynthJobs = new ArrayDeque<>();
  /**
   * Only ever increases; each line records the value current when it was asked for.
   */
  public int mGeneration;
  /** Lines asked for and not yet heard nor dropped — the idle edge. Under mLock. */
  public int mPending;
  /**
   * Both loops return once this is set, without settling the lines still queued.
   */
  public boolean mQuit;

  /** One line, from the moment it is asked for to the moment it is heard. */
  public static final class Line {
    public final String text;
    public final Synth synth;
    /** Run instead of the real line when it is not ready in time. */
    public final Runnable backup;
    // Guarded by the router mLock.
    public int generation;
    public Object audio;
    public boolean synthDone;
    /** Given up on: the synth thread skips it if it has not started. */
    public boolean abandoned;

    public Line(String text, Synth synth, Runnable backup) {
      this.text = text;
      this.synth = synth;
      this.backup = backup;
    }
  }

  /**
   * Creates the synth and speaker threads and starts both.
   *
   * @param params - Host callbacks for timing, transport, and idle notification.
   */
  public SpeechRouter(@NonNull Params params) {
    mParams = params;
    mSynthThread = new Thread(this::synthLoop, "roadgoose-voice-synth");
    mSpeakerThread = new Thread(this::speakerLoop, "roadgoose-voice-speaker");
    // Daemon threads do not keep the process alive on their own.
    mSynthThread.setDaemon(true);
    mSpeakerThread.setDaemon(true);
    mSynthThread.start();
    mSpeakerThread.start();
  }

  /**
   * Queue a line that is allowed to be late.
   *
   * @param text - The text of the line, passed to {@link Params#spoken}.
   * @param synth - The synthesis callback, run on the synth thread.
   * @param backup - Run instead of the line if synthesis misses its budget; may be null.
   */
  public void speak(@NonNull String text, @NonNull Synth synth, Runnable backup) {
    final Line line = new Line(text, synth, backup);
    synchronized (mLock) {
      // Read under the lock, so a racing stop() either sees this line and drops it or comes after
      // it.
      line.generation = mGeneration;
      mLines.add(line);
      // Queued together with the line, so lines are synthesized in the order they are spoken.
      mSynthJobs.add(() -> synthLine(line));
      // Matched by exactly one decrement in speakerLoop, whatever the outcome.
      ++mPending;
      mLock.notifyAll();
    }
  }

  /** Runs a job on the synth thread, after the jobs already queued. */
  public void post(@NonNull Runnable job) {
    synchronized (mLock) {
      mSynthJobs.add(job);
      mLock.notifyAll();
    }
  }

  /**
   * Clears no queue; the speaker still polls each stale line and settles it as DROPPED, so
   * mPending still reaches zero.
   */
  public void stop() {
    synchronized (mLock) {
      ++mGeneration;
      // Wake the speaker so it drops lines of the old generation.
      mLock.notifyAll();
    }
  }

  /** Whether lines have been asked for and not yet spoken or dropped. */
  public boolean isBusy() {
    synchronized (mLock) { return mPending > 0; }
  }

  /** Synthesizes one line unless it was abandoned or superseded. */
  public final void synthLine(@NonNull Line line) {
    Object audio = null;
    synchronized (mLock) {
      if (line.abandoned || line.generation != mGeneration) {
        // Superseded while it waited for the thread.
        line.synthDone = true;
        mLock.notifyAll();
        return;
      }
    }
    try
    {
      // Runs outside the lock so the speaker's budget and stop() are not held up by a slow
      // synthesis.
      audio = line.synth.synthesize();
    }
    catch (Throwable t)
    {
      // Synthesis failed; the line is left without audio and the speaker falls
      // back to its backup, if any.
    }
    synchronized (mLock) {
      // May land after the speaker has moved past this line; it is then never played.
      line.audio = audio;
      line.synthDone = true;
      mLock.notifyAll();
    }
  }

  public final void synthLoop() {
    try {
      while (true) {
        final Runnable job;
        synchronized (mLock) {
          while (!mQuit && mSynthJobs.isEmpty()) mLock.wait();
          if (mQuit) return;
          job = mSynthJobs.poll();
        }
        // A failing job must not stop the jobs behind it.
        try {
          job.run();
        } catch (Throwable t) {
          // Ignored.
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public final void speakerLoop() {
    try {
      while (true) {
        final Line line;
        final boolean live;
        synchronized (mLock) {
          while (!mQuit && mLines.isEmpty()) mLock.wait();
          if (mQuit) return;
          line = mLines.poll();
          live = line.generation == mGeneration;
        }
        // A stale line costs nothing but its place.
        final boolean warm = !live || mParams.engineWarm();

        // Hold until the line has been synthesized, or the budget runs out for
        // a line that has a backup.
        final Object audio;
        final SpokenBy by;
        synchronized (mLock) {
          if (live && line.backup != null) {
            // Clocked from pickup, not from speak(); with a 400 ms budget the deadline is now +
            // 400_000_000 ns.
            long deadlineNs = System.nanoTime()
                + (warm ? mParams.warmBudgetMs() : mParams.coldBudgetMs()) * 1_000_000L;
            while (!mQuit && !line.synthDone && line.generation == mGeneration) {
              // Truncates: 0.9 ms left gives 0 and ends the wait, which also keeps wait(0), an
              // unbounded wait, from ever being called.
              long waitMs = (deadlineNs - System.nanoTime()) / 1_000_000L;
              if (waitMs <= 0) break;
              mLock.wait(waitMs);
            }
          } else {
            while (!mQuit && !line.synthDone && line.generation == mGeneration) mLock.wait();
          }
          if (mQuit) return;

          // Checked first, so a stop() during the wait drops the line even if its audio has
          // arrived.
          if (line.generation != mGeneration) {
            // Superseded by stop().
            audio = null;
            by = SpokenBy.DROPPED;
          } else if (line.synthDone && line.audio != null) {
            // A finished synthesis with null audio, such as one that threw, falls through to the
            // backup or to DROPPED.
            audio = line.audio;
            by = SpokenBy.NATURAL;
          } else if (line.backup != null) {
            // Not ready in time: the backup goes out instead.
            audio = null;
            by = SpokenBy.BACKUP;
            // Set under the lock so the synth thread skips the line if it has not started it yet.
            line.abandoned = true;
          } else {
            // Synthesis produced nothing and there is no backup.
            audio = null;
            by = SpokenBy.DROPPED;
          }
        }

        // Callbacks run outside the lock, so they may call speak() or stop() without blocking on
        // it.
        try {
          mParams.spoken(by, line.text);
          if (by == SpokenBy.NATURAL) mParams.play(audio);
          else if (by == SpokenBy.BACKUP) line.backup.run();
        }
        catch (RuntimeException e)
        {
          // A failing callback must not end the speaker thread; the line is spent.
        }

        final boolean idle;
        synchronized (mLock) {
          // Idle fires only on the step down to zero, once per quiet spell.
          idle = --mPending == 0;
          mLock.notifyAll();
        }
        // Nothing left to say.
        if (idle) mParams.idle();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
