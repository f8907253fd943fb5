package app.tracking

/** Who started an update check or install: the user, or FirmwareUpdater's own schedule. */
enum class UpdateSource {
    MANUAL, AUTO;

    companion object {
        /** PeriodicScheduleTask's name of AUTO. */
        val PERIODIC: UpdateSource get() = AUTO
    }
}

/** The settings' and PeriodicScheduleTask's name of UpdateSource. */
typealias ProviderMode = UpdateSource

/** DelayedReset's and PeriodicScheduleTask's name of FirmwareUpdater. */
typealias UpdateManager = FirmwareUpdater
