// The compiler-generated continuation of ConnectivityChecker.checkStatus (a suspend function, which
// makes its own); it extends the internal kotlin.coroutines.jvm.internal.ContinuationImpl and calls
// checkStatus in continuation-passing form, so it cannot compile as source. Nothing refers to it.
package app.setup

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class CheckStateContinuation(
    private val owner: ConnectivityChecker,
    continuation: Continuation<Any?>?
) : ContinuationImpl(continuation) {

    var result: Any? = null

    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit flags this call as a resumption, so checkStatus continues from label
        // instead of starting over.
        this.label = this.label or Int.MIN_VALUE
        return owner.checkStatus(false, this)
    }
}
