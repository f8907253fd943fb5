package app.device

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap

/**
 * DiagnosticsManager's operation queue: operations for one owner (a module serial) run one at a
 * time, those of different owners side by side; an owner [mayRun] refuses gets null.
 */
class LocationFix(private val mayRun: (String) -> Boolean) {
    private val locks = ConcurrentHashMap<String, Mutex>()

    suspend fun <R> runOrthogonalOperation(owner: String, block: suspend () -> R): R? {
        val lock = locks.getOrPut(owner) { Mutex() }
        return lock.withLock { if (mayRun(owner)) block() else null }
    }
}
