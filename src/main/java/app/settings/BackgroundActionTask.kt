package app.settings

/** The background-work button: restarts the service session over the stored source (IO thread). */
class BackgroundActionTask(private val owner: SettingsFragment) {
    suspend fun run() {
        app.setup.DeviceHelper.startMainService(owner.requireContext().applicationContext)
    }
}
