// Branch of app/device/DeferredTask.invoke (kinds 2 and up), kept as text: a copy of kotlinx-serialization's
// JsonNamesMap builder (buildDeserializationNamesMap: p2.e_2 = SerialDescriptor, s2.c_2 = Json, s2.s_2 = JsonNames,
// t2.j_2 naming-strategy and d_2 = JsonDecodingException internals); no caller in the project reaches it.
            else -> {
                val d = subject as e_2
                val codec = argument as c_2
                // Maps each alternate name to the index of the element that declares it.
                val builder = LinkedHashMap<String, Int>()
                val configuration = codec.a
                j_2.i(d, codec)
                val n = d.c()
                for (i in 0 until n) {
                    val annotations = d.g(i)
                    val value = ArrayList<Any>()
                    for (v in annotations) {
                        if (v is s_2) value.add(v)
                    }
                    // Elements with no s_2 annotation, or with more than one, contribute no names.
                    val nameAnn = value.singleOrNull() as s_2?
                    val alternateNames = nameAnn?.names
                    if (alternateNames == null) continue
                    for (name in alternateNames) {
                        val what =
                            if (d.getKind() == h_2.q) "enum value"
                            else "property"
                        // Any repeat throws, including a name listed twice on the same element,
                        // since it was already stored on the first pass.
                        if (builder.containsKey(name)) {
                            val originalName = d.d(builder.getValue(name))
                            throw d_2(
                                "The suggested name '$name' for $what ${d.d(i)} is already one of the names for $what " +
                                        "$originalName in $d"
                            )
                        }
                        builder[name] = i
                    }
                }
                // Returns the shared empty map when no names were collected.
                if (builder.isEmpty()) emptyMap<String, Int>() else builder
            }

// ---- the built part of this class (moved here while it does not compile yet) ----
package app.device

import app.buffer.CarSourceProfile
import app.buffer.DrSettings
import app.buffer.HeadingTracker
import app.settings.SettingsFragment
import app.setup.DeviceHelper
import androidx.preference.PreferenceManager
import app.debuglog.Utils
import kotlin.jvm.functions.Function0

/**
 * Callback whose behaviour is picked by kind; subject and argument are cast to the types that kind
 * expects, so a mismatch throws ClassCastException.
 */
public class DeferredTask(
    public val kind: Int,
    public val subject: Any?,
    public val argument: Any?,
) : Function0<Any?> {

    override fun invoke(): Any =
        when (kind) {
            0 -> {
                val name = subject as String
                // A null permission is stored and persisted as null and does not withdraw consent;
                // only an explicit false does.
                val allowed = argument as Boolean?
                var consentRevoked = false
                val store = DiagnosticsManager.store
                if (store != null) {
                    val persist = store.persist
                    // Blank names are ignored, and the task then returns false.
                    if (!name.isBlank()) {
                        store.register(name)
                        store.allowed[name] = allowed
                        persist.invoke(ConsentStore.prefKey(name, "allowed"), allowed)
                        // Revoking permission also withdraws the stored consent
                        if (allowed == false) {
                            store.consent[name] = false
                            persist.invoke(ConsentStore.prefKey(name, "consent"), false)
                            consentRevoked = true
                        }
                    }
                }
                // True only when a store exists, the name is not blank and permission was set to
                // false.
                consentRevoked
            }
            1 -> {
                val f = subject as SettingsFragment
                val p = argument as CarSourceProfile
                val context = f.requireContext()
                DeviceHelper.setPrefString(context, "dr_speed_source", p.sourceKey)
                DeviceHelper.setPrefString(context, "dr_yaw_scale", p.defaultYawScale.toString())
                DeviceHelper.setPrefString(context, "dr_speed_scale", p.defaultSpeedScale.toString())
                DeviceHelper.setPrefBoolean(context, "dr_gyro_invert", p.defaultGyroInvert)
                // Axis and units go through one editor; apply() writes them to disk
                // asynchronously.
                val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                editor.putString("dr_gyro_axis", p.defaultYawAxis.key)
                editor.putString("dr_gyro_units", p.defaultGyroUnits.key)
                editor.apply()
                DeviceHelper.setPrefBoolean(f.requireContext(), "car_source_pending_validation", true)
                // The tracker is reset before its scales and inversion are reloaded from
                // DrSettings, then restarted; with no appContext the previous values stay.
                HeadingTracker.reset()
                HeadingTracker.appContext?.let { HeadingTracker.yawScale = DrSettings.load(it).yawScale }
                HeadingTracker.appContext?.let { HeadingTracker.speedScale = DrSettings.load(it).speedScale }
                HeadingTracker.appContext?.let { HeadingTracker.inverted = DrSettings.load(it).gyroInvert }
                HeadingTracker.restart()
                f.updateCarSourceSummary()
                f.updateDrSummaries()
                f.refreshStatus()
                Utils.showToast(-8855153169663540163L, f.requireContext(), 1)
                Unit
            }
            // Kinds 2 and up (kotlinx-serialization's JsonNames map builder) are in pending/.
            else -> Unit
        }
}
