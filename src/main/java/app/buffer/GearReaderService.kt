/*
 * Owns one background HandlerThread whose Handler runs pollTask, and builds an EffectiveConfig
 * from stored preferences. loadEffectiveConfig picks a profile from the stored speed source and
 * lets each valid stored value override that profile's default. startReader tears down any earlier
 * thread, handler and state before it starts a fresh thread and posts pollTask to it. The shared
 * fields are @Volatile, so a write made on one thread is seen by the others.
 */
package app.buffer

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import app.log.Logger
import app.prefs.PrefsNames
import app.setup.DeviceHelper
import java.util.Locale

internal object GearReaderService {
    private const val LOG_TAG = "CheryVdbGearReader"

    // ─── Core objects ───────────────────────────────────────────────

    @Volatile var appContext: Context? = null
    @Volatile var readerThread: HandlerThread? = null
    @Volatile var readerHandler: Handler? = null
    @Volatile var running = false

    @Volatile var lastValue: Int? = null

    // Task posted on the reader thread
    val pollTask = PollTask(6)

    // ─── Effective Configuration ────────────────────────────────────

    fun loadEffectiveConfig(context: android.content.Context): EffectiveConfig {
        // Read speed source first to get profile defaults
        val speedSource = DeviceHelper.getPrefString(context, "dr_speed_source", "ecarx")

        val p = context.getSharedPreferences(PrefsNames.defaultName(context), android.content.Context.MODE_PRIVATE)
        val snapshot = PrefsSnapshot(
            yawScale = p.getString("dr_yaw_scale", null),
            speedScale = p.getString("dr_speed_scale", null),
            gyroInvert = if (p.contains("dr_gyro_invert")) p.getBoolean("dr_gyro_invert", false) else null,
            yawAxis = p.getString("dr_gyro_axis", null),
            gyroUnits = p.getString("dr_gyro_units", null)
        )

        // Get profile based on speed source
        val profile = CarSourceRegistry.profileFor(speedSource)

        // Apply overrides: if user set custom value, use it; otherwise use profile default
        val effectiveYawAxis = snapshot.yawAxis?.takeIf { it.isNotBlank() }?.let { axis ->
            YawAxis.entries.firstOrNull { it.key == axis.lowercase(Locale.ROOT) } ?: YawAxis.DEFAULT
        } ?: profile.defaultYawAxis

        // Because the snapshot checks contains(), a stored false beats a profile default of true;
        // only a missing key uses the profile's value.
        val effectiveGyroInvert = snapshot.gyroInvert ?: profile.defaultGyroInvert

        // Axis above and units here share one rule: null or blank uses the profile default, but a
        // non-blank value that matches no key (compared lowercased) gets the enum's DEFAULT rather
        // than the profile's, e.g. "xyz" gives Units.DEFAULT.
        val effectiveGyroUnits = snapshot.gyroUnits?.takeIf { it.isNotBlank() }?.let { units ->
            Units.entries.firstOrNull { it.key == units.lowercase(Locale.ROOT) } ?: Units.DEFAULT
        } ?: profile.defaultGyroUnits

        // A scale must parse and be above zero: "1.5" gives 1.5, while "0", "-2" or "abc" fall
        // back to the profile's default.
        val effectiveYawScale = snapshot.yawScale?.toFloatOrNull()?.takeIf { it > 0f } ?: profile.defaultYawScale
        val effectiveSpeedScale = snapshot.speedScale?.toFloatOrNull()?.takeIf { it > 0f } ?: profile.defaultSpeedScale

        // maxGyroIntegrationDtSec has no preference key and always comes from the profile.
        return EffectiveConfig(
            yawAxis = effectiveYawAxis,
            gyroInvert = effectiveGyroInvert,
            gyroUnits = effectiveGyroUnits,
            yawScale = effectiveYawScale,
            speedScale = effectiveSpeedScale,
            maxGyroIntegrationDtSec = profile.maxGyroIntegrationDtSec
        )
    }

    // ─── Helpers ────────────────────────────────────────────────────

    fun Any?.toInt(): Int? = when (this) {
        // Float and Double truncate toward zero (2.9 gives 2, -2.9 gives -2), and Long keeps its
        // low 32 bits; an Array sends its first element back through this same function, so nested
        // arrays unwrap, while empty arrays, strings and other types give null.
        null -> null
        is Int -> this
        is Long -> this.toInt()
        is Short -> this.toInt()
        is Byte -> this.toInt()
        is Float -> this.toInt()
        is Double -> this.toInt()
        is Number -> this.toInt()
        // Массивы: берётся первый элемент
        is IntArray -> this.firstOrNull()
        is FloatArray -> this.firstOrNull()?.toInt()
        is DoubleArray -> this.firstOrNull()?.toInt()
        is Array<*> -> this.firstOrNull()?.toInt()
        else -> null
    }

    // ─── Lifecycle ──────────────────────────────────────────────────

    fun startReader(
        context: android.content.Context
    ) {
        // Stop any previous instance
        running = false
        // Teardown comes first so a repeated call replaces the old reader; the pending pollTask is
        // removed before quitSafely stops the old looper.
        readerHandler?.removeCallbacks(pollTask)
        readerThread?.quitSafely()
        readerThread = null
        readerHandler = null
        appContext = null
        lastValue = null

        appContext = context.applicationContext

        running = true
        lastValue = null

        val thread = HandlerThread("CheryVdbGearReader").also { it.start() }
        readerThread = thread
        // The handler is bound to the new thread's looper, so pollTask runs on the reader thread,
        // starting at once.
        readerHandler =
            Handler(thread.looper).also { h ->
                h.post(pollTask)
            }

        Logger.instance.e("$LOG_TAG: started")
    }

}

// Other names callers use for this reader and its config loader.
internal typealias CheryVdbGearReader = GearReaderService

fun loadEffectiveConfig(context: Context): EffectiveConfig = GearReaderService.loadEffectiveConfig(context)

object DrSettings {
    fun load(context: Context): EffectiveConfig = GearReaderService.loadEffectiveConfig(context)
}
