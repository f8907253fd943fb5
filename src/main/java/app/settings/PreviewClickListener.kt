package app.settings

import android.view.View
import android.widget.TextView
import org.velneno.hwgps.R

/** The about page's icons: kind 0 (close) closes the app's screen, kind 1 (share) opens the page's address. */
class PreviewClickListener(private val fragment: SvgPreviewFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> fragment.activity?.finish()
            else -> fragment.view?.findViewById<TextView>(R.id.url)?.let { fragment.openUrl(it.text.toString()) }
        }
    }
}
