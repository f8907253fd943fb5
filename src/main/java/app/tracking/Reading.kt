/*
 * Holds a rate, with an optional delta and an optional enabled flag.
 */
package app.tracking

data class Reading(val rate: Double, val delta: Double?, val enabled: Boolean?)
