/*
 * Streams a firmware image fetched through the API into a target file and reports download
 * progress as a percentage through a callback. The response is checked first. Any old target file
 * is removed. The body is then copied in 8 KB chunks, with progress reported along the way and a
 * final report taken from the file's size on disk.
 */
package app.settings

import android.os.SystemClock
import app.network.ApiProvider
import app.status.StatusUtils
import app.strings.StringDecoder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

suspend fun firmwareDownload(firmware: String, target: File, onProgress: (Int?) -> Unit) {
        val response = ApiProvider.api.getFirmware(firmware)
        if (!response.isSuccessful) {
            // A non-success HTTP response stops here before any file is touched, with the status
            // code appended to the exception message.
            throw IOException(StringDecoder.decode(-8854954879613418435L) + response.code())
        }
        val body = response.body() ?: throw IOException(StringDecoder.decode(-8854954956922829763L))
        // Any existing file is removed first, so a shorter new image never leaves trailing bytes
        // from an older one.
        if (target.exists()) target.delete()
        val totalBytes = body.contentLength()
        var lastReported: Int? = null
        var lastProgressTime = SystemClock.elapsedRealtime()
        body.byteStream().use { input ->
            FileOutputStream(target).use { output ->
                val buffer = ByteArray(8192)
                var downloaded = 0L
                var read: Int
                // The loop runs until read returns a negative value at end of stream, and only the
                // bytes actually read are written and counted.
                while (input.read(buffer).also { read = it } >= 0) {
                    output.write(buffer, 0, read)
                    downloaded += read
                    val percent = StatusUtils.percentOf(downloaded, totalBytes)
                    val now = SystemClock.elapsedRealtime()
                    // Report on every percent change, otherwise at most every 200 ms
                    if (percent != lastReported || now - lastProgressTime >= 200) {
                        onProgress(percent)
                        lastReported = percent
                        lastProgressTime = now
                    }
                }
            }
        }
        // The final figure uses the bytes on disk rather than the running counter, and is sent
        // only if it differs from the last value reported, so the caller gets no duplicate
        // callback.
        val finalPercent = StatusUtils.percentOf(target.length(), totalBytes)
        if (finalPercent != lastReported) onProgress(finalPercent)
    }
