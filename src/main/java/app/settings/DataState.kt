package app.settings

/** Antenna state as SignalStatusMapper labels it. */
enum class DataState { OK, SHORT, OPEN, OK_BY_SATS, NO_SIGNAL, OK_BY_GAIN, ABSENT_BY_GAIN, NO_DATA }
