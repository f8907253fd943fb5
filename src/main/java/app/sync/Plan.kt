package app.sync

/** Решение: какой файл брать для каждого слота; null — файл не брать. */
internal data class Plan(
	val online: DiskAssistFile?,
	val offline: DiskAssistFile?,
	val almanac: DiskAssistFile?,
	val skipped: ArrayList<String>,
)
