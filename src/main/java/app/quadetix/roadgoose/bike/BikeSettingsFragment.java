/*
 * Builds the bike settings screen in code: BikeSettingsSection.addTo fills a vertical
 * LinearLayout, which a ScrollView wraps so a long list of settings can scroll.
 */
package app.quadetix.roadgoose.bike;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.view.ViewCompat;

import app.quadetix.base.BaseMwmFragment;
import app.quadetix.util.WindowInsetUtils;

/** The bike settings page, opened from the navigation settings: BikeSettingsSection in a scroll view. */
public class BikeSettingsFragment extends BaseMwmFragment
{
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    final LinearLayout screen = new LinearLayout(requireContext());
    screen.setOrientation(LinearLayout.VERTICAL);
    BikeSettingsSection.addTo(screen);
    final ScrollView scroll = new ScrollView(requireContext());
    scroll.addView(screen);
    // Turns window insets into padding on the scroll view, with the top edge excluded.
    ViewCompat.setOnApplyWindowInsetsListener(scroll, WindowInsetUtils.PaddingInsetsListener.excludeTop());
    return scroll;
  }
}
