package app.sync

import okhttp3.Call
import okhttp3.EventListener

/**
 * Запоминает в [YandexSource] хост последнего запроса: при старте вызова — хост его URL,
 * при DNS-резолве — резолвимое имя.
 */
internal class HostTrackingListener(private val source: YandexSource) : EventListener() {
	override fun callStart(call: Call) {
		source.host = call.request().url.host
	}

	/**
	 * Runs only when a new connection resolves a name; a reused connection leaves the value from
	 * callStart.
	 */
	override fun dnsStart(call: Call, domainName: String) {
		source.host = domainName
	}
}
