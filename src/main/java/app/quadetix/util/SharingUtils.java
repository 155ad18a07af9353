package app.quadetix.util;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/** Sharing through the system chooser. */
public final class SharingUtils
{
  private SharingUtils() {}

  /**
   * A launcher for share intents (see {@link Utils#sendBugReport}). Like every activity result
   * launcher it must be registered before the fragment is started. The chooser's result carries
   * nothing to act on.
   */
  @NonNull
  public static ActivityResultLauncher<Intent> RegisterLauncher(@NonNull Fragment fragment)
  {
    return fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                                              result -> {});
  }
}
