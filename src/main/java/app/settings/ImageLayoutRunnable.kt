/*
 * Sizes the header, share and close images of an SvgPreviewFragment from the root view's current
 * width and height. It then renders each image with loadSvgBitmap at that pixel size, using one of
 * the three keys. A landscape root scales the images straight from its height. Otherwise the sizes
 * come from the padded area minus fixed dp gaps, with label heights subtracted and a 64dp floor.
 * Layout params are written back and requestLayout is called before the bitmaps are set.
 */
package app.settings

import android.view.View
import android.widget.TextView
import kotlin.math.min
import org.velneno.hwgps.R

class ImageLayoutRunnable(
    private val fragment: SvgPreviewFragment,
    private val bitmapKeyA: String,
    private val bitmapKeyB: String,
    private val bitmapKeyC: String,
) : Runnable {
    override fun run() {
        // Falls back to the header image's parent when the view is null or has no such root.
        val root = fragment.view?.findViewById<View>(R.id.svg_preview_root)
            ?: fragment.headerImage.parent as View
        // If the root is not laid out yet, both values are 0, so width > height is false and the
        // second branch runs. Its usable sizes are coerced to 0, giving 0 px share and close
        // images and a 64dp header.
        val width = root.width
        val height = root.height
        if (width > height) {
            // Example: a 1080x600 root gives a 420 px header and 300 px share and close images.
            val imageSize = (height * 0.5f).toInt()
            val headerSize = (height * 0.7f).toInt()
            val headerParams = fragment.headerImage.layoutParams
            headerParams.width = headerSize
            headerParams.height = headerSize
            fragment.headerImage.layoutParams = headerParams
            val shareParams = fragment.shareImage.layoutParams
            shareParams.width = imageSize
            shareParams.height = imageSize
            fragment.shareImage.layoutParams = shareParams
            val closeParams = fragment.closeImage.layoutParams
            closeParams.width = imageSize
            closeParams.height = imageSize
            fragment.closeImage.layoutParams = closeParams
            fragment.headerImage.requestLayout()
            fragment.shareImage.requestLayout()
            fragment.closeImage.requestLayout()
            fragment.headerImage.setImageBitmap(fragment.loadSvgBitmap(headerSize, bitmapKeyA))
            fragment.shareImage.setImageBitmap(fragment.loadSvgBitmap(imageSize, bitmapKeyB))
            fragment.closeImage.setImageBitmap(fragment.loadSvgBitmap(imageSize, bitmapKeyC))
        } else {
            val shareLabel = fragment.view?.findViewById<TextView>(R.id.svg_share_label)
            val closeLabel = fragment.view?.findViewById<TextView>(R.id.svg_close_label)
            // measuredHeight is 0 when the label is absent or not yet measured, and a 20dp
            // fallback is used instead.
            val labelMeasuredHeight = shareLabel?.measuredHeight ?: 0
            val labelShareHeight = if (labelMeasuredHeight > 0) labelMeasuredHeight else fragment.dpToPx(20)
            val closeMeasuredHeight = closeLabel?.measuredHeight ?: 0
            val labelCloseHeight = if (closeMeasuredHeight > 0) closeMeasuredHeight else fragment.dpToPx(20)
            val paddingVertical = root.paddingTop + root.paddingBottom
            val paddingHorizontal = root.paddingLeft + root.paddingRight
            val iconGap = fragment.dpToPx(48)
            val iconSideMargin = fragment.dpToPx(24)
            // Example with dpToPx(48)=144, dpToPx(24)=72, dpToPx(64)=192, zero padding and 60 px
            // labels on a 1080x2000 root: usableHeight 1856, topHalfHeight 464, usableWidth 1008,
            // bottomSizeCandidate min(404, 404, 1008) = 404, headerSize min(835, 1008) = 835.
            val usableHeight = (height - paddingVertical - iconGap).coerceAtLeast(0)
            val topHalfHeight = (usableHeight * 0.25f).toInt()
            val usableWidth = (width - paddingHorizontal - iconSideMargin).coerceAtLeast(0)
            val bottomAvailable = (topHalfHeight - labelShareHeight).coerceAtLeast(fragment.dpToPx(64))
            // The 64dp floor applies before usableWidth caps the result, so a narrow root can make
            // these icons smaller than 64dp.
            val bottomSizeCandidate = minOf(
                bottomAvailable,
                (topHalfHeight - labelCloseHeight).coerceAtLeast(fragment.dpToPx(64)),
                usableWidth
            )
            val headerSizeCandidate = (usableHeight * 0.45f).toInt()
            // Here the floor is applied after the width cap, so the header never drops below 64dp,
            // even when usableWidth is smaller.
            val headerSize = min(headerSizeCandidate, usableWidth).coerceAtLeast(fragment.dpToPx(64))
            val headerParams = fragment.headerImage.layoutParams
            headerParams.width = headerSize
            headerParams.height = headerSize
            fragment.headerImage.layoutParams = headerParams
            val shareParams = fragment.shareImage.layoutParams
            shareParams.width = bottomSizeCandidate
            shareParams.height = bottomSizeCandidate
            fragment.shareImage.layoutParams = shareParams
            val closeParams = fragment.closeImage.layoutParams
            closeParams.width = bottomSizeCandidate
            closeParams.height = bottomSizeCandidate
            fragment.closeImage.layoutParams = closeParams
            fragment.headerImage.requestLayout()
            fragment.shareImage.requestLayout()
            fragment.closeImage.requestLayout()
            fragment.headerImage.setImageBitmap(fragment.loadSvgBitmap(headerSize, bitmapKeyA))
            fragment.shareImage.setImageBitmap(fragment.loadSvgBitmap(bottomSizeCandidate, bitmapKeyB))
            fragment.closeImage.setImageBitmap(fragment.loadSvgBitmap(bottomSizeCandidate, bitmapKeyC))
        }
    }
}
