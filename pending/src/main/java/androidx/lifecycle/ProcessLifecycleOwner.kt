/*
 * Process-wide lifecycle driven by activity callbacks. Counts of started and resumed activities
 * decide when registry gets ON_START, ON_RESUME and ON_STOP, with a delayed runnable covering
 * pauses. handler must be assigned before activity callbacks arrive.
 */
package androidx.lifecycle

import android.os.Handler
import app.compat.CompatHelper
import app.debuglog.TaskRunnable

public class ProcessLifecycleOwner : LifecycleOwner {

    var startedCounter = 0
    var resumedCounter = 0
    var h = true
    var i = true
    var handler: Handler? = null
    val registry = LifecycleRegistry(this)

    val delayedPauseRunnable = TaskRunnable(this, 10)

    val initializationListener = CompatHelper(this, 22)

    override val lifecycle: LifecycleRegistry
        get() = registry

    fun activityResumed() {
        resumedCounter++
        if (resumedCounter == 1) {
            if (h) {
                registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
                h = false
            } else {
                handler!!.removeCallbacks(delayedPauseRunnable)
            }
        }
    }

    public companion object {

        /**
         * Single shared instance.
         */
        val n = ProcessLifecycleOwner()
    }
}
