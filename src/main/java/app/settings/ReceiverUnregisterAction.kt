/*
 * Unregisters owner.dialogFactory. runCatching swallows any exception, such as Android's error
 * when the receiver isn't registered.
 */
package app.settings

import android.content.Context

class ReceiverUnregisterAction(private val context: Context, private val owner: SettingsFragment) {
    suspend fun run() {
        runCatching { context.unregisterReceiver(owner.dialogFactory) }
    }
}
