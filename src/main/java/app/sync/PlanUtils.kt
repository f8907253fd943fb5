package app.sync

import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Чистая логика решения (без I/O): какой ассист-файл качать для какого слота.
 */
internal object PlanUtils {

	/** Файл online, у которого fetchedAt старше 4 ч, считается устаревшим. */
	private val CACHE_TTL: Duration = Duration.ofHours(4)
	private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

	/** Возраст манифеста в минутах; null если generatedAt не парсится. */
	internal fun ageMinutes(manifest: DiskAssistManifest, now: Instant): Long? {
		val t = parseInstant(manifest.generatedAt) ?: return null
		// Negative if generatedAt is later than now; seconds are truncated, so 119 s gives 1.
		return Duration.between(t, now).toMinutes()
	}

	/**
	 * Можно ли повторить попытку после ошибки: таймаут и I/O-ошибки — да,
	 * кроме ответов сервера с кодом HTTP (сообщение содержит "HTTP ").
	 */
	internal fun isRetryable(e: Throwable): Boolean =
		when (e) {
			is TimeoutCancellationException -> true
			is IOException -> e.message?.contains("HTTP ") != true
			else -> false
		}

	/** Момент в формате ISO-8601; null, если не парсится. */
	private fun parseInstant(value: String): Instant? = runCatching { Instant.parse(value) }.getOrNull()

	/** Дата в формате dd.MM.yyyy; пустая строка и "00.00.0000" дают null. */
	private fun parseDate(value: String?): LocalDate? {
		if (value.isNullOrBlank() || value == "00.00.0000") return null
		return runCatching { LocalDate.parse(value, DATE_FORMAT) }.getOrNull()
	}

	/**
	 * Само решение: какие файлы качать для каждого слота.
	 */
	internal fun buildPlan(
		manifest: DiskAssistManifest,
		online: Boolean,
		lessonDateStr: String?,
		now: Instant,
		today: LocalDate,
	): Plan {
		val skipped = ArrayList<String>()
		val files = manifest.files

		var ephemeris = files["online"]
		// When not online, the file is dropped without a staleness check, and eph_missing is never
		// added.
		if (!online) ephemeris = null.also { skipped.add("eph_not_needed") }
		if (ephemeris != null) {
			val fetchedAt = parseInstant(ephemeris.fetchedAt)
			// A fetchedAt that does not parse counts as stale. For example, fetched at 10:00 is
			// still fresh at 14:00 but stale at 14:01.
			if (fetchedAt == null || fetchedAt.plus(CACHE_TTL).isBefore(now)) {
				skipped.add("eph_stale")
				ephemeris = null
			}
		}
		// Checks the manifest, not ephemeris, so a stale file is not also reported as missing.
		if (online && files["online"] == null) skipped.add("eph_missing")

		var almanac = files["almanac"]

		val iotaCandidate = files["offline"]
		val lessonDate = parseDate(lessonDateStr)
		// Days from today to the lesson; negative for a past lesson. For example, today 01.03 and
		// lesson 05.03 give 4.
		val scorer = if (lessonDate != null) ChronoUnit.DAYS.between(today, lessonDate) else null
		val offline: DiskAssistFile?
		when {
			// 3 to 7 days inclusive skips offline even when the file exists.
			scorer != null && scorer >= 3 && scorer <= 7 -> {
				skipped.add("off_not_needed")
				offline = null
			}
			iotaCandidate == null -> {
				skipped.add("off_missing")
				offline = null
			}
			// anoTo is read as ISO yyyy-MM-dd, not DATE_FORMAT; if it does not parse or is not
			// strictly after the lesson, the file is skipped. Without a lesson date, the candidate
			// is taken as is.
			lessonDate != null && runCatching { LocalDate.parse(iotaCandidate.anoTo) }.getOrNull()?.isAfter(lessonDate) != true -> {
				skipped.add("off_not_newer")
				offline = null
			}
			else -> offline = iotaCandidate
		}
		// The almanac is never kept without offline.
		if (offline == null) almanac = null

		return Plan(ephemeris, offline, almanac, skipped)
	}
}
