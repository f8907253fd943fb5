package app.settings

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope

class DestroyedStateLambda(val activity: SummaryFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs a new LifecycleRepeatLambda for that same fragment while it is started.
        activity.repeatOnLifecycle(Lifecycle.State.STARTED, LifecycleRepeatLambda(activity))
    }
}
