/*
 * A FusionInstallState carrying the server Version, printed as NotInstalled(server=...).
 */
package app.tracking

import org.velneno.hwgps.model.Version

data class NotInstalledState(
    val server: Version,
) : FusionInstallState() {

    override fun toString(): String = "NotInstalled(server=" + server + ")"

}
