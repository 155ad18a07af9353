package app.quadetix.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.quadetix.R;
import app.quadetix.base.BaseToolbarActivity;
import app.quadetix.roadgoose.backup.EncryptedBackupFragment;
import app.quadetix.roadgoose.drive.MyDrivingFragment;
import app.quadetix.roadgoose.work.WorkModeFragment;

import java.util.Set;

public class SettingsActivity extends BaseToolbarActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback, PreferenceFragmentCompat.OnPreferenceStartScreenCallback
{
  /**
   * Each start method stores its values as Strings, so all three extras read back with
   * getStringExtra.
   */
  private static final String EXTRA_SECTION = "ux4_section";
  private static final String EXTRA_TITLE = "ux4_title";
  private static final String EXTRA_FRAGMENT = "ux4_fragment";

  // Allowlist of fragments this activity is willing to host, keyed by class name.
  // Only these names may be opened through the {@link #EXTRA_FRAGMENT} extra; anything
  // else is dropped and the main settings fragment is shown instead.
  public static final Set<String> ALLOWED_FRAGMENTS = Set.of(
      SettingsPrefsFragment.class.getName(),
      AdvancedSettingsFragment.class.getName(),
      AlertSettingsFragment.class.getName(),
      DataManagementSettingsFragment.class.getName(),
      ImagerySettingsFragment.class.getName(),
      InterfaceSettingsFragment.class.getName(),
      MapAppearanceSettingsFragment.class.getName(),
      NavigationSettingsFragment.class.getName(),
      PowerSettingsFragment.class.getName(),
      PrivacySettingsFragment.class.getName(),
      TrafficSettingsFragment.class.getName(),
      UpdateSettingsFragment.class.getName(),
      VoiceInstructionsSettingsFragment.class.getName(),
      // Additional pages (encrypted backup, driving, work mode).
      EncryptedBackupFragment.class.getName(),
      MyDrivingFragment.class.getName(),
      WorkModeFragment.class.getName()
  );

  /** Opens the settings screen rooted at one preference section. */
  public static void startSection(@NonNull Context context, @NonNull String sectionKey, @Nullable CharSequence title)
  {
    // The section key goes in twice: once under the preference library's root-key name, and once
    // under this activity's own section extra.
    context.startActivity(new Intent(context, SettingsActivity.class)
        .putExtra(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, sectionKey)
        .putExtra(EXTRA_SECTION, sectionKey)
        .putExtra(EXTRA_TITLE, title == null ? null : title.toString()));
  }

  /** Opens one settings page directly, by fragment class. */
  public static void startFragment(@NonNull Context context, @NonNull Class<? extends Fragment> fragment,
      @Nullable CharSequence title)
  {
    // Only the class name goes in the intent. A class missing from ALLOWED_FRAGMENTS is not
    // opened, and the main settings fragment is shown instead.
    context.startActivity(new Intent(context, SettingsActivity.class)
        .putExtra(EXTRA_FRAGMENT, fragment.getName())
        .putExtra(EXTRA_TITLE, title == null ? null : title.toString()));
  }

  @Override
  public void onSafeCreate(Bundle savedInstanceState)
  {
    // A page title passed by the launching intent overrides the default toolbar title.
    super.onSafeCreate(savedInstanceState);
    final String pageTitle = getIntent().getStringExtra(EXTRA_TITLE);
    // The title is null when the launching intent gave none, and then the default toolbar title
    // stays.
    if (pageTitle != null && getToolbar() != null)
      getToolbar().setTitle(pageTitle);
  }

  @Override
  public @StringRes int getToolbarTitle()
  {
    return R.string.settings;
  }

  @Override
  public @LayoutRes int getContentLayoutResId()
  {
    return R.layout.activity_settings;
  }

  /**
   * The page this entry point asked to show, or {@code null} when it did not name one (or named a
   * page that is not on the allowlist).
   */
  public final @Nullable Class<?> requestedFragment()
  {
    // The name is checked against the allowlist before Class.forName, so only listed class names
    // are ever loaded from an intent.
    String name = getIntent().getStringExtra(EXTRA_FRAGMENT);
    if (name == null || !ALLOWED_FRAGMENTS.contains(name))
      return null;
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      // A listed name whose class cannot be loaded is treated the same as no request.
      return null;
    }
  }

  @NonNull
  @Override
  @SuppressWarnings("unchecked")
  public Class<? extends Fragment> getFragmentClass()
  {
    // A requested page is validated against the allowlist, which holds fragments only;
    // without one the main settings fragment is shown.
    final Class<?> requested = requestedFragment();
    return requested != null ? (Class<? extends Fragment>) requested : SettingsPrefsFragment.class;
  }

  @Override
  public void attachDefaultFragment()
  {
    // A fragment extra that does not resolve to an allowed page falls back to the main settings fragment.
    if (getIntent().hasExtra(EXTRA_FRAGMENT) && requestedFragment() == null)
      replaceFragment(SettingsPrefsFragment.class, null, null);
    else
      super.attachDefaultFragment();
  }

  @Override
  public boolean onPreferenceStartFragment(@NonNull PreferenceFragmentCompat caller, @NonNull Preference preference)
  {
    // An empty preference title is passed on as null rather than as an empty string.
    String title = TextUtils.isEmpty(preference.getTitle()) ? null : preference.getTitle().toString();
    try
    {
      stackFragment(Class.forName(preference.getFragment()), title, preference.getExtras());
    }
    catch (ClassNotFoundException e)
    {
      e.printStackTrace();
    }
    // Returns true even when the class was not found, so the library does not try to open the
    // preference by itself.
    return true;
  }

  @Override
  public boolean onPreferenceStartScreen(@NonNull PreferenceFragmentCompat caller, @NonNull PreferenceScreen pref)
  {
    // A nested screen opens as a new main settings fragment rooted at that screen's key, which
    // adds one back-stack entry per level.
    Bundle args = new Bundle();
    args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
    stackFragment(SettingsPrefsFragment.class, pref.getTitle().toString(), args);
    return true;
  }
}
