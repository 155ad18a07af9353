package app.quadetix.roadgoose.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Android's backup of the app: it carries the encrypted backup file alone, so nothing of the app's
 * data leaves the phone unless the passcode sealed it.
 */
public final class BackupAgent extends BackupAgentHelper
{
  /** The blob's path under the files directory, as FileBackupHelper names its files. */
  static final String PATH = "backup/" + EncryptedBackup.BLOB;

  @Override
  public void onCreate()
  {
    addHelper("encrypted", new FileBackupHelper(this, PATH));
  }

  @Override
  public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException
  {
    // The helper writes the file where it was, so its directory must be there first.
    final File dir = EncryptedBackup.blob(this).getParentFile();
    if (dir != null && !dir.isDirectory() && !dir.mkdirs())
      throw new IOException("no " + dir);
    super.onRestore(data, appVersionCode, newState);
  }
}
