package app.quadetix.widget.placepage;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.quadetix.sdk.bookmarks.data.MapObject;

/**
 * The place page's state, shared by the map screen and the parts of the page: the object it shows,
 * or null while it is closed.
 */
public class PlacePageViewModel extends ViewModel
{
  private final MutableLiveData<MapObject> mMapObject = new MutableLiveData<>();

  public LiveData<MapObject> getMapObject()
  {
    return mMapObject;
  }

  /** Called on the main thread when the page opens on an object (null when it closes). */
  public void setMapObject(@Nullable MapObject mapObject)
  {
    mMapObject.setValue(mapObject);
  }
}
