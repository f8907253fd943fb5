/*
 * Holds three nullable floats with value equality: each position is compared with Float.equals, so
 * NaN equals NaN but 0.0f and -0.0f differ. hashCode folds the three hashes with 31 so that equal
 * triples hash alike, a null counting as 0, and toString prints nulls as "null".
 */
package app.buffer

import app.strings.StringDecoder

class FloatTriple(val first: Float?, val second: Float?, val third: Float?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FloatTriple) return false
        // Boxed equality, not IEEE comparison
        if (first as Any? != other.first as Any?) return false
        if (second as Any? != other.second as Any?) return false
        if (third as Any? != other.third as Any?) return false
        return true
    }

    override fun hashCode(): Int =
        31 *
            (31 * (first?.hashCode() ?: 0) + (second?.hashCode() ?: 0)) +
            (third?.hashCode() ?: 0)

    override fun toString(): String =
        StringDecoder.decode(-8854944382713347011L) + first +
            StringDecoder.decode(-8854944477202627523L) + second +
            StringDecoder.decode(-8854944511562365891L) + third + ")"
}
