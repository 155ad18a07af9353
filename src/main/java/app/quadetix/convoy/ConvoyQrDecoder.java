package app.quadetix.convoy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Binarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Finds and decodes a QR code in a single camera frame.
 *
 * <p>Tries {@link HybridBinarizer} on the full frame first, then {@link GlobalHistogramBinarizer}.
 * As further fallbacks, it searches a centered square crop with {@link HybridBinarizer} and finally
 * the inverted full frame.
 */
public final class ConvoyQrDecoder
{
  /**
   * The reader is shared and reset after every attempt, so one instance should not decode on two
   * threads at once.
   */
  public final QRCodeReader mReader = new QRCodeReader();
  public final Map<DecodeHintType, Object> mHints = new EnumMap<>(DecodeHintType.class);

  public ConvoyQrDecoder()
  {
    mHints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
    // TRY_HARDER trades speed for accuracy.
    mHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
  }

  /**
   * Decodes a packed Y channel, respecting the camera {@code rowStride}.
   *
   * @return decoded QR text, or null when no QR was found
   */
  @Nullable
  public String decode(@NonNull byte[] y, int rowStride, int width, int height)
  {
    // The last row needs only width bytes. Example: stride 2048, 1920x1440 needs 2048*1439 + 1920
    // = 2948992 bytes. The long cast avoids int overflow.
    if (width <= 0 || height <= 0 || rowStride < width || y.length < (long) rowStride * (height - 1) + width)
      return null;

    // dataWidth is rowStride, so row padding bytes are skipped rather than read as pixels.
    final LuminanceSource full = new PlanarYUVLuminanceSource(y, rowStride, height, 0, 0, width, height,
                                                              false);
    String result = tryDecode(new HybridBinarizer(full));
    if (result == null)
      result = tryDecode(new GlobalHistogramBinarizer(full));
    if (result == null)
    {
      // Retry on a centered square crop covering 70% of the shorter side.
      final int span = (int) (Math.min(width, height) * 0.70);
      final int left = (width - span) / 2;
      final int top = (height - span) / 2;
      final LuminanceSource center = new PlanarYUVLuminanceSource(y, rowStride, height, left, top, span,
                                                                  span, false);
      result = tryDecode(new HybridBinarizer(center));
    }
    if (result == null)
      result = tryDecode(new HybridBinarizer(full.invert()));
    return result;
  }

  @Nullable
  public final String tryDecode(@NonNull Binarizer binarizer)
  {
    try
    {
      final Result decoded = mReader.decode(new BinaryBitmap(binarizer), mHints);
      final String text = decoded.getText();
      // Surrounding whitespace is dropped before the text is checked as an invite link.
      return text == null ? null : text.trim();
    }
    catch (ReaderException | IllegalArgumentException | ArrayIndexOutOfBoundsException ignored)
    {
      return null;
    }
    finally
    {
      // In finally so state from a failed attempt never carries into the next binarizer.
      mReader.reset();
    }
  }
}
