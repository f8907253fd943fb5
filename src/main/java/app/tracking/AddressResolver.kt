package app.tracking

import android.content.Context
import app.network.ApiProvider

/**
 * Разрешение адреса панели (скорость/дистанция ползунков) в читабельное имя.
 */
object AddressResolver {

    val instance: AddressResolver get() = this

    @Volatile
    private var appContext: Context? = null

    /** Текстовое описание по адресу/ползункам (для карточки). */
    fun describe(address: String?): String {
        val parsed = parseAddress(address) ?: return ""
        val item = findEntry(parsed)
        return item?.description ?: "Другое: ${parsed.speed}/${parsed.distance}"
    }

    private fun withTrailingSlash(url: String): String {
        val trimmed = url.trim()
        return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
    }

    /** Разбирает адрес из двух чисел; null, если формат или диапазоны неверны. */
    fun parseAddress(address: String?): PanelAddress? {
        val parts = address?.trim()?.split('/') ?: return null
        if (parts.size != 2) return null
        val speed = parts[0].trim().toIntOrNull() ?: return null
        val distance = parts[1].trim().toIntOrNull() ?: return null
        if (speed < 0 || speed >= 256 || distance < 0 || distance >= 65536) return null
        return PanelAddress(speed, distance)
    }

    /** Ищет профиль с теми же скоростью и дистанцией. */
    fun findEntry(address: PanelAddress?): AddressProfile? {
        if (address == null) return null
        return AddressProfile.all.firstOrNull { it.speed == address.speed && it.distance == address.distance }
    }

    // ---- строит URL на файл --------------------
    fun buildUrl(context: Context?, filename: String): String {
        // Запоминаем context приложения, если он передан или был сохранён ранее
        val applicationContext = context?.applicationContext ?: appContext
        if (applicationContext != null) appContext = applicationContext.applicationContext
        val base = withTrailingSlash(ApiProvider.resolveServerUrl(applicationContext))
        return withTrailingSlash(base) + filename.trimStart('/')
    }

    /** FirmwareUpdater's name of [buildUrl]. */
    fun getDownloadUrl(context: Context?, filename: String): String = buildUrl(context, filename)
}

/** FirmwareUpdater names the resolver by what it resolves. */
typealias FirmwareDownloads = AddressResolver
