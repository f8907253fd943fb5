/*
 * Streams one firmware version from ApiProvider.api into a part file beside the target. While the
 * bytes arrive, it sends DownloadingState events through FirmwareUpdater.dispatchEvent on the
 * FIRMWARE source. After the stream is fully written and both streams are closed, it replaces the
 * target with the finished file.
 */
package app.tracking

import app.network.ApiProvider
import app.strings.StringDecoder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.io.use

/**
 * Downloads the firmware of the given version into a temporary file next to the target,
 * reports progress in steps of at least 5 percent, then moves it onto the target.
 */
class FirmwareDownloader(
    private val target: File,
    private val version: String
) {
    suspend operator fun invoke() {
        val resp = ApiProvider.api.getFirmware(version)
        // A non-success response aborts with an IOException whose message ends with the status
        // code, before any part file is created.
        if (!resp.isSuccessful) throw IOException(StringDecoder.decode(-8854449705560062915L) + resp.code())
        val body = resp.body() ?: throw IOException(StringDecoder.decode(-8854449782869474243L))
        val total = body.contentLength()
        var lastPct = -1

        val part = File(target.parentFile, "${target.name}${StringDecoder.decode(-8854449873063787459L)}")
        body.byteStream().use { ins ->
            FileOutputStream(part).use { out ->
                val buf = ByteArray(8192)
                var dl = 0L
                while (true) {
                    val c = ins.read(buf)
                    if (c < 0) break
                    out.write(buf, 0, c)
                    dl += c
                    // A total of zero or less skips progress reporting, which also keeps the
                    // division below from dividing by zero.
                    if (total > 0) {
                        val pct = (dl * 100 / total).toInt()
                        // lastPct starts at -1, so the first event fires at 4 percent or more;
                        // after an event at 15, the next one needs at least 20.
                        if (pct >= lastPct + 5) {
                            lastPct = pct
                            FirmwareUpdater.dispatchEvent(EventSource.FIRMWARE, DownloadingState(pct))
                        }
                    }
                }
            }
        }
        // Any old target is removed first, so the rename below moves the part onto a free name.
        if (target.exists()) target.delete()
        // When renaming fails, the part is copied over the target and then deleted.
        if (!part.renameTo(target)) {
            part.copyTo(target, overwrite = true)
            part.delete()
        }
    }
}
