/*
 * A form for the object the core's editor holds at the moment, with a name and an opening-hours
 * string. Nothing here creates that object; PositionChooser does so before it starts this
 * activity. The extras set the toolbar's title and the category label. Each change to the hours
 * field redraws a preview through showHours. Save checks both fields with the same method, writes
 * them into the editor, and asks it to save, and the activity closes only when the save succeeds.
 */
package app.quadetix.editor;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.quadetix.R;
import app.quadetix.base.BaseMwmFragmentActivity;
import app.quadetix.editor.data.TimeFormatUtils;
import app.quadetix.sdk.editor.Editor;
import app.quadetix.sdk.editor.OpeningHours;
import app.quadetix.sdk.editor.data.FeatureCategory;
import app.quadetix.sdk.editor.data.Timetable;

/**
 * Edits the object the core's editor holds: for a new object (extra ExtraNewMapObject) of the
 * kind in the extra FeatureCategory, its name and opening hours, saved into the map.
 */
public class EditorActivity extends BaseMwmFragmentActivity
{
  /**
   * Key of a FeatureCategory parcelable; only its localized type name is shown.
   */
  public static final String EXTRA_CATEGORY = "FeatureCategory";
  /**
   * Boolean key: true chooses the add-place title, while false or a missing extra chooses the
   * edit-place title.
   */
  public static final String EXTRA_NEW_OBJECT = "ExtraNewMapObject";

  private EditText mName;
  private EditText mHours;
  private TextView mHoursPreview;

  @Override
  protected void onSafeCreate(@Nullable Bundle savedInstanceState)
  {
    super.onSafeCreate(savedInstanceState);
    setContentView(R.layout.activity_editor);
    final Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle(getIntent().getBooleanExtra(EXTRA_NEW_OBJECT, false) ? R.string.editor_add_place
                                                                          : R.string.editor_edit_place);
    toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
    toolbar.setNavigationOnClickListener(v -> finish());
    final FeatureCategory category = getIntent().getParcelableExtra(EXTRA_CATEGORY);
    ((TextView) findViewById(R.id.editor_category))
        .setText(category == null ? "" : category.getLocalizedTypeName());
    mName = findViewById(R.id.editor_name);
    mHours = findViewById(R.id.editor_hours);
    mHoursPreview = findViewById(R.id.editor_hours_preview);
    mHours.addTextChangedListener(new TextWatcher()
    {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s)
      {
        // Trimmed the same way as in save, so what the preview accepts is what gets saved.
        showHours(s.toString().trim());
      }
    });
    findViewById(R.id.editor_save).setOnClickListener(v -> save());
  }

  /** Shows how the typed hours read, or that they can't be read. */
  private boolean showHours(String hours)
  {
    // Empty hours count as valid and clear the preview, so save goes on and writes an empty
    // string.
    if (hours.isEmpty())
    {
      mHoursPreview.setText("");
      return true;
    }
    // The string is parsed only after it passes the validity check. A valid string that yields no
    // periods is still shown as invalid and returns false.
    final Timetable[] periods = OpeningHours.nativeIsTimetableStringValid(hours)
                                ? OpeningHours.nativeTimetablesFromString(hours) : null;
    if (periods == null || periods.length == 0)
    {
      mHoursPreview.setText(R.string.editor_hours_invalid);
      return false;
    }
    mHoursPreview.setText(TimeFormatUtils.formatTimetables(getResources(), hours, periods));
    return true;
  }

  private void save()
  {
    final String name = mName.getText().toString().trim();
    final String hours = mHours.getText().toString().trim();
    // A blank name puts an error on its field and stops before anything reaches the editor.
    if (TextUtils.isEmpty(name))
    {
      mName.setError(getString(R.string.editor_name_required));
      return;
    }
    // Checks the hours again, since they may never have been edited, and an invalid string blocks
    // the save.
    if (!showHours(hours))
      return;
    // Both values are written before the save is tried. If the save fails they stay set in the
    // editor, and the activity stays open so the user can try again.
    Editor.nativeSetName(name);
    Editor.nativeSetOpeningHours(hours);
    if (!Editor.nativeSaveEditedFeature())
    {
      Toast.makeText(this, R.string.editor_save_failed, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, R.string.editor_saved, Toast.LENGTH_SHORT).show();
    finish();
  }
}
