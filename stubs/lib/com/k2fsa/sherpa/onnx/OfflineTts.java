/*
 * Stand-in for sherpa-onnx's offline text-to-speech engine (the library and its native engine are
 * not served by a registry here). It loads a voice pack's files as the Kokoro engine would and
 * turns text into samples in a plain way: each word goes through the lexicon to its phonemes (or
 * is spelled letter by letter), each phoneme the tokens file knows becomes a short tone at the
 * speaker's pitch, and words are parted by a short silence.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OfflineTts
{
  private static final int SAMPLE_RATE = 24000;

  private final Map<String, Integer> mTokens = new HashMap<>();
  private final Map<String, String[]> mLexicon = new HashMap<>();
  private final List<Float> mPitches = new ArrayList<>();
  private boolean mReleased;

  /** Loads the model's files; a missing or unreadable file fails the load, as the engine's does. */
  public OfflineTts(AssetManager assetManager, OfflineTtsConfig config)
  {
    final OfflineTtsKokoroModelConfig kokoro = config.model.kokoro;
    if (!new File(kokoro.model).isFile() || !new File(kokoro.dataDir).isDirectory())
      throw new IllegalArgumentException("No Kokoro model at " + kokoro.model);
    for (String line : lines(kokoro.tokens))
    {
      final String[] f = line.split(" ");
      mTokens.put(f[0], Integer.parseInt(f[1]));
    }
    for (String line : lines(kokoro.voices))
      mPitches.add(Float.parseFloat(line));
    for (String line : lines(kokoro.lexicon))
    {
      final String[] f = line.split(" ");
      mLexicon.put(f[0], Arrays.copyOfRange(f, 1, f.length));
    }
  }

  public GeneratedAudio generate(String text, int sid, float speed)
  {
    if (mReleased)
      throw new IllegalStateException("released");
    if (sid < 0 || sid >= mPitches.size())
      throw new IllegalArgumentException("No speaker " + sid);
    final float pitch = mPitches.get(sid);
    final int tone = Math.round(0.07f / speed * SAMPLE_RATE);
    final int gap = Math.round(0.05f / speed * SAMPLE_RATE);
    final List<float[]> parts = new ArrayList<>();
    int total = 0;
    for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}']+"))
    {
      final String[] phonemes = mLexicon.containsKey(word) ? mLexicon.get(word) : word.split("");
      for (String phoneme : phonemes)
      {
        final Integer id = mTokens.get(phoneme);
        if (id == null)
          continue;
        final float[] part = new float[tone];
        final double step = 2 * Math.PI * pitch * (1 + (id % 8) / 8.0) / SAMPLE_RATE;
        for (int i = 0; i < tone; i++)
          part[i] = (float) (0.4 * Math.sin(step * i));
        parts.add(part);
        total += tone;
      }
      parts.add(new float[gap]);
      total += gap;
    }
    final float[] samples = new float[total];
    int at = 0;
    for (float[] part : parts)
    {
      System.arraycopy(part, 0, samples, at, part.length);
      at += part.length;
    }
    return new GeneratedAudio(samples, SAMPLE_RATE);
  }

  public void release()
  {
    mReleased = true;
  }

  private static List<String> lines(String path)
  {
    try
    {
      final List<String> out = new ArrayList<>();
      for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8))
        if (!line.isBlank())
          out.add(line.trim());
      return out;
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("Cannot read " + path, e);
    }
  }
}
