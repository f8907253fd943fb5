package app.settings

/** End of a manual update started from the page: the update row is redrawn on the main thread. */
class FirmwareResultHandler(private val owner: SettingsFragment, private val kind: Int) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        owner.mainHandler.post { if (owner.isAdded) owner.bindUpdatesCard() }
    }
}
