package app.quadetix.roadgoose.voice;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import app.quadetix.roadgoose.diag.Trace;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.sound.TtsPlayer;
import app.quadetix.sdk.sound.VoicePack;
import app.quadetix.sdk.util.log.Logger;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsKokoroModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The neural voice, driven by sherpa-onnx running Kokoro.
 *
 * The model, voices, tokens, phoneme data and lexicons are taken from the installed voice pack.
 */
public final class NaturalVoice implements TtsPlayer.NaturalSpeaker
{
  private static final String TAG = NaturalVoice.class.getSimpleName();

  /** Past this long with no line, the engine is released; the next line pays the load again. */
  private static final long IDLE_RELEASE_MS = 5 * 60_000L;

  public static final class Voice
  {
    public final String id;
    public final int speakerId;
    public final String lang;
    public final String description;

    public Voice(String id, int speakerId, String lang, String description)
    {
      this.id = id;
      this.speakerId = speakerId;
      this.lang = lang;
      this.description = description;
    }
  }

  @Nullable
  private static NaturalVoice sInstance;

  /** Install the neural engine as the speech dispatcher's natural-voice handler. */
  public static void install(Context context)
  {
    sInstance = new NaturalVoice(context);
    TtsPlayer.sNaturalSpeaker = sInstance;
  }

  /** The installed pack's voices, in catalogue order. */
  public static List<Voice> voices()
  {
    String[] v = VoicePack.nativeVoices();
    List<Voice> out = new ArrayList<>();
    // The pack lists voices as flat groups of four: id, speaker id, language, description. An
    // incomplete trailing group is dropped.
    for (int i = 0; i + 3 < v.length; i += 4)
      out.add(new Voice(v[i], Integer.parseInt(v[i + 1]), v[i + 2], v[i + 3]));
    return out;
  }

  /** The selected voice, or null for the phone's own. */
  @Nullable
  public static Voice selected(Context context)
  {
    // An empty id means the phone's own voice. An id missing from the installed pack also falls
    // back to the phone.
    String id = prefs(context).getString("natural_voice", "");
    if (id.isEmpty() || !VoicePack.nativeIsInstalled())
      return null;
    for (Voice v : voices())
      if (v.id.equals(id))
        return v;
    return null;
  }

  public static void select(Context context, String id)
  {
    prefs(context).edit().putString("natural_voice", id).apply();
    // Stops whatever is queued or playing so no further line comes out in the previous voice.
    if (sInstance != null)
      sInstance.stop();
  }

  /** Speak one line without ending whatever is playing. For auditioning voices in settings. */
  public static void preview(Voice voice, String text)
  {
    // Does nothing until install() has run.
    if (sInstance != null)
      sInstance.enqueue(voice, text, null);
  }

  /** Load the engine ahead of the first manoeuvre, so the opening instruction does not pay for it. */
  public static void prewarm(Context context)
  {
    Voice voice = selected(context);
    if (sInstance == null || voice == null)
      return;
    // Cancels a pending release so it cannot unload the engine this warm-up is about to load.
    sInstance.mMain.removeCallbacks(sInstance.mRelease);
    sInstance.mRouter.post(() -> {
      try
      {
        // Checked before engine() runs, because engine() replaces mTts and mTtsLang.
        boolean fresh = sInstance.mTts == null || !voice.lang.equals(sInstance.mTtsLang);
        OfflineTts engine = sInstance.engine(voice.lang);
        // After a fresh load, synthesize one word to warm the engine.
        if (fresh && engine != null)
          engine.generate("Okay.", voice.speakerId, 1.0f);
      }
      catch (Throwable t)
      {
        Logger.e(TAG, "Natural voice prewarm failed", t);
      }
      // The idle timer restarts after the warm-up, whether it worked or failed.
      sInstance.mMain.post(sInstance::scheduleRelease);
    });
  }

  public static SharedPreferences prefs(Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
  }

