package app.quadetix.maplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.sdk.maplayer.Mode;

/** The buttons over the map: search bar, layers, honk and the goose. The map screen sets their actions. */
public class MapButtonsController extends Fragment
{
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.map_buttons, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
  {
    if (requireActivity() instanceof MwmActivity map)
      map.initMapButtons(view);
    updateLayerButton();
  }

  /** The layers button is lit while any layer is on. */
  public void updateLayerButton()
  {
    final View button = getView() == null ? null : getView().findViewById(R.id.layers_button);
    if (button == null)
      return;
    boolean any = false;
    for (Mode mode : Mode.values())
      any |= mode.isEnabled(requireContext());
    button.setActivated(any);
    button.setBackgroundColor(requireContext().getColor(any ? R.color.ux4_amber : R.color.ux4_tile));
  }
}
