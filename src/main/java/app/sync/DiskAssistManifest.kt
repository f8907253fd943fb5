/*
 * Serializable manifest mapping string keys to file records; missing files decodes as empty.
 */
package app.sync

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class DiskAssistManifest(
  val version: Int,
  val generatedAt: String,
  val files: Map<String, DiskAssistFile> = emptyMap(),
) {
  companion object {
    /**
     * Shared decoder that skips unknown JSON keys rather than failing.
     */
    val json = Json { ignoreUnknownKeys = true }
  }
}
