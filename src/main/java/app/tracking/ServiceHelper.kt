/*
 * Links tracking code to the running MainService for connectivity checks, endpoint choice and
 * internet state names. pollConnectivity reuses a check younger than 15 s. Otherwise it launches a
 * refresh on the service scope unless one is still active, and returns null meanwhile.
 * forceRefreshInternetState waits for a forced refresh instead. getActiveRouteConfig falls back to
 * standardSettings when there is no app context, the mode is standard, local settings fail to
 * resolve, or FusionGate.isNotFusion() is true.
 */
package app.tracking

import app.log.Logger
import app.setup.InternetState
import app.strings.StringDecoder
import kotlinx.coroutines.launch
import org.velneno.hwgps.service.MainService

object ServiceHelper {

    // Returns a cached state younger than 15 s; otherwise starts a check unless one is running.
    fun pollConnectivity(s: String): InternetState? {
        val now = System.currentTimeMillis()
        val service = MainService.instance ?: return null
        val snapshot = service.internetCheck

        // A check taken 10 s ago is returned, while one from 20 s ago triggers a refresh.
        if (snapshot != null && now - snapshot.checkedAt <= 15_000L) {
            return snapshot.state
        }

        // The != true test also launches when no job was ever assigned.
        if (service.internetCheckJob?.isActive != true) service.internetCheckJob = service.scope.launch { MainService.refreshInternetState(service, s, false) }

        return null
    }
    fun getVersionName(): String { return MainService.currentDeviceId
    }

    fun getActiveRouteConfig(): EndpointConfig { val s = MainService.appContext ?: return OsrmSettings.standardSettings()

        if (OsrmSettings.getMode(s) == OsrmSettings.MODE_STANDARD) {
            return OsrmSettings.standardSettings()
        }

        val local = OsrmSettings.resolveSettings(s)
        if (local == null) { Logger.warn("OsrmSettings: local OSRM URL invalid or empty, fallback to standard server")

        }

        val notFusion = FusionGate.isNotFusion()
        if (local != null && !notFusion) { return local
        }

        return OsrmSettings.standardSettings()
    }
    /**
     * The decoded constant is the fallback when there is no service instance or its state is null.
     */
    fun getInternetStateName(): String = MainService.instance?.internetState?.name ?: StringDecoder.decode(-8854512923183692739L)

    suspend fun forceRefreshInternetState(s: String): InternetState { val service = MainService.instance ?: return InternetState.UNKNOWN

        // Gives UNKNOWN when the service is absent or the refresh returns null.
        return MainService.refreshInternetState(service, s, true)?.state ?: InternetState.UNKNOWN
    }
}

// MainService's own names for the helpers above (RouteTracker, AheadPointQuery and the QR check
// call them on MainService).
fun MainService.Companion.currentConfig(): EndpointConfig = ServiceHelper.getActiveRouteConfig()

/**
 * currentConfig and this alias both resolve through ServiceHelper.getActiveRouteConfig.
 */
fun MainService.Companion.getActiveRouteConfig(): EndpointConfig = ServiceHelper.getActiveRouteConfig()

val MainService.Companion.instanceLock: ServiceHelper get() = ServiceHelper
