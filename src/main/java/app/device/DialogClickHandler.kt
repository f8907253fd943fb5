/*
 * One click listener whose kind decides how the untyped constructor arguments are cast: 0 is
 * diagnostics consent, 1 is the server URL field, and any other value is the feature-card
 * selection. Arguments that do not match their kind fail with ClassCastException at the cast. Each
 * branch saves preferences through DeviceHelper and then tells the affected component or caller.
 */
package app.device

import android.content.DialogInterface
import android.view.KeyEvent
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import app.debuglog.Utils
import app.settings.SettingsFragment
import app.setup.Card
import app.setup.DeviceHelper
import app.setup.FeatureIntro
import app.strings.StringDecoder
import app.tracking.SpoofDetector
import app.turn.model.YawCalibrator
import androidx.fragment.app.FragmentActivity
import org.velneno.hwgps.MainActivity

/** Dialog button handlers for diagnostics consent, the server URL and the feature selection. */
internal class DialogClickHandler(
    private val source: KeyEvent.Callback,
    private val serial: Any,
    private val extra: Any,
    private val kind: Int
) : android.content.DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        when (kind) {
            // Repeats recordConsent's checks inline, so the outcome is known. The callback runs
            // only if consent was actually stored for the still-current serial. bumpSequence runs
            // even when the activity is finishing.
            0 -> {
                val ctx = source as FragmentActivity
                val serial = serial as String
                val callback = this.extra as () -> Unit
                if (!ctx.isFinishing) {
                    // return@synchronized false leaves only the lambda, so wasLatest becomes false
                    // and onClick carries on.
                    val wasLatest = synchronized(DiagnosticsManager.lock) {
                        if (serial != DiagnosticsManager.serialNumber) return@synchronized false
                        val store = DiagnosticsManager.consentStore
                        if (store == null || !store.hasKey(serial)) return@synchronized false
                        store.values[serial] = true
                        store.writer(ConsentStore.consentKey(serial, "consent"), true)
                        true
                    }
                    if (wasLatest) callback()
                }
                DiagnosticsManager.bumpSequence()
            }

            1 -> {
                val field = source as EditText
                val content = serial as SettingsFragment
                // The callback is optional. It receives true after a valid URL is saved and false
                // after it is rejected.
                val callback = this.extra as ((Boolean) -> Unit)?
                val url = field.text.toString().trim()
                // The check uses the trimmed text. On success the URL is saved under a
                // context-derived key, the settings row is updated and a toast is shown. Invalid
                // input only shows a toast.
                if (content.isValidHttpUrl(url)) {
                    val url2 = url
                    DeviceHelper.putPrefString(
                        content.requireContext(),
                        Utils.getContextString(-8854650551115725763L, content.requireContext(), -8854650637015071683L),
                        url2
                    )
                    content.updateRow(StringDecoder.decode(-8854650692849646531L), url2)
                    Utils.showToast(-8854650748684221379L, content.requireContext(), 0)
                    callback?.invoke(true)
                } else {
                    Utils.showToast(-8854650817403698115L, content.requireContext(), 0)
                    callback?.invoke(false)
                }
            }

            else -> {
                val ctx = source as MainActivity
                val cards = serial as LinkedHashMap<Card, SwitchCompat>
                val exemptIds = this.extra as ArrayList<Card>
                val states =
                    cards.entries.associate { e -> e.key to e.value.isChecked }
                states.forEach { (card, checked) ->
                    val key = card.prefKey ?: return@forEach
                    DeviceHelper.putPrefBoolean(ctx, key, checked)
                    // These three keys are also pushed to their components right away, not only
                    // saved.
                    if (key == "dr_yaw_autocalib") {
                        YawCalibrator.setEnabled(checked)
                    }
                    if (key == "auto_geofilter") {
                        SpoofDetector.setEnabled(checked)
                    }
                    if (key == "trust_return_v2") {
                        SpoofDetector.setTrustMode(checked)
                    }
                }
                // Every shown card plus every exempt card is marked as seen.
                FeatureIntro.markSeen(ctx, states.keys + exemptIds)
            }
        }
    }
}
