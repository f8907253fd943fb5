package app.setup

import app.log.Logger
import app.strings.StringDecoder

import java.net.HttpURLConnection
import java.net.URL

class HeaderFetcher(private val url: String) {

    /**
     * Выполняет запрос к [url] без перехода по перенаправлениям и возвращает значение заголовка ответа.
     * @return Значение заголовка или null, если заголовка нет.
     */
    suspend fun fetch(): String? {
        // The cast holds only for http or https URLs; any other scheme throws here.
        val connection = URL(url).openConnection() as HttpURLConnection

        // 1. Без перехода по перенаправлениям
        connection.setInstanceFollowRedirects(false)

        // 2. Таймауты
        connection.setConnectTimeout(5000)
        connection.setReadTimeout(5000)

        // 3. Метод запроса
        connection.requestMethod = StringDecoder.decode(-8854539633585306563L)

        val headerValue: String?
        try {
            // A failed connect or a timeout throws out of fetch; the finally block still
            // disconnects.
            connection.connect()

            // 4. Получение заголовка
            headerValue = connection.getHeaderField(StringDecoder.decode(-8854539650765175747L))

            // 5. Логирование
            Logger.instance.e(StringDecoder.decode(-8854539689419881411L), connection.responseCode, headerValue)

        } finally {
            connection.disconnect()
        }

        return headerValue
    }
}
