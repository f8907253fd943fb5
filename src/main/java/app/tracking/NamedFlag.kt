/*
 * Pairs a name with an enabled flag, both shown by toString.
 */
package app.tracking

data class NamedFlag(
    val enabled: Boolean,
    val name: String,
) {

    override fun toString(): String =
        W2.a_2.a(-8854362513428986819L) + enabled + W2.a_2.a(-8854362612213234627L) + name + ')'

}
