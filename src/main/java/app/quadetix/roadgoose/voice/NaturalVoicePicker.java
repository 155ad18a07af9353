/*
 * Builds the settings dialog for the natural voice as a single-choice list: the phone's own voice
 * first, then one row per pack voice, then a remove row only while the pack is installed. Picking
 * a voice selects it and plays a sample if the pack is present; otherwise it asks before
 * downloading, shows progress, and selects the voice once the download succeeds. refresh runs
 * after every change so the preference summary and the system TTS entry match the stored choice.
 */
package app.quadetix.roadgoose.voice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import app.quadetix.R;
import app.quadetix.sdk.sound.VoicePack;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.List;
import java.util.Locale;

/** Settings picker for the natural voice: choose a voice, download the pack, or remove it. */
@SuppressWarnings("deprecation")
public abstract class NaturalVoicePicker
{
  /** Wire the preference: summary is the chosen voice, click opens the picker. */
  public static void bind(final Fragment fragment, final androidx.preference.Preference pref)
  {
    // The summary is set before the click listener is attached, so the preference shows the
    // current choice before the picker is ever opened.
    refresh(fragment.requireContext(), pref);
    pref.setOnPreferenceClickListener(p -> {
      show(fragment, pref);
      return true;
    });
  }

  public static void refresh(Context context, androidx.preference.Preference pref)
  {
    NaturalVoice.Voice current = NaturalVoice.selected(context);
    pref.setSummary(current == null ? context.getString(R.string.natural_voice_phone) : label(current));
    // With a natural voice selected, the system TTS entry is relabelled as the backup voice.
    @Nullable
    Preference sys =
        pref.getPreferenceManager() == null
            ? null
            : pref.getPreferenceManager().findPreference(context.getString(R.string.pref_tts_open_system_settings));
    if (sys != null)
    {
      // With a natural voice chosen, the system entry's title becomes the backup voice and its old
      // title moves to the summary; with none, the title is restored and the summary cleared.
      sys.setTitle(current == null ? R.string.pref_tts_open_system_settings : R.string.backup_voice);
      sys.setSummary(current == null ? null : context.getString(R.string.pref_tts_open_system_settings));
    }
  }

  public static String label(NaturalVoice.Voice v)
  {
    // For an id like "af_heart", us is 2, so the label is "Heart · " plus the description. With no
    // underscore, us is -1 and the whole id is used. At least one character must follow the first
    // underscore.
    int us = v.id.indexOf('_');
    String name = v.id.substring(us + 1);
    name = name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
    return name + " · " + v.description;
  }

