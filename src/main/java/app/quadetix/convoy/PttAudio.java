/*
 * Captures microphone audio in 20 ms frames and hands each one to the native Convoy layer with a
 * one-byte type tag in front. A separate player thread takes frames back from native, holds live
 * voice while text-to-speech is speaking, and replays missed catch-up items offered through
 * ConvoyVoiceGate. While the gaggle is muted, it keeps the last clip per talker for later replay.
 * startTalking/stopTalking and startReceiving/stopReceiving each own one worker thread, which
 * polls a volatile flag. Playback shares one AudioTrack, one Opus decoder and one static loudness
 * enhancer, all rebuilt as needed and released when the player ends. A static level, fed by both
 * directions, drives a UI indicator.
 */
package app.quadetix.convoy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.quadetix.R;
import app.quadetix.sdk.convoy.Convoy;
import app.quadetix.sdk.sound.TtsPlayer;
import app.quadetix.sdk.util.concurrency.UiThread;
import app.quadetix.sdk.util.log.Logger;

import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Push-to-talk voice: frames prefixed with a type byte, carrying either 8 kHz mono PCM16 or
 * 16 kHz mono Opus, the codec chosen by hasOpusEncoder().
 */
@SuppressLint("MissingPermission")
public final class PttAudio
{
  public interface Callback
  {
    /**
     * Runs on the recorder thread with "floor" when native reports the floor busy or "mic" when
     * recording fails, and only while mTalking is still true.
     */
    void onTalkStopped(String reason);
  }

  private static final String TAG = PttAudio.class.getSimpleName();

  // Frame type bytes.
  private static final byte AUDIO_OPUS = 1;
  /**
   * Every played packet must start with one of these two values; play() drops anything else.
   */
  private static final byte AUDIO_PCM8 = 2;

  private Context mContext;
  /**
   * Cleared by stopTalking, or by the recorder when it ends itself; the recorder polls it between
   * reads.
   */
  private volatile boolean mTalking;
  private Thread mRecorder;

  private volatile boolean mReceiving;
  private Thread mPlayer;
  private final ConvoyVoiceGate mGate = new ConvoyVoiceGate();
  /**
   * Set from outside; while true, catch-up playback yields, and audio focus stays requested
   * through the gate.
   */
  private volatile boolean mFloorBusy;

  // Latest voice level (0..1) and when it was noted, read by the UI indicator.
  private static volatile float sLevel;
  private static volatile long sLevelAtMs;
  private static final AudioAttributes ATTRS = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
  private AudioManager mAudioManager;
  // Transient focus that lets other audio duck while voice plays.
  private final AudioManager.OnAudioFocusChangeListener mFocusListener = state -> {};
  /**
   * Built lazily on the first request on API 26+ and reused, so abandonFocus releases that same
   * request; stays null below API 26.
   */
  private Object mFocusRequest;

  /**
   * Must run before playback: until then mAudioManager is null, so focus calls do nothing, and
   * mContext is null, so playCatchUp skips its spoken announcement.
   */
  public void init(Context ctx)
  {
    mContext = ctx.getApplicationContext();
    mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
  }

  public void setFloorBusy(boolean floorBusy)
  {
    mFloorBusy = floorBusy;
  }

  /**
   * Stamped with wall-clock time, the same clock the player loop passes to the gate.
   */
  public void queueCatchUp(@NonNull ConvoyVoiceGate.CatchUp item)
  {
    mGate.offer(item, System.currentTimeMillis());
  }

