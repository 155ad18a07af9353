/*
 * Stand-in for the device's record of an APK's signers: Robolectric's default SigningInfo shadow
 * answers only signers a test sets on it, so the signers the framework reads from an APK's
 * signature block would be lost. This shadow lets android.content.pm.SigningInfo keep the signers
 * it is made with, as on a device.
 */
package app.quadetix.natives;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class ShadowApkSigners
{
}
