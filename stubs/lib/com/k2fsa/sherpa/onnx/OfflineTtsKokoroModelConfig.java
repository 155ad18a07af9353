/*
 * Stand-in for sherpa-onnx's Kokoro model settings (the library is not served by a registry here):
 * the files of a Kokoro voice pack and the language to speak.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsKokoroModelConfig
{
  String model = "";
  String voices = "";
  String tokens = "";
  String dataDir = "";
  String lexicon = "";
  String lang = "";

  public void setModel(String model) { this.model = model; }

  public void setVoices(String voices) { this.voices = voices; }

  public void setTokens(String tokens) { this.tokens = tokens; }

  public void setDataDir(String dataDir) { this.dataDir = dataDir; }

  public void setLexicon(String lexicon) { this.lexicon = lexicon; }

  public void setLang(String lang) { this.lang = lang; }
}
