/*
 * Suspends for ms milliseconds via coroutine delay; zero or negative returns at once.
 */
package app.phone

import kotlinx.coroutines.delay

class DelayMsSuspend {
    suspend operator fun invoke(ms: Long) {
        delay(ms)
    }
}
