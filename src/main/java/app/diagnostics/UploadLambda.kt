package app.diagnostics

import app.device.DiagnosticsManager
import app.log.Logger
import app.network.ApiProvider
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Uploads the file of a file logger that was just uprooted (v1/hw_logs/{serial}) and deletes it
 * once the server took it. Without a known module serial the file stays.
 */
class UploadLambda(private val logger: FileLogger, unused: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val file = logger.file
        val serial = DiagnosticsManager.serialNumber
        if (!file.exists() || serial.isNullOrBlank()) return
        try {
            val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("text/plain".toMediaType()))
            val response = ApiProvider.api.uploadDiagnosticLog(serial, part)
            if (response.isSuccessful) {
                file.delete()
            } else {
                Logger.error("log upload: HTTP " + response.code())
            }
        } catch (e: Exception) {
            Logger.error(e, "log upload failed")
        }
    }
}
