package app.settings

import kotlinx.coroutines.CoroutineScope

class DestroyedStateLambda(val activity: ConfigFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Passes the activity and a new LifecycleRepeatLambda for that same activity to T_2.f.
        androidx.lifecycle.T_2.f(activity, LifecycleRepeatLambda(activity))
    }
}
