/*
 * Requests runtime permissions for a suspending caller and returns each one's grant state.
 * checkPermissions stores its continuation in pendingMap and launches requestLauncher, and
 * PermissionCallback resumes it with the dialog's results. requestLauncher must be set before any
 * missing permission is requested, and only one request waits at a time.
 */
package app.setup

import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.velneno.hwgps.SetupActivity

class PermissionChecker(private val activity: SetupActivity) {
    lateinit var requestLauncher: ActivityResultLauncher<Array<String>>
    var checkLauncher: ActivityResultLauncher<Intent>? = null
    var pendingMap: CancellableContinuation<Map<String, Boolean>>? = null
    var pendingBoolean: CancellableContinuation<Boolean>? = null

    suspend fun checkPermissions(permissions: Array<String>): Map<String, Boolean> {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        // When nothing is missing, no dialog is shown and every permission maps to true.
        if (missing.isEmpty()) {
            return permissions.associateWith { true }
        }

        val results = suspendCancellableCoroutine<Map<String, Boolean>> { cont ->
            // An earlier request still waiting is completed with no results before being replaced.
            val prev = pendingMap
            if (prev != null && prev.isActive) prev.resume(emptyMap())
            pendingMap = cont

            try {
                requestLauncher.launch(missing.toTypedArray())
            } catch (t: Throwable) {
                pendingMap = null
                cont.resume(emptyMap())
            }
        }

        // A permission counts as granted if the dialog said so or a fresh check passes, so an
        // empty result from a superseded or failed launch still reports permissions already held.
        return permissions.associateWith { p ->
            results[p] == true ||
                    ContextCompat.checkSelfPermission(activity, p) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }

}
