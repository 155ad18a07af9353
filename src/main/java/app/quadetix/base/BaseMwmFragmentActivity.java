package app.quadetix.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * Base of the app's activities: subclasses build their screen in onSafeCreate and release it in
 * onSafeDestroy. The back key goes to the top fragment first when it is a BaseMwmFragment.
 */
public abstract class BaseMwmFragmentActivity extends AppCompatActivity
{
  @Override
  protected final void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    onSafeCreate(savedInstanceState);
  }

  protected void onSafeCreate(@Nullable Bundle savedInstanceState) {}

  @Override
  protected final void onDestroy()
  {
    onSafeDestroy();
    super.onDestroy();
  }

  protected void onSafeDestroy() {}

  @Override
  @SuppressWarnings("deprecation")
  public void onBackPressed()
  {
    final List<Fragment> fragments = getSupportFragmentManager().getFragments();
    for (int i = fragments.size() - 1; i >= 0; i--)
    {
      final Fragment f = fragments.get(i);
      if (!f.isVisible())
        continue;
      if (f instanceof BaseMwmFragment && ((BaseMwmFragment) f).onBackPressed())
        return;
      break;
    }
    super.onBackPressed();
  }
}
