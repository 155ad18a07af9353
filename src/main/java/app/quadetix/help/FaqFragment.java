package app.quadetix.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.quadetix.R;
import app.quadetix.base.BaseMwmFragment;
import app.quadetix.util.WindowInsetUtils;

/** The frequently asked questions, as text. */
public class FaqFragment extends BaseMwmFragment
{
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return textPage(this, R.string.faq_text);
  }

  /** A scrolling page of selectable text, padded clear of the system bars. */
  static View textPage(BaseMwmFragment fragment, int text)
  {
    final TextView tv = new TextView(fragment.requireContext());
    // 16 dp in pixels: at density 2.0 this is 32 px.
    final int pad = Math.round(16 * fragment.getResources().getDisplayMetrics().density);
    tv.setPadding(pad, pad, pad, pad);
    // The text is a string resource id, and setText(int) looks it up.
    tv.setText(text);
    tv.setTextIsSelectable(true);
    final ScrollView scroll = new ScrollView(fragment.requireContext());
    scroll.addView(tv);
    // The inset listener goes on the scroll view, the outer view. The text's own 16 dp padding is
    // left as it is.
    ViewCompat.setOnApplyWindowInsetsListener(scroll, WindowInsetUtils.PaddingInsetsListener.excludeTop());
    return scroll;
  }
}
