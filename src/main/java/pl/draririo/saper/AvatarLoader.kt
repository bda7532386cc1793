/*
 * Fetches avatar bitmaps by URL through three tiers: an in-memory LRU cache checked on the
 * caller's thread, then a file cache under the app's files directory, then an HTTP download. The
 * disk and network steps run on a three-thread pool. Downloaded bytes are saved to disk only if
 * they decode, and the folder is then trimmed to its newest files. A found bitmap goes into the
 * memory cache and is handed to the callback on the main thread. A blank URL or a memory hit
 * instead calls back at once on the caller's thread.
 */
package pl.draririo.saper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

object AvatarLoader {
    private val executor = Executors.newFixedThreadPool(3)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Byte limit applied both to the file size on disk and to the downloaded body.
     */
    private const val MAX_AVATAR_BYTES = 1_100_000
    private const val MAX_DISK_AVATARS = 16
    // Capacity and entry sizes are measured in kilobytes
    private val cache = object : LruCache<String, Bitmap>(8192) {
        // Integer division rounds down, so a 256x256 ARGB_8888 bitmap (262144 bytes) counts as
        // 256, and about 32 of them fit in the 8192 capacity.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }
    private val diskLock = Any()

    fun load(context: Context, url: String?, callback: (Bitmap?) -> Unit) {
        if (url.isNullOrBlank()) {
            callback(null)
            return
        }
        // Held under the same lock as the put done on the worker thread.
        val cached = synchronized(cache) { cache.get(url) }
        if (cached != null) {
            callback(cached)
            return
        }
        val appContext = context.applicationContext
        executor.execute {
            val diskFile = cacheFile(appContext, url)
            val fromDisk = readDisk(diskFile)
            // A disk hit skips the network; a download that fails to decode yields null and writes
            // no file.
            val bitmap = fromDisk ?: download(url)?.let { bytes ->
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also {
                    writeDisk(diskFile, bytes)
                    trimDiskCache(diskFile.parentFile)
                }
            }
            if (bitmap != null) {
                synchronized(cache) { cache.put(url, bitmap) }
            }
            mainHandler.post { callback(bitmap) }
        }
    }

    private fun cacheFile(context: Context, url: String): File {
        // The 32-byte digest becomes 64 hex characters, a file name usable for any URL.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(File(context.filesDir, "avatar-cache").apply { mkdirs() }, "$hash.jpg")
    }

    private fun readDisk(file: File): Bitmap? {
        // Empty or oversized files are skipped without being decoded.
        if (!file.isFile || file.length() <= 0L || file.length() > MAX_AVATAR_BYTES) return null
        val bitmap = runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
        // Undecodable files are deleted; a good read refreshes the timestamp so trimDiskCache
        // counts the file among the newest.
        if (bitmap == null) {
            file.delete()
        } else {
            file.setLastModified(System.currentTimeMillis())
        }
        return bitmap
    }

    private fun writeDisk(file: File, bytes: ByteArray) {
        synchronized(diskLock) {
            runCatching {
                // Writing a sibling temp file and then renaming it keeps a partial image off the
                // final name; if the rename fails, the bytes are written directly.
                val temp = File(file.parentFile, "${file.name}.tmp")
                temp.writeBytes(bytes)
                if (!temp.renameTo(file)) {
                    file.writeBytes(bytes)
                    temp.delete()
                }
            }
        }
    }

    private fun trimDiskCache(directory: File?) {
        synchronized(diskLock) {
            val files = directory?.listFiles()?.filter { it.isFile && !it.name.endsWith(".tmp") } ?: return
            // With 20 files, the 16 most recently modified stay and 4 are deleted.
            files.sortedByDescending { it.lastModified() }
                .drop(MAX_DISK_AVATARS)
                .forEach(File::delete)
        }
    }

    private fun download(url: String): ByteArray? {
        val connection = (URL(url).openConnection() as? HttpURLConnection) ?: return null
        return try {
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.useCaches = true
            connection.setRequestProperty("Accept", "image/jpeg")
            connection.setRequestProperty("User-Agent", "Titans-Saper/1.0.8")
            if (connection.responseCode !in 200..299) return null
            val size = connection.contentLength
            // An unknown length reads as -1 and passes; the read below still enforces the cap.
            if (size > MAX_AVATAR_BYTES) return null
            connection.inputStream.use { stream -> stream.readBytes().takeIf { it.size <= MAX_AVATAR_BYTES } }
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }
}
