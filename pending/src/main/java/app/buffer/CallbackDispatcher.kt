// Moved out of src/main/java/app/buffer/CallbackDispatcher.kt: its kinds 7-10, copies of
// kotlinx-coroutines internals (thread-context element folding, CombinedContext's toString fold)
// that no caller reaches and that need the library's internal classes. Kept as text only.

package app.buffer

import coroutines.TraceElement
import threadcontext.ContextElement
import kotlin.coroutines.CombinedContext
import kotlin.coroutines.CoroutineContext

// Branches of CallbackDispatcher.invoke(p1, p2) = when (kind) { ... }
        7 -> {
            val element = p2 as CoroutineContext.Element
            if (element is TraceElement) {
                val count = p1 as? Int ?: 1
                // A TraceElement raises an Int accumulator by one, with a non-Int accumulator
                // taken as 1, so the first one gives 2. An accumulator of 0 yields the element
                // itself.
                if (count == 0) element else count + 1
            } else {
                p1
            }
        }
        8 -> {
            val found = p1 as TraceElement?
            val element = p2 as CoroutineContext.Element
            // Keeps the first TraceElement found.
            found ?: element as? TraceElement
        }
        9 -> {
            val state = p1 as ContextElement?
            p2 as CoroutineContext.Element
            state
        }
        10 -> CombinedContext.c(p1 as String, p2 as CoroutineContext.Element)
