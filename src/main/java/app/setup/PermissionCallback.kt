/*
 * Hands an activity result to the coroutine that PermissionChecker left suspended: index 0 passes
 * the permission map through pendingMap, and any other index resumes pendingBoolean with true
 * whatever the result.
 */
package app.setup

import androidx.activity.result.ActivityResultCallback
import kotlin.coroutines.resume
import org.velneno.hwgps.SetupActivity

class PermissionCallback<O>(val f: SetupActivity, val n: Int) : ActivityResultCallback<O> {
    override fun onActivityResult(result: O) {
        when (n) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val map = result as Map<String, Boolean>
                val checker = f.launcher
                val pending = checker.pendingMap
                // Only an active continuation is resumed, so one already cancelled or completed is
                // skipped; the slot is cleared either way.
                if (pending != null && pending.isActive) pending.resume(map)
                checker.pendingMap = null
            }
            else -> {
                val checker = f.launcher
                val pending = checker.pendingBoolean
                if (pending != null && pending.isActive) pending.resume(true)
                checker.pendingBoolean = null
            }
        }
    }
}
