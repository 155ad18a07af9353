/*
 * Builds the screen from a subclass's layout, title and fragment class. onSafeCreate wires the
 * toolbar's back arrow and attaches the default fragment on a fresh start. replaceFragment swaps
 * the shown fragment at once with no back stack entry. stackFragment pushes one onto the back
 * stack and restores the earlier title once that entry is popped.
 */
package app.quadetix.base;

import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.quadetix.R;

/**
 * An activity with a toolbar over one fragment. The default fragment gets the intent's extras as
 * its arguments (so a preference root put in the intent reaches a settings fragment); stacked
 * fragments go on the back stack and put their title in the toolbar.
 */
public abstract class BaseToolbarActivity extends BaseMwmFragmentActivity
{
  @Nullable
  private Toolbar mToolbar;

  @Override
  protected void onSafeCreate(@Nullable Bundle savedInstanceState)
  {
    super.onSafeCreate(savedInstanceState);
    setContentView(getContentLayoutResId());
    mToolbar = findViewById(R.id.toolbar);
    if (mToolbar != null)
    {
      // Zero means the subclass set no title, so the layout's own title stays.
      if (getToolbarTitle() != 0)
        mToolbar.setTitle(getToolbarTitle());
      mToolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
      // Going through the dispatcher lets any registered back callback run before the activity's
      // own back handling.
      mToolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
    }
    // After recreation the fragment manager has already restored the fragments, so none is
    // attached again.
    if (savedInstanceState == null)
      attachDefaultFragment();
  }

  @Nullable
  public Toolbar getToolbar()
  {
    return mToolbar;
  }

  public @StringRes int getToolbarTitle()
  {
    return 0;
  }

  public @LayoutRes int getContentLayoutResId()
  {
    return R.layout.activity_fragment_and_toolbar;
  }

  @Nullable
  public Class<? extends Fragment> getFragmentClass()
  {
    return null;
  }

  public void attachDefaultFragment()
  {
    final Class<? extends Fragment> cls = getFragmentClass();
    if (cls != null)
      replaceFragment(cls, null, getIntent().getExtras());
  }

  /**
   * commitNow runs the transaction before returning, so the fragment exists right after this call;
   * with no back stack entry, back leaves the screen.
   */
  public void replaceFragment(Class<? extends Fragment> cls, @Nullable String title, @Nullable Bundle args)
  {
    final Fragment fragment = getSupportFragmentManager().getFragmentFactory()
        .instantiate(getClassLoader(), cls.getName());
    fragment.setArguments(args);
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.fragment_container, fragment, cls.getName())
        .commitNow();
    if (title != null && mToolbar != null)
      mToolbar.setTitle(title);
  }

  public void stackFragment(Class<?> cls, @Nullable String title, @Nullable Bundle args)
  {
    final Fragment fragment = getSupportFragmentManager().getFragmentFactory()
        .instantiate(getClassLoader(), cls.getName());
    fragment.setArguments(args);
    // Read before the new title is set, so it can be put back when this entry is popped.
    final CharSequence previous = mToolbar == null ? null : mToolbar.getTitle();
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.fragment_container, fragment, cls.getName())
        .addToBackStack(null)
        .commit();
    if (mToolbar != null && title != null)
    {
      mToolbar.setTitle(title);
      getSupportFragmentManager().addOnBackStackChangedListener(new androidx.fragment.app.FragmentManager.OnBackStackChangedListener()
      {
        // commit() runs later, so the count here excludes the new entry; from an empty stack
        // mDepth is 1, and popping back to 0 restores the title.
        private final int mDepth = getSupportFragmentManager().getBackStackEntryCount() + 1;

        @Override
        public void onBackStackChanged()
        {
          if (getSupportFragmentManager().getBackStackEntryCount() < mDepth)
          {
            mToolbar.setTitle(previous);
            getSupportFragmentManager().removeOnBackStackChangedListener(this);
          }
        }
      });
    }
  }
}
