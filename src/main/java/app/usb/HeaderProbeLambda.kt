/*
 * Suspends the caller until the wrapped deferred header time completes, then returns it or null.
 */
package app.usb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

class HeaderProbeLambda(
    private val source: Deferred<HeaderTime?>,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope): HeaderTime? {
        return source.await()
    }
}
