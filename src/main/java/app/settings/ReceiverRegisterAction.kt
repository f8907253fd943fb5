/*
 * Registers owner.dialogFactory for one decoded broadcast action. It returns the matching sticky
 * Intent that registerReceiver gives back, or null if there is none.
 */
package app.settings

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.strings.StringDecoder

class ReceiverRegisterAction(private val context: Context, private val owner: SettingsFragment) {
    suspend fun run(): Intent? {
        return context.registerReceiver(
            owner.dialogFactory,
            IntentFilter(StringDecoder.decode(-8855051009571437507L))
        )
    }
}
