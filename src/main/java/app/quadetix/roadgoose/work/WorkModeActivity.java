package app.quadetix.roadgoose.work;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.quadetix.R;
import app.quadetix.base.BaseToolbarActivity;

/** Work mode on a screen of its own: a toolbar over the work mode home (toggle, trips, export). */
public class WorkModeActivity extends BaseToolbarActivity
{
  public static void start(@NonNull Context context)
  {
    final Intent intent = new Intent(context, WorkModeActivity.class);
    // Outside an activity (a notification, the application) the screen needs a task of its own.
    if (!(context instanceof Activity))
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  @Override
  public int getToolbarTitle()
  {
    return R.string.work_mode;
  }

  @Nullable
  @Override
  public Class<? extends Fragment> getFragmentClass()
  {
    return WorkModeFragment.class;
  }
}
