/*
 * Shows a text field inside a preference row and reports edits of it to a listener. On each bind
 * the stored query is written back into the field, the watcher is removed from the field bound
 * before, and a new watcher is attached to the current field, so only the current view reports
 * changes. The bind code and the watcher share mQuery, and the listener is called only when the
 * typed text differs from it.
 */
package app.quadetix.settings;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.quadetix.R;

/**
 * A search box shown as a preference; it reports each change of its query to the listener.
 */
public class SettingsSearchPreference extends Preference
{
  public interface Listener { void onQueryChanged(String query); }

  public Listener mListener;
  public String mQuery = "";
  public TextWatcher mWatcher;
  public EditText mInput;

  public SettingsSearchPreference(@NonNull Context context, @Nullable AttributeSet attrs)
  {
    super(context, attrs);
  }

  public void setListener(@Nullable Listener listener)
  {
    mListener = listener;
  }

  @Override
  public void onBindViewHolder(@NonNull PreferenceViewHolder holder)
  {
    super.onBindViewHolder(holder);
    holder.itemView.setClickable(false);
    EditText edit = (EditText) holder.findViewById(R.id.ux4_settings_query);
    if (edit == null)
      return;
    // The text is written only when it differs, so binding does not reset the cursor while the
    // user is typing. If the previous watcher is still attached, setText triggers it, but the
    // query then equals mQuery and no callback fires.
    if (!edit.getText().toString().equals(mQuery))
    {
      edit.setText(mQuery);
      edit.setSelection(mQuery.length());
    }
    // Without this, a recycled EditText would collect one watcher per bind, and each would call
    // the listener.
    if (mWatcher != null && mInput != null)
      mInput.removeTextChangedListener(mWatcher);
    mInput = edit;
    mWatcher = new TextWatcher()
    {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s)
      {
        String query = s.toString();
        // This equality check drops repeated reports, such as the one caused when bind writes
        // mQuery back into the field.
        if (!query.equals(mQuery))
        {
          mQuery = query;
          if (mListener != null)
            mListener.onQueryChanged(query);
        }
      }
    };
    edit.addTextChangedListener(mWatcher);
  }
}
