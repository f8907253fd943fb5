/*
 * Builds and shows app dialogs, taking their text sizes from CompatUtils.getScreenDimensions.
 * Builder-based dialogs can get a bold custom title from createTitleView. When shown through
 * showBuilder, applyTextSizes then resizes their buttons and message, and it runs after show so
 * those views are in place. showCustomDialog instead inflates an overlay card, puts the caller's
 * content in it and adds one equal-width button per ButtonSpec. It then links each button by index
 * to a ClickHandler bound to the created dialog.
 */
package app.hints

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.graphics.Color
import android.graphics.Typeface
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.settings.ClickHandler
import app.sync.CompatUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.velneno.hwgps.R

object DialogFactory {
  fun createTitleView(context: Context, title: CharSequence?): MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(context).apply {
    // With a null title the builder is returned with no custom title view set.
    title?.let { t ->
      val s = CompatUtils.getScreenDimensions(context)
      setCustomTitle(TextView(context).apply {
        text = t; textSize = s.cardTitleSp; setTypeface(null, Typeface.BOLD)
        setTextColor(CompatUtils.resolveColorOrDefault(context, R.attr.colorTextPrimary, Color.GRAY))
        setPadding(CompatUtils.dpToPx(context, 24), CompatUtils.dpToPx(context, 20), CompatUtils.dpToPx(context, 24), CompatUtils.dpToPx(context, 4))
      })
    }
  }

  /**
   * The result is truncated, so 20 dp at density 2.625 gives 52 px. The card buttons use this
   * helper, while other spots use CompatUtils.dpToPx.
   */
  private fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()

  fun createChoiceAdapter(context: Context, entries: Array<String>, singleChoice: Boolean): ChoiceListAdapter {
    // Single choice uses the radio-button row layout; otherwise a plain item row is used.
    val layout = if (singleChoice) android.R.layout.select_dialog_singlechoice else android.R.layout.select_dialog_item
    val s = CompatUtils.getScreenDimensions(context)
    return ChoiceListAdapter(context, layout, s, entries.toList())
  }

  /** Universal card-dialog with buttons. */
  fun showCustomDialog(context: Context, title: String, contentView: LinearLayout,
                       buttons: List<ButtonSpec>, blur: Boolean = true): AlertDialog {
    val s = CompatUtils.getScreenDimensions(context)
    val btnSp = s.itemTitleSp
    val v = LayoutInflater.from(context).inflate(R.layout.dialog_overlay_card, null).apply {
      findViewById<TextView>(R.id.tv_title).apply { text = title; textSize = s.cardTitleSp }
      // Clearing the container first means only the given contentView appears in it.
      findViewById<ViewGroup>(R.id.content_container).apply { removeAllViews(); addView(contentView) }
      findViewById<TextView>(R.id.scrollview).visibility = View.GONE
    }
    // Primary buttons get white text and the rest get the on_bg color.
    val btnCard = ContextCompat.getColor(context, android.R.color.white)
    val btnAccent = ContextCompat.getColor(context, R.color.on_bg)
    v.findViewById<LinearLayout>(R.id.buttons_container).apply {
      orientation = LinearLayout.HORIZONTAL
      buttons.forEach { b ->
        addView(TextView(context).apply {
          text = b.label
          setTextColor(if (b.primary) btnCard else btnAccent)
          if (b.primary) setTypeface(null, Typeface.BOLD)
          textSize = btnSp
          setPadding(dpToPx(context, 20), dpToPx(context, 14), dpToPx(context, 20), dpToPx(context, 14))
          setBackgroundResource(R.drawable.bg_overlay_tab_selector)
          gravity = android.view.Gravity.CENTER
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
          // childCount is read before the new view is added, so every button after the first gets
          // a 12 dp start margin.
          if (childCount > 0) marginStart = dpToPx(context, 12)
        })
      }
    }
    // The transparent window background lets the card layout draw its own shape. When blur is
    // false, the dimming behind the dialog is removed.
    val dialog = AlertDialog.Builder(context).setView(v).setCancelable(true).create().apply {
      window?.setBackgroundDrawableResource(android.R.color.transparent)
      if (!blur) window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }
    // Width is the midpoint of the card's min and max widths, raised to at least 360 dp. It is
    // then capped at screen width minus 48 dp, and that cap is never below 160 dp. Example: min
    // 320 and max 520 give 420, but on a 400 dp screen the cap of 352 wins.
    val maxWdp = minOf(maxOf(360, (s.overlayCardMinWidthDp + s.overlayCardMaxWidthDp) / 2),
      (context.resources.configuration.screenWidthDp - 48).coerceAtLeast(160))
    v.minimumWidth = dpToPx(context, maxWdp)
    val buttonsContainer = v.findViewById<LinearLayout>(R.id.buttons_container)
    // Child i is paired with buttons[i], following the order in which forEach added them. This
    // happens after create() because each ClickHandler needs the dialog.
    for (i in 0 until buttonsContainer.childCount) {
      buttonsContainer.getChildAt(i).setOnClickListener(ClickHandler(dialog, buttons[i]))
    }
    dialog.show()
    return dialog
  }

  /** Same as [createTitleView]; the name some callers use. */
  fun makeTextAlert(context: Context, title: CharSequence?): MaterialAlertDialogBuilder = createTitleView(context, title)

  /** Same as [showBuilder]; the name some callers use. */
  fun createBuilder(builder: MaterialAlertDialogBuilder) = showBuilder(builder)

  /**
   * Shows the dialog first and only then resizes its buttons and message.
   */
  fun showBuilder(builder: MaterialAlertDialogBuilder) {
    val dialog = builder.show()
    applyTextSizes(dialog)
  }

    fun applyTextSizes(dialog: AlertDialog) {
      val context = dialog.context
      val s = CompatUtils.getScreenDimensions(context)
      val btn = s.itemTitleSp
      val msg = s.itemCommentSp
      // A failure while sizing is caught and ignored, and the dialog stays shown with its default
      // sizes.
      try {
        // Buttons the dialog lacks come back as null and are skipped.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.textSize = btn
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.textSize = btn
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.textSize = btn
      } catch (_: Throwable) {}
      try {
        dialog.findViewById<TextView>(android.R.id.message)?.apply {
          textSize = msg
          // Uses the same 24 dp side padding as the rows in ChoiceListAdapter.
          val sidePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, context.resources.displayMetrics).toInt()
          setPadding(sidePadding, paddingTop, sidePadding, paddingBottom)
        }
      } catch (_: Throwable) {}
    }

  /**
   * Sets the input's text size and wraps it with 24 dp side padding and 8 dp vertical padding,
   * ready to be used as a dialog's view.
   */
  fun wrapInputField(context: Context, input: EditText): FrameLayout {
    val spec = CompatUtils.getScreenDimensions(context)
    input.textSize = spec.itemTitleSp
    return FrameLayout(context).apply {
      setPadding(CompatUtils.dpToPx(context, 24), CompatUtils.dpToPx(context, 8), CompatUtils.dpToPx(context, 24), CompatUtils.dpToPx(context, 8))
      addView(input)
    }
  }
}
