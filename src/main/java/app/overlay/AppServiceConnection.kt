/*
 * Binds MainService either for the floating overlay or for MainActivity, depending on kind. On
 * connect, kind 0 launches ServiceStartCoroutine in HudOverlay.scope, and that coroutine starts
 * the overlay's collectors. Any other kind stores the service on the activity and starts four jobs
 * in the activity's lifecycleScope. On disconnect, the overlay only shows a DISCONNECTED status
 * icon, and the activity drops its service reference.
 */
package app.overlay

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.lifecycleScope
import app.device.model.ConnectionState
import app.setup.LocationCollectJob
import app.setup.ModeRestoreAction
import app.setup.ServiceLiveDataObserver
import app.setup.StatusCollectJob
import app.tracking.ServiceBinder
import kotlinx.coroutines.launch
import org.velneno.hwgps.MainActivity
import org.velneno.hwgps.service.MainService

// Подключение к MainService: kind 0 — для плавающего окошка,
// остальные значения — для главного экрана.
internal class AppServiceConnection(
    private val ctx: Context,
    private val kind: Int
) : ServiceConnection {
    override fun onServiceConnected(c: ComponentName?, b: IBinder?) {
        when (kind) {
            0 -> {
                // The safe cast leaves svc null for a binder of another type, and in that case
                // nothing is launched.
                val svc: MainService? = (b as? ServiceBinder)?.service
                // If the overlay has no scope yet, the connection is ignored for the overlay.
                HudOverlay.scope?.let { scope ->
                    if (svc != null) {
                        scope.launch { ServiceStartCoroutine(ctx, svc).invoke(this) }
                    }
                }
            }
            else -> {
                // A non-zero kind requires ctx to be a MainActivity and the binder to be a
                // ServiceBinder, because these unchecked casts throw otherwise.
                val activity = ctx as MainActivity
                // The service is assigned before any job is launched, so it is already set when
                // the jobs start.
                activity.service = (b as ServiceBinder).service
                // Each job gets its own coroutine so that one suspending collector does not hold
                // up the others, and all of them are cancelled with the activity's lifecycle.
                activity.lifecycleScope.launch { ModeRestoreAction(activity).restore() }
                activity.lifecycleScope.launch { ServiceLiveDataObserver(activity).observe() }
                activity.lifecycleScope.launch { StatusCollectJob(activity).collectStatus() }
                activity.lifecycleScope.launch { LocationCollectJob(activity).collectLocation() }
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        when (kind) {
            0 -> HudOverlay.updateStatusIcon(ConnectionState.DISCONNECTED)
            else -> {
                val activity = ctx as MainActivity
                // Clearing the reference lets activity code see that the service is gone.
                activity.service = null
            }
        }
    }
}
