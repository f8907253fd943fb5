package app.tracking

/** One /proc/net/arp line: flags, hardware address and interface. */
data class NetworkEntry(val flags: String, val mac: String, val device: String)
