package app.quadetix.roadgoose;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import app.quadetix.R;

/**
 * The placeholder shown while a picture or answer loads (a camera frame, a street photo, transit
 * times): the goose, with a line sweeping down over it as if it were reading. It fills the bounds it
 * gets, keeping the goose square in the middle, and animates while it is visible.
 */
public class GooseReaderDrawable extends Drawable
{
  private static final long PERIOD_MS = 1200;
  private static final long FRAME_MS = 40;

  @Nullable
  private final Drawable mGoose;
  private final Paint mLine = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Runnable mTick = this::invalidateSelf;
  private int mAlpha = 255;

  public GooseReaderDrawable(@NonNull Context context)
  {
    final Drawable goose = AppCompatResources.getDrawable(context, R.drawable.ic_goose);
    mGoose = goose == null ? null : goose.mutate();
    mLine.setColor(ContextCompat.getColor(context, R.color.base_accent));
  }

  @Override
  public void draw(@NonNull Canvas canvas)
  {
    final Rect b = getBounds();
    final int side = Math.min(b.width(), b.height()) / 2;
    if (side <= 0)
      return;
    final int left = b.centerX() - side / 2;
    final int top = b.centerY() - side / 2;
    // 0 to 1 over each period: the line runs down while the goose fades between 60% and full.
    final float phase = (SystemClock.uptimeMillis() % PERIOD_MS) / (float) PERIOD_MS;
    if (mGoose != null)
    {
      mGoose.setBounds(left, top, left + side, top + side);
      mGoose.setAlpha(Math.round(mAlpha * (0.6f + 0.4f * Math.abs(1 - 2 * phase))));
      mGoose.draw(canvas);
    }
    mLine.setAlpha(mAlpha * 3 / 4);
    final float y = top + side * phase;
    canvas.drawRect(left, y, left + side, y + Math.max(2f, side / 24f), mLine);
    // One pending frame at a time, however often the view draws.
    unscheduleSelf(mTick);
    if (isVisible())
      scheduleSelf(mTick, SystemClock.uptimeMillis() + FRAME_MS);
  }

  @Override
  public boolean setVisible(boolean visible, boolean restart)
  {
    final boolean changed = super.setVisible(visible, restart);
    if (visible)
      invalidateSelf();
    else
      unscheduleSelf(mTick);
    return changed;
  }

  @Override
  public void setAlpha(int alpha)
  {
    mAlpha = alpha;
    invalidateSelf();
  }

  @Override
  public void setColorFilter(@Nullable ColorFilter colorFilter)
  {
    if (mGoose != null)
      mGoose.setColorFilter(colorFilter);
    mLine.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity()
  {
    return PixelFormat.TRANSLUCENT;
  }
}
