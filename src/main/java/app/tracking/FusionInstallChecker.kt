/*
 * Works out whether the local package is missing, current or behind the build the update server
 * offers, and turns that result into a Russian status line. fetchState reads the local version
 * first, then queries the server, and maps both into a FusionInstallState. describe only formats
 * an existing state.
 */
package app.tracking

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException
import app.log.Logger
import app.network.ApiProvider
import app.setup.DeviceHelper
import org.velneno.hwgps.model.DeviceHttpRequest

object FusionInstallChecker {

    private const val FUSION_PACKAGE = "ru.hwgps.fusion"

    /** Сравнивает установленную fusion-сборку с серверной. */
    suspend fun fetchState(context: Context): FusionInstallState {
        // Any failure to read the package, including the package not being installed, leaves
        // installed as null.
        val installed = try {
            @Suppress("DEPRECATION")
            val pi = context.packageManager.getPackageInfo(FUSION_PACKAGE, 0)
            // From API 28 the long version code is narrowed to Int. Older releases use the
            // deprecated int field.
            val code = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                pi.longVersionCode.toInt() else pi.versionCode
            InstalledVersion(pi.versionName ?: code.toString(), code)
        } catch (e: Exception) { null }

        return try {
            val req = DeviceHttpRequest("", null, null, null, null, null, null, listOf("fusion"))
            val response = ApiProvider.getApi().checkForUpdate(req)
            val res = DeviceHelper.handleDeviceResponse(response, null)
            val server = res.fwVersion

            // Branch order matters: a missing server build wins even when nothing is installed,
            // giving InstalledNoServerBuild(null). Otherwise the codes are compared. For example,
            // installed 5 against server 7 gives UpdateAvailable, while 7 against 7 or 8 against 7
            // gives UpToDate.
            val state = when {
                server == null -> FusionInstallState.InstalledNoServerBuild(installed)
                installed == null -> NotInstalledState(server)
                installed.code < server.code -> FusionInstallState.UpdateAvailable(installed, server)
                else -> FusionInstallState.UpToDate(installed)
            }

            Logger.info("Fusion install: check installed=%s server=%s → %s",
                installed?.code, res.fwVersion?.code, state::class.java.simpleName)
            state
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.warn("Fusion install: check failed: %s", e.message)
            FusionInstallState.ServerUnreachable
        }
    }

    fun describe(state: FusionInstallState): String = when (state) {
        FusionInstallState.Checking -> "Проверяем версию на сервере…"
        FusionInstallState.ServerUnreachable -> "Сервер обновлений недоступен"
        is NotInstalledState -> "Не установлено · на сервере ${state.server.version}"
        is FusionInstallState.UpToDate ->
            "Установлено ${state.installed.versionName} — последняя версия"
        is FusionInstallState.UpdateAvailable ->
            "Установлено ${state.installed.versionName} → доступно ${state.server.version}"
        is FusionInstallState.InstalledNoServerBuild ->
            state.installed?.let { "Установлено ${it.versionName} · на сервере сборок нет" }
                ?: "Не установлено · на сервере сборок нет"
    }
}
