package app.phone

/**
 * As a data class, equality covers all fifteen fields, including those summary leaves out.
 */
data class Gate(
	val hasKey: Boolean,
	val map: String,
	val disc: String,
	val ip: String?,
	val link: String,
	val mm: String,
	val why: String,
	val via: String,
	val dflt: String,
	val err: String,
	val errN: Int,
	val arp: String,
	val arpDev: String,
	val qry: Int,
	val fb: String,
) {
	// Pipe-joined key fields; link, errN and qry are left out
	fun summary() = "$hasKey|$map|$disc|$ip|$mm|$why|$via|$dflt|$err|${arp.substringBefore('/')}|$arpDev|$fb"
}
