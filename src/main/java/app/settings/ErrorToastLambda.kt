/*
 * When the fragment's s() check passes, shows a long toast of a decoded prefix plus the exception
 * message, which prints null if absent.
 */
package app.settings

import android.widget.Toast
import app.strings.StringDecoder
import kotlinx.coroutines.CoroutineScope

class ErrorToastLambda(val controller: SettingsFragment, val error: Exception) {
    suspend fun CoroutineScope.invoke() {
        if (controller.s()) Toast.makeText(controller.N(), StringDecoder.decode(-8855046890697800643L) + error.message, Toast.LENGTH_LONG).show()
    }
}
