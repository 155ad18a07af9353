/*
 * Stand-in for androidx.camera (CameraX is not served here): only the members that
 * ConvoyScanActivity calls. See ProcessCameraProvider for where the frames come from.
 */
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;

/** The analysis use case: hands each frame to its analyzer on the analyzer's executor. */
public final class ImageAnalysis extends UseCase
{
  public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

  public interface Analyzer
  {
    void analyze(ImageProxy image);
  }

  public Executor mExecutor;
  public Analyzer mAnalyzer;

  public void setAnalyzer(Executor executor, Analyzer analyzer)
  {
    mExecutor = executor;
    mAnalyzer = analyzer;
  }

  public static final class Builder
  {
    public Builder setBackpressureStrategy(int strategy)
    {
      return this;
    }

    public Builder setResolutionSelector(ResolutionSelector selector)
    {
      return this;
    }

    public ImageAnalysis build()
    {
      return new ImageAnalysis();
    }
  }
}
