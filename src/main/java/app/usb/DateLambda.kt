/*
 * Suspends the caller until the wrapped deferred date completes, then returns that date or null.
 */
package app.usb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import java.util.Date

class DateLambda(
    private val source: Deferred<Date?>,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope): Date? {
        return source.await()
    }
}
