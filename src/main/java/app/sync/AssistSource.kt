package app.sync

import java.security.NoSuchAlgorithmException

// A place the assist files are fetched from.
interface AssistSource {
    fun describe(): String?

    suspend fun prepare(): DiskAssistManifest

    // Assist bytes for one file.
    @Throws(AssistSourceException::class, NoSuchAlgorithmException::class)
    suspend fun file(assistFile: DiskAssistFile): ByteArray?
    val id: String
}
