/*
 * Stand-in for sherpa-onnx's text-to-speech settings (the library is not served by a registry
 * here): the model to load.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig
{
  OfflineTtsModelConfig model = new OfflineTtsModelConfig();

  public void setModel(OfflineTtsModelConfig model) { this.model = model; }
}
