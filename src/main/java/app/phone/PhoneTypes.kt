package app.phone

/** Which of the phone's location providers an observation comes from. */
enum class ObservationKind { GPS, NETWORK, FUSED }

/** The companion an observation comes from. */
enum class ObservationSource { FUSION }

/** What a network fix was computed from; code is the CSV value. */
enum class NetSource(val code: String) { WIFI("wifi"), CELL("cell"), UNKNOWN("unknown") }

/** State of the phone-evidence poll; code is the CSV value. */
enum class PhoneStatus(val code: String) {
    OFF("off"),
    BACKOFF("backoff"),
    OK("ok"),
    HTTP_ERR("http_err"),
    NOT_PAIRED("not_paired"),
    PARSE_ERR("parse_err"),
    NET_ERR("net_err")
}

/** Route health NetworkStateTracker reports for the selected source; code is the log value. */
enum class ScaleResult(val code: String) {
    WAIT("wait"),
    NET_OK("net_ok"),
    NET_DOWN("net_down"),
    NET_FALLBACK("net_fallback"),
    FUSION_OK("fusion_ok"),
    FUSION_DOWN("fusion_down"),
    NO_MAPS("no_maps")
}

/** Receives the device info line of the companion. */
interface DeviceInfoLogger {
    fun logDeviceInfo(info: SourceInfo?)
}

/** A listener of the observation hub: device info and poll status. */
interface ObservationListener : DeviceInfoLogger {
    fun setLastState(state: PhoneStatus)
}

/** A hub listener that also takes every observation and every OK slice. */
interface ObservationRecorder : ObservationListener {
    fun addObservation(observation: PhoneObservation)
    fun onSlice(slice: PhoneSlice)
}
