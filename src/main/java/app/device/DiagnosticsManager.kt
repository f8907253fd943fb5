/*
 * Keeps one process-wide device serial and consent store, and mirrors per-serial diagnostics flags
 * into global preference keys. init must run first: it builds the consent store, restores the last
 * saved serial, migrates the old global flags and recomputes them. Each flag lives in two places:
 * the user's choice under keyFor(serial, flag), and the effective value under the bare flag key,
 * which is forced false while the serial lacks consent. State changes happen under lock, and
 * afterwards bumpSequence posts a rising counter to stats so LiveData observers hear about them.
 * reset turns off the tracker's secondary logging and removes that log file.
 */
package app.device

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.buffer.LogFormatter
import app.device.model.CacheCleared
import app.setup.DeviceHelper
import app.tracking.LocationTracker
import app.tracking.SpoofDetector
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Tracks the current device serial and its diagnostics flags, which stay off without consent. */
object DiagnosticsManager {

    /**
     * Null until init runs. Being non-null is what makes any later init call return early.
     */
    @Volatile
    private var appContext: Context? = null

    @Volatile
    var serialNumber: String? = null

    @Volatile
    var consentStore: ConsentStore? = null

    /**
     * Each entry is used both as a global preference key and as the field part of keyFor.
     * syncFlags and migrateFlags walk every entry.
     */
    val flagKeys = listOf(
        "trust_log_enabled",
        "dr_allow_test_mode",
        "dr_test_mock_dr",
        "dr_morning_monitor"
    )

    val queue = LocationFix(LogFormatter(9))
    val operationQueue: LocationFix get() = queue

    /** The consent store under the name DeferredTask uses. */
    val store: ConsentStore? get() = consentStore

    /** The owner of the logs written now (ProviderFactory(1), LogFileManager's currentOwner). */
    val state: String? get() = serialNumber

    /**
     * Guards init, consent recording, setFlag and the serial switch. DialogClickHandler takes the
     * same monitor when it records consent.
     */
    val lock = Any()
    /**
     * The value is only the counter from sequence. It signals that something changed and carries
     * no other meaning.
     */
    val stats = MutableLiveData<Long>()
    private val sequence = AtomicLong()

    /**
     * Returns true only when the store exists, serial is non-null, the store has the key and
     * values[serial] is true. A missing value counts as false. ensureEntry is called before the
     * check.
     */
    fun isConsented(serial: String?): Boolean {
        val store = consentStore
        if (store != null && serial != null) {
            store.ensureEntry(serial)
            return store.hasKey(serial) && (store.values[serial] ?: false)
        }
        return false
    }

    val isCurrentSerialConsented: Boolean
        get() = isConsented(serialNumber)

    /**
     * Only the first call does anything, so a context passed to a later call is ignored. A blank
     * saved serial is treated as no serial.
     */
    fun init(ctx: Context) {
        synchronized(lock) {
            if (appContext != null) return
            appContext = ctx.applicationContext
            val store = ConsentStore().also { cs ->
                cs.reader = ToolkitServiceConnection(ctx, 0)
                cs.writer = CallbackAdapter(ctx, 0)
                cs.cache = ConcurrentHashMap()
                cs.values = ConcurrentHashMap()
            }
            consentStore = store
            serialNumber = DeviceHelper.getPrefString(
                ctx, "serial_number_last", null
            )?.takeIf { it.isNotBlank() }
            DiagLogs.instance.initialize(ctx)
            // Migration needs a known serial. When no serial is saved yet, setSerial migrates on
            // the first switch instead.
            serialNumber?.let { migrateFlags(ctx, it) }
            syncFlags()
        }
    }

    fun initialize(ctx: Context) = init(ctx)

    /** Stores the consent given in DiagnosticsControl's dialog, as DialogClickHandler kind 0 does. */
    fun recordConsent(serial: String) {
        synchronized(lock) {
            val store = consentStore
            // Ignores consent for a serial that is no longer current or that the store has no key
            // for. bumpSequence still runs afterwards, outside the lock, even when nothing was
            // stored.
            if (serial != serialNumber || store == null || !store.hasKey(serial)) return@synchronized
            store.values[serial] = true
            store.writer(ConsentStore.consentKey(serial, "consent"), true)
        }
        bumpSequence()
    }

