/*
 * Serializable record of one file's name, SHA-256 text, size and fetch time; two optional fields
 * default to null.
 */
package app.sync

import kotlinx.serialization.Serializable

@Serializable
data class DiskAssistFile(
  val name: String,
  val sha256: String,
  val size: Int,
  val fetchedAt: String,
  val anoFrom: String? = null,
  val anoTo: String? = null,
)