  /**
   * Asks for a regular encoder that accepts 16 kHz mono Opus at 12 kbit/s. Below Android 10 or on
   * any error the answer is false, and talking falls back to 8 kHz PCM.
   */
  public static boolean hasOpusEncoder()
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
      return false;
    try
    {
      final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 16000, 1);
      format.setInteger(MediaFormat.KEY_BIT_RATE, 12000);
      return new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format) != null;
    }
    catch (final Exception e)
    {
      return false;
    }
  }

  public boolean isTalking()
  {
    return mTalking;
  }

  /**
   * The codec is chosen once per talk; a second call while already talking is ignored.
   */
  public synchronized void startTalking(@NonNull Callback callback)
  {
    if (mTalking)
      return;
    mTalking = true;
    final boolean opus = hasOpusEncoder();
    mRecorder = new Thread(() -> recordLoop(opus, callback), "ConvoyPttRecorder");
    mRecorder.start();
  }

  /**
   * Waits up to one second for the recorder to release the mic and encoder; if the join is
   * interrupted, the interrupt flag is restored and the thread may still be finishing.
   */
  public synchronized void stopTalking()
  {
    mTalking = false;
    final Thread r = mRecorder;
    mRecorder = null;
    if (r != null)
    {
      try
      {
        r.join(1000);
      }
      catch (final InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
    }
  }

  public synchronized void startReceiving()
  {
    // Restarts the player if the previous thread has died even though mReceiving is still set.
    if (mReceiving && mPlayer != null && mPlayer.isAlive())
      return;
    mReceiving = true;
    Convoy.nativeSetAudioReceiving(true);
    mPlayer = new Thread(this::playLoop, "ConvoyPttPlayer");
    mPlayer.start();
  }

  public synchronized void stopReceiving()
  {
    mReceiving = false;
    Convoy.nativeSetAudioReceiving(false);
    final Thread p = mPlayer;
    mPlayer = null;
    if (p != null)
    {
      try
      {
        p.join(1000);
      }
      catch (final InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
    }
    // Focus is released and queued catch-up items are dropped only after the player has had up to
    // a second to exit.
    if (mGate.focusHeld())
      abandonFocus();
    mGate.clear();
  }

  // ---- Transmit ------------------------------------------------------------------------------

  private void recordLoop(boolean opus, @NonNull Callback callback)
  {
    final int rate = opus ? 16000 : 8000;
    // Worked sizes: Opus gives 16000 * 20 / 1000 * 2 = 640 bytes per frame; PCM at 8 kHz gives 320
    // bytes.
    final int frameBytes = rate * 20 / 1000 * 2; // 20 ms of PCM16
    AudioRecord recorder = null;
    MediaCodec encoder = null;
    String stopReason = null; // non-null = ended on its own; the callback runs after cleanup
    try
    {
      final int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                                                   AudioFormat.ENCODING_PCM_16BIT);
      // The buffer holds at least eight frames (160 ms), so short stalls in this loop don't
      // overflow it.
      recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate,
                                 AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                 Math.max(min, frameBytes * 8));
      if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
        throw new IllegalStateException("microphone unavailable");
      if (opus)
      {
        final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, rate, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 12000);
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
      }
      recorder.startRecording();
      final byte[] pcm = new byte[frameBytes];
      final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
      long ptsUs = 0;
      while (mTalking)
      {
        int got = 0;
        // Reads repeat until a full frame is collected, so each frame sent or encoded is exactly
        // 20 ms unless talking stopped mid-frame.
        while (got < frameBytes && mTalking)
        {
          final int n = recorder.read(pcm, got, frameBytes - got);
          if (n < 0)
            throw new IllegalStateException("microphone read error " + n);
          got += n;
        }
        if (!mTalking)
          break;
        noteLevel(pcm, 0, got); // the level indicator follows own voice too
        if (encoder == null)
        {
          // PCM frames go out raw; a busy floor ends the talk.
          if (!send(AUDIO_PCM8, pcm, 0, got))
          {
            stopReason = "floor";
            break;
          }
          continue;
        }
        // Waits up to 20 ms for an encoder input slot; if none frees up, the frame is dropped and
        // the timestamp doesn't advance.
        final int input = encoder.dequeueInputBuffer(20000);
        if (input >= 0)
        {
          final ByteBuffer inputBuffer = encoder.getInputBuffer(input);
          if (inputBuffer != null)
          {
            inputBuffer.clear();
            inputBuffer.put(pcm, 0, got);
            encoder.queueInputBuffer(input, 0, got, ptsUs, 0);
            // Samples are bytes / 2: 640 bytes gives 320 samples, and 320 * 1,000,000 / 16000 =
            // 20000 µs per frame.
            ptsUs += (long) (got / 2) * 1_000_000L / rate;
          }
        }
        while (true)
        {
          // Drains every ready output without blocking; codec-config buffers are skipped because
          // the receiving decoder in newOpusDecoder supplies its own header.
          final int output = encoder.dequeueOutputBuffer(bufferInfo, 0);
          if (output < 0)
            break;
          final ByteBuffer outputBuffer = encoder.getOutputBuffer(output);
          final boolean config = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
          if (outputBuffer != null && !config && bufferInfo.size > 0)
          {
            final byte[] data = new byte[bufferInfo.size];
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.get(data, 0, bufferInfo.size);
            // A busy floor still lets the remaining outputs be drained and released before the
            // outer loop breaks.
            if (!send(AUDIO_OPUS, data, 0, data.length))
              stopReason = "floor";
          }
          encoder.releaseOutputBuffer(output, false);
        }
        if (stopReason != null)
          break;
      }
    }
    catch (final Exception e)
    {
      // Any failure ends the talk.
      Logger.e(TAG, "PTT recording failed", e);
      stopReason = "mic";
    }
    finally
    {
      // Runs on every exit path, including stopTalking, so the mic and the codec are always
      // released.
      if (recorder != null)
      {
        try { recorder.stop(); } catch (final Exception ignore) {}
        recorder.release();
      }
      if (encoder != null)
      {
        try { encoder.stop(); } catch (final Exception ignore) {}
        encoder.release();
      }
    }
    // Only report a stop the loop made itself; after stopTalking() mTalking is already false.
    if (stopReason != null && mTalking)
    {
      mTalking = false;
      callback.onTalkStopped(stopReason);
    }
  }

  // Prepends the type byte and hands the frame to native.
  private static boolean send(byte type, byte[] data, int offset, int length)
  {
    final byte[] frame = new byte[length + 1];
    frame[0] = type;
    System.arraycopy(data, offset, frame, 1, length);
    // Only -2 (floor busy) reports failure; -3 is just logged, and any other value counts as sent.
    final int rc = Convoy.nativeSendAudio(frame, frame.length);
    if (rc == -3)
      Logger.w(TAG, "Audio frame too large: " + frame.length);
    // -2 = audio floor busy.
    return rc != -2;
  }

  private boolean mTtsSpeaking;
  private long mTtsCheckedMs;

  // Polls the TTS engine at most every 100 ms.
  private boolean ttsSpeaking(long now)
  {
    // Example: calls at 0, 50 and 120 ms query the engine at 0 and 120 ms, while the 50 ms call
    // reuses the cached answer. Only the player thread calls this.
    if (now - mTtsCheckedMs >= 100)
    {
      mTtsCheckedMs = now;
      mTtsSpeaking = TtsPlayer.isReady() && TtsPlayer.INSTANCE.isSpeaking();
    }
    return mTtsSpeaking;
  }

  // A gap longer than this ends a kept clip, and live voice after such a gap starts after a short pause.
  private static final long CATCH_UP_QUIET_MS = 500;
  // Caps (20 ms frames each) on live voice held back and on a kept clip.
  private static final int HOLD_MAX_FRAMES = 1000;
  private static final int CLIP_MAX_FRAMES = 1100;

  /**
   * Touched only on the player thread: filled with live frames and drained in arrival order once
   * live playback is allowed.
   */
  private final ArrayDeque<byte[]> mHeldLive = new ArrayDeque<>();
  /**
   * Written by the player thread; read and cleared by hasClip, playClip and clearClips from other
   * threads.
   */
  private final ConcurrentHashMap<String, byte[][]> mLastClips = new ConcurrentHashMap<>();
  private final ArrayList<byte[]> mClipFrames = new ArrayList<>();
  private long mClipLastMs;
  private String mClipTalker = "";
  /**
   * Hand-off from playClip to the player thread, which takes the request and clears it.
   */
  private volatile byte[][] mPlayRequest;

  public boolean hasClip(@NonNull String callsign) { return mLastClips.containsKey(callsign); }

  public void playClip(@NonNull String callsign)
  {
    final byte[][] frames = mLastClips.get(callsign);
    if (frames != null) mPlayRequest = frames;
  }

  public void clearClips()
  {
    mLastClips.clear();
    mPlayRequest = null;
  }

  /**
   * A frame of two or more bytes extends the open clip and names its talker at the first frame. A
   * null or short packet after more than 500 ms of quiet closes the clip and stores it under the
   * talker, replacing any earlier clip. Frames past 1100 (22 s) are dropped but keep the clip
   * open. A clip whose talker name is empty is discarded.
   */
  private void keepClip(byte[] frame, long now)
  {
    if (frame != null && frame.length >= 2)
    {
      if (mClipFrames.isEmpty() || mClipTalker.isEmpty())
        mClipTalker = ConvoyController.talkerName();
      if (mClipFrames.size() < CLIP_MAX_FRAMES)
        mClipFrames.add(frame);
      mClipLastMs = now;
    }
    else if (!mClipFrames.isEmpty() && now - mClipLastMs > CATCH_UP_QUIET_MS)
    {
      if (!mClipTalker.isEmpty()) mLastClips.put(mClipTalker, mClipFrames.toArray(new byte[0][]));
      mClipFrames.clear();
    }
  }

  /**
   * Resetting the decoder before and after gives the clip a fresh Opus state and leaves none
   * behind for later frames; an error abandons only this clip.
   */
  private void playRequestedClip()
  {
    final byte[][] frames = mPlayRequest;
    if (frames == null) return;
    mPlayRequest = null;
    try
    {
      resetDecoder();
      for (final byte[] frame : frames) play(frame);
      resetDecoder();
    }
    catch (final Exception e) { Logger.w(TAG, "clip", e); }
  }

  private void playLoop()
  {
    long lastPlayMs = 0;
    try
    {
      while (mReceiving)
      {
        // Waits 100 ms when idle but only 20 ms while held frames wait, so the hold is rechecked
        // about once per frame.
        final byte[] packet = Convoy.nativeTakeAudio(mHeldLive.isEmpty() ? 100 : 20);
        final long now = System.currentTimeMillis();
        // While muted, live voice is discarded instead of played. It is still collected into
        // clips, requested clips still play, and the gate may still release focus.
        if (ConvoyController.isGaggleMuted())
        {
          mHeldLive.clear();
          keepClip(packet, now);
          playRequestedClip();
          if (mGate.tick(System.currentTimeMillis(), false) == ConvoyVoiceGate.Focus.ABANDON)
            abandonFocus();
          continue;
        }
        if (packet != null && packet.length >= 2)
        {
          mGate.onLiveFrame(now);
          // 1000 frames of 20 ms each is 20 s of held voice.
          if (mHeldLive.size() >= HOLD_MAX_FRAMES)
            mHeldLive.pollFirst(); // prefer the newest voice when the hold window is exceeded
          mHeldLive.addLast(packet);
        }
        final boolean speaking = ttsSpeaking(now);
        if (!mHeldLive.isEmpty() && ConvoyVoiceGate.mayPlayLive(speaking))
        {
          if (now - lastPlayMs > CATCH_UP_QUIET_MS) Thread.sleep(100);
          while (!mHeldLive.isEmpty()) play(mHeldLive.pollFirst());
          lastPlayMs = System.currentTimeMillis();
          continue;
        }

        // Reached only when live voice could not play; the gate picks a catch-up item based on the
        // floor, TTS and whether live voice is waiting.
        final ConvoyVoiceGate.CatchUp item = mGate.next(now, mFloorBusy, speaking,
                                                        !mHeldLive.isEmpty());
        if (item != null)
        {
          playCatchUp(item);
          lastPlayMs = System.currentTimeMillis();
        }
        final long afterNow = System.currentTimeMillis();
        // Focus stays wanted while the floor is busy or voice is held back, so the gate doesn't
        // release it between bursts.
        final boolean needFocus = mFloorBusy || !mHeldLive.isEmpty();
        if (mGate.tick(afterNow, needFocus) == ConvoyVoiceGate.Focus.ABANDON)
          abandonFocus();
      }
    }
    catch (final InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    catch (final Exception e)
    {
      Logger.e(TAG, "PTT playback failed", e);
    }
    finally
    {
      // Everything is released here so the next startReceiving builds fresh objects; mTrackRate of
      // 0 forces a new track.
      mHeldLive.clear();
      resetDecoder();
      if (mTrack != null)
        mTrack.release();
      mTrack = null;
      if (sBoost != null)
        sBoost.release();
      sBoost = null;
      mTrackRate = 0;
    }
  }

  /**
   * Announces the item through TTS, then waits up to 1.5 s for speech to start and until 8 s after
   * that request for it to finish. Frames then play one by one. Before each frame, native is
   * polled without waiting. If a live frame arrives, the floor is busy or receiving stops, the
   * live frame is held, the whole item goes back to the gate, and playback ends.
   */
  private void playCatchUp(@NonNull ConvoyVoiceGate.CatchUp item) throws IOException, InterruptedException
  {
    final Context ctx = mContext;
    if (ctx != null && TtsPlayer.isReady() && TtsPlayer.isEnabled())
    {
      final String text = item.mName.isEmpty()
          ? ctx.getString(R.string.convoy_missed_earlier) : ctx.getString(R.string.convoy_missed_from, item.mName);
      UiThread.run(() -> TtsPlayer.INSTANCE.speak(text));
      final long speakStart = System.currentTimeMillis();
      while (!TtsPlayer.INSTANCE.isSpeaking()
          && System.currentTimeMillis() - speakStart < 1500 && mReceiving)
        Thread.sleep(20);
      while (TtsPlayer.INSTANCE.isSpeaking()
          && System.currentTimeMillis() - speakStart < 8000 && mReceiving)
        Thread.sleep(50);
    }

    // Play the held frames, yielding to live voice and a busy floor.
    resetDecoder();
    for (int i = 0; i < item.mFrames.length; i++)
    {
      final byte[] frame = item.mFrames[i];
      final byte[] live = Convoy.nativeTakeAudio(0);
      if (mReceiving && !mFloorBusy && (live == null || live.length < 2))
      {
        // Also waits out any TTS that began while the clip was playing.
        while (ttsSpeaking(System.currentTimeMillis()) && mReceiving)
          Thread.sleep(50);
        play(frame);
        continue;
      }

      if (live != null && live.length >= 2)
      {
        mGate.onLiveFrame(System.currentTimeMillis());
        mHeldLive.addLast(live);
      }
      mGate.requeue(item);
      break;
    }
    resetDecoder();
  }

  private void play(byte[] packet) throws IOException
  {
    if (packet.length < 2 || (packet[0] != AUDIO_PCM8 && packet[0] != AUDIO_OPUS))
      return;
    // Each packet pushes the gate's playback deadline 250 ms ahead; focus is requested only when
    // the gate answers REQUEST.
    if (mGate.onAudio(System.currentTimeMillis() + 250) == ConvoyVoiceGate.Focus.REQUEST)
      requestFocus();
    if (packet[0] == AUDIO_PCM8)
    {
      // Switching from Opus to PCM rebuilds the track, because the decoded rate differs from 8
      // kHz.
      if (mTrackRate != 8000 || mTrack == null)
      {
        mTrack = newTrack(mTrack, 8000);
        mTrackRate = 8000;
      }
      mTrack.write(packet, 1, packet.length - 1);
      noteLevel(packet, 1, packet.length - 1);
      return;
    }
    if (mDec == null)
      mDec = newOpusDecoder();
    final MediaCodec decoder = mDec;
    final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    // Waits up to 20 ms for an input slot, or drops the packet. The timestamp advances a fixed
    // 20000 µs, since each sent packet holds one 20 ms frame.
    final int input = decoder.dequeueInputBuffer(20000);
    if (input >= 0)
    {
      final ByteBuffer inputBuffer = decoder.getInputBuffer(input);
      if (inputBuffer != null)
      {
        inputBuffer.clear();
        inputBuffer.put(packet, 1, packet.length - 1);
        decoder.queueInputBuffer(input, 0, packet.length - 1, mPtsUs, 0);
        mPtsUs += 20_000;
      }
    }
    while (true)
    {
      // Drains output with 5 ms waits until nothing is ready; a format change rebuilds the track
      // at the rate the decoder reports.
      final int output = decoder.dequeueOutputBuffer(bufferInfo, 5000);
      if (output == MediaCodec.INFO_TRY_AGAIN_LATER)
        break;
      if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
      {
        final int rate = decoder.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
        if (rate != mTrackRate)
        {
          mTrack = newTrack(mTrack, rate);
          mTrackRate = rate;
        }
        continue;
      }
      if (output < 0)
        continue;
      final ByteBuffer outputBuffer = decoder.getOutputBuffer(output);
      if (outputBuffer != null && bufferInfo.size > 0)
      {
        // Falls back to 48 kHz, the rate the decoder is configured with in newOpusDecoder.
        if (mTrackRate == 0 || mTrack == null) // no output format reported yet
        {
          mTrack = newTrack(mTrack, 48000);
          mTrackRate = 48000;
        }
        final byte[] pcm = new byte[bufferInfo.size];
        outputBuffer.position(bufferInfo.offset);
        outputBuffer.get(pcm, 0, bufferInfo.size);
        mTrack.write(pcm, 0, pcm.length);
        noteLevel(pcm, 0, pcm.length);
      }
      decoder.releaseOutputBuffer(output, false);
    }
  }

  // PCM16 LE -> RMS level, boosted and clamped.
  private static void noteLevel(byte[] pcm, int offset, int length)
  {
    final int samples = length / 2;
    if (samples <= 0) return;
    double sum = 0;
    for (int i = 0; i < samples; i++)
    {
      // Little-endian: the low byte is masked and the high byte is sign-extended by the shift and
      // short cast. Example: bytes 0x00, 0x40 give 16384, so s = 0.5.
      final double s = (short) ((pcm[offset + i * 2] & 0xff) | (pcm[offset + i * 2 + 1] << 8)) / 32768.0;
      sum += s * s;
    }
    // The factor of 5 makes an RMS of 0.2 read as full scale; louder input is clamped to 1.
    sLevel = (float) Math.min(1.0, Math.sqrt(sum / samples) * 5.0);
    sLevelAtMs = SystemClock.uptimeMillis();
  }

  // 0..1, or 0 when no level was noted in the last 120 ms.
  public static float incomingLevel()
  {
    // Uses the uptime clock, so the level drops to 0 once 120 ms pass without a frame in either
    // direction.
    return SystemClock.uptimeMillis() - sLevelAtMs > 120 ? 0 : sLevel;
  }

  private MediaCodec mDec;
  private long mPtsUs;

  /**
   * Also starts a fresh stream: the next Opus packet in play() creates a new decoder.
   */
  private void resetDecoder()
  {
    final MediaCodec decoder = mDec;
    mDec = null;
    if (decoder != null)
    {
      try { decoder.stop(); } catch (final Exception ignore) {}
      decoder.release();
    }
  }

  /**
   * Failures are only logged, so playback goes on without focus.
   */
  private void requestFocus()
  {
    final AudioManager am = mAudioManager;
    if (am == null) return;
    try
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
        if (mFocusRequest == null)
          mFocusRequest = new AudioFocusRequest
              .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
              .setAudioAttributes(ATTRS).setOnAudioFocusChangeListener(mFocusListener).build();
        am.requestAudioFocus((AudioFocusRequest) mFocusRequest);
      }
      else
        am.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC,
                             AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }
    catch (final Exception e) { Logger.w(TAG, "Audio focus request failed", e); }
  }

  private void abandonFocus()
  {
    final AudioManager am = mAudioManager;
    try
    {
      if (am != null)
      {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
          if (mFocusRequest != null)
            am.abandonAudioFocusRequest((AudioFocusRequest) mFocusRequest);
        }
        else
          am.abandonAudioFocus(mFocusListener);
      }
    }
    catch (final Exception e) { Logger.w(TAG, "Audio focus abandon failed", e); }
  }

  private AudioTrack mTrack;
  private int mTrackRate;
  private static LoudnessEnhancer sBoost; // bound to the session of the track it was created for

  /**
   * Releases the old track first. The buffer is at least rate / 5 * 2 bytes; for example, 16000
   * gives 6400 bytes, or 200 ms of mono PCM16. The enhancer is rebuilt for the new session, and if
   * that fails the track still plays without the boost.
   */
  private static AudioTrack newTrack(AudioTrack old, int rate)
  {
    if (old != null)
      old.release();
    final int min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
                                                AudioFormat.ENCODING_PCM_16BIT);
    final AudioTrack track = new AudioTrack(ATTRS, new AudioFormat.Builder()
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
                                            Math.max(min, rate / 5 * 2),  // ~200 ms
                                            AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
    // Re-create per session (the enhancer is bound to one).
    if (sBoost != null)
      sBoost.release();
    sBoost = null;
    try
    {
      sBoost = new LoudnessEnhancer(track.getAudioSessionId());
      sBoost.setTargetGain(600); // mB (+6 dB)
      sBoost.setEnabled(true);
    }
    catch (final RuntimeException e)
    {
      Logger.w(TAG, "No loudness enhancer: gaggle voice plays unboosted", e);
    }
    track.play();
    return track;
  }

  /**
   * csd-0 is the 19-byte Ogg Opus identification header: "OpusHead", version 1, one channel,
   * pre-skip 0, input rate 16000, gain 0, mapping family 0. csd-1 and csd-2 are the codec delay
   * and seek pre-roll in nanoseconds that MediaCodec expects: 0 and 80 ms.
   */
  private static MediaCodec newOpusDecoder() throws IOException
  {
    final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48000, 1);
    final ByteBuffer csd0 = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
    csd0.put("OpusHead".getBytes("US-ASCII")).put((byte) 1).put((byte) 1)
        .putShort((short) 0).putInt(16000).putShort((short) 0).put((byte) 0);
    csd0.flip();
    format.setByteBuffer("csd-0", csd0);
    format.setByteBuffer("csd-1", ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0, 0L));
    format.setByteBuffer("csd-2", ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0, 80_000_000L));
    final MediaCodec decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
    decoder.configure(format, null, null, 0);
    decoder.start();
    return decoder;
  }
}
