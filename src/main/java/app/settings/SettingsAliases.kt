package app.settings

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.device.model.CarEvent
import app.gnss.GnssViewModel
import app.hints.LineSpec
import app.ui.activation.ActionType
import app.ui.activation.ActivationMainRowModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.reflect.KProperty0

// The names SettingsFragment's handlers use for things that stand under other names.

typealias ShowDialogRunnable = ActionRunnable
typealias Callback = FirmwareResultHandler
typealias ActionClickListener = DialogClickListener
typealias FindMeResult = MatchContinuation
typealias UpdateStatus = StatusMessageJob

/** The button of the activation card's row (ActionRunnable, SetupButtonListener). */
val ActivationMainRowModel.actionType: ActionType get() = buttonAction
val ActivationMainRowModel.action: ActionType get() = buttonAction

/** The module events (CacheEvent) and the command queue of the view model. */
val GnssViewModel.events get() = sourceFlow
fun GnssViewModel.send(event: CarEvent) = emitSignal(event)

/** The builder's positive and negative buttons. */
fun MaterialAlertDialogBuilder.l(text: CharSequence?, listener: DialogInterface.OnClickListener?): MaterialAlertDialogBuilder =
    setPositiveButton(text, listener)
fun MaterialAlertDialogBuilder.k(text: CharSequence?, listener: DialogInterface.OnClickListener?): MaterialAlertDialogBuilder =
    setNegativeButton(text, listener)

/** Whether the QR dialog (SettingsFragment.dialog2, lateinit) was built yet; QrFetchCoroutine asks. */
val KProperty0<AlertDialog>.isInitialized: Boolean
    get() = try { get(); true } catch (e: UninitializedPropertyAccessException) { false }

/** LineSpec's fields under ReleaseNotesLoader's names. */
val LineSpec.isBullet: Boolean get() = bullet
val LineSpec.isHeading: Boolean get() = header
val LineSpec.boldRanges: List<IntRange> get() = bold
val LineSpec.codeRanges: List<IntRange> get() = code
