package app.settings

/**
 * The antenna state derived from SNR data when the module reports no status code; the order
 * matters (SignalStatusMapper.resolveState maps by ordinal: 1 sats, 3 gain ok, 4 gain low, 0/2 none).
 */
enum class DerivedState { UNKNOWN, BY_SATELLITES, NO_SATELLITES, BY_GAIN, NO_GAIN }
