/*
 * Builds its layout in code, gets camera permission, then binds a back-camera preview and an
 * image-analysis stream through CameraX. Each analysis frame's Y plane goes to ConvoyQrDecoder on
 * one background thread. Text that passes ConvoyLinks.isInviteLink is returned with RESULT_OK as
 * the "invite_url" extra, and the activity finishes on the UI thread. QR text that is not an
 * invite only changes the hint, and scanning continues. Tapping the preview refocuses at the
 * tapped point, and bind focuses the center once the camera is bound.
 */
package app.quadetix.convoy;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import app.quadetix.sdk.util.log.Logger;

import com.google.android.material.button.MaterialButton;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Scans a convoy QR code with the camera and returns the invite URL in the result extra
 * {@code invite_url}. The preview uses a 4:3 aspect ratio; the analysis stream asks for
 * {@link #ANALYSIS_SIZE} and falls back to the default size when the device cannot provide it.
 */
public class ConvoyScanActivity extends AppCompatActivity
{
  public static final String TAG = ConvoyScanActivity.class.getSimpleName();
  // Preferred 4:3 analysis resolution.
  public static final Size ANALYSIS_SIZE = new Size(1920, 1440);

  /**
   * One decoder serves every frame. Its QRCodeReader is reset after each attempt, and it is only
   * called from the single analyzer thread.
   */
  public final ConvoyQrDecoder mDecoder = new ConvoyQrDecoder();

  public PreviewView mPreview;
  public TextView mHint;
  public Camera mCamera;
  public ExecutorService mExecutor;
  public ProcessCameraProvider mProvider;
  /**
   * Set on the analyzer thread once a valid invite is found. Later frames return at once, so
   * setResult and finish are posted only once.
   */
  public volatile boolean mDone;

  // Reused across frames by the single-threaded analyzer to avoid allocating a buffer per frame.
  public byte[] mFrame;

  /**
   * Registered as a field initializer so the launcher exists before the activity starts. A denial
   * leaves the no-camera text in the hint.
   */
  public final ActivityResultLauncher<String> mPermission =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        if (granted)
          startCamera();
        else
          mHint.setText(app.quadetix.R.string.convoy_scan_no_camera);
      });

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    final FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    mPreview = new PreviewView(this);
    root.addView(mPreview, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Focus is triggered only on ACTION_UP, at the tap's preview coordinates. Returning true
    // consumes every touch event, so performClick is called by hand.
    mPreview.setOnTouchListener((view, event) -> {
      if (event.getAction() == MotionEvent.ACTION_UP)
      {
        focus(mPreview.getMeteringPointFactory().createPoint(event.getX(), event.getY()));
        view.performClick();
      }
      return true;
    });

    mHint = new TextView(this);
    mHint.setText(app.quadetix.R.string.convoy_scan_hint);
    mHint.setTextColor(Color.WHITE);
    mHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    mHint.setBackgroundColor(0x99000000);
    final int pad = Math.round(16 * getResources().getDisplayMetrics().density);
    mHint.setPadding(pad, pad, pad, pad);
    mHint.setGravity(Gravity.CENTER);
    final FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
    hintParams.topMargin = pad * 2;
    root.addView(mHint, hintParams);

    final MaterialButton cancel = new MaterialButton(this);
    cancel.setText(app.quadetix.R.string.cancel);
    cancel.setMinHeight(pad * 4);
    cancel.setOnClickListener(v -> finish());
    final FrameLayout.LayoutParams cancelParams =
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                     FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    cancelParams.setMargins(pad, pad, pad, pad * 2);
    root.addView(cancel, cancelParams);
    setContentView(root);

    // After recreation with saved state, no new request is launched; the camera starts only if
    // permission was already granted.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED)
      startCamera();
    else if (savedInstanceState == null)
      mPermission.launch(Manifest.permission.CAMERA);
  }

  public final void startCamera()
  {
    // The executor must exist before bind runs, because analysis() only installs the analyzer when
    // mExecutor is non-null. The listener runs on the main executor, so bind and the hint updates
    // happen on the UI thread.
    if (mExecutor == null)
      mExecutor = Executors.newSingleThreadExecutor();
    final ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
    future.addListener(() -> {
      try
      {
        mProvider = future.get();
        bind(mProvider);
      }
      catch (Exception e)
      {
        Logger.e(TAG, "Camera unavailable", e);
        mHint.setText(app.quadetix.R.string.convoy_scan_no_camera);
      }
    }, ContextCompat.getMainExecutor(this));
  }

  public final void bind(@NonNull ProcessCameraProvider provider)
  {
    final Preview preview = new Preview.Builder()
        .setResolutionSelector(new ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY).build())
        .build();
    preview.setSurfaceProvider(mPreview.getSurfaceProvider());

    final ResolutionSelector selector =
        new ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
            .setResolutionStrategy(new ResolutionStrategy(
                ANALYSIS_SIZE,
                ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER))
            .build();
    // Clears use cases from any earlier bind, so calling startCamera again does not stack
    // bindings.
    provider.unbindAll();
    try
    {
      // Binds to this activity's lifecycle. If the selector that prefers 1920x1440 cannot be met
      // and throws IllegalArgumentException, everything is unbound and rebound with an analysis
      // stream that has no selector.
      mCamera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview,
                                         analysis(selector));
    }
    catch (IllegalArgumentException e)
    {
      // Fall back to the default analysis size so detection stays available.
      Logger.w(TAG, "No large analysis stream, using the default size", e);
      provider.unbindAll();
      mCamera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview,
                                         analysis(null));
    }

    // With a 1x1 surface, the point (.5, .5) is the frame center. This call comes after mCamera is
    // assigned, because focus does nothing while mCamera is null.
    final MeteringPointFactory centerFactory = new SurfaceOrientedMeteringPointFactory(1, 1);
    focus(centerFactory.createPoint(.5f, .5f));
  }

  @NonNull
  public final ImageAnalysis analysis(@Nullable ResolutionSelector selector)
  {
    final ImageAnalysis.Builder builder =
        new ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
    if (selector != null)
      builder.setResolutionSelector(selector);
    final ImageAnalysis analysis = builder.build();
    if (mExecutor != null)
      analysis.setAnalyzer(mExecutor, this::analyze);
    return analysis;
  }

  public final void focus(@NonNull MeteringPoint point)
  {
    if (mCamera == null)
      return;
    // Meters autofocus and exposure at the point. After 3 seconds the action is cancelled and the
    // camera returns to its normal behaviour.
    final FocusMeteringAction action =
        new FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE)
            .setAutoCancelDuration(3, TimeUnit.SECONDS)
            .build();
    mCamera.getCameraControl().startFocusAndMetering(action);
  }

  public final void analyze(@NonNull ImageProxy image)
  {
    try
    {
      if (mDone)
        return;
      // Only a packed Y plane (pixel stride 1) can be handed to the decoder as is.
      final ImageProxy.PlaneProxy plane = image.getPlanes()[0];
      // The decoder expects one byte per pixel. Row padding is fine, since the row stride is
      // passed along, but interleaved planes are skipped.
      if (plane.getPixelStride() != 1)
        return;
      final ByteBuffer buffer = plane.getBuffer();
      // The buffer holds about rowStride*(height-1)+width bytes, for example 1920*1439+1920 with
      // no padding. The array is reallocated only when that size changes, and the decoder checks
      // the length before use.
      if (mFrame == null || mFrame.length != buffer.remaining())
        mFrame = new byte[buffer.remaining()];
      buffer.get(mFrame);
      final String raw = mDecoder.decode(mFrame, plane.getRowStride(), image.getWidth(),
                                         image.getHeight());
      if (raw == null)
        return;
      // A readable QR that is not an invite changes only the hint text; the next frame is still
      // decoded.
      if (!ConvoyLinks.isInviteLink(raw))
      {
        runOnUiThread(() -> mHint.setText(app.quadetix.R.string.convoy_scan_not_invite));
        return;
      }
      // Set before posting, so frames analyzed before finish takes effect return early instead of
      // posting a second result.
      mDone = true;
      runOnUiThread(() -> {
        setResult(RESULT_OK, new Intent().putExtra("invite_url", raw));
        finish();
      });
    }
    finally
    {
      // Every path closes the image, including the early returns. CameraX does not deliver further
      // frames while one stays open.
      image.close();
    }
  }

  @Override
  public void onDestroy()
  {
    // Unbinding first stops the analyzer from receiving frames before the executor is shut down.
    if (mProvider != null)
      mProvider.unbindAll();
    if (mExecutor != null)
      mExecutor.shutdown();
    super.onDestroy();
  }
}
