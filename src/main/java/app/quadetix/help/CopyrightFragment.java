package app.quadetix.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.quadetix.R;
import app.quadetix.base.BaseMwmFragment;

/** The app's copyright and licence notice. */
public class CopyrightFragment extends BaseMwmFragment
{
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The inflater, container and saved state go unused, so this page's layout is whatever
    // textPage builds.
    return FaqFragment.textPage(this, R.string.copyright_text);
  }
}
