/*
 * Computes a file's MD5 digest and encodes it as single-line Base64, either standard or URL-safe
 * without padding. Both public methods share one streaming digest helper, and both return null
 * when the file can't be read.
 */
package com.galvaren.printicularsdk.utils

import android.util.Base64
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import timber.log.Timber

class Md5Utils : Md5Generator {

    /**
     * The 16-byte digest becomes 24 characters, ending in "==" padding.
     */
    override fun generateMd5(file: File): String? =
        digest(file)?.let { Base64.encodeToString(it, Base64.NO_WRAP) }

    /**
     * The same 16 bytes give 22 characters here, because the padding is dropped and '+' and '/'
     * are swapped for URL-safe characters.
     */
    override fun generateMd5UrlSafe(file: File): String? =
        digest(file)?.let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }

    /**
     * Streams the file through MD5 in 8 KiB blocks, so large photos are never held in memory.
     */
    private fun digest(file: File): ByteArray? {
        return try {
            val md5 = MessageDigest.getInstance("MD5")
            // use closes the stream even if a read throws.
            file.inputStream().use { input ->
                val buffer = ByteArray(8 * 1024)
                var read = input.read(buffer)
                // read returns -1 at end of stream. Only the bytes actually read go into update,
                // so a short last block adds no stale buffer data. For example, a 20000-byte file
                // is fed in blocks of 8192, 8192 and 3616 bytes.
                while (read != -1) {
                    md5.update(buffer, 0, read)
                    read = input.read(buffer)
                }
            }
            md5.digest()
        } catch (e: IOException) {
            Timber.e(e, "Could not compute the MD5 of ${file.path}")
            null
        }
    }
}