  private final Context mContext;
  private final Handler mMain = new Handler(Looper.getMainLooper());
  /** Runs synthesis and playback of queued lines. */
  private final SpeechRouter mRouter = new SpeechRouter(new SpeechRouter.Params<GeneratedAudio>()
  {
    @Override
    public boolean engineWarm()
    {
      return mWarm;
    }

    @Override
    public long warmBudgetMs()
    {
      // Budget while the engine is loaded. The cold budget also has to cover loading the model.
      return 1500;
    }

    @Override
    public long coldBudgetMs()
    {
      return 6000;
    }

    @Override
    public void play(@Nullable GeneratedAudio audio)
    {
      NaturalVoice.this.play(audio);
    }

    @Override
    public void spoken(SpeechRouter.SpokenBy by, String phrase)
    {
      logLine(by.name().toLowerCase(Locale.ROOT), phrase);
    }

    @Override
    public void idle() {}
  });
  /** False until the engine is loaded, and again once it is released. */
  private volatile boolean mWarm;

  private final Runnable mRelease = () -> {
    // Re-arms itself while navigating or busy. The release is posted to the router so it runs in
    // sequence with synthesis, never in the middle of a line.
    if (RoutingController.get().isNavigating() || mRouter.isBusy())
      // a route is in progress, or a line is about to be: keep the engine warm and look again later
      scheduleRelease();
    else
      mRouter.post(this::releaseEngine);
  };

  private OfflineTts mTts;
  private String mTtsLang;
  /** The track currently playing, stopped by stop(). */
  private volatile AudioTrack mTrack;
  /** The focus held for mTrack, handed back when it ends or is stopped. */
  private volatile AudioFocusRequest mFocus;

  public NaturalVoice(Context context) { mContext = context.getApplicationContext(); }

  @Override
  public boolean speak(String text, @Nullable Runnable finished)
  {
    Voice voice = selected(mContext);
    if (voice == null)
      return false;
    enqueue(voice, text, finished);
    return true;
  }

  /** Queue a line on the sequential synthesis+playback executor and hold the engine past it. */
  public void enqueue(Voice voice, String text, @Nullable Runnable finished)
  {
    mRouter.speak(text, () -> synthesizeLine(voice, text), finished);
    // Every queued line pushes the idle release another five minutes out.
    mMain.post(this::scheduleRelease);
  }

  public GeneratedAudio synthesizeLine(Voice voice, String text)
  {
    try
    {
      return synthesize(voice, text);
    }
    catch (Throwable t)
    {
      Logger.e(TAG, "Natural voice failed", t);
      // A failure is logged and reaches the router as null audio rather than an exception.
      return null;
    }
  }

  /** Log every line spoken, hashed rather than in clear. */
  public static void logLine(String who, String text)
  {
    String hash = textHash(text);
    Logger.i(TAG, "Voice line " + who + " " + hash);
    Trace.event("voice", who + " " + hash);
  }

  /** FNV-1a over the line: enough to tell two lines apart, not enough to read one. */
  public static String textHash(String text)
  {
    // 32-bit FNV-1a offset basis and prime. Int overflow wraps, which gives the arithmetic modulo
    // 2^32 that the hash needs.
    int hash = 0x811c9dc5;
    for (byte b : text.getBytes(StandardCharsets.UTF_8))
      hash = (hash ^ (b & 0xff)) * 0x01000193;
    // %x prints a negative int as its unsigned bit pattern, so the result is always eight hex
    // digits.
    return String.format("%08x", hash);
  }

  public void scheduleRelease()
  {
    mMain.removeCallbacks(mRelease);
    // Removing first leaves at most one pending release.
    mMain.postDelayed(mRelease, IDLE_RELEASE_MS);
  }

  public GeneratedAudio synthesize(Voice voice, String text)
  {
    // The voice id is part of the key because the same text sounds different in each voice.
    String key = voice.id + "\n" + text;
    synchronized (mCache)
    {
      @Nullable GeneratedAudio cached = mCache.get(key);
      if (cached != null)
        return cached;
    }
    OfflineTts tts = engine(voice.lang);
    if (tts == null)
      return null;
    GeneratedAudio audio = tts.generate(text, voice.speakerId, 1.0f /* speed */);
    synchronized (mCache)
    {
      mCache.put(key, audio);
    }
    return audio;
  }

