/*
 * Fetches release notes for a product code and page, then fills the dialog's TextView with them.
 * Each entry becomes a bold version followed by its notes. parseMarkdown splits the notes into
 * LineSpec records, and renderMarkdown turns those into spans. A missing or empty result shows a
 * decoded placeholder instead.
 */
package app.settings

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.widget.TextView
import app.hints.LineSpec
import app.tracking.FirmwareUpdater
import app.strings.StringDecoder.decode

/**
 * Lädt die Release Notes vom Server und zeigt sie im Dialog an.
 * Leichtgewichtiges Markdown (Überschriften, Aufzählungen, **fett**, `Code`)
 * wird nach Android-Spans gerendert.
 */
class ReleaseNotesLoader(
    private val productCode: String,
    private val page: Int,
    private val owner: SettingsFragment,
    private val dialog: androidx.appcompat.app.AlertDialog,
    private val textView: TextView
) {
    suspend fun load() {
        val sourcesList = FirmwareUpdater.queryServer(productCode, page)

        // The query suspends, so the owner and the dialog are checked only after it returns; if
        // either check fails, nothing is written to the view.
        if (!owner.s()) return
        if (!dialog.isShowing) return

        if (sourcesList.isNullOrEmpty()) {
            textView.text = decode(-8855050043203795907L)
            return
        }

        val text = SpannableStringBuilder()
        var idx = 0
        for (rn in sourcesList) {
            // The decoded separator goes before every entry except the first.
            if (idx++ > 0) text.append(decode(-8855050172052814787L))
            var start = text.length
            text.append(rn.version)
            text.setSpan(StyleSpan(Typeface.BOLD), start, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.append(decode(-8855050184937716675L))
            text.append(renderMarkdown(rn.notes))
        }
        textView.text = text
    }

    private fun renderMarkdown(src: String): SpannableStringBuilder {
        val out = SpannableStringBuilder()
        parseMarkdown(src).forEachIndexed { index, spec ->
            if (index > 0) out.append("\n")
            val lineStart = out.length
            if (spec.isBullet) out.append("\u2022 ")
            val textStart = out.length
            out.append(spec.text)
            // Ranges from parseMarkdown are relative to the plain line text, so they are shifted
            // by textStart, which already counts the two-character bullet prefix. One is added to
            // last because IntRange is inclusive and span ends are exclusive. Example: "- a
            // **bc**" gives plain "a bc" with bold 2..3, and at lineStart 0 the span covers 4 to
            // 6.
            for (range in spec.boldRanges) {
                out.setSpan(StyleSpan(Typeface.BOLD), range.first + textStart,
                    range.last + textStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            for (range in spec.codeRanges) {
                out.setSpan(TypefaceSpan("monospace"), range.first + textStart,
                    range.last + textStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // A heading gets bold and a 10% larger size over its whole line; a heading with empty
            // text gets no span.
            if (spec.isHeading && spec.text.length > 0) {
                out.setSpan(StyleSpan(Typeface.BOLD), lineStart, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                out.setSpan(RelativeSizeSpan(1.1f), lineStart, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return out
    }

    // Zerlegt jede Zeile in Klartext plus Bereiche für Fett- und Code-Markierungen
    private fun parseMarkdown(src: String): List<LineSpec> =
        src.trim().lines().map { raw ->
            var line = raw.trim().toString()
            var heading = false
            var bullet = false
            // A heading needs one to three # followed by whitespace. Only a non-heading line is
            // tested for a -, * or bullet marker, so a line is never both.
            val headingMatch = Regex("^#{1,3}\\s+").find(line)
            if (headingMatch != null) {
                line = line.substring(headingMatch.range.last + 1)
                heading = true
            } else {
                val bulletMatch = Regex("^\\s*([-*\u2022])\\s+").find(line)
                if (bulletMatch != null) {
                    line = line.substring(bulletMatch.range.last + 1)
                    bullet = true
                }
            }
            val bold = ArrayList<IntRange>()
            val code = ArrayList<IntRange>()
            val plain = StringBuilder()
            var i = 0
            while (i < line.length) {
                if (line.startsWith("**", i)) {
                    val from = i + 2
                    val end = line.indexOf("**", from)
                    // end > from skips an empty pair such as **** and an unclosed **, and such
                    // markers are copied literally one character at a time. Text inside a pair is
                    // copied as is, so backticks within bold stay literal. Example: "**x** `y`"
                    // yields plain "x y", bold 0..0 and code 2..2.
                    if (end > from) {
                        val start = plain.length
                        plain.append(line, from, end)
                        bold.add(start until plain.length)
                        i = end + 2
                        continue
                    }
                }
                if (line[i] == '`') {
                    val from = i + 1
                    val end = line.indexOf('`', from)
                    if (end > from) {
                        val start = plain.length
                        plain.append(line, from, end)
                        code.add(start until plain.length)
                        i = end + 1
                        continue
                    }
                }
                plain.append(line[i])
                i++
            }
            LineSpec(plain.toString(), heading, bullet, bold, code)
        }
}
