/*
 * Each emitted ServiceUiState is first copied field by field into the fragment. The previous fix
 * state is kept so lock-on changes can be detected at the end. The collector then tracks when a
 * period with no link and no fresh data began. It picks a banner message unless a higher-priority
 * banner is showing, and sets the chevron icon while tracking is off. Last, it shows or hides the
 * overlay on lock-on transitions. Every step reads or writes fields on the same fragment, so the
 * order of writes decides what later steps see.
 */
package app.settings

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import app.setup.DeviceHelper
import app.device.model.ConnectionState2
import app.device.model.ServiceUiState
import app.strings.StringDecoder
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

// Collects service UI state into the summary fragment: stores it, then updates the banner
// message, the link-health icon and the overlay.
class StateCollector(private val viewModel: SummaryFragment) : FlowCollector<ServiceUiState> {
    override suspend fun emit(value: ServiceUiState) {
        val vm = viewModel
        // The old fix state is read before it is overwritten, because the lock-on check near the
        // end compares the old and new values.
        val prevFix = vm.currentStatus
        vm.currentStatus = value.fixState
        vm.compact = value.noData
        vm.pendingDetail = value
        vm.dataSource = value.moduleLinkHealth
        val linkHealth = value.moduleLinkHealth
        vm.healthState = value.internetState
        vm.cancelHandle = value.deviceSyncState
        vm.flag = value.deviceRegistered
        val btConnected = value.btState != ConnectionState2.DISCONNECTED
        val dataFresh = value.dataFresh
        val wantsCelebMility = vm.isTrackingEnabled()
        // startTime is cleared while tracking is enabled, Bluetooth is not DISCONNECTED, or data
        // is fresh. Otherwise it is set only once, so emissions at 1000 ms and 4000 ms with no
        // link both leave it at 1000.
        if (wantsCelebMility) {
            vm.startTime = null
        } else if (btConnected || dataFresh) {
            vm.startTime = null
        } else {
            val now = SystemClock.elapsedRealtime()
            if (vm.startTime == null) {
                vm.startTime = now
            }
        }
        vm.updateIcon(value.fixState)
        vm.onVisibleChanged(value.noData)
        val grace = value.noFixStartGrace
        // While no data comes in and the status is inactive, the banner is left unchanged.
        if (value.noData && !SummaryFragment.isActiveStatus(value.fixState)) {
        } else {
            val s = vm.state
            // A banner in any of these five states keeps its content, and the message logic below
            // is skipped.
            if (s == BannerState.ALERT || s == BannerState.ERROR || s == BannerState.WARNING || s == BannerState.PROMPT || s == BannerState.PROGRESS) {
            } else {
                val liveStatus = vm.getStatusText()
                // Live status text takes precedence over the messages chosen from fix state.
                if (liveStatus != null) {
                    vm.showMessage(liveStatus)
                } else {
                    val hasR3 = vm.cachedModel?.ready == true
                    // The first case also requires that the cached model is not ready. The first
                    // two cases are suppressed during the no-fix grace period. When no case
                    // matches, only a STATUS banner is reset to the chart, and other states keep
                    // their content.
                    val msg = when {
                        value.fixState == StringDecoder.decode(-8855006281782016963L)
                                && !hasR3 && !grace ->
                            StringDecoder.decode(-8855006560954891203L)
                        value.fixState == StringDecoder.decode(-8855006320436722627L)
                                && !grace ->
                            StringDecoder.decode(-8855006483645479875L)
                        value.fixState == StringDecoder.decode(-8855006359091428291L) ->
                            StringDecoder.decode(-8855006397746133955L)
                        else -> null
                    }
                    if (msg != null) {
                        vm.showMessage(msg)
                    } else if (vm.state == BannerState.STATUS) {
                        vm.resetToChart()
                    }
                }
            }
        }
        vm.applyUiState(value)
        if (!vm.isTrackingEnabled()) {
            // Any failure while reading the preference counts as the non-default choice.
            val isDefaultActive = try {
                DeviceHelper.getPrefString(
                    vm.requireContext(),
                    StringDecoder.decode(-8854995591608417219L),
                    StringDecoder.decode(-8854995643148024771L)
                ) == StringDecoder.decode(-8854995664622861251L)
            } catch (e: Throwable) {
                false
            }
            // Ordinal 0 uses the first pair of drawables, ordinals 1 to 3 the second, and anything
            // higher the third. For example, ordinal 2 with isDefaultActive false selects
            // 2131230868.
            val chevIcon = when (linkHealth.ordinal) {
                0 -> if (isDefaultActive) 2131231041 else 2131230867
                1, 2, 3 -> if (isDefaultActive) 2131231042 else 2131230868
                else -> if (isDefaultActive) 2131231043 else 2131230869
            }
            vm.chevronIcon.setImageDrawable(vm.requireContext().getDrawable(chevIcon))
        }
        // customUI runs in the view lifecycle scope, so emit does not wait for it, and it is
        // cancelled when the view is destroyed.
        vm.viewLifecycleOwner.lifecycleScope.launch { vm.customUI() }
        vm.updateStatus()
        val nowLockOn = value.fixState == StringDecoder.decode(-8855005521572805571L)
                || value.fixState == StringDecoder.decode(-8855005564522478531L)
                || value.fixState == StringDecoder.decode(-8855005620357053379L)
        val prevLockOn = prevFix == StringDecoder.decode(-8855005684781562819L)
                || prevFix == StringDecoder.decode(-8855005727731235779L)
                || prevFix == StringDecoder.decode(-8855005783565810627L)
        // The overlay appears only on a change into one of the three lock states, and only while
        // it is inactive and no live status exists. For example, a previous state outside the
        // group, a new state inside it, active false and no status text gives showOverlay. Leaving
        // the group while active hides the panel.
        if (nowLockOn && !prevLockOn && !vm.active && vm.getStatusText() == null) {
            vm.showOverlay()
        } else if (!nowLockOn && prevLockOn && vm.active) {
            vm.hidePanel()
        }
        vm.updateStatusText()
    }
}
