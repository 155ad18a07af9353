/*
 * Stand-in for the device's memory-mapped reads of an APK while its signature is checked
 * (android.util.apk.MemoryMappedFileDataSource maps the file with Os.mmap, which the JVM that hosts
 * Robolectric cannot do): the same bytes are read through a FileChannel instead, so the framework's
 * own APK Signature Scheme verifier checks a downloaded update.
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowApkDataSource
{
  @RealObject private Object mRealObject;

  /** Hands {@code size} bytes from {@code offset} to the digester, as the mapped read does. */
  @Implementation
  protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
                                      long offset, int size) throws IOException
  {
    final FileDescriptor fd = ReflectionHelpers.getField(mRealObject, "mFd");
    final long position = ReflectionHelpers.<Long>getField(mRealObject, "mFilePosition");
    // The channel shares the verifier's descriptor, so it is not closed here.
    final FileChannel channel = new FileInputStream(fd).getChannel();
    final ByteBuffer buffer = ByteBuffer.allocate(size);
    while (buffer.hasRemaining())
      if (channel.read(buffer, position + offset + buffer.position()) < 0)
        throw new IOException("APK ends early");
    buffer.flip();
    ReflectionHelpers.callInstanceMethod(digester, "consume",
        ReflectionHelpers.ClassParameter.from(ByteBuffer.class, buffer));
  }
}
