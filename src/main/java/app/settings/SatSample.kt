/*
 * A value record of an id, a strength number and an in-use flag, compared by value.
 */
package app.settings

data class SatSample(
    val id: String,
    val strength: Int,
    val inUse: Boolean,
)
