/*
 * Value object for a named sensor entry: equality and hashing use all three fields. hashCode is
 * (name hash × 31 + the Boolean hash 1231 or 1237) × 31 + the descriptor hash, with a null
 * descriptor counting as 0.
 */
package app.buffer

class SensorEntry(
    val name: String,
    val descriptor: String?,
    val present: Boolean
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SensorEntry) return false
        if (name != other.name) return false
        if (present != other.present) return false
        if (descriptor != other.descriptor) return false
        return true
    }

    override fun hashCode(): Int =
        (name.hashCode() * 31 + (if (present) 1231 else 1237)) * 31 + (descriptor?.hashCode() ?: 0)

    override fun toString(): String =
        "Entry(name=$name, present=$present, descriptor=$descriptor)"
}
