/*
 * Lays a chooser over the activity's content view, and Done removes it and reads the map's centre.
 * chooseKind then lists the core's new-object kinds in a dialog, creates the chosen kind at that
 * point and opens EditorActivity on it. All state lives in the view tree and the core's editor;
 * the class keeps only its table of prefixes.
 */
package app.quadetix.editor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.editor.Editor;
import app.quadetix.sdk.editor.data.FeatureCategory;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a new place goes: a cross over the map's centre and a bar with Done. Done asks for the
 * place's kind and opens the editor on a new object of that kind at the centre.
 */
public abstract class PositionChooser
{
  /** Kinds of object that are businesses, for a business being added. */
  private static final String[] BUSINESS_KINDS = {"amenity-", "shop-", "tourism-", "craft-", "office-"};

  public static void show(@NonNull Activity activity, boolean isBusiness, boolean applyPosition)
  {
    final ViewGroup content = activity.findViewById(android.R.id.content);
    // Returns at once if a chooser is already on screen, so an activity has at most one.
    if (content.findViewById(R.id.position_chooser) != null)
      return;
    final MapObject me = MwmApplication.from(activity).getLocationHelper().getMyPosition();
    // With applyPosition and a known position, the map is centred there at zoom 18 before the
    // chooser appears.
    if (applyPosition && me != null)
      Framework.nativeSetViewportCenter(me.getLat(), me.getLon(), 18);
    final View chooser = activity.getLayoutInflater().inflate(R.layout.position_chooser, content, false);
    content.addView(chooser);
    chooser.findViewById(R.id.position_chooser_cancel).setOnClickListener(v -> content.removeView(chooser));
    chooser.findViewById(R.id.position_chooser_done).setOnClickListener(v -> {
      content.removeView(chooser);
      // The centre is read when Done is tapped, so the place goes wherever the user has panned the
      // map. A null centre just closes the chooser.
      final double[] center = Framework.nativeGetScreenRectCenter();
      if (center != null)
        chooseKind(activity, isBusiness, center[0], center[1]);
    });
  }

  public static void chooseKind(@NonNull Activity activity, boolean isBusiness, double lat, double lon)
  {
    final String[] pairs = Editor.nativeGetNewCategories();
    final List<String> types = new ArrayList<>();
    final List<String> names = new ArrayList<>();
    // The core gives a flat array of pairs: type, name, type, name. i + 1 < length drops an
    // unpaired last element, so 5 elements give pairs at 0 and 2, and a null array gives an empty
    // dialog.
    for (int i = 0; pairs != null && i + 1 < pairs.length; i += 2)
    {
      // Kinds are filtered only for a business. types and names are added together, so the
      // dialog's index picks matching entries from both.
      if (isBusiness && !isBusiness(pairs[i]))
        continue;
      types.add(pairs[i]);
      names.add(pairs[i + 1]);
    }
    new MaterialAlertDialogBuilder(activity)
        .setTitle(R.string.editor_choose_kind)
        .setItems(names.toArray(new String[0]), (d, which) -> {
          final String type = types.get(which);
          // If the core can't create the object at that point, a toast shows and the editor does
          // not open.
          if (!Editor.nativeCreateMapObjectAt(type, lat, lon))
          {
            Toast.makeText(activity, R.string.editor_cannot_add_here, Toast.LENGTH_LONG).show();
            return;
          }
          activity.startActivity(new Intent(activity, EditorActivity.class)
                                     .putExtra(EditorActivity.EXTRA_CATEGORY, new FeatureCategory(type, names.get(which)))
                                     .putExtra(EditorActivity.EXTRA_NEW_OBJECT, true));
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  private static boolean isBusiness(@NonNull String type)
  {
    // Matches by prefix, so "shop-bakery" counts as a business while "amenityx" does not.
    for (String kind : BUSINESS_KINDS)
      if (type.startsWith(kind))
        return true;
    return false;
  }
}
