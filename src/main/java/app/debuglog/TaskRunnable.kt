package app.debuglog

import androidx.appcompat.app.AlertDialog

/**
 * A posted task shared by several owners; [taskId] picks the work done on [target]. 23: closes the
 * find-me dialog (NavPanelUpdater, after inertial navigation turned out inactive). The other ids
 * (2 LogFragment's tick, 5 the floating button's long press, the Bluetooth link's timeout) are
 * added by their callers' owners.
 */
class TaskRunnable(val target: Any, val taskId: Int) : Runnable {
    override fun run() {
        when (taskId) {
            5 -> (target as app.overlay.FloatingViewTouchListener).onLongPress()
            23 -> (target as AlertDialog).dismiss()
        }
    }
}