  public static void show(final Fragment fragment, final androidx.preference.Preference pref)
  {
    final Context context = fragment.requireContext();
    final List<NaturalVoice.Voice> voices = NaturalVoice.voices();
    final boolean installed = VoicePack.nativeIsInstalled();

    // Row count is phone + voices + optional remove row; with three voices installed this gives
    // five rows, and the remove row sits at index 4.
    String[] names = new String[voices.size() + 1 + (installed ? 1 : 0)];
    names[0] = context.getString(R.string.natural_voice_phone);
    for (int i = 0; i < voices.size(); i++)
      names[i + 1] = label(voices.get(i));
    if (installed)
      names[names.length - 1] = context.getString(R.string.natural_voice_remove, Formatter.formatShortFileSize(context, VoicePack.nativeBytes()));

    NaturalVoice.Voice current = NaturalVoice.selected(context);
    // Stays 0, the phone row, when nothing is selected or the stored id matches no listed voice.
    int checked = 0;
    if (current != null)
      for (int i = 0; i < voices.size(); i++)
        if (voices.get(i).id.equals(current.id))
          checked = i + 1;

    new MaterialAlertDialogBuilder(context, R.style.MwmTheme_M3_AlertDialog)
        .setTitle(R.string.natural_voice_title)
        .setSingleChoiceItems(names, checked, (dialog, which) -> {
          dialog.dismiss();
          if (which == 0)
          {
            // Row 0 clears the stored id, so selected() returns null and the phone's voice is
            // used.
            NaturalVoice.select(context, "");
            refresh(context, pref);
          }
          else if (which <= voices.size())
          {
            NaturalVoice.Voice chosen = voices.get(which - 1);
            // Install state is read again at click time rather than taken from the flag captured
            // when the dialog opened.
            if (VoicePack.nativeIsInstalled())
              choose(context, pref, chosen);
            else
              confirmDownload(fragment, pref, chosen);
          }
          else
          {
            // Only the remove row reaches this branch. The stored id is cleared first, so a later
            // reinstall does not bring back the old choice.
            NaturalVoice.select(context, "");
            VoicePack.nativeRemove();
            refresh(context, pref);
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  public static void choose(Context context, androidx.preference.Preference pref, NaturalVoice.Voice voice)
  {
    // select() also stops any line in progress, so the sample that follows is not queued behind
    // it.
    NaturalVoice.select(context, voice.id);
    refresh(context, pref);
    NaturalVoice.preview(voice, context.getString(R.string.natural_voice_sample));
  }

  /** Ask before downloading the pack, with a warning when the network may be metered. */
  public static void confirmDownload(Fragment fragment, androidx.preference.Preference pref, NaturalVoice.Voice voice)
  {
    Context context = fragment.requireContext();
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing ConnectivityManager is treated as metered, so the warning is shown whenever the
    // network type is unknown.
    boolean metered = cm == null || cm.isActiveNetworkMetered();
    String size = Formatter.formatShortFileSize(context, VoicePack.nativeBytes());

    new MaterialAlertDialogBuilder(context, R.style.MwmTheme_M3_AlertDialog)
        .setTitle(R.string.natural_voice_download_title)
        .setMessage(context.getString(metered ? R.string.natural_voice_download_metered : R.string.natural_voice_download, size))
        .setPositiveButton(R.string.natural_voice_download_button, (dialog, which) -> download(fragment, pref, voice))
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  public static void download(final Fragment fragment, final androidx.preference.Preference pref, final NaturalVoice.Voice voice)
  {
    final Context context = fragment.requireContext();
    View view = LayoutInflater.from(context).inflate(R.layout.dialog_voice_pack_download, null);
    final LinearProgressIndicator bar = view.findViewById(R.id.voice_pack_progress);
    final TextView text = view.findViewById(R.id.voice_pack_progress_text);

    final VoicePackDownload download = new VoicePackDownload();
    final AlertDialog dialog = new MaterialAlertDialogBuilder(context, R.style.MwmTheme_M3_AlertDialog)
                                   .setTitle(R.string.natural_voice_downloading)
                                   .setView(view)
                                   .setCancelable(false)
                                   .setNegativeButton(android.R.string.cancel, (d, which) -> download.cancel())
                                   .show();

    download.start(new VoicePackDownload.Listener() {
      @Override
      public void onProgress(long got, long total)
      {
        // The bar stays indeterminate until the first progress report arrives.
        bar.setIndeterminate(false);
        // Percent is computed in long arithmetic; 30 MB of 120 MB gives 25. Math.max avoids
        // dividing by zero when total is 0.
        bar.setProgressCompat((int) (got * 100 / Math.max(1, total)), true);
        text.setText(context.getString(R.string.natural_voice_progress, Formatter.formatShortFileSize(context, got), Formatter.formatShortFileSize(context, total)));
      }

      @Override
      public void onFinished(boolean success)
      {
        // The dialog may already be closed if the user pressed cancel, so it is dismissed only
        // while it is still showing.
        if (dialog.isShowing())
          dialog.dismiss();
        // If the fragment has left its screen, neither the sample nor the failure dialog is shown.
        if (!fragment.isAdded())
          return;
        if (success)
          choose(context, pref, voice);
        else
          new MaterialAlertDialogBuilder(context, R.style.MwmTheme_M3_AlertDialog)
              .setMessage(R.string.natural_voice_download_failed)
              .setPositiveButton(android.R.string.ok, null)
              .show();
      }
    });
  }
}
