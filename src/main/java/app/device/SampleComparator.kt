package app.device

import java.io.File

/** Orders log files for trimming (kind 0): oldest first, by modification time, then by name. */
class SampleComparator(private val kind: Int) : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValuesBy(a, b, { it.lastModified() }, { it.name })
}
