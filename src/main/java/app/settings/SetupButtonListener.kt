/*
 * Maps a numeric action code, fixed at construction, to one of several settings-screen handlers
 * that run on click. Codes 0 to 6 each pick a specific handler, and any other value goes to the
 * update-status handler. Every handler is a companion function that takes the owning
 * SettingsFragment, so a listener holds no state besides the owner and its code. Two handlers
 * branch again on the ordinal of a status object built by the owner. Most work is handed to owner
 * methods or to launched coroutines.
 */
package app.settings

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.hints.DialogFactory
import app.log.Logger
import app.setup.DeviceHelper
import app.strings.StringDecoder
import app.tracking.AddressResolver
import app.tracking.FirmwareUpdater
import app.tracking.NameEntry
import app.tracking.UpdateSource
import app.tracking.ShowTask
import app.ui.activation.FetchState
import app.ui.activation.LoadPhase
import app.debuglog.Utils
import kotlin.NoWhenBranchMatchedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.velneno.hwgps.MainActivity
import org.velneno.hwgps.SetupActivity

class SetupButtonListener(
    private val owner: SettingsFragment,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Codes outside 0..6, negatives included, fall through to btnClickSecond.
        when (action) {
            0 -> SectionsProvider(owner)
            1 -> PermissionChecker(owner)
            2 -> PerfStats(owner)
            3 -> StorageYearHistory(owner)
            4 -> initFunction(owner)
            5 -> ActivationGate(owner)
            6 -> DataStats(owner)
            else -> btnClickSecond(owner)
        }
    }

    companion object {

        private fun initFunction(owner: SettingsFragment) {
            owner.registerPendingButton()
        }

        /**
         * Any Throwable from showInstallPrompt is swallowed, so a failed prompt leaves the click
         * with no visible effect.
         */
        private fun DataStats(owner: SettingsFragment) {
            try {
                owner.showInstallPrompt(null)
            } catch (ignored: Throwable) {
            }
        }

        private fun PerfStats(owner: SettingsFragment) {
            // The task runs on the IO dispatcher inside the fragment's lifecycleScope, so it is
            // cancelled when that lifecycle is destroyed.
            owner.lifecycleScope.launch(Dispatchers.IO) {
                BackgroundActionTask(owner).run()
            }
        }

        private fun StorageYearHistory(owner: SettingsFragment) {
            // Nothing happens unless owner.h() yields a MainActivity. A failure to start
            // SetupActivity is logged and not rethrown.
            val activity = owner.h() as? MainActivity
            if (activity != null) {
                try {
                    activity.startActivity(SetupActivity.createIntent(activity, true))
                } catch (e: Throwable) {
                    Logger.instance.error(e, StringDecoder.decode(-8854925849929464771L))
                }
            }
        }

        private fun SectionsProvider(owner: SettingsFragment) {
            val addressStr = AddressResolver.parseAddress(owner.deviceInfo?.staticHold)
            // If no entry matches the parsed address, a decoded fallback name is used as the
            // current selection.
            val NameName = AddressResolver.findEntry(addressStr)?.name ?: StringDecoder.decode(-8855183144240298947L)

            val title = StringDecoder.decode(-8855183148535266243L)
            // Both arrays come from NameEntry.entries in the same order, so index i in codes and
            // index i in names refer to the same entry.
            val codes = NameEntry.entries.map { it.label }.toTypedArray()
            val names = NameEntry.entries.map { it.name }.toTypedArray()

            owner.showChoiceDialog(
                title,
                codes,
                names,
                NameName,
                PreferenceChangeListener(NameName, owner)
            )
        }

        private fun PermissionChecker(owner: SettingsFragment) {
            val context = owner.N()
            val isEnabled = DeviceHelper.ensureAutoStartEnabled(
                context,
                Utils.getContextString(-8854656607019613123L, context, -8854656692918959043L), false
            )
            // This runs whatever the auto-start result is, and before either message is shown.
            owner.updateMode(null)
            // True shows the already-enabled toast. False builds a dialog whose positive button
            // hands off to DialogClickListener with code 5 and whose negative button only closes
            // it.
            val mode = if (isEnabled) EnableDialogMode.SHOW_ALREADY_ENABLED_MESSAGE else EnableDialogMode.SHOW_ENABLE_DIALOG
            when (mode) {
                EnableDialogMode.SHOW_ALREADY_ENABLED_MESSAGE -> {
                    Utils.showToast(-8854656748753533891L, owner.N(), 0)
                }
                EnableDialogMode.SHOW_ENABLE_DIALOG -> {
                    val builder = DialogFactory.createTitleView(owner.N(), null)
                    builder.setMessage("\u0412\u043a\u043b\u044e\u0447\u0430\u0435\u043c \u0447\u0435\u0440\u0435\u0437 \u0441\u0438\u0441\u0442\u0435\u043c\u043d\u044b\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438. \u0415\u0441\u043b\u0438 \u043d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u0441\u044f, \u0442\u043e \u043d\u0443\u0436\u043d\u043e \u0434\u0435\u043b\u0430\u0442\u044c \u0447\u0435\u0440\u0435\u0437 \u0441\u0438\u0441\u0442\u0435\u043c\u043d\u044b\u0439 \u0441\u043a\u0440\u0438\u043f\u0442. \u041f\u0440\u043e\u0431\u0443\u0435\u043c?")
                    builder.setPositiveButton(StringDecoder.decode(-8854656942027062211L), DialogClickListener(owner, 5))
                    builder.setNegativeButton(StringDecoder.decode(-8854656954911964099L), null)
                    DialogFactory.showBuilder(builder)
                }
            }
        }

        private fun ActivationGate(owner: SettingsFragment) {
            // Cases follow the declaration order of the action enum, so reordering that enum
            // changes which branch runs; ordinal 4 does nothing.
            when (owner.createOptions().action.ordinal) {
                0 -> owner.onStateChanged()
                1 -> {
                    // Restart fetching and show the progress dialog
                    owner.autoScanEnabled = true
                    owner.caption = StringDecoder.decode(-8855167892811430851L)
                    owner.iconView.setImageDrawable(null)
                    owner.count = null
                    owner.setFetchState(FetchState.FETCHING)
                    owner.notReady = true
                    owner.setState(LoadPhase)
                    owner.dialog2.show()
                    owner.dialog2.setOnDismissListener(DismissListener2(1, owner))
                    // The previous refresh job is cancelled before the new one is stored, so the
                    // FetchTask launched below replaces that job rather than running alongside it.
                    owner.refreshJob?.cancel(null)
                    val lifecycleOwner = owner.p()
                    owner.refreshJob = Utils.createViewModelWithBundle(-8855168021660449731L, lifecycleOwner, lifecycleOwner)
                        .launch {
                            FetchTask(owner).run()
                        }
                    // This runs as soon as launch returns and does not wait for FetchTask to
                    // finish.
                    owner.onFetchStarted()
                }
                2 -> owner.retryConnection(true)
                3 -> owner.stopSession()
                4 -> {
                }
                else -> throw NoWhenBranchMatchedException()
            }
        }

        private fun btnClickSecond(owner: SettingsFragment) {
            // Uses the same ordinal scheme as ActivationGate: phase 0 starts a manual firmware
            // check, 1 asks the owner to check for updates, and 2 starts loading with false.
            when (owner.buildUpdateStatus().phase.ordinal) {
                0 -> {
                    Utils.showToast(-8855089436643834819L, owner.N(), 0)
                    val context = owner.N()
                    // Only the reference held at click time reaches the task; a later reassignment
                    // of deviceInfo on the owner does not affect it.
                    val device = owner.deviceInfo
                    val callback = FirmwareResultHandler(owner, 2)
                    val applicationContext = context.applicationContext
                    // Launched in FirmwareUpdater.ioScope rather than lifecycleScope, so leaving the
                    // fragment does not cancel it here. Only the application context is passed to
                    // the task.
                    FirmwareUpdater.ioScope.launch {
                        ShowTask(UpdateSource.MANUAL, device, applicationContext, callback).run()
                    }
                }
                1 -> owner.checkForUpdate()
                2 -> owner.startLoading(false)
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }
}
