/*
 * Forwards post-resume and post-start activity callbacks into the shared ProcessLifecycleOwner
 * counters, so the first activity to start triggers process ON_START.
 */
package androidx.lifecycle

import android.app.Activity

class `F_2$a`(private val owner: ProcessLifecycleOwner) : EmptyActivityLifecycleCallbacks() {

    override fun onActivityPostResumed(activity: Activity) {
        owner.activityResumed()
    }

    override fun onActivityPostStarted(activity: Activity) {
        // The counter increments even when i is false. ON_START fires only on the 0 to 1 step
        // while i is true, and clearing i blocks repeats until onActivityStopped sets it again.
        if (++owner.startedCounter == 1 && owner.i) {
            owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
            owner.i = false
        }
    }
}
