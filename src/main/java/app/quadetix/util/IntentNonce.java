package app.quadetix.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Marks the app's own intents to the map screen. MwmActivity is exported, so any app could start
 * it with extras that plan a route or a walk (rg_home_work_route, rg_recent_parking_walk, ...).
 * The app's own intents carry a secret made once per install and kept in private preferences;
 * MwmActivity acts on such extras only when {@link #isTrusted} says the intent carries it. The
 * secret outlives the process, so a notification's pending intent still passes after a restart.
 */
public final class IntentNonce
{
  public static final String EXTRA = "rg_intent_nonce";
  private static final String PREFS = "intent_nonce";
  private static final String KEY = "nonce";

  @Nullable
  private static String sNonce;

  private IntentNonce() {}

  /** Puts the secret in {@code intent} and returns it. */
  @NonNull
  public static Intent mark(@NonNull Context context, @NonNull Intent intent)
  {
    return intent.putExtra(EXTRA, nonce(context));
  }

  /** Whether {@code intent} carries this install's secret, i.e. was made by {@link #mark}. */
  public static boolean isTrusted(@NonNull Context context, @Nullable Intent intent)
  {
    if (intent == null)
      return false;
    final String given;
    try
    {
      given = intent.getStringExtra(EXTRA);
    }
    catch (RuntimeException e)
    {
      // Extras another app filled with classes this app can't read.
      return false;
    }
    return given != null && MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8),
                                                  nonce(context).getBytes(StandardCharsets.UTF_8));
  }

  @NonNull
  private static synchronized String nonce(@NonNull Context context)
  {
    if (sNonce != null)
      return sNonce;
    final SharedPreferences prefs = context.getApplicationContext()
                                           .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String nonce = prefs.getString(KEY, null);
    if (nonce == null)
    {
      final byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      nonce = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
      // Written at once: a pending intent made right after must still match after a crash.
      prefs.edit().putString(KEY, nonce).commit();
    }
    sNonce = nonce;
    return nonce;
  }
}
