/*
 * Refreshes a text view with the device's Wi-Fi IPv4 address every ten seconds until the scope is
 * no longer active.
 */
package app.settings

import android.view.View
import android.widget.TextView
import java.math.BigInteger
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class WifiIpDisplayJob(private val view: View, private val fragment: WifiInfoFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            val textView = view.findViewById<TextView>(2131296261)
            var ipAddress = fragment.wifiManager.connectionInfo.ipAddress
            if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
                ipAddress = Integer.reverseBytes(ipAddress)
            }
            // Convert the address to bytes via BigInteger and then to an InetAddress
            val ipByte = BigInteger.valueOf(ipAddress.toLong()).toByteArray()
            textView.text = try {
                InetAddress.getByAddress(ipByte).hostAddress
            } catch (e: UnknownHostException) {
                // An unusable byte array leaves the text empty instead of ending the loop.
                null
            }
            delay(10000L)
        }
    }
}
