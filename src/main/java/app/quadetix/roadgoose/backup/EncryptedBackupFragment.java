/*
 * Builds the encrypted backup settings page in code and runs its slow work on one background
 * thread. render rebuilds the whole list from the state that EncryptedBackup reports. When a
 * restorable blob is present, the page shows only a restore prompt; otherwise it shows the status
 * line and the passcode, back up now and turn off buttons. Each action goes to sIo through work or
 * restore, and done then shows the outcome as a toast on the UI thread and calls render again.
 * Because sIo has a single thread, its tasks never overlap and run in the order they were
 * submitted.
 */
package app.quadetix.roadgoose.backup;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.quadetix.R;
import app.quadetix.sdk.util.concurrency.UiThread;
import app.quadetix.sdk.util.log.Logger;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The settings page of the encrypted backup: set or change the passcode, back up now, turn it
 * off, and restore a backup that Android brought from another phone.
 */
public final class EncryptedBackupFragment extends Fragment
{
  /** Key derivation and file work run here, one task at a time. */
  public static final ExecutorService sIo = Executors.newSingleThreadExecutor();
  /** The shortest passcode accepted. */
  public static final int MIN_PASSCODE = 8;

  /**
   * Holds the page's rows and is created in onCreateView, so render, text and button can only be
   * called after onCreateView has run.
   */
  private LinearLayout mList;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle saved)
  {
    final ScrollView scroll = new ScrollView(requireContext());
    mList = new LinearLayout(requireContext());
    mList.setOrientation(LinearLayout.VERTICAL);
    // Converts 16 dp to pixels; on a screen of density 2.0 this gives 32 px.
    final int pad = Math.round(16 * getResources().getDisplayMetrics().density);
    mList.setPadding(pad, pad, pad, pad);
    scroll.addView(mList);
    render();
    return scroll;
  }

  /** Rebuilds the page from the backup's state. */
  public void render()
  {
    final Context context = requireContext();
    // Clears every row first, so calling render again after each action does not stack a second
    // copy of the page.
    mList.removeAllViews();
    // A restorable blob takes over the whole page, so the normal controls stay hidden until the
    // user restores or declines.
    if (EncryptedBackup.hasRestorableBlob(context))
    {
      text(R.string.backup_restore_title).setTextSize(18);
      text(R.string.backup_restore_text);
      final EditText passcode = passcodeField(R.string.backup_passcode_hint);
      mList.addView(passcode);
      button(R.string.backup_restore, () -> restore(passcode));
      button(R.string.backup_not_now, () -> {
        // render runs straight after this, so the page shows whatever state declineRestore leaves
        // behind.
        EncryptedBackup.declineRestore(context);
        render();
      });
      return;
    }
    text(R.string.backup_intro);
    final boolean on = EncryptedBackup.isOn(context);
    // While backup is on, the file's presence picks between the "no backup yet" status and the
    // time of the last backup, which is read from the file's modification time.
    final File blob = EncryptedBackup.blob(context);
    if (!on)
      text(R.string.backup_status_off);
    else if (!blob.isFile())
      text(R.string.backup_status_on_none);
    else
      mList.addView(line(getString(R.string.backup_status_on,
                                   DateUtils.formatDateTime(context, blob.lastModified(),
                                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME))));
    // The same dialog sets and changes the passcode; only the button label depends on whether
    // backup is on.
    button(on ? R.string.backup_change_passcode : R.string.backup_set_passcode, this::askPasscode);
    if (on)
    {
      button(R.string.backup_now, () -> work(() -> EncryptedBackup.backupNow(context), R.string.backup_done));
      // Turning backup off asks for confirmation first, and Cancel leaves everything as it is.
      button(R.string.backup_turn_off, () -> new MaterialAlertDialogBuilder(context)
          .setMessage(R.string.backup_turn_off_confirm)
          .setPositiveButton(R.string.backup_turn_off, (d, w) -> {
            EncryptedBackup.turnOff(context);
            render();
          })
          .setNegativeButton(android.R.string.cancel, null)
          .show());
    }
  }

  /** Asks for a new passcode twice; a passcode too short or not repeated is asked for again. */
  public void askPasscode()
  {
    final Context context = requireContext();
    final LinearLayout box = new LinearLayout(context);
    box.setOrientation(LinearLayout.VERTICAL);
    // The top padding is half the side padding and the bottom has none, which keeps the fields
    // close under the dialog message.
    final int pad = Math.round(20 * getResources().getDisplayMetrics().density);
    box.setPadding(pad, pad / 2, pad, 0);
    final EditText first = passcodeField(R.string.backup_passcode_hint);
    final EditText again = passcodeField(R.string.backup_passcode_again);
    box.addView(first);
    box.addView(again);
    final AlertDialog dialog = new MaterialAlertDialogBuilder(context)
        .setTitle(R.string.backup_set_passcode)
        .setMessage(getString(R.string.backup_passcode_rules) + "\n\n" + getString(R.string.backup_forgotten_warning))
        .setView(box)
        .setPositiveButton(android.R.string.ok, null)
        .setNegativeButton(android.R.string.cancel, null)
        .show();
    // Set here so a wrong entry keeps the dialog open.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      // Only the first field is checked for length; the second must match it exactly. For example,
      // "abcdefg" has 7 characters, so the rules error appears on the first field.
      final String code = first.getText().toString();
      if (code.length() < MIN_PASSCODE)
        first.setError(getString(R.string.backup_passcode_rules));
      else if (!code.equals(again.getText().toString()))
        again.setError(getString(R.string.backup_passcode_mismatch));
      else
      {
        // The dialog closes before the work starts, and the result arrives later as a toast.
        dialog.dismiss();
        work(() -> EncryptedBackup.setPasscode(context, code.toCharArray()), R.string.backup_done);
      }
    });
  }

  private void restore(EditText passcode)
  {
    final Context context = requireContext();
    // The passcode is read here on the main thread, before the task is handed to sIo.
    final char[] code = passcode.getText().toString().toCharArray();
    sIo.execute(() -> {
      @StringRes int result;
      try
      {
        // Reads the blob and restores from it in one task; any failure other than a wrong passcode
        // is logged and reported as a general failure.
        EncryptedBackup.restore(context, EncryptedBackup.read(EncryptedBackup.blob(context)), code);
        result = R.string.backup_restored;
      }
      catch (BackupCrypto.WrongPasscodeException e)
      {
        result = R.string.backup_wrong_passcode;
      }
      catch (Exception e)
      {
        Logger.e(EncryptedBackup.TAG, "Restore failed", e);
        result = R.string.backup_failed;
      }
      // Success, a wrong passcode and other exceptions all end here, so the page is rebuilt after
      // every restore attempt.
      done(result);
    });
  }

  /**
   * Works like Runnable but may throw checked exceptions, which work catches and reports.
   */
  private interface Job
  {
    void run() throws Exception;
  }

  /** Runs the job off the main thread, then says how it went and shows the new state. */
  private void work(Job job, @StringRes int ok)
  {
    sIo.execute(() -> {
      // Starts as the success message and is replaced only when the job throws.
      @StringRes int result = ok;
      try
      {
        job.run();
      }
      catch (Exception e)
      {
        Logger.e(EncryptedBackup.TAG, "Backup failed", e);
        result = R.string.backup_failed;
      }
      done(result);
    });
  }

  private void done(@StringRes int message)
  {
    UiThread.run(() -> {
      // The fragment may have been removed while the task ran, and without this check
      // requireContext would throw.
      if (!isAdded())
        return;
      Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
      render();
    });
  }

  private EditText passcodeField(@StringRes int hint)
  {
    final EditText field = new EditText(requireContext());
    field.setHint(hint);
    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    return field;
  }

  private TextView line(CharSequence s)
  {
    final TextView view = new TextView(requireContext());
    view.setText(s);
    // Adds a 12 dp gap below each row.
    view.setPadding(0, 0, 0, Math.round(12 * getResources().getDisplayMetrics().density));
    return view;
  }

  private TextView text(@StringRes int s)
  {
    // Adds the row and also returns it, so a caller such as the restore title can restyle it.
    final TextView view = line(getString(s));
    mList.addView(view);
    return view;
  }

  private void button(@StringRes int s, Runnable action)
  {
    final Button button = new Button(requireContext());
    button.setText(s);
    button.setOnClickListener(v -> action.run());
    mList.addView(button);
  }
}
