package app.tracking

import app.buffer.CarSensorHub
import app.device.model.BaseFix
import app.device.model.TrackedLocation
import app.gnss.FixMode
import app.network.ApiProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Sends the fixes of [stateFlow] to the tracking server: OsmAnd-style query parameters posted to
 * [serverUrl] (ServerApi.sendTrackerData) under [deviceId], the serial the server registered
 * (ResolveAddressJob). StateCollectLambda collects the flow with StateCollector. Values the fix
 * does not carry (altitude, PDOP, odometer, temperatures, fuel, rpm, the spoofing flag) go empty.
 */
class TrackerReporter(val stateFlow: Flow<BaseFix>, private val serverUrl: String, private val deviceId: String) {

    suspend fun send(fix: TrackedLocation) {
        ApiProvider.api.sendTrackerData(
            serverUrl, deviceId, (fix.time / 1000L).toString(), fix.latitude.toString(), fix.longitude.toString(),
            "", fix.source.name, CarSensorHub.speed.toString(), fix.accuracy.toString(), fix.speed.toString(),
            fix.bearing.toString(), "", fix.source != FixMode.NO, "", "", "", "", "", ""
        )
    }
}

/** Sends each fix the reporter's flow carries; a refused or failed send skips that fix. */
class StateCollector(private val owner: TrackerReporter) : FlowCollector<BaseFix> {
    override suspend fun emit(value: BaseFix) {
        if (value !is TrackedLocation) return
        try {
            owner.send(value)
        } catch (e: java.io.IOException) {
        } catch (e: retrofit2.HttpException) {
        } catch (e: IllegalArgumentException) {
            // A server address that is no URL.
        }
    }
}
