/*
 * Runs one registration check through the settings fragment and maps the result onto the
 * fragment's activation state, dialogs and toasts. Each of the six branches first clears
 * hasChanges. The first two result kinds also set the auto start flag and close the registration
 * dialog. They then need the service from MainActivity, and without it they show a failure that
 * offers to retry this check. forceRetry is passed to the check, and it also decides whether the
 * two network-related results show a toast.
 */
package app.settings

import android.widget.Toast
import app.debuglog.Utils
import app.device.model.BluetoothCommand
import app.device.model.CommandType2
import app.device.model.SyncMode
import app.setup.DeviceHelper
import app.strings.StringDecoder
import app.ui.activation.ActionType
import app.ui.activation.ActivatedState
import app.ui.activation.FailedState
import app.ui.activation.FetchState
import app.ui.activation.IdleState
import app.ui.activation.LoadPhase
import kotlinx.coroutines.CoroutineScope
import org.velneno.hwgps.MainActivity

class RegistrationCheckJob(
    private val owner: SettingsFragment,
    private val forceRetry: Boolean,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The is-branches match result classes that carry data, and the bare names match single
        // values by equality.
        when (val result = owner.checkRegistration(forceRetry)) {
            is UploadResult -> {
                owner.hasChanges = false
                DeviceHelper.setAutoStartFlag(owner.requireContext(), true)
                owner.finishRegistrationDialog()
                // This is null when the fragment is not hosted by MainActivity or when that
                // activity has no service.
                val service = (owner.activity as? MainActivity)?.service
                if (service == null) {
                    owner.setState(
                        FailedState(
                            StringDecoder.decode(-8854988436192902083L),
                            ActionType.RETRY_REGISTRATION_CHECK,
                        ),
                    )
                    return
                }
                // Picks the channel for the ROUTINE sync: the USB monitor while the retry
                // scheduler reports running, otherwise the Bluetooth connection. A missing
                // channel, or a requestOperation that returns false, leaves started false.
                val started =
                    if (service.retryScheduler?.running == true) {
                        service.usbMonitor.takeIf { Utils.isNotNull(it) }?.requestOperation(SyncMode.ROUTINE, true) == true
                    } else {
                        service.bluetoothConnection.takeIf { Utils.isNotNull(it) }?.requestOperation(SyncMode.ROUTINE, true) == true
                    }
                // Only a started operation moves the page to ActivatedState. Otherwise it falls
                // through to the failure below, with the same retry action.
                if (started) {
                    Utils.showToast(-8854988848509762499L, owner.requireContext(), 1)
                    owner.setState(ActivatedState)
                    return
                }
                owner.setState(
                    FailedState(
                        StringDecoder.decode(-8854988616581528515L),
                        ActionType.RETRY_REGISTRATION_CHECK,
                    ),
                )
            }
            DeltaTableEntry -> {
                owner.hasChanges = false
                DeviceHelper.setAutoStartFlag(owner.requireContext(), true)
                owner.finishRegistrationDialog()
                val service = (owner.activity as? MainActivity)?.service
                if (service == null) {
                    owner.setState(
                        FailedState(
                            StringDecoder.decode(-8854989174927276995L),
                            ActionType.RETRY_REGISTRATION_CHECK,
                        ),
                    )
                    return
                }
                // Unlike the branch above, this one reports idle rather than activated and sends a
                // command to the device instead of requesting a sync.
                Utils.showToast(-8854989385380674499L, owner.requireContext(), 1)
                owner.setState(IdleState)
                // UBX_CC_RELOAD_HOT request
                service.sendCommand(
                    BluetoothCommand(
                        byteArrayOf(10),
                        CommandType2.UBX_COMMAND_REQUEST,
                        CommandType2.UBX_COMMAND_DONE,
                        false,
                        null,
                    ),
                )
            }
            is HttpErrorResult -> {
                owner.hasChanges = false
                // An HTTP error sets no failure message: the page returns to LoadPhase, and a
                // toast appears only when the check was forced.
                owner.setState(LoadPhase)
                if (forceRetry) {
                    Utils.showToast(-8854989686028385219L, owner.requireContext(), 0)
                }
            }
            ProgressState -> {
                owner.hasChanges = false
                // Recorded before updateInfoCard runs, so the refreshed card can reflect the
                // missing connection.
                owner.internetAvailable = false
                // The dialog is updated only while dialog2 exists and is showing; a null or hidden
                // dialog is skipped.
                if (owner.dialog2?.isShowing == true) {
                    owner.updateDialogStatus(FetchState.NO_INTERNET)
                }
                owner.updateInfoCard()
                if (forceRetry) {
                    Utils.showToast(-8854989849237142467L, owner.requireContext(), 0)
                }
            }
            StatsState -> {
                owner.hasChanges = false
                // Same guard as above. This result only moves the dialog to the checking-internet
                // status and leaves the page state alone.
                if (owner.dialog2?.isShowing == true) {
                    owner.updateDialogStatus(FetchState.CHECKING_INTERNET)
                }
            }
            is DebugLog -> {
                owner.hasChanges = false
                // The result's message becomes both the failure text and the end of a long toast.
                owner.setState(FailedState(result.message, ActionType.RETRY_REGISTRATION_CHECK))
                Toast.makeText(
                    owner.requireContext(),
                    StringDecoder.decode(-8854990055395572675L) + result.message,
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
