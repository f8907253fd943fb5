/*
 * Wraps a one-argument function as a lifecycle Observer that passes each changed value straight to
 * it, and reports that function as its delegate, so equality and hashing follow the wrapped
 * function.
 */
package app.settings

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

internal class ObserverAdapter(
    private val kind: Int,
    private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    // Equal to any observer adapter that wraps the same function.
    override fun equals(other: Any?): Boolean {
        return if (other is Observer<*> && other is FunctionAdapter) {
            function == other.getFunctionDelegate()
        } else {
            false
        }
    }

    /**
     * Hashing the wrapped function keeps adapters that compare equal in the same hash bucket.
     */
    override fun hashCode(): Int = function.hashCode()
}
