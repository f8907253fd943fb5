/*
 * Handles clicks for SettingsFragment dialogs, routing on an action code fixed at construction;
 * the dialog and button index passed in are ignored. Code 0 writes a fixed group of log settings
 * and rows, then toasts. Codes 1, 4 and 5 pass a new Intent to the fragment's S, and code 2 shows
 * a page. Code 3 opens a confirmation dialog whose second button reuses this class with code 6.
 * Code 6 refreshes settings conditionally, code 7 starts a manual firmware update on the tester
 * channel, and any other code falls through to handleDefaultAction.
 */
package app.settings

import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import app.setup.BuildChannel
import app.setup.DeviceHelper
import app.debuglog.Utils
import app.hints.DialogFactory
import app.strings.StringDecoder
import app.tracking.FirmwareUpdater
import app.tracking.ShowTask
import app.tracking.UpdateSource
import kotlinx.coroutines.launch

class DialogClickListener(
    private val fragment: SettingsFragment,
    private val action: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        when (action) {
            0 -> {
                // The writes run in sequence. If any of them throws, the exception text is shown
                // in a toast and the branch returns, skipping updateWarning. Writes that already
                // succeeded are not undone.
                try {
                    val logLabelKey = StringDecoder.a(-8854648446581750723L)
                    val logLabelValue = StringDecoder.a(-8854648506711292867L)
                    fragment.putLogSetting(logLabelKey, logLabelValue)
                    val logPreviewKey = StringDecoder.a(-8854648523891162051L)
                    val logPreviewValue = StringDecoder.a(-8854648584020704195L)
                    fragment.putLogSetting(logPreviewKey, logPreviewValue)
                    val logDownloadKey = StringDecoder.a(-8854648605495540675L)
                    val logDownloadValue = StringDecoder.a(-8854648665625082819L)
                    fragment.putLogSetting(logDownloadKey, logDownloadValue)
                    val context = fragment.N()
                    val logFilenameKey = StringDecoder.a(-8854648768704297923L)
                    val logFilenameValue = StringDecoder.a(-8854648854603643843L)
                    // The filename and compression settings go straight to DeviceHelper
                    // preferences rather than through putLogSetting.
                    DeviceHelper.putPrefString(context, logFilenameKey, logFilenameValue)
                    val context2 = fragment.N()
                    val logCompressKey = StringDecoder.a(-8854648953387891651L)
                    val logCompressValue = true
                    DeviceHelper.putPrefBoolean(context2, logCompressKey, logCompressValue)
                    val fireCrashKey = StringDecoder.a(-8854649022107368387L)
                    val fireCrashValue = StringDecoder.a(-8854649112301681603L)
                    // Four rows are updated with fixed key/value pairs, then one switch is forced
                    // on.
                    fragment.updateRow(fireCrashKey, fireCrashValue)
                    val anrCrashKey = StringDecoder.a(-8854649129481550787L)
                    val anrCrashValue = StringDecoder.a(-8854649219675864003L)
                    fragment.updateRow(anrCrashKey, anrCrashValue)
                    val nativeCrashKey = StringDecoder.a(-8854649241150700483L)
                    val nativeCrashValue = StringDecoder.a(-8854649339934948291L)
                    fragment.updateRow(nativeCrashKey, nativeCrashValue)
                    val diagnosticsKey = StringDecoder.a(-8854649357114817475L)
                    val diagnosticsValue = StringDecoder.a(-8854649443014163395L)
                    fragment.updateRow(diagnosticsKey, diagnosticsValue)
                    val logKey = StringDecoder.a(-8854649455899065283L)
                    val updateValue = true
                    fragment.setSwitchChecked(logKey, updateValue)
                    val context3 = fragment.N()
                    val logEnabledMsg = StringDecoder.a(-8854649524618542019L)
                    Toast.makeText(context3, logEnabledMsg, Toast.LENGTH_LONG).show()
                } catch (ex: Exception) {
                    val context4 = fragment.N()
                    val errorPrefix = StringDecoder.a(-8854649679237364675L)
                    val errorMsg = StringBuilder(errorPrefix).append(ex).toString()
                    Toast.makeText(context4, errorMsg, Toast.LENGTH_LONG).show()
                    return
                }
                // Failures here are swallowed, because the success toast has already been shown.
                try {
                    fragment.updateWarning()
                } catch (ex2: Throwable) {
                }
            }
            1 -> {
                val reportIntent = Intent(StringDecoder.a(-8855193581010828227L))
                fragment.S(reportIntent)
            }
            2 -> {
                val patchNotes = StringDecoder.a(-8855200547447782339L)
                fragment.showPage(patchNotes, fragment.getPageArgument())
            }
            3 -> {
                val activity = fragment.j()
                if (activity != null) {
                    val dialogTitle = StringDecoder.a(-8855091665731861443L)
                    val dialogBuilder = DialogFactory.createTitleView(activity, dialogTitle)
                    val dialogMessage = StringDecoder.a(-8855091717271468995L)
                    dialogBuilder.setMessage(dialogMessage)
                    val confirmText = StringDecoder.a(-8855092017919179715L)
                    // The confirm button goes to DialogClickListener2 with code 3 and false. The
                    // cancel button reuses this class with code 6, so a cancel lands in the
                    // refresh branch.
                    val firstItem = DialogClickListener2(activity, fragment, 3, false)
                    dialogBuilder.l(confirmText, firstItem)
                    val cancelText = StringDecoder.a(-8855092065163819971L)
                    val secondItem = DialogClickListener(fragment, 6)
                    dialogBuilder.k(cancelText, secondItem)
                    DialogFactory.showBuilder(dialogBuilder)
                }
            }
            4 -> {
                val settingsIntent = Intent(StringDecoder.a(-8854644048535239619L))
                fragment.S(settingsIntent)
            }
            5 -> {
                val fileManagerIntent = Intent(StringDecoder.a(-8854656435220921283L))
                fragment.S(fileManagerIntent)
            }
            6 -> {
                // refreshSettings runs only when the fragment's s() returns true.
                if (fragment.s()) {
                    fragment.refreshSettings()
                }
            }
            7 -> {
                // Outside the tester channel this branch does nothing, not even a toast.
                val betaChannel = BuildChannel.TESTER.isEnabled()
                if (betaChannel) {
                    val updateStatus = fragment.buildUpdateStatus()
                    val status = updateStatus.updateAvailable
                    val coroutineHandle = FirmwareUpdater.timerJob
                    // A missing timer job counts as inactive. The update starts only when one is
                    // available and no timer is running.
                    val isActive = coroutineHandle?.isActive ?: false
                    if (status && !isActive) {
                        val deviceInfoParams = fragment.deviceInfo
                        if (deviceInfoParams == null) {
                            val context5 = fragment.N()
                            // Without device info a long toast is shown instead of starting the
                            // update.
                            Utils.showToast(-8855097210534640579L, context5, Toast.LENGTH_LONG)
                        } else {
                            val context6 = fragment.N()
                            val callback = Callback(fragment, 0)
                            val source = UpdateSource.MANUAL
                            val applicationContext = context6.applicationContext
                            // The task gets the application context rather than the fragment's,
                            // and reports back through Callback with code 0.
                            val updateTask = ShowTask(source, deviceInfoParams, applicationContext, callback)
                            FirmwareUpdater.ioScope.launch(block = updateTask)
                        }
                    } else {
                        val context7 = fragment.N()
                        // A short toast covers both cases: no update available, or a timer already
                        // active.
                        Utils.showToast(-8855097094570523587L, context7, Toast.LENGTH_SHORT)
                    }
                }
            }
            else -> {
                fragment.handleDefaultAction()
            }
        }
    }
}