  /** Recently synthesized lines, keyed by voice and text. Cleared when the engine is released. */
  private final Map<String, GeneratedAudio> mCache = new LinkedHashMap<String, GeneratedAudio>(16, 0.75f, true)
  {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, GeneratedAudio> eldest)
    {
      return size() > 40;
    }
  };

  public OfflineTts engine(String lang)
  {
    // The engine is reused only for the same language. A change releases it, and that clears the
    // cache.
    if (mTts != null && lang.equals(mTtsLang))
      return mTts;
    releaseEngine();
    if (!VoicePack.nativeIsInstalled())
      return null;
    String[] p = VoicePack.nativePaths();
    OfflineTtsKokoroModelConfig kokoro = new OfflineTtsKokoroModelConfig();
    kokoro.setModel(p[0]);
    kokoro.setVoices(p[1]);
    kokoro.setTokens(p[2]);
    kokoro.setDataDir(p[3]);
    // en-gb takes the pack's second lexicon, every other language the first.
    kokoro.setLexicon("en-gb".equals(lang) ? p[5] : p[4]);
    kokoro.setLang(VoicePack.nativeEngineLang(lang));
    OfflineTtsModelConfig cfg = new OfflineTtsModelConfig();
    cfg.setKokoro(kokoro);
    // Half the cores, kept between two and four threads.
    int threads = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
    cfg.setNumThreads(threads);
    cfg.setProvider("cpu");
    OfflineTtsConfig config = new OfflineTtsConfig();
    config.setModel(cfg);
    long t0 = System.currentTimeMillis();
    mTts = new OfflineTts(null, config);
    mTtsLang = lang;
    // Read by the router through engineWarm() to choose between the warm and cold budgets.
    mWarm = true;
    Logger.i(TAG, "Natural voice engine loaded in " + (System.currentTimeMillis() - t0) + " ms");
    return mTts;
  }

  public void releaseEngine()
  {
    if (mTts != null)
    {
      // Cleared before release, so the router never sees warm while no engine is present.
      mWarm = false;
      mTts.release();
      mTts = null;
      mTtsLang = null;
      synchronized (mCache)
      {
        mCache.clear();
      }
    }
  }

  public void play(GeneratedAudio audio)
  {
    AudioAttributes attrs = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    // Below API 26 the line plays without requesting audio focus.
    AudioFocusRequest focus = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                  .setAudioAttributes(attrs).build();
      am.requestAudioFocus(focus);
    }

    // Float samples are clamped to [-1, 1] and scaled to 16-bit. For example, 0.5 becomes 16383
    // and 1.2 becomes 32767.
    short[] pcm = new short[audio.getSamples().length];
    float[] s = audio.getSamples();
    for (int i = 0; i < s.length; i++)
      pcm[i] = (short) (Math.max(-1, Math.min(1, s[i])) * Short.MAX_VALUE);

    AudioTrack track = new AudioTrack.Builder()
                           .setAudioAttributes(attrs)
                           .setAudioFormat(new AudioFormat.Builder()
                                               .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                               .setSampleRate(audio.getSampleRate())
                                               .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                           .setBufferSizeInBytes(pcm.length * 2).setTransferMode(AudioTrack.MODE_STATIC).build();
    track.write(pcm, 0, pcm.length);
    final AudioFocusRequest heldFocus = focus;
    // Once the last frame has played, the track is released and focus handed back.
    track.setNotificationMarkerPosition(pcm.length);
    track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener()
    {
      @Override
      public void onMarkerReached(AudioTrack t) { finishLine(t, heldFocus); }

      @Override
      public void onPeriodicNotification(AudioTrack t) {}
    }, mMain);
    // Published before play() so that stop() can reach it.
    mTrack = track;
    mFocus = focus;
    track.play();
  }

  private void finishLine(AudioTrack t, @Nullable AudioFocusRequest focus)
  {
    t.release();
    if (focus != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocusRequest(focus);
  }

  @Override
  public boolean isSpeaking()
  {
    return mRouter.isBusy();
  }

  @Override
  public void stop()
  {
    mRouter.stop();
    // The volatile field is read once, since play() may replace it concurrently.
    AudioTrack track = mTrack;
    if (track != null)
    {
      try
      {
        // stop() on a track that is not initialized throws IllegalStateException. Here that only
        // means nothing was playing.
        track.stop();
      }
      catch (IllegalStateException ignored)
      {}
      finishLine(track, mFocus);
    }
  }
}
