package app.quadetix.roadgoose;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.roadgoose.backup.EncryptedBackup;
import app.quadetix.sdk.convoy.Founder;
import app.quadetix.sdk.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Where the saved founder pass lives: encrypted with {@link EncryptedBackup} and kept in the app
 * directory excluded from backups. Returns false from `save` on any failure, including a pass
 * that does not read back.
 */
@Keep
final class FounderStore implements Founder.Store {
    private static final String TAG = "FounderStore";
    static final String FILE = "founder-pass.bin";

    private final File mFile;

    public FounderStore(@NonNull Context context) {
        // Kept under the no-backup files directory, so platform backup never copies the encrypted
        // pass to another device.
        mFile = new File(context.getNoBackupFilesDir(), FILE);
    }

    @Keep
    @Nullable
    @Override
    public String load() {
        // A missing file means no saved pass and is not logged.
        if (!mFile.isFile())
            return null;
        try {
            // Any read, decrypt or decode failure yields null, the same as having no pass; only
            // the exception class is logged.
            return new String(EncryptedBackup.unwrap(EncryptedBackup.read(mFile)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.w(TAG, "Founder pass not readable: " + e.getClass().getSimpleName());
            return null;
        }
    }

    @Keep
    @Override
    public boolean save(@NonNull String passJson) {
        // The temp file sits beside the target, so the rename below stays within one directory.
        final File tmp = new File(mFile.getPath() + ".tmp");
        try {
            final byte[] stored = EncryptedBackup.wrap(passJson.getBytes(StandardCharsets.UTF_8));
            // Write, fsync, then rename: a crash never leaves a half-written pass in place of a
            // good one.
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(stored);
                out.getFD().sync();
            }
            // renameTo reports failure by returning false, so it is turned into an exception and
            // `save` returns false.
            if (!tmp.renameTo(mFile))
                throw new IOException("rename " + tmp);
            // Round-trip the store before reporting success, so a pass that cannot be read back
            // is never reported as saved.
            return passJson.equals(load());
        } catch (Exception e) {
            Logger.w(TAG, "Founder pass not saved: " + e.getClass().getSimpleName());
            return false;
        }
    }
}
