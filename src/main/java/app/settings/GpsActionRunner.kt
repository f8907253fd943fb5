/*
 * Maps a fixed case index to one settings action on the owning fragment. Each instance is a
 * zero-argument callback that can be handed to buttons or other components and run later. Most
 * cases send a receiver command, open a dialog or start a network call on the fragment's lifecycle
 * scope. Case 12 builds a text summary of the current location reading and shows it in a dialog.
 * Case 13 creates a new runner with index 2 and hands it to DiagnosticsControl.runWhenAvailable,
 * so that case's recording logic also runs by deferred invocation.
 */
package app.settings

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.lifecycleScope
import app.debuglog.Utils
import app.device.DiagnosticsControl
import app.device.DiagnosticsManager
import app.device.model.CommandType
import app.hints.DialogFactory
import app.setup.BuildChannel
import app.setup.DeviceHelper
import app.tracking.LocationTracker
import app.tracking.ReadingStatus
import app.tracking.SpoofDetector
import app.strings.StringDecoder
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Locale

class GpsActionRunner(private val owner: SettingsFragment, private val caseIndex: Int) : () -> Unit {
    override fun invoke() {
        when (caseIndex) {
            0 -> owner.sendCommand(CommandType.UBX_CC_RELOAD_HOT)
            1 -> owner.sendCommand(CommandType.UBX_CC_RELOAD_WARM)
            2 -> {
                owner.setBusy(true)
                // The consent check, log rotation and turning on debug recording all happen while
                // holding the SpoofDetector lock, so logging state cannot change between the check
                // and the rotation.
                synchronized(SpoofDetector) {
                    // The log is rotated only when logging is active, a writer exists and
                    // diagnostics consent is recorded for the current serial number; recording is
                    // enabled in every case.
                    if (SpoofDetector.loggingActive && SpoofDetector.logWriter != null && DiagnosticsManager.isConsented(DiagnosticsManager.serialNumber)) {
                        SpoofDetector.rotateLog()
                    }
                    LocationTracker.setDebugRecording(true)
                }
            }
            3 -> owner.showUpdateDialog()
            4 -> {
                // Any throwable raised while building or showing this alert is swallowed,
                // including requireContext failing when the fragment is detached.
                try {
                    val message = StringDecoder.decode(-8854969254868958147L)
                    val context = owner.requireContext()
                    val alertBuilder = DialogFactory.makeTextAlert(context, StringDecoder.decode(-8854649851036056515L))
                    alertBuilder.setMessage(message)
                    alertBuilder.setPositiveButton(StringDecoder.decode(-8854649962705206211L), null)
                    alertBuilder.setNegativeButton(StringDecoder.decode(-8854649992769977283L), DialogClickListener(owner, 0))
                    val alertDialog = alertBuilder.show()
                    DialogFactory.applyTextSizes(alertDialog)
                } catch (e: Throwable) {
                    // Silently catch
                }
            }
            5 -> {
                // Both device-specific cases need a known serial; without one the user only gets a
                // long toast.
                if (owner.deviceSerial != null) {
                    owner.startActivity(Intent(StringDecoder.decode(-8855168996618025923L), Uri.parse(StringDecoder.decode(-8855169112582142915L) + owner.deviceSerial)))
                } else {
                    Utils.showToastLong(-8855169146941881283L, owner.requireContext(), 0)
                }
            }
            6 -> {
                if (owner.deviceSerial != null) {
                    val okHttp = OkHttpClient()
                    val context = owner.requireContext()
                    // The channel is read from preferences, and when the stored value is null a
                    // decoded default channel is used in the request URL instead.
                    val value = DeviceHelper.getPrefString(context, Utils.getContextString(-8855169275790900163L, context, -8855169361690246083L), StringDecoder.decode(-8855169443294624707L))
                    val channel = if (value == null) StringDecoder.decode(-8855169451884559299L) else value
                    val request = Request.Builder()
                        .url(StringDecoder.decode(-8855169460474493891L) + owner.deviceSerial + StringDecoder.decode(-8855169494834232259L) + channel)
                        .get()
                        .build()
                    // The fetch runs in the fragment's lifecycle scope, so it is cancelled when
                    // that lifecycle ends.
                    owner.lifecycleScope.launch {
                        owner.fetchDeviceStatus(okHttp, request)
                    }
                } else {
                    Utils.showToastLong(-8855169585028545475L, owner.requireContext(), 0)
                }
            }
            7 -> owner.checkForUpdate()
            8 -> owner.lifecycleScope.launch {
                owner.firmwareDownloadLambda()
            }
            9 -> owner.pushDeviceInfo(false)
            10 -> owner.showPairingDialog()
            11 -> owner.showUpdateDialog()
            // The message has a status line, then time lines, then the score, then the optional
            // accuracy, SNR and altitude lines, then the signal statistics, and finally a verdict.
            // Sections are separated by blank lines.
            12 -> { // diagnostic summary
                val reading = LocationTracker.buildSpeedReading()
                val score = reading.score
                val count = reading.sampleCount
                val avg = reading.averageSignal
                val top = reading.topSignal
                val sb = StringBuilder()
                val label = StringDecoder.decode(-8855158645746842563L)
                val status = reading.status
                // The label is chosen by enum ordinal, so reordering ReadingStatus changes which
                // text each status shows; an ordinal above 5 throws.
                val statusText = when (status.ordinal) {
                    0 -> StringDecoder.decode(-8855158697286450115L)
                    1 -> StringDecoder.decode(-8855158778890828739L)
                    2 -> StringDecoder.decode(-8855158924919716803L)
                    3 -> StringDecoder.decode(-8855158980754291651L)
                    4 -> StringDecoder.decode(-8855159204092591043L)
                    5 -> StringDecoder.decode(-8855159461790628803L)
                    else -> throw NoWhenBranchMatchedException()
                }
                sb.append(label + statusText)
                sb.append("\n\n")

                // Durations are kept in milliseconds and shown in seconds
                val ts = StringDecoder.decode(-8855159582049713091L)
                // A null uptime or age falls back to a decoded placeholder. A present value is
                // integer-divided into whole seconds, so 12345 ms shows as 12.
                val timeVal = reading.uptimeMs?.let {
                    StringDecoder.decode(-8855159659359124419L) + (it / 1000) + '\u0441'
                } ?: StringDecoder.decode(-8855159680833960899L)
                sb.append(ts + timeVal)
                sb.append('\n')

                val te = StringDecoder.decode(-8855159698013830083L)
                val ageText = reading.ageMs?.let {
                    (it / 1000).toString() + StringDecoder.decode(-8855159775323241411L)
                } ?: StringDecoder.decode(-8855159809682979779L)
                sb.append(te + ageText)
                sb.append('\n')

                if (score != null) {
                    val fmt = StringDecoder.decode(-8855159844042718147L)
                    val valStr = String.format(Locale.US, fmt, score)
                    // Scores below 70 get a different suffix than scores of 70 or more, using the
                    // same threshold as the verdict below.
                    sb.append(valStr + StringDecoder.decode(if (score < 70.0f) -8855159968596769731L else -8855160106035723203L))
                    sb.append('\n')
                }
                sb.append('\n')

                reading.accuracy?.let {
                    val lab = StringDecoder.decode(-8855160110330690499L)
                    val v = String.format(Locale.US, lab, it)
                    Utils.appendChecked(-8855160230589774787L, v, sb, v)
                    sb.append('\n')
                }
                reading.snr?.let {
                    val lab = StringDecoder.decode(-8855160282129382339L)
                    // A missing satellite count is passed to the format as -1, so the line is
                    // still built whenever SNR is present.
                    val v = String.format(Locale.US, lab, it, reading.satellites ?: -1)
                    Utils.appendChecked(-8855160449633106883L, v, sb, v)
                    sb.append('\n')
                }
                reading.altitude?.let {
                    val lab = StringDecoder.decode(-8855160501172714435L)
                    val v = String.format(Locale.US, lab, it)
                    Utils.appendChecked(-8855160651496569795L, v, sb, v)
                    sb.append('\n')
                }
                sb.append('\n')

                // Signal statistics are shown only when both top and average exist and at least 5
                // samples were taken; otherwise a single fallback line is appended.
                if (top != null && avg != null && count >= 5) {
                    val v = String.format(StringDecoder.decode(-8855160703036177347L), count)
                    Utils.appendChecked(-8855160866244934595L, v, sb, v)
                    sb.append('\n')
                    val v2 = String.format(Locale.US, StringDecoder.decode(-8855160917784542147L), top)
                    Utils.appendChecked(-8855161025158724547L, v2, sb, v2)
                    sb.append('\n')
                    val v3 = String.format(Locale.US, StringDecoder.decode(-8855161076698332099L), avg)
                    Utils.appendChecked(-8855161188367481795L, v3, sb, v3)
                    sb.append('\n')
                } else {
                    sb.append(StringDecoder.decode(-8855161239907089347L))
                    sb.append('\n')
                }

                // Verdict: explicit states first, then the numeric heuristics
                val finalMsg = sb.append('\n').append(
                    StringDecoder.decode(-8855161476130290627L) + when {
                        // Explicit statuses take priority, so a disconnected reading gets the
                        // disconnected verdict even when its score is below 70.
                        status == ReadingStatus.DISCONNECTED -> StringDecoder.decode(-8855161759598132163L)
                        status == ReadingStatus.NO_DATA -> StringDecoder.decode(-8855161845497478083L)
                        status == ReadingStatus.SEARCHING -> StringDecoder.decode(-8855161909921987523L)
                        status == ReadingStatus.STALE -> StringDecoder.decode(-8855162317943880643L)
                        status == ReadingStatus.ERROR -> StringDecoder.decode(-8855162859109759939L)
                        score != null && score < 70.0f -> StringDecoder.decode(-8855163116807797699L)
                        top != null && avg != null && count >= 5 -> {
                            // The top signal must beat the average by more than 5; for example,
                            // top 40.0 and average 34.0 gives 40 > 39 and takes the first message,
                            // while top 39.0 takes the second.
                            if (top > avg + 5.0) StringDecoder.decode(-8855163507649821635L) else StringDecoder.decode(-8855163842657270723L)
                        }
                        else -> StringDecoder.decode(-8855163305786358723L)
                    }
                ).append('\n').toString()

                val e = owner.requireContext()
                val alertBuilder = DialogFactory.makeTextAlert(e, Utils.getContextString(-8855161519079963587L, e, -8855161604979309507L))
                alertBuilder.setMessage(finalMsg)
                alertBuilder.setNegativeButton(StringDecoder.decode(-8855161673698786243L), null)
                val positiveText = StringDecoder.decode(-8855161708058524611L)
                // The positive-button listener receives the finished summary text and the context.
                val l = DialogClickListener2(1, e, finalMsg)
                alertBuilder.setPositiveButton(positiveText, l)
                val dlg = alertBuilder.show()
                DialogFactory.applyTextSizes(dlg)
            }
            13 -> {
                // Recording is deferred to DiagnosticsControl only when the tracker has not
                // started and the fragment is still attached to an activity.
                if (!LocationTracker.isStarted) {
                    val activity = owner.activity
                    if (activity != null) {
                        DiagnosticsControl.runWhenAvailable(activity, GpsActionRunner(owner, 2))
                    }
                }
            }
            14 -> {
                val activity = owner.activity
                if (activity != null) {
                    DiagnosticsControl.toggleTest(activity)
                }
            }
            15 -> owner.sendCommand(CommandType.UBX_CC_RELOAD_COLD)
            16 -> {
                owner.sendCommand(CommandType.UBX_CC_FACTORY_DEFAULTS)
                // After a factory-defaults command, the fragment's buttons are disabled through
                // setButtonsEnabled2.
                owner.setButtonsEnabled2(false)
            }
            17 -> owner.sendCommand(CommandType.UBX_CC_NO_FIX_AUTO_RESTART)
            else -> { // HW V2.3 switch
                // Every index not matched above ends here, including negative ones, and sends the
                // command only when the DEV build channel is enabled.
                if (BuildChannel.DEV.isEnabled) {
                    owner.sendCommand(CommandType.HW_V2_3_SWITCH)
                }
            }
        }
    }
}
