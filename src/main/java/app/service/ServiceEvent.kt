package app.service

/** A request of the firmware screen to its view model (FirmwareSettingsFragment.dispatch); kind 0 uploads the downloaded firmware. */
class ServiceEvent(val kind: Int)
