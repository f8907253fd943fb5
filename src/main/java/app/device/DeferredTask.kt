/*
 * Runs one of two deferred actions chosen by kind, casting subject and argument to the types that
 * kind expects, so a caller passing other types gets a ClassCastException. Kind 0 records a named
 * entry's permission flag in the DiagnosticsManager store, persists it, and also clears the stored
 * consent when permission is revoked. Kind 1 writes a car source profile's dead-reckoning defaults
 * to preferences, restarts HeadingTracker with reloaded settings and refreshes the settings
 * screen. Any other kind does nothing and returns Unit.
 */
package app.device

import app.buffer.CarSourceProfile
import app.buffer.DrSettings
import app.buffer.HeadingTracker
import app.settings.SettingsFragment
import app.setup.DeviceHelper
import androidx.preference.PreferenceManager
import app.debuglog.Utils
import kotlin.jvm.functions.Function0

public class DeferredTask(
    public val kind: Int,
    public val subject: Any?,
    public val argument: Any?,
) : Function0<Any?> {

    /**
     * Kind 0 yields a Boolean telling whether consent was revoked; every other kind yields Unit.
     */
    override fun invoke(): Any =
        when (kind) {
            0 -> {
                val name = subject as String
                val allowed = argument as Boolean?
                var consentRevoked = false
                val store = DiagnosticsManager.store
                // With no store, nothing is recorded and the result stays false.
                if (store != null) {
                    val persist = store.persist
                    // A blank name is skipped, so nothing is registered or persisted for it.
                    if (!name.isBlank()) {
                        store.register(name)
                        store.allowed[name] = allowed
                        // The stored key is built by ConsentStore.prefKey from the name plus the
                        // field suffix, here "allowed".
                        persist.invoke(ConsentStore.prefKey(name, "allowed"), allowed)
                        // Revoking permission also withdraws the stored consent
                        if (allowed == false) {
                            store.consent[name] = false
                            persist.invoke(ConsentStore.prefKey(name, "consent"), false)
                            consentRevoked = true
                        }
                    }
                }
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
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                editor.putString("dr_gyro_axis", p.defaultYawAxis.key)
                editor.putString("dr_gyro_units", p.defaultGyroUnits.key)
                editor.apply()
                // Marks the newly chosen source as not yet validated.
                DeviceHelper.setPrefBoolean(f.requireContext(), "car_source_pending_validation", true)
                // The tracker is reset, its scales and inversion are reassigned, and only then
                // restarted. If appContext is null, these three values are not reassigned.
                HeadingTracker.reset()
                HeadingTracker.appContext?.let { HeadingTracker.yawScale = DrSettings.load(it).yawScale }
                HeadingTracker.appContext?.let { HeadingTracker.speedScale = DrSettings.load(it).speedScale }
                HeadingTracker.appContext?.let { HeadingTracker.inverted = DrSettings.load(it).gyroInvert }
                HeadingTracker.restart()
                // The summaries are refreshed only after all preferences are written, so they show
                // the new values.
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
