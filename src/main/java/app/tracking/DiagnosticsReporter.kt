/*
 * Reads stored preferences to report whether a key is missing, flagged invalid or otherwise
 * usable, and publishes a one-off diagnostic report through LiveData. checkStatus and clearState
 * go through DeviceHelper with keys from BooleanToString or StringDecoder. flushReport acts only
 * while running is true: it posts a report with the time, a network label and the pending entry
 * count, then ends the run by cancelling reportJob, posting null to eventLiveData and emptying
 * pendingEntries.
 */
package app.tracking

import android.content.Context
import app.log.Logger
import app.setup.BooleanToString
import app.setup.DeviceHelper
import app.strings.StringDecoder
import androidx.lifecycle.MutableLiveData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

object DiagnosticsReporter {

    // results unused
    init {
        StringDecoder.decode(-8854485061730843587L)
        StringDecoder.decode(-8854485143335222211L)
        StringDecoder.decode(-8854485233529535427L)
        StringDecoder.decode(-8854485349493652419L)
        StringDecoder.decode(-8854485461162802115L)
        StringDecoder.decode(-8854485594306788291L)
        CoroutineScope(Dispatchers.IO)
    }

    private val reportData: MutableLiveData<String?> = MutableLiveData()
    /**
     * Same instance as reportData, so observers of this field receive what flushReport posts.
     */
    val reportLiveData: MutableLiveData<String?> = reportData
    val statusLiveData: MutableLiveData<YandexKeyStatus> = MutableLiveData()

    // result unused
    init {
        StringDecoder.decode(-8854485753220578243L)
    }

    private val pendingReports: ArrayList<String> = ArrayList()
    /**
     * Guarded by locking on the list itself in flushReport.
     */
    private val pendingEntries: ArrayList<String> = ArrayList()
    val eventLiveData: MutableLiveData<Boolean?> = MutableLiveData()

    private var reportJob: Job? = null
    private var running: Boolean = false

    fun checkStatus(context: Context): YandexKeyStatus {
        val error: Boolean = DeviceHelper.getPrefBoolean(
            context,
            BooleanToString.buildKey(
                -8854475801781353411L,
                context,
                -8854475836141091779L,
            ),
            false,
        )
        val key: String? = DeviceHelper.getPrefString(
            context,
            StringDecoder.decode(-8854886662647856067L),
            null,
        )
        // Missing is checked before the error flag. With a blank stored key and a blank decoded
        // value the result is MISSING even if the flag is true. A non-blank value in either place
        // lets the flag decide.
        if (key.isNullOrBlank() && StringDecoder.decode(-8854886761432103875L).isBlank()) {
            return YandexKeyStatus.MISSING
        }
        if (error) {
            return YandexKeyStatus.INVALID
        }
        return YandexKeyStatus.VALID_OR_UNKNOWN
    }

    fun clearState(context: Context) {
        DeviceHelper.putPrefBoolean(
            context,
            BooleanToString.buildKey(
                -8854475969285077955L,
                context,
                -8854476003644816323L,
            ),
            false,
        )
        DeviceHelper.putPrefString(
            context,
            StringDecoder.decode(-8854476136788802499L),
            StringDecoder.decode(-8854476295702592451L),
        )
    }

    fun flushReport() {
        if (!running) {
            return
        }
        Logger.instance.e(StringDecoder.decode(-8854480732403809219L))
        // The count is snapshotted under the lock and placed in the report text between two
        // decoded strings.
        val count: Int = synchronized(pendingEntries) { pendingEntries.size }
        val network: String = StringDecoder.decode(-8854480942857206723L)
        // Locale.US keeps number formatting fixed, while the date pattern is formatted with the
        // device locale.
        val report: String = String.format(
            Locale.US,
            StringDecoder.decode(-8854479211985386435L),
            SimpleDateFormat(
                StringDecoder.decode(-8854479173330680771L),
                Locale.getDefault(),
            ).format(Date()),
            network,
            StringBuilder()
                .append(StringDecoder.decode(-8854480977216945091L))
                .append(count)
                .append(StringDecoder.decode(-8854481058821323715L))
                .toString(),
        )

        reportData.postValue(report)

        // running is cleared first, so a later call returns at the early check and posts no second
        // report.
        running = false
        reportJob?.cancel(null)
        reportJob = null
        eventLiveData.postValue(null)
        synchronized(pendingEntries) {
            pendingEntries.clear()
        }
    }

}
