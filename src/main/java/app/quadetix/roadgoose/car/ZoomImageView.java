/*
 * Shows a drawable through an image matrix that starts fitted and centered in the view. The image
 * can be zoomed from 1x to 5x of that fit by pinch, double tap or accessibility actions, and
 * dragged while zoomed. onTouchEvent passes every event to a scale detector and a gesture
 * detector, and passes single-finger gestures on an unzoomed image to an optional fallback
 * listener. Every transform edits the shared mMatrix through the scratch array mV. animateTo
 * interpolates toward a target, and each of its frames goes through apply, which clamps the
 * translation. Relative scale is measured against baseScale, the fit factor taken from the
 * drawable's intrinsic size and the view size.
 */
package app.quadetix.roadgoose.car;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import app.quadetix.R;

/**
 * Lightweight pinch-zoom/pan image view. While the image is not zoomed,
 * single-finger touch events are forwarded to {@link #setFallbackTouch};
 * a second finger or an already zoomed image keeps the gesture in this view.
 */
public final class ZoomImageView extends ImageView
{
    public final Matrix mMatrix = new Matrix();
    /**
     * Scratch buffer for Matrix.getValues and setValues, shared by every transform method and by
     * the animator; its contents only hold meaning right after a getValues call.
     */
    public final float[] mV = new float[9];
    public final ScaleGestureDetector mScale;
    public final GestureDetector mTaps;
    public View.OnTouchListener mFallback;
    /**
     * True while the current gesture belongs to this view; it is set from the zoom state on
     * ACTION_DOWN and forced to true when a second finger arrives.
     */
    public boolean mMine;
    /**
     * Intrinsic drawable size, or -1 when there is no drawable; fitting and clamping do nothing
     * while either value is not positive.
     */
    public int mDw = -1;
    public int mDh = -1;
    public ValueAnimator mAnim;

