/*
 * Counts activity pauses and stops for ProcessLifecycleOwner and hands a F_2$a to each activity
 * before creation. ON_STOP and the delayed pause start only when the last activity leaves.
 */
package androidx.lifecycle

import android.app.Activity
import android.os.Build
import android.os.Bundle

class F_2(private val owner: ProcessLifecycleOwner) : EmptyActivityLifecycleCallbacks() {

    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Each activity gets its own F_2$a bound to the same owner, so its resume and start counts
        // land in one place.
        E_2.a(activity, `F_2$a`(owner))
    }

    override fun onActivityPaused(activity: Activity) {
        if (--owner.resumedCounter == 0) {
            // When the last resumed activity pauses, the pause is deferred by 700 ms, and
            // activityResumed cancels it if another activity resumes first. handler must already
            // be set, or this throws.
            owner.handler!!.postDelayed(owner.delayedPauseRunnable, 700L)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val fragment = activity.fragmentManager
                .findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") as ReportFragment
            fragment.c = owner.initializationListener
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Setting i re-arms the ON_START that F_2$a sends when the next activity starts.
        if (--owner.startedCounter == 0 && owner.h) {
            owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            owner.i = true
        }
    }
}
