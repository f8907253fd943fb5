/*
 * Applies each event from the settings view model to the settings fragment's fields and views.
 * BtStateChanged picks a status text and button state, then refreshes the info card. Other events
 * update the config display, address, serial or recorded error. Null and SyncStateChanged events
 * are ignored; any other type throws.
 */
package app.settings

import app.device.model.BtStateChanged
import app.device.model.CacheCleared
import app.device.model.CacheEvent
import app.device.model.DeviceConfigChanged
import app.device.model.LabelEvent
import app.device.model.MessageEvent
import app.device.model.SyncStateChanged
import app.device.model.TextFlagEvent
import app.strings.StringDecoder as StringTable
import kotlinx.coroutines.flow.FlowCollector

internal class StateEventCollector(private val owner: SettingsFragment) : FlowCollector<CacheEvent?> {
    override suspend fun emit(value: CacheEvent?) {
        if (value is BtStateChanged) {
            val state = value.btState
            // The branch depends on enum order, so reordering the constants changes behaviour; an
            // ordinal above 3 throws.
            when (state.ordinal) {
                0 -> {
                    owner.lastError = null
                    owner.autoStartFlag = null
                    owner.checked = false
                    owner.showStatus(StringTable.get(-8855183432003107779L), true)
                    // updateWarning failures are swallowed so the info card update still runs.
                    try {
                        owner.updateWarning()
                    } catch (t: Throwable) {
                    }
                }

                1 -> {
                    owner.checked = true
                    owner.setButtonsEnabled2(true)
                    owner.showStatus(StringTable.get(-8855183603801799619L), true)
                    try {
                        owner.updateWarning()
                    } catch (t: Throwable) {
                    }
                }

                2 -> {
                    owner.checked = true
                    owner.setButtonsEnabled2(true)
                    owner.showStatus(StringTable.get(-8855183689701145539L), true)
                    try {
                        owner.updateWarning()
                    } catch (t: Throwable) {
                    }
                }

                // Clears the state as ordinal 0 does, but also disables the buttons and skips
                // updateWarning.
                3 -> {
                    owner.lastError = null
                    owner.autoStartFlag = null
                    owner.checked = false
                    owner.setButtonsEnabled2(false)
                    owner.showStatus(StringTable.get(-8855183517902453699L), false)
                }

                else -> throw NoWhenBranchMatchedException()
            }

            // Runs after each of the four states, so the card shows the fields just set.
            owner.updateInfoCard()
        } else if (value is DeviceConfigChanged) {
            owner.showInfo(value.config)

        } else if (value is TextFlagEvent) {
            val text = value.text
            val trimmedText = text?.trim()?.toString()
            val b = owner.deviceInfo
            val serialNumber = b?.serialNumber?.trim()?.toString()
            // Recorded only when both trimmed values are non-blank and equal, e.g. " AB12 "
            // matches serial "AB12"; nothing is recorded while deviceInfo is null.
            if (trimmedText != null && !trimmedText.isBlank() && serialNumber != null && !serialNumber.isBlank() && trimmedText == serialNumber) {
                owner.lastError = trimmedText
                owner.autoStartFlag = value.flag
                owner.updateInfoCard()
            }
        } else if (
            value is SyncStateChanged
        ) Unit
        else if (value is MessageEvent) {
            val text2 = value.text
            owner.address = text2
            owner.setRowValue(StringTable.get(-8855183354693696451L), text2)
        } else if (value is CacheCleared) {
            // Drops the recorded error and flag and disables the buttons, but leaves checked and
            // the info card unchanged.
            owner.lastError = null
            owner.autoStartFlag = null

            owner.setButtonsEnabled2(false)
        } else if (value is LabelEvent) {
            val text3 = value.text
            owner.deviceSerial = text3
            // The serial is always stored, but the row changes only for non-empty text.
            if (text3.length > 0) owner.updateRow(StringTable.get(-8855188379805432771L), text3)
        } else if (value != null) throw NoWhenBranchMatchedException()

    }
}