    public ZoomImageView(Context context)
    {
        super(context);
        setScaleType(ScaleType.MATRIX);

        mScale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d)
            {
                cancelAnim();
                float cur = relScale();
                // Clamps the new relative scale to [1,5] and posts only the ratio around the focus
                // point; for example cur 4.5 with a factor of 1.5 gives target 5 and a factor of
                // about 1.11.
                float target = Math.max(1f, Math.min(5f, cur * d.getScaleFactor()));
                float factor = target / cur;
                mMatrix.postScale(factor, factor, d.getFocusX(), d.getFocusY());
                apply(true);
                return true;
            }
        });

        mTaps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
            {
                // Pans only while zoomed and not mid-pinch; dx and dy are the distance scrolled
                // since the last event, so they are negated to move the image with the finger.
                if (isZoomed() && !mScale.isInProgress())
                {
                    cancelAnim();
                    mMatrix.postTranslate(-dx, -dy);
                    apply(true);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                if (isZoomed())
                    animateTo(1f, 0, 0, true);
                else
                    zoomAt(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e)
            {
                // Returning true here lets the detector keep the rest of the gesture, so scroll
                // and double tap can fire.
                return true;
            }
        });

        ViewCompat.addAccessibilityAction(this, context.getString(R.string.cam_zoom_in),
            (view, args) -> { step(1.5f); return true; });
        ViewCompat.addAccessibilityAction(this, context.getString(R.string.cam_zoom_out),
            (view, args) -> { step(1f / 1.5f); return true; });
    }

    /**
     * Delegate that receives touch events while this view does not claim them.
     */
    public void setFallbackTouch(View.OnTouchListener l)
    {
        mFallback = l;
    }

    public boolean isZoomed()
    {
        return relScale() > 1.01f;
    }

    public void resetZoom()
    {
        cancelAnim();
        fit();
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        int w = (drawable == null) ? -1 : drawable.getIntrinsicWidth();
        int h = (drawable == null) ? -1 : drawable.getIntrinsicHeight();
        // A new drawable with the same positive intrinsic size keeps the current zoom and pan; a
        // size change, a null drawable or an unzoomed image leads to a refit.
        boolean sameBounds = (w == mDw && h == mDh && w > 0);
        mDw = w;
        mDh = h;
        if (sameBounds && isZoomed())
            setImageMatrix(mMatrix);
        else
            fit();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getActionMasked();
        // Ownership is decided once per gesture, at the first touch: on a zoomed image the whole
        // stream stays in this view.
        if (action == MotionEvent.ACTION_DOWN)
            mMine = isZoomed();
        // A second finger engages pinch: cancel the fallback's gesture and
        // take the stream ourselves.
        if (event.getPointerCount() > 1 && !mMine)
        {
            mMine = true;
            if (mFallback != null)
            {
                // The fallback receives a copy of the event turned into ACTION_CANCEL so it can
                // drop its gesture before this view takes over; the copy is recycled afterwards.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                mFallback.onTouch(this, cancel);
                cancel.recycle();
            }
        }
        mScale.onTouchEvent(event);
        mTaps.onTouchEvent(event);
        // Both detectors see every event, but the fallback only sees events of unclaimed gestures;
        // returning true keeps the event stream coming to this view.
        if (!mMine && mFallback != null)
            mFallback.onTouch(this, event);
        return true;
    }

    public void cancelAnim()
    {
        if (mAnim != null)
            mAnim.cancel();
        mAnim = null;
    }

    public float baseScale()
    {
        float vw = getWidth(), vh = getHeight();
        if (mDw <= 0 || mDh <= 0 || vw <= 0 || vh <= 0)
            return 1f;
        // Uniform fit factor; for example a 1000x500 drawable in a 500x500 view gives min(0.5,
        // 1.0) = 0.5.
        return Math.min(vw / mDw, vh / mDh);
    }

    public float relScale()
    {
        mMatrix.getValues(mV);
        // Reads only the X scale, which is valid because every path here scales x and y equally.
        return mV[Matrix.MSCALE_X] / baseScale();
    }

    /**
     * Reset to fit-centered (base scale), no zoom.
     */
    public void fit()
    {
        mMatrix.reset();
        // Before layout, when the width is 0, the matrix stays at identity; onSizeChanged calls
        // fit again once the size is known.
        if (mDw > 0 && mDh > 0 && getWidth() > 0)
        {
            float s = baseScale();
            mMatrix.postScale(s, s);
            mMatrix.postTranslate((getWidth() - mDw * s) / 2f, (getHeight() - mDh * s) / 2f);
        }
        setImageMatrix(mMatrix);
    }

    public void apply(boolean clamp)
    {
        if (clamp && mDw > 0)
        {
            mMatrix.getValues(mV);
            float vw = getWidth(), vh = getHeight();
            float dw = mDw * mV[Matrix.MSCALE_X];
            float dh = mDh * mV[Matrix.MSCALE_Y];
            mV[Matrix.MTRANS_X] = clampT(mV[Matrix.MTRANS_X], dw, vw);
            mV[Matrix.MTRANS_Y] = clampT(mV[Matrix.MTRANS_Y], dh, vh);
            mMatrix.setValues(mV);
        }
        setImageMatrix(mMatrix);
    }

    // Center when smaller than the view, else clamp to [view-content, 0] so no
    // gap is exposed at the edges.
    public static float clampT(float trans, float content, float view)
    {
        // For example, content 1000 in a view of 400 gives the range [-600, 0], so a translation
        // of 50 becomes 0; content 300 in a view of 400 is centered at 50.
        float lo = view - content, hi = 0f;
        if (content <= view)
            return (lo) / 2f;
        return Math.max(lo, Math.min(hi, trans));
    }

    public void zoomAt(float x, float y)
    {
        mMatrix.getValues(mV);
        float s = mV[Matrix.MSCALE_X];
        // Maps the tap into drawable coordinates, then picks the translation that puts that point
        // at the view center at 2.5 times the fit scale.
        float ix = (x - mV[Matrix.MTRANS_X]) / s;
        float iy = (y - mV[Matrix.MTRANS_Y]) / s;
        float newRel = 2.5f;
        float ns = newRel * baseScale();
        animateTo(newRel, getWidth() / 2f - ix * ns, getHeight() / 2f - iy * ns, false);
    }

    public void step(float factor)
    {
        float cur = relScale();
        float next = Math.max(1f, Math.min(5f, cur * factor));
        // Reaching about 1x snaps to the centered fit instead of keeping a point under the center.
        if (next <= 1.01f)
        {
            animateTo(1f, 0, 0, true);
            return;
        }
        mMatrix.getValues(mV);
        float s = mV[Matrix.MSCALE_X];
        float ns = next * baseScale();
        // The drawable point under the view center stays under it after the step.
        float ix = (getWidth() / 2f - mV[Matrix.MTRANS_X]) / s;
        float iy = (getHeight() / 2f - mV[Matrix.MTRANS_Y]) / s;
        animateTo(next, getWidth() / 2f - ix * ns, getHeight() / 2f - iy * ns, false);
    }

    /**
     * Animate to the relative scale relTarget and translation (txT, tyT);
     * centerFit ignores tx/ty and centers the image.
     */
    public void animateTo(final float relTarget, final float txT, final float tyT, final boolean centerFit)
    {
        cancelAnim();
        mMatrix.getValues(mV);
        final float s0 = mV[Matrix.MSCALE_X], tx0 = mV[Matrix.MTRANS_X], ty0 = mV[Matrix.MTRANS_Y];
        final float sT = relTarget * baseScale();
        // When centerFit is set, the translation is computed from the target scale so the end
        // state is centered.
        final float txE = centerFit ? (getWidth() - mDw * sT) / 2f : txT;
        final float tyE = centerFit ? (getHeight() - mDh * sT) / 2f : tyT;
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(180);
        va.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            // Scale and translation are interpolated linearly and skew is zeroed; because each
            // frame passes through apply(true), the final translation may be clamped away from txE
            // and tyE.
            mV[Matrix.MSCALE_X] = mV[Matrix.MSCALE_Y] = s0 + (sT - s0) * t;
            mV[Matrix.MTRANS_X] = tx0 + (txE - tx0) * t;
            mV[Matrix.MTRANS_Y] = ty0 + (tyE - ty0) * t;
            mV[Matrix.MSKEW_X] = 0;
            mV[Matrix.MSKEW_Y] = 0;
            mMatrix.setValues(mV);
            apply(true);
        });
        // Kept so that a pinch, a pan, resetZoom or a new animation can cancel it.
        mAnim = va;
        va.start();
    }
}
