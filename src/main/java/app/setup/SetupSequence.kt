/*
 * Runs the action for one setup row according to its item type: a permission request, an intent
 * launch, an auto-start check or an error dialog when a step is already done. Every path,
 * including a thrown error, ends in the finally block, which clears pendingRefresh and refreshes
 * the rows.
 */
package app.setup

import app.log.Logger
import org.velneno.hwgps.SetupActivity
import app.strings.StringDecoder

suspend fun SetupActivity.runSetupSequence(row: SetupRow) {
    try {
        when (row.item.id) {
            SetupItemType.MODE -> {
                SetupActivity.refreshRowsAndContinue(this)
            }
            SetupItemType.LOCATION -> {
                // LOCATION shows the dialog only when done and without a note, so a done row
                // carrying a note requests permissions again.
                if (row.done && row.note == null) {
                    showErrorDialog(StringDecoder.decode(-8854676557142703043L))
                } else {
                    launcher.checkPermissions(SetupHelper.locationPermissions)
                }
            }
            SetupItemType.BLUETOOTH -> {
                // Unlike LOCATION, a done BLUETOOTH row shows the dialog whatever its note holds.
                if (row.done) {
                    showErrorDialog(StringDecoder.decode(-8854676767596100547L))
                } else {
                    launcher.checkPermissions(SetupHelper.bluetoothPermissions())
                }
            }
            SetupItemType.MOCK -> {
                launchIntentAndAwait(StringDecoder.decode(-8854676978049498051L), false)
            }
            SetupItemType.OVERLAY -> {
                launchIntentAndAwait(StringDecoder.decode(-8854677192797862851L), true)
            }
            SetupItemType.INSTALL -> {
                launchIntentAndAwait(StringDecoder.decode(-8854677407546227651L), true)
            }
            SetupItemType.USB_AUTOCLICK -> {
                if (DeviceHelper.ensureAutoStartEnabled(this, StringDecoder.decode(-8854677596524788675L), false)) {
                    showErrorDialog(StringDecoder.decode(-8854677622294592451L))
                } else {
                    launchIntentAndAwait(StringDecoder.decode(-8854677781208382403L), false)
                }
            }
        }
    } catch (e: Throwable) {
        // Any failure is logged with the item type and not rethrown.
        Logger.error(e, StringDecoder.decode(-8854677953007074243L), row.item.id)
    } finally {
        // Runs after success or error alike, so every attempt ends with a row refresh.
        pendingRefresh = false
        refreshRows(true)
    }
}
