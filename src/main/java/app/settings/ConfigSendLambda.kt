/*
 * Runs in a coroutine and opens an option dialog for a version. Nothing happens unless the
 * fragment's s() check passes. A missing version gives a long toast instead. Otherwise the title,
 * and a message built from the address and the version code, open a dialog whose action is a
 * VersionTask of kind 1.
 */
package app.settings

import android.widget.Toast
import app.debuglog.Utils
import app.strings.StringDecoder
import kotlinx.coroutines.CoroutineScope
import org.velneno.hwgps.model.Version

class ConfigSendLambda(val controller: SettingsFragment, val version: Version?) {
    suspend fun CoroutineScope.invoke() {
        val controller = this@ConfigSendLambda.controller
        if (controller.s()) {
            val version = this@ConfigSendLambda.version
            if (version == null) {
                Utils.showToast(-8855058856476687299L, controller.N(), Toast.LENGTH_LONG)
                return
            }
            val strTitle = StringDecoder.decode(-8855059032570346435L)
            var adrr = controller.address
            // An empty address is shown as a decoded default text. The dialog's number still comes
            // from the raw address, and is 0 when that is not an integer.
            if (adrr.isEmpty()) {
                adrr = StringDecoder.decode(-8855058985325706179L)
            }
            val builder = StringBuilder()
            Utils.appendDecoded(-8855059144239496131L, builder, adrr)
            val strMsg = builder.append(StringDecoder.decode(-8855059178599234499L)).append(version.code).toString()
            SettingsFragment.showOptionDialog(controller, strTitle, strMsg, StringDecoder.decode(-8855059195779103683L), controller.address.toIntOrNull() ?: 0, VersionTask(controller, version, 1))
        }
    }
}
