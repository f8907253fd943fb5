/*
 * A Runnable whose kind chooses one posted task. Kind 0 marks a firmware preference busy and sends
 * a service event. Kinds 1 and 9 restyle every tab of a TabLayout, through the settings fragment
 * or the main activity. Kind 2 clears a view model's pending key. Any other kind shows a
 * confirmation dialog. Each branch casts first and second to the types it expects, so values of
 * the wrong types make run() throw ClassCastException.
 */
package app.settings

import app.hints.DialogFactory
import app.log.Logger
import app.service.ServiceEvent
import app.strings.StringDecoder
import com.google.android.material.tabs.TabLayout
import org.velneno.hwgps.MainActivity
import org.velneno.hwgps.fragments.button.CustomButtonPreference

// Runnable for several posted tasks; [kind] picks the task, [first] and [second] are its captured values.
class ProbeCoroutine(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val preference = first as CustomButtonPreference
                val fragment = second as FirmwareSettingsFragment
                // The busy flag and status are shown before the new settings are stored and the
                // event is sent. The stored DeviceSettings has the same shape
                // PreferenceUpdater.update builds.
                preference.setBusy(true)
                preference.showStatus(StringDecoder.decode(-8855045842725780419L), StringDecoder.decode(-8855045932920093635L))
                fragment.selectedFirmware = DeviceSettings(
                    preference.firmwareName ?: StringDecoder.decode(-8855049085426088899L),
                    preference.firmwareAction().toString(), preference.nextFirmware, false, fragment.autoUpdate
                )
                fragment.firmwareViewModel().dispatch(ServiceEvent(0))
            }
            1 -> {
                val layout = first as TabLayout
                val fragment = second as SettingsFragment
                val tabCount = layout.tabCount
                // Only the tab at selectedTabPosition gets true. With three tabs and position 1,
                // tabs 0 and 2 are styled unselected and tab 1 selected.
                for (i in 0 until tabCount) {
                    fragment.styleTab(layout.getTabAt(i), i == layout.selectedTabPosition)
                }
            }
            2 -> {
                val fragment = first as SettingsFragment
                val key = second as String
                // Clears the pending key only if it is still this one
                val pendingKey = fragment.settingsViewModel().pendingKey
                if (pendingKey.value == key) {
                    pendingKey.value = null
                }
            }
            9 -> {
                val layout = first as TabLayout
                val activity = second as MainActivity
                val tabCount = layout.tabCount
                for (i in 0 until tabCount) {
                    activity.styleTab(layout.getTabAt(i), i == layout.selectedTabPosition)
                }
            }
            else -> {
                val activity = first as MainActivity
                val text = second as String
                // Any failure while building or showing the dialog is reported instead of thrown.
                try {
                    // Title, message and button labels are decoded strings. Only the positive
                    // button gets a listener, which carries the text and the activity. The
                    // negative button passes null.
                    val builder = DialogFactory.createTitleView(activity, StringDecoder.decode(-8854929985982970819L))
                    val message = StringDecoder.decode(-8854930037522578371L)
                    builder.setMessage(message)
                    builder.setNegativeButton(StringDecoder.decode(-8854930419774667715L), null)
                    builder.setPositiveButton(StringDecoder.decode(-8854930436954536899L), DialogClickListener2(text, activity, 7, false))
                    DialogFactory.showBuilder(builder)
                } catch (e: Throwable) {
                    Logger.error(e, StringDecoder.decode(-8854930449839438787L))
                }
            }
        }
    }
}
