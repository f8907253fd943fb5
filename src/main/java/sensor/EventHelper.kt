package sensor

/**
 * The data page's view of the INS filter it collects for: whether the filter has taken an update
 * since the page last reset it, and how many. The correction checkboxes change the filter's inputs,
 * so a change starts the view again.
 */
object EventHelper {
    @Volatile var initialized = false
    @Volatile var updates = 0

    fun resetEkf() {
        initialized = false
        updates = 0
    }

    fun notifyChanged() {
        resetEkf()
    }
}
