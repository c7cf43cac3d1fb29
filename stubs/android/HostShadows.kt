// Corrections to Robolectric's Android, the Android host of the tests and the example (on their class
// path only, named in robolectric.properties). Each restores what a device does where Robolectric
// differs and a job depends on it.
package androidhost

import android.content.pm.SigningInfo
import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import java.io.EOFException
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLinux
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Os.lstat as on a device: ENOENT for a missing path, and the real mode, link bits included. */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
class ShadowLinuxLstat : ShadowLinux() {
    @Implementation
    override fun lstat(path: String): StructStat {
        val unix = try {
            Files.readAttributes(Paths.get(path), "unix:*", LinkOption.NOFOLLOW_LINKS)
        } catch (error: NoSuchFileException) {
            throw ErrnoException("lstat", OsConstants.ENOENT)
        }
        fun long(name: String) = (unix.getValue(name) as Number).toLong()
        fun seconds(name: String) = (unix.getValue(name) as FileTime).toMillis() / 1000
        return StructStat(
            long("dev"), long("ino"), unix.getValue("mode") as Int, long("nlink"),
            unix.getValue("uid") as Int, unix.getValue("gid") as Int, long("rdev"), long("size"),
            seconds("lastAccessTime"), seconds("lastModifiedTime"), seconds("ctime"), 0L, 0L,
        )
    }
}

/** The framework's own SigningInfo: Robolectric's shadow answers null for apkContentsSigners. */
@Implements(SigningInfo::class, minSdk = 28)
class ShadowRealSigningInfo

/**
 * APK signature digests read through a FileChannel: the framework maps the file into an
 * Android-only DirectByteBuffer, which the JVM refuses.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMappedApkDataSource {
    @RealObject
    private lateinit var realObject: Any

    @Implementation
    protected fun feedIntoDataDigester(
        @ClassName("android.util.apk.DataDigester") digester: Any,
        offset: Long,
        size: Int,
    ) {
        val descriptor = ReflectionHelpers.getField<FileDescriptor>(realObject, "mFd")
        val start = ReflectionHelpers.getField<Long>(realObject, "mFilePosition") + offset
        val buffer = ByteBuffer.allocate(size)
        val channel = FileInputStream(descriptor).channel
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, start + buffer.position()) < 0) throw EOFException()
        }
        buffer.flip()
        ReflectionHelpers.callInstanceMethod<Any>(
            digester, "consume", ClassParameter.from(ByteBuffer::class.java, buffer)
        )
    }
}
