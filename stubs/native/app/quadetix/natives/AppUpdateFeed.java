/*
 * Stand-in for the core's app-update check (libquadetix is not in the project): it fetches the
 * release metadata from the update server (the stand-in server's updates.example), checks its
 * signature against the key the core pins (the stand-in server's metadata key made for the run),
 * remembers when the server answered and the oldest build it still allows, and answers in the
 * shape Framework.nativeAppUpdateCheck returns.
 */
package app.quadetix.natives;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;

import app.quadetix.stubserver.UpdateRoutes;

final class AppUpdateFeed
{
  private static final String URL = "https://updates.example/android/latest.json";

  private AppUpdateFeed() {}

  /** {status, required "1"/"0", versionCode, versionName, url, sha256, size, notes}; empty when unreachable. */
  static String[] check()
  {
    final byte[] body;
    final int status;
    try
    {
      final HttpURLConnection connection = (HttpURLConnection) new URL(URL).openConnection();
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(15_000);
      try
      {
        status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK)
          return answered(status == HttpURLConnection.HTTP_NOT_FOUND ? "no_release" : "server_error");
        try (InputStream in = connection.getInputStream())
        {
          body = in.readAllBytes();
        }
      }
      finally
      {
        connection.disconnect();
      }
    }
    catch (IOException e)
    {
      return new String[0];
    }
    final JSONObject release;
    try
    {
      final JSONObject envelope = new JSONObject(new String(body, StandardCharsets.UTF_8));
      final byte[] text = Base64.getDecoder().decode(envelope.getString("release"));
      final Signature verifier = Signature.getInstance("SHA256withECDSA");
      verifier.initVerify(UpdateRoutes.metadataKey());
      verifier.update(text);
      if (!verifier.verify(Base64.getDecoder().decode(envelope.getString("signature"))))
        return answered("bad_signature");
      release = new JSONObject(new String(text, StandardCharsets.UTF_8));
    }
    catch (JSONException | IllegalArgumentException e)
    {
      return answered("bad_data");
    }
    catch (GeneralSecurityException e)
    {
      return answered("bad_signature");
    }
    final SettingsStore settings = SettingsStore.now();
    settings.mUpdateMinVersion = release.optLong("minVersionCode");
    answered("ok");
    return new String[] {"ok", settings.mUpdateCurrent < settings.mUpdateMinVersion ? "1" : "0",
        String.valueOf(release.optLong("versionCode")), release.optString("versionName"),
        release.optString("url"), release.optString("sha256"), String.valueOf(release.optLong("size")),
        release.optString("notes")};
  }

  /** The server answered: that counts as a check, whatever it said. */
  private static String[] answered(String status)
  {
    SettingsStore.now().mUpdateLastCheck = System.currentTimeMillis() / 1000;
    return new String[] {status};
  }
}
