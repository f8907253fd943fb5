package app.settings

import android.widget.Toast
import app.setup.DeviceHelper

/**
 * Answer of the module to a GNSS mode command: on success the mode is stored under the GNSS mode
 * key; on failure a toast says it was not applied. Runs on the main thread.
 */
class CommandResultCallback(private val fragment: SettingsFragment, private val value: String) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        fragment.mainHandler.post {
            val context = fragment.context ?: return@post
            if (ok) {
                DeviceHelper.putPrefString(context, SettingsFragment.KEY_GNSS_MODE, value)
            } else {
                Toast.makeText(context, "Модуль не принял режим", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
