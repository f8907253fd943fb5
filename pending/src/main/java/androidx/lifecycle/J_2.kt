/*
 * Lifecycle observer that starts block on targetEvent, cancels it on cancelEvent and resumes the
 * waiting continuation on ON_DESTROY. jobRef holds the running job between those events.
 */
package androidx.lifecycle

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class J_2(
  val targetEvent: Lifecycle.Event,
  val jobRef: Ref.ObjectRef<Job?>,
  val scope: CoroutineScope,
  val cancelEvent: Lifecycle.Event,
  val continuation: CancellableContinuation<Unit>,
  val mutex: Mutex,
  val block: suspend CoroutineScope.() -> Unit,
) : LifecycleEventObserver {
  override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
    if (event == targetEvent) {
      // The mutex keeps successive launches from overlapping, and coroutineScope holds the lock
      // until every child of block finishes.
      jobRef.element = scope.launch {
        mutex.lock(null)
        try {
          coroutineScope(block)
        } finally {
          mutex.unlock(null)
        }
      }
      // Because of this return, an event equal to targetEvent is never also handled as a cancel or
      // destroy event.
      return
    }
    if (event == cancelEvent) {
      jobRef.element?.cancel(null)
      jobRef.element = null
    }
    // This check does not exclude the cancel branch: if cancelEvent is ON_DESTROY, the job is
    // cancelled first and then the continuation is resumed.
    if (event == Lifecycle.Event.ON_DESTROY) {
      continuation.resumeWith(Result.success(Unit))
    }
  }
}
