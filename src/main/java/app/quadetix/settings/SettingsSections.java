package app.quadetix.settings;

import android.content.Context;

import app.quadetix.R;
import app.quadetix.roadgoose.drive.MyDrivingFragment;

/**
 * Entry points to settings screens that are opened from code.
 */
public abstract class SettingsSections
{

  /** Shows the map-marker picker; the picked marker is not handled here. */
  public static void showMarkerPicker(Context activity)
  {
    MapMarkerPicker.show(activity, marker ->
    {
    });
  }

  /** Opens the My Driving screen. */
  public static void openMyDriving(Context activity)
  {
    // The screen title is the my_driving string, resolved through the passed context.
    SettingsActivity.startFragment(activity, MyDrivingFragment.class,
                                   activity.getString(R.string.my_driving));
  }

}
