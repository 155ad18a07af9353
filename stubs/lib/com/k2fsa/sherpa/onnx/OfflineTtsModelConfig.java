/*
 * Stand-in for sherpa-onnx's text-to-speech model settings (the library is not served by a
 * registry here): the Kokoro model and how it runs.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig
{
  OfflineTtsKokoroModelConfig kokoro = new OfflineTtsKokoroModelConfig();
  int numThreads = 1;
  String provider = "cpu";

  public void setKokoro(OfflineTtsKokoroModelConfig kokoro) { this.kokoro = kokoro; }

  public void setNumThreads(int numThreads) { this.numThreads = numThreads; }

  public void setProvider(String provider) { this.provider = provider; }
}
