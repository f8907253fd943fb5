/*
 * Runs one of several actions for a SummaryFragment, chosen by kind each time the function is
 * invoked. This lets one class serve as several click or menu handlers. Kinds 0 to 2 drive
 * LocationTracker or the find-me flow and then refresh the fragment through updateViews2(). Kind 3
 * stops updates and clears a window flag. Kind 4 and all other values build dialogs through
 * DialogFactory, and their clicks go to ConfirmDialogClickListener with kinds 0 and 1. These
 * dialog kinds return early when owner.currentContext() is null.
 */
package app.settings

import android.content.DialogInterface
import app.debuglog.Utils
import app.device.DeviceMessageHandler
import app.hints.DialogFactory
import app.setup.DeviceHelper
import app.setup.NavDialogs
import app.tracking.FindMeLauncher
import app.tracking.LocationTracker
import app.strings.StringDecoder

/**
 * kind is only read inside invoke(). Any value outside 0 to 4, negatives included, falls through
 * to the status-list dialog.
 */
class ActionFunction(val kind: Int,
    val owner: SummaryFragment) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> {
                LocationTracker.resetState()
                owner.updateViews2()
            }
            1 -> {
                LocationTracker.startSearch()
                owner.updateViews2()
            }
            // If FindMeLauncher finds a window package, the find-me request is sent right away.
            // Otherwise a coordinate input dialog opens, and its result goes to a
            // DeviceMessageHandler built with this fragment and 1. updateViews2() runs even when
            // there is no context.
            2 -> {
                val ctx = owner.currentContext()
                if (ctx != null) {
                    if (FindMeLauncher.findWindowPackage(ctx) != null) {
                        FindMeLauncher.sendFindMe(ctx)
                    } else {
                        NavDialogs.showCoordsInputDialog(ctx, null,
                            DeviceMessageHandler(owner, 1))
                    }
                }
                owner.updateViews2()
            }
            3 -> {
                // Any Throwable from stopUpdates() or the window calls is swallowed, so this
                // action never propagates a failure. The flag is cleared only when both the
                // activity and its window exist.
                try {
                    owner.stopUpdates()
                    val activity = owner.hostActivity()
                    if (activity != null && activity.getWindow() != null) {
                        activity.getWindow().clearFlags(128)
                    }
                } catch (e: Throwable) {
                }
            }
            // Shows a confirmation dialog whose positive button goes to ConfirmDialogClickListener
            // kind 0. The negative button has no listener, so it only closes the dialog.
            4 -> {
                val ctx = owner.currentContext()
                if (ctx == null) return
                val builder =
                    DialogFactory.createTitleView(ctx, StringDecoder.decode(-8855011345548458947L))
                builder.setMessage(StringDecoder.decode(-8855011444332706755L))
                builder.setPositiveButton(StringDecoder.decode(-8855011873829436355L),
                    ConfirmDialogClickListener(0, owner))
                builder.setNegativeButton(StringDecoder.decode(-8855011916779109315L), null as DialogInterface.OnClickListener?)
                DialogFactory.showBuilder(builder)
            }
            else -> {
                // Builds a four-row list. Each of the first three rows starts with one of two
                // shared decoded prefixes picked by a flag: isLogEnabled, isRunning, or the stored
                // preference. Each row then gets a suffix that depends on the same flag. The
                // fourth row is fixed text.
                val ctx = owner.currentContext() ?: return
                val enabled = LocationTracker.isLogEnabled
                val tracking = LocationTracker.isRunning
                // Reads the preference with false as the default, so an unset value shows the same
                // as a disabled one.
                val saveToFile = DeviceHelper.getPrefBoolean(ctx,
                    StringDecoder.decode(-8855002480735960003L), false)
                val enabledBuilder = StringBuilder()
                Utils.appendDecoded(enabledBuilder, if (enabled) StringDecoder.decode(-8855035032293096387L)
                    else StringDecoder.decode(-8855035049472965571L),
                    -8855002558045371331L)
                val enabledItem = enabledBuilder.append(
                    StringDecoder.decode(if (enabled) -8855002596700076995L else -8855002656829619139L))
                    .toString()
                val trackingBuilder = StringBuilder()
                Utils.appendDecoded(trackingBuilder, if (tracking) StringDecoder.decode(-8855035032293096387L)
                    else StringDecoder.decode(-8855035049472965571L),
                    -8855002661124586435L)
                val trackingItem = trackingBuilder.append(
                    StringDecoder.decode(if (tracking) -8855002695484324803L
                        else -8855002755613866947L))
                    .toString()
                val saveBuilder = StringBuilder()
                Utils.appendDecoded(saveBuilder, if (saveToFile) StringDecoder.decode(-8855035032293096387L)
                    else StringDecoder.decode(-8855035049472965571L),
                    -8855002759908834243L)
                val items = arrayOf(
                    enabledItem,
                    trackingItem,
                    saveBuilder.append(StringDecoder.decode(if (saveToFile) -8855002811448441795L
                        else -8855002893052820419L)).toString(),
                    StringDecoder.decode(-8855002974657199043L))
                val builder =
                    DialogFactory.createTitleView(ctx, StringDecoder.decode(-8855003077736414147L))
                // Tapping a row calls ConfirmDialogClickListener kind 1 with the row's position.
                // The list order set above therefore decides which position means what.
                builder.setAdapter(DialogFactory.createChoiceAdapter(ctx, items, false),
                    ConfirmDialogClickListener(1, owner))
                builder.setNegativeButton(StringDecoder.decode(-8855003129276021699L), null as DialogInterface.OnClickListener?)
                DialogFactory.showBuilder(builder)
            }
        }
    }
}
