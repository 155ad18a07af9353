package app.quadetix.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Window inset listeners for edge-to-edge screens: they add the system bars and display cutout to
 * a view's own padding, so its content clears them.
 */
public final class WindowInsetUtils
{
  private WindowInsetUtils() {}

  @NonNull
  static Insets bars(@NonNull WindowInsetsCompat insets)
  {
    return insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
  }

  /**
   * For scrolling content under a toolbar: pads the sides and the bottom, and lets the content
   * scroll on under the bottom bar instead of being cut at the padding. The top is left to the
   * toolbar.
   */
  public static final class ScrollableContentInsetsListener implements OnApplyWindowInsetsListener
  {
    private final int mLeft;
    private final int mTop;
    private final int mRight;
    private final int mBottom;

    public ScrollableContentInsetsListener(@NonNull View view)
    {
      mLeft = view.getPaddingLeft();
      mTop = view.getPaddingTop();
      mRight = view.getPaddingRight();
      mBottom = view.getPaddingBottom();
      if (view instanceof ViewGroup)
        ((ViewGroup) view).setClipToPadding(false);
    }

    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets)
    {
      final Insets bars = bars(insets);
      v.setPadding(mLeft + bars.left, mTop, mRight + bars.right, mBottom + bars.bottom);
      return insets;
    }
  }

  /** Pads a view by the bars on every side but the excluded one. */
  public static final class PaddingInsetsListener implements OnApplyWindowInsetsListener
  {
    private final boolean mTop;
    private final boolean mBottom;
    /** The view's own padding (left, top, right, bottom), taken when the first insets arrive. */
    @Nullable
    private int[] mPadding;

    private PaddingInsetsListener(boolean top, boolean bottom)
    {
      mTop = top;
      mBottom = bottom;
    }

    /** For content under a toolbar, which takes the top itself. */
    @NonNull
    public static PaddingInsetsListener excludeTop()
    {
      return new PaddingInsetsListener(false, true);
    }

    /** For a toolbar or anything else at the top of the screen. */
    @NonNull
    public static PaddingInsetsListener excludeBottom()
    {
      return new PaddingInsetsListener(true, false);
    }

    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets)
    {
      if (mPadding == null)
        mPadding = new int[]{v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom()};
      final Insets bars = bars(insets);
      v.setPadding(mPadding[0] + bars.left, mPadding[1] + (mTop ? bars.top : 0),
                   mPadding[2] + bars.right, mPadding[3] + (mBottom ? bars.bottom : 0));
      return insets;
    }
  }
}
