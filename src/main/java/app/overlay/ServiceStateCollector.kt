/*
 * Suspends, feeding each serviceStates value to ReadClipboardBlock, until the flow ends or the
 * caller is cancelled.
 */
package app.overlay

import org.velneno.hwgps.service.MainService

suspend fun collectServiceStates(service: MainService) {
    service.serviceStates.collect(ReadClipboardBlock)
}
