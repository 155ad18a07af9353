package app.quadetix.base;

import androidx.fragment.app.Fragment;

/** A fragment that may take the back key before its activity does. */
public class BaseMwmFragment extends Fragment
{
  /** @return true when the fragment handled the back key. */
  public boolean onBackPressed()
  {
    return false;
  }
}
