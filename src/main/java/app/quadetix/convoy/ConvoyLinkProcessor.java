/*
 * Claims an intent only when its data URI is a convoy invite link, then opens the convoy screen
 * with that link and reports the intent handled.
 */
package app.quadetix.convoy;

import android.content.Intent;
import android.net.Uri;

import app.quadetix.MwmActivity;
import app.quadetix.intent.IntentProcessor;

/**
 * Opens convoy invite links in the convoy screen.
 */
public class ConvoyLinkProcessor implements IntentProcessor
{
  @Override
  public boolean process(Intent intent, MwmActivity activity)
  {
    final Uri data = intent.getData();
    // An intent without a data URI is declined here instead of failing.
    if (data == null || !ConvoyLinks.isInviteLink(data.toString()))
      return false;
    ConvoyActivity.start(activity, data.toString());
    return true;
  }
}
