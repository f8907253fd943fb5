package app.device.model

import app.setup.InternetState
import app.status.StatusUtils

/**
 * Immutable snapshot of the service state shown in the UI.
 */
data class ServiceUiState(
    val fixState: String?,
    val btState: ConnectionState2,
    val deviceConfig: DeviceConfiguration?,
    val dataFresh: Boolean,
    val noData: Boolean,
    val rfFresh: Boolean,
    val antStatus: Int,
    val internetState: InternetState,
    val deviceSyncState: StatusUtils,
    val deviceRegistered: Boolean?,
    val noFixStartGrace: Boolean,
    val moduleLinkHealth: ConnectionState,
) {
    /** Default state: not fixed, disconnected, no data. */
    constructor() : this(
        fixState = "notFixed",
        btState = ConnectionState2.DISCONNECTED,
        deviceConfig = null,
        dataFresh = false,
        noData = true,
        rfFresh = false,
        antStatus = 0,
        internetState = InternetState.INITIAL,
        deviceSyncState = NeverChecked,
        deviceRegistered = null,
        noFixStartGrace = false,
        moduleLinkHealth = StatusUtils.mapBtState(ConnectionState2.DISCONNECTED, false),
    )
}
