/*
 * Holds a code, a source and a timestamp, with a mutable enabled flag.
 */
package app.phone

class SourceInfo2(val code: String, val src: String, val timestamp: Long) {
	var enabled: Boolean = false
}