    /**
     * For example, keyFor("ABC", "dr_morning_monitor") gives "diagnostics.ABC.dr_morning_monitor".
     */
    fun keyFor(serial: String, field: String) = "diagnostics.$serial.$field"

    /** Copies the global flags into the per-serial keys once per serial. */
    private fun migrateFlags(context: Context, serial: String) {
        if (DeviceHelper.getPrefBoolean(context, keyFor(serial, "migrated"), false)) return
        val old = flagKeys.filter {
            DeviceHelper.getPrefBoolean(context, it, false)
        }
        // Every flag is written, including false ones, so all per-serial keys exist after
        // migration. The marker is written last.
        flagKeys.forEach {
            DeviceHelper.putPrefBoolean(
                context, keyFor(serial, it), old.contains(it)
            )
        }
        DeviceHelper.putPrefBoolean(context, keyFor(serial, "migrated"), true)
    }

    fun bumpSequence() {
        // postValue delivers on the main thread, and several quick posts can merge, so observers
        // may see only the latest count.
        stats.postValue(sequence.incrementAndGet())
    }

    /**
     * Each global flag becomes consent AND the per-serial choice. For example, a per-serial true
     * on an unconsented serial is written as false. Does nothing before init or without a serial.
     * The shown callers hold lock.
     */
    fun syncFlags() {
        val ctx = appContext
        if (ctx != null && serialNumber != null) {
            flagKeys.forEach { key ->
                val value = isConsented(serialNumber) &&
                    serialNumber.let { serial ->
                        serial != null && DeviceHelper.getPrefBoolean(
                            ctx, keyFor(serial, key), false
                        )
                    }
                DeviceHelper.putPrefBoolean(ctx, key, value)
            }
        }
    }

    fun setFlag(field: String, value: Boolean) {
        synchronized(lock) {
            val ctx = appContext ?: return
            val serial = serialNumber ?: return
            // The per-serial choice is also written as false when there is no consent, so granting
            // consent later does not bring back a true that was set before it.
            val enabled = value && isConsented(serial)
            DeviceHelper.putPrefBoolean(ctx, keyFor(serial, field), enabled)
            DeviceHelper.putPrefBoolean(ctx, field, enabled)
            bumpSequence()
        }
    }

    fun reset() {
        SpoofDetector.setLogging(false, false)
        val tracker = LocationTracker.instance
        // Uses the tracker's monitor, the same one DrStartAction holds while it opens a manual
        // log, so closing and opening do not interleave. A failed close is ignored so the file
        // reference and the file itself are still cleared.
        synchronized(tracker) {
            tracker.stop()
            LocationTracker.logEnabled = false
            bumpSequence()
            LocationTracker.logWriter2?.let { writer ->
                try {
                    writer.close()
                } catch (_: Exception) {
                }
            }
            LocationTracker.logWriter2 = null
            DiagLogs.instance.removeFile(LocationTracker.logFile2)
            LocationTracker.logFile2 = null
        }
    }

    /** Switches to a new device serial; blank or unchanged serials are ignored. */
    @Synchronized
    fun setSerial(serial: String?) {
        // A null or blank serial returns before any lock is taken. The whole method also holds the
        // object's monitor, so two switches never overlap.
        val incomingSerial = serial?.takeUnless { it.isBlank() } ?: return
        synchronized(lock) {
            if (incomingSerial == serialNumber) return

            // Migration runs only when there was no serial before. A later switch to a new serial
            // starts with per-serial keys that read false.
            val firstSetup = serialNumber == null
            serialNumber = incomingSerial

            appContext?.let { ctx ->
                DeviceHelper.putPrefString(
                    ctx, "serial_number_last", incomingSerial
                )
                if (firstSetup) {
                    migrateFlags(ctx, incomingSerial)
                }
            }
        }

        // Runs after lock is released: notify, stop the old serial's logging, recompute the flags
        // for the new serial, then refresh the spoof detector and bump.
        DiagnosticsControl.onStateChanged(CacheCleared)
        this.reset()
        synchronized(lock) {
            this.syncFlags()
        }
        SpoofDetector.refreshEnabled()
        this.bumpSequence()
    }
}
