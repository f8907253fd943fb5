/*
 * Pairs an observation with its repeat index for queueing.
 */
package app.phone

class QueuedObservation(val o: PhoneObservation, val index: Int)
