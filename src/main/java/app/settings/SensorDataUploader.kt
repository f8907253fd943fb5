/*
 * Sends the fragment's pendingItems through insSensorData, then toasts the item count. If the call
 * throws, no toast is shown.
 */
package app.settings

import android.widget.Toast
import app.network.ApiProvider

class SensorDataUploader(private val fragment: DataCollectFragment) {
    suspend fun run() {
        ApiProvider.getApi().insSensorData(fragment.pendingItems)

        Toast.makeText(
            fragment.requireContext(),
            "Отправлено ${fragment.pendingItems.size} сэмплов (заглушка)",
            Toast.LENGTH_LONG
        ).show()
    }
}
