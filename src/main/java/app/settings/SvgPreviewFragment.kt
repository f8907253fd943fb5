/*
 * Shows a preview screen. It inflates its layout, scales two text views, and picks three asset
 * names by light or dark theme. The names go to an ImageLayoutRunnable posted on the header image,
 * and close and share clicks are wired to PreviewClickListener. Helpers open a URL in a new task,
 * render an SVG asset into a bitmap and convert dp to px. Each setup block and both fallible
 * helpers swallow any Throwable.
 */
package app.settings

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Picture
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.sync.CompatUtils
import com.caverock.androidsvg.SVG
import org.velneno.hwgps.R
import app.strings.StringDecoder

class SvgPreviewFragment : Fragment() {

    /**
     * These are assigned in onCreateView. Reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var headerImage: ImageView
    lateinit var shareImage: ImageView
    lateinit var closeImage: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_svg_preview, container, false)
        headerImage = v.findViewById(R.id.headerImage)
        shareImage = v.findViewById(R.id.shareImage)
        closeImage = v.findViewById(R.id.closeImage)

        // If scaling fails, the views keep their default text sizes and the rest of setup still
        // runs.
        try {
            val scale = CompatUtils.getScreenDimensions(requireContext()).itemTitleSp
            v.findViewById<TextView?>(R.id.title)?.setTextSize(scale)
            v.findViewById<TextView?>(R.id.url)?.setTextSize(scale)
        } catch (_: Throwable) {}

        try {
            // uiMode is masked to its night bits. Only UI_MODE_NIGHT_YES selects the dark assets.
            val isDarkTheme =
                (requireContext().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
            val firstAsset = if (isDarkTheme) StringDecoder.decode(-8855052955191622595L) else StringDecoder.decode(-8855053041090968515L)
            val secondAsset = if (isDarkTheme) StringDecoder.decode(-8855053105515477955L) else StringDecoder.decode(-8855053169939987395L)
            val thirdAsset = if (isDarkTheme) StringDecoder.decode(-8855053212889660355L) else StringDecoder.decode(-8855053285904104387L)
            // Posting to the header runs the image work later on the UI thread, after this view
            // has been returned.
            headerImage.post(ImageLayoutRunnable(this, firstAsset, secondAsset, thirdAsset))
            closeImage.setOnClickListener(PreviewClickListener(this, 0))
            shareImage.setOnClickListener(PreviewClickListener(this, 1))
        } catch (_: Throwable) {}

        return v
    }

    /**
     * Returns false instead of throwing when starting the activity fails, for example when no app
     * handles the intent.
     */
    fun openUrl(url: String): Boolean = try {
        val intent = Intent(StringDecoder.decode(-8855053492062534595L), Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        true
    } catch (_: Throwable) {
        false
    }

    /**
     * Returns null when the asset is missing, cannot be parsed or cannot be rendered.
     */
    fun loadSvgBitmap(widthPx: Int, fileStr: String): Bitmap? = try {
        val doc = SVG.getFromInputStream(requireContext().assets.open(fileStr))
        val picture: Picture = doc.renderToPicture()
        // Fall back to the requested size when the document gives none
        val width = if (doc.documentWidth == -1.0f) widthPx else doc.documentWidth.toInt()
        // The height also falls back to widthPx. For example, an SVG with no size and widthPx 200
        // yields a 200x200 bitmap.
        val height = if (doc.documentHeight == -1.0f) widthPx else doc.documentHeight.toInt()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawPicture(picture)
        bitmap
    } catch (_: Throwable) {
        null
    }

    /**
     * The result is truncated. For example, 10 dp at density 2.625 gives 26 px.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

}
