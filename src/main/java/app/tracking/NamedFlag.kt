package app.tracking

import app.strings.StringDecoder

data class NamedFlag(
    val enabled: Boolean,
    val name: String,
) {

    /**
     * Replaces the generated data-class toString; fields are appended in declaration order.
     */
    override fun toString(): String =
        StringDecoder.decode(-8854362513428986819L) + enabled + StringDecoder.decode(-8854362612213234627L) + name + ')'

}
