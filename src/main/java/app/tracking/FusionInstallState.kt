package app.tracking

import org.velneno.hwgps.model.Version

/** The HW Fusion companion's install against the server's build (FusionInstallChecker); NotInstalledState is one more. */
sealed class FusionInstallState : UpdateState() {
    object Checking : FusionInstallState()

    object ServerUnreachable : FusionInstallState()

    data class UpToDate(val installed: InstalledVersion) : FusionInstallState()

    data class UpdateAvailable(val installed: InstalledVersion, val server: Version) : FusionInstallState()

    data class InstalledNoServerBuild(val installed: InstalledVersion?) : FusionInstallState()
}

/** The installed package's version name and code. */
data class InstalledVersion(val versionName: String, val code: Int)
