package app.quadetix.editor;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.base.BaseMwmFragmentActivity;
import app.quadetix.sdk.editor.OsmOAuth;

/**
 * The OpenStreetMap profile, opened from settings. The OSM sign-in service is not part of the
 * project, so this plain screen only says who the core's editor has signed in.
 */
public class ProfileActivity extends BaseMwmFragmentActivity
{
  @Override
  protected void onSafeCreate(@Nullable Bundle savedInstanceState)
  {
    super.onSafeCreate(savedInstanceState);
    final TextView user = new TextView(this);
    user.setText(OsmOAuth.isAuthorized() ? OsmOAuth.getUsername() : getString(R.string.not_signed_in));
    setContentView(user);
  }
}
