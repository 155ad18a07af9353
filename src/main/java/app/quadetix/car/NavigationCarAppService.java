package app.quadetix.car;

import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;
import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

/** The service car hosts bind to: it opens a navigation session for each head unit. */
public class NavigationCarAppService extends CarAppService
{
  @NonNull
  @Override
  public HostValidator createHostValidator()
  {
    // A debug build accepts any host; a release build only the known hosts.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
      return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
    return new HostValidator.Builder(this)
        .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
        .build();
  }

  @NonNull
  @Override
  public Session onCreateSession()
  {
    return new NavigationSession();
  }
}
