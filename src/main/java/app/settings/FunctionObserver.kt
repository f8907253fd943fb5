package app.settings

import androidx.lifecycle.Observer
import app.debuglog.CallbackDispatcher
import app.tracking.ServiceCallback
import kotlin.jvm.internal.FunctionAdapter

/** Observer that forwards every value to the wrapped function and compares equal by that function. */
class FunctionObserver private constructor(
    private val function: Function1<*, *>,
) : Observer<Any?>, FunctionAdapter {

    /**
     * The marker overloads below only pick a constructor signature. Every constructor wraps the
     * same function and discards the marker.
     */
    constructor(function: CallbackDispatcher) : this(function as Function1<*, *>)

    constructor(function: CallbackDispatcher, marker: Byte) : this(function as Function1<*, *>)

    constructor(function: CallbackDispatcher, marker: Char) : this(function as Function1<*, *>)

    constructor(function: CallbackDispatcher, marker: Int) : this(function as Function1<*, *>)

    constructor(function: ServiceCallback) : this(function as Function1<*, *>)

    override fun onChanged(value: Any?) {
        @Suppress("UNCHECKED_CAST")
        (function as (Any?) -> Any?).invoke(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Equality and hash both follow the wrapped function, so two wrappers around one function are
     * interchangeable as keys.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> &&
            other is FunctionAdapter &&
            function == other.getFunctionDelegate()

    override fun hashCode(): Int = function.hashCode()
}
