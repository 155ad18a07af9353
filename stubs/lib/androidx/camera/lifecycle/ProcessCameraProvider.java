/*
 * Stand-in for androidx.camera (CameraX is not served here): only the members that
 * ConvoyScanActivity calls. The camera is an image file: a grey PGM (P5) picture named by the
 * system property "camera.standin.image". Once bound, the camera hands that picture to the
 * analysis use case as a frame every 100 ms until it is unbound; with no such file there is no
 * camera and getInstance fails.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider
{
  public static final String IMAGE_PROPERTY = "camera.standin.image";

  private final File mImage;
  private ScheduledExecutorService mFrames;

  private ProcessCameraProvider(File image)
  {
    mImage = image;
  }

  public static ListenableFuture<ProcessCameraProvider> getInstance(Context context)
  {
    final String path = System.getProperty(IMAGE_PROPERTY);
    if (path == null || !new File(path).isFile())
      return Futures.immediateFailedFuture(new IllegalStateException("No camera"));
    return Futures.immediateFuture(new ProcessCameraProvider(new File(path)));
  }

  public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases)
  {
    for (UseCase useCase : useCases)
    {
      if (useCase instanceof ImageAnalysis analysis && analysis.mAnalyzer != null)
        startFrames(analysis);
    }
    return () -> action -> {};
  }

  public void unbindAll()
  {
    if (mFrames != null)
      mFrames.shutdownNow();
    mFrames = null;
  }

  private void startFrames(ImageAnalysis analysis)
  {
    unbindAll();
    final ScheduledExecutorService frames = Executors.newSingleThreadScheduledExecutor();
    mFrames = frames;
    frames.scheduleWithFixedDelay(() -> {
      try
      {
        final ImageProxy frame = readFrame(mImage);
        analysis.mExecutor.execute(() -> analysis.mAnalyzer.analyze(frame));
      }
      catch (IOException | RejectedExecutionException e)
      {
        frames.shutdown();
      }
    }, 0, 100, TimeUnit.MILLISECONDS);
  }

  /** Reads a binary PGM: "P5", width, height, maxval, then one luma byte per pixel. */
  static ImageProxy readFrame(File file) throws IOException
  {
    try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
    {
      if (!"P5".equals(token(in)))
        throw new IOException("Not a P5 PGM");
      final int width = Integer.parseInt(token(in));
      final int height = Integer.parseInt(token(in));
      token(in); // maxval
      final byte[] luma = new byte[width * height];
      in.readFully(luma);
      final ImageProxy.PlaneProxy plane = new ImageProxy.PlaneProxy()
      {
        @Override public int getRowStride() { return width; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(luma); }
      };
      return new ImageProxy()
      {
        @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[] {plane}; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public void close() {}
      };
    }
  }

  private static String token(DataInputStream in) throws IOException
  {
    final StringBuilder sb = new StringBuilder();
    int c;
    while ((c = in.read()) >= 0)
    {
      if (c == '#' && sb.length() == 0)
        while ((c = in.read()) >= 0 && c != '\n') {}
      else if (Character.isWhitespace(c))
      {
        if (sb.length() > 0)
          break;
      }
      else
        sb.append((char) c);
    }
    return sb.toString();
  }
}
