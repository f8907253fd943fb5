/*
 * Suspends until the wrapped Deferred completes, then returns its Boolean result.
 */
package app.tracking

import kotlinx.coroutines.Deferred

class SourceCheck(
    private val source: Deferred<Boolean>,
) {

    suspend operator fun invoke(): Boolean = source.await()

}
