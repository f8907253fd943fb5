package app.settings

import android.content.ActivityNotFoundException
import android.view.View
import android.widget.Toast
import app.debuglog.Utils
import app.hints.DialogFactory
import app.setup.BuildChannel
import app.tracking.FirmwareUpdater
import app.strings.StringDecoder

/**
 * Long-press handler whose behaviour is picked by actionType; the return value tells Android
 * whether the press was consumed.
 */
class LongPressActionListener(private val fragment: SettingsFragment, private val actionType: Int) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        var handled = false
        when (actionType) {
            0 -> {
                val enabled = fragment.buildUpdateStatus().enabled
                val job = FirmwareUpdater.timerJob
                val busy = job != null && job.isActive
                // When updates are disabled or a job is still active, only a toast is shown, so a
                // second update cannot be started from here.
                if (!enabled || busy) {
                    Utils.showToast(-8855200753606212547L, fragment.requireContext(), 0)
                } else if (BuildChannel.TESTER.isCurrent()) {
                    val ctx = fragment.requireContext()
                    val builder = DialogFactory.createTitleView(ctx, null)
                    builder.setMessage(StringDecoder.decode(-8855096695138565059L))
                    builder.setNegativeButton(StringDecoder.decode(-8855096965721504707L), null)
                    // Confirming runs ActionClickListener with action 7; the negative button
                    // passes no listener.
                    builder.setPositiveButton(StringDecoder.decode(-8855096982901373891L), ActionClickListener(fragment, 7))
                    DialogFactory.showBuilder(builder)
                }
                handled = true
            }
            1 -> {
                try {
                    fragment.stateHolder.launch(arrayOf(StringDecoder.decode(-8855095986468961219L)))
                } catch (e: android.content.ActivityNotFoundException) {
                    val ctx2 = fragment.requireContext()
                    Utils.showToast(-8855096003648830403L, ctx2, 1)
                }
                handled = true
            }
            2 -> {
                // handled becomes true only if the restart and the toast both finish without
                // throwing.
                runCatching {
                    val buildType = StringDecoder.decode(-8854653213995449283L)
                    when (buildType) {
                        "mdebug", "debug", "release" -> {}
                        else -> {}
                    }
                    fragment.restartSession()
                    Toast.makeText(fragment.requireContext(), StringDecoder.decode(-8854653248355187651L), Toast.LENGTH_SHORT).show()
                    handled = true
                }
            }
            else -> {
                // An exception from handleLongPress leaves handled false, so the press is reported
                // as not consumed.
                runCatching {
                    fragment.handleLongPress(null)
                    handled = true
                }
            }
        }
        return handled
    }
}
