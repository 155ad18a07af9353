package app.quadetix.display;

/** Tells which display shows the map: the phone's, or the car head unit's while a car session runs. */
public class DisplayManager
{
  private boolean mCarDisplayUsed;

  public boolean isCarDisplayUsed()
  {
    return mCarDisplayUsed;
  }

  public void setCarDisplayUsed(boolean used)
  {
    mCarDisplayUsed = used;
  }
}
