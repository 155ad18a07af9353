package app.quadetix.ux4;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.quadetix.R;

/**
 * The UX4 bottom-sheet base: a dark tinted surface opened fully expanded, a grab handle,
 * navigation-bar padding and group labels.
 */
public abstract class Ux4Sheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment
{
  @NonNull
  @Override
  public android.app.Dialog onCreateDialog(final android.os.Bundle savedInstanceState)
  {
    return new com.google.android.material.bottomsheet.BottomSheetDialog(requireContext(),
        R.style.MwmTheme_BottomSheetDialog)
    {
      // Keep the navigation-bar icons light over the dark sheet.
      @Override
      public void onAttachedToWindow()
      {
        // super first, so the window and its decor view exist before the insets controller is
        // fetched.
        super.onAttachedToWindow();
        final android.view.Window w = getWindow();
        java.util.Objects.requireNonNull(w);
        androidx.core.view.WindowCompat.getInsetsController(w, w.getDecorView())
            .setAppearanceLightNavigationBars(false);
      }
    };
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Tint the sheet's container with ux4_sheet and open it fully expanded.
    final View sheet = (View) requireView().getParent();
    sheet.setBackgroundTintList(android.content.res.ColorStateList.valueOf(color(R.color.ux4_sheet)));
    final com.google.android.material.bottomsheet.BottomSheetBehavior<View> b =
        com.google.android.material.bottomsheet.BottomSheetBehavior.from(sheet);
    b.setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED);
    // Skipping the collapsed state makes a downward drag dismiss the sheet instead of stopping at
    // the peek height.
    b.setSkipCollapsed(true);
  }

  /** Pad a view's bottom past the system bars, on top of its original bottom padding. */
  public static void padForNavigationBar(@NonNull final View scrollView)
  {
    // The base is read once, outside the listener, so repeated inset dispatches don't stack. A
    // base of 16 px plus a 48 px bar gives 64 px every time.
    final int baseBottom = scrollView.getPaddingBottom();
    androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(scrollView, (v, insets) ->
    {
      final androidx.core.graphics.Insets nav =
          insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars());
      v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), baseBottom + nav.bottom);
      // The insets are returned unconsumed, so children still receive them.
      return insets;
    });
  }

  public int color(final int res)
  {
    return androidx.core.content.ContextCompat.getColor(requireContext(), res);
  }

  public int dp(final float d)
  {
    // At density 2.75, dp(3) is 8.25, which rounds to 8.
    return Math.round(d * getResources().getDisplayMetrics().density);
  }

  public static android.graphics.drawable.GradientDrawable rounded(final int fill, final float r)
  {
    final android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
    gd.setColor(fill);
    gd.setCornerRadius(r);
    return gd;
  }

  /** The rounded grab bar, hidden from accessibility. */
  public View handle()
  {
    final View h = new View(requireContext());
    h.setBackground(rounded(color(R.color.ux4_handle), dp(3)));
    h.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return h;
  }

  /** A group label: upper-cased, small, bold and letter-spaced, marked as an accessibility heading. */
  public TextView groupTitle(final CharSequence text)
  {
    final TextView t = new TextView(requireContext());
    // Upper-casing follows the device's default locale.
    t.setText(text.toString().toUpperCase(java.util.Locale.getDefault()));
    t.setTextColor(color(R.color.ux4_group));
    t.setTextSize(12);
    t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
    t.setLetterSpacing(0.1f);
    t.setAccessibilityHeading(true);
    t.setTextColor(color(R.color.ux4_group));
    t.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    return t;
  }

}
