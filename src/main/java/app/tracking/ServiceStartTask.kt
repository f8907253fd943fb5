/*
 * Hands its service and action to MainService.handleAction, with location permission marked as
 * granted.
 */
package app.tracking

import org.velneno.hwgps.service.MainService

class ServiceStartTask(
    private val service: MainService,
    private val action: String,
) {

    suspend operator fun invoke() {
        MainService.handleAction(service, action, hasLocationPermission = true)
    }

}
