package app.setup

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.buffer.ProviderFactory
import app.debuglog.CallbackDispatcher
import app.hints.ButtonSpec
import app.hints.DialogFactory
import app.settings.CancelListener
import app.settings.DismissListener
import app.sync.CompatUtils
import app.tracking.DispatchTask
import app.tracking.LocationTracker
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.velneno.hwgps.FindMeActivity
import org.velneno.hwgps.R

/** The callers pass a number (200, 72) where showCustomDialog takes its blur flag; a positive one keeps the blur. */
private fun DialogFactory.showCustomDialog(
    context: Context, title: String, contentView: LinearLayout, buttons: List<ButtonSpec>, blur: Int
): AlertDialog = showCustomDialog(context, title, contentView, buttons, blur > 0)

object NavDialogs {

    /**
     * Used with matches(), so the whole text must be two decimals joined by a comma. Each has 1–3
     * integer digits and 3–8 decimal digits, e.g. "55.751244, 37.618423". Values are not
     * range-checked.
     */
    @JvmField
    val coordsRegex =
        Regex("""-?\d{1,3}\.\d{3,8}\s*,\s*-?\d{1,3}\.\d{3,8}""")

    fun bearingText(bearing: Float): String {
        // Wraps any angle into [0, 360): -30 becomes 330, and 725 becomes 5.
        val b = ((bearing % 360f) + 360f) % 360f
        return when {
            // Each sector is 45° wide and centred on its direction, so 337.5° and above falls back
            // to north.
            b < 22.5f -> "↑ на север"
            b < 67.5f -> "↗ на северо-восток"
            b < 112.5f -> "→ на восток"
            b < 157.5f -> "↘ на юго-восток"
            b < 202.5f -> "↓ на юг"
            b < 247.5f -> "↙ на юго-запад"
            b < 292.5f -> "← на запад"
            b < 337.5f -> "↖ на северо-запад"
            else -> "↑ на север"
        }
    }

    @JvmStatic
    fun showCoordsInputDialog(
        context: Context,
        onDone: (() -> Unit)?,
        onCoords: (Double, Double) -> Unit
    ) {
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                0,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics
                ).toInt(), 0, 0
            )
        }

        // The field is prefilled only when the trimmed first clip item is entirely a coordinate
        // pair. Any error while reading the clipboard just leaves it empty.
        val clipText = try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            cm?.primaryClip?.takeIf { it.itemCount > 0 }
                ?.getItemAt(0)?.text?.toString()?.trim()
                ?.takeIf { coordsRegex.matches(it) }
        } catch (e: Throwable) { null }

        val et = EditText(context).apply {
            hint = "12.345678, 23.456789"
            setHintTextColor(0x80FFFFFF.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            setBackgroundResource(R.drawable.setup_input_gray)
            // The cursor is placed at the end of the prefilled text.
            clipText?.let { setText(it); setSelection(it.length) }
        }
        container.addView(et, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        val builder = DialogFactory.showCustomDialog(
            context, "Я здесь", container, listOf(
                ButtonSpec("Найти", true, CoordinateParser(
                    et, context, onDone, onCoords
                )),
                ButtonSpec("Отмена", false, { DispatchTask(onDone, 11)() })
            ), 200
        )

        // Back or outside-tap cancellation has its own listener, which is also given onDone, apart
        // from the cancel button's task.
        builder.setOnCancelListener(CancelListener(onDone, 2))
    }

    fun showTargetDialog(
        context: FindMeActivity,
        lat: Double,
        lon: Double,
        onDone: () -> Unit
    ): AlertDialog {
        val style = CompatUtils.getScreenDimensions(context)
        val handler = Handler(Looper.getMainLooper())
        val dp: (Int) -> Int = { CallbackDispatcher(context, 16)(it) as Int }

        val statusView = TextView(context).apply {
            setTextColor(Color.parseColor("#64B5F6"))
            setTextSize(style.itemTitleSp.toFloat())
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dp(4).toInt(), 0, dp(4).toInt())
        }

        val infoView = TextView(context).apply {
            text = "Точка: %.5f, %.5f".format(Locale.US, lat, lon)
            setTextColor(Color.parseColor("#B0BEC5"))
            setTextSize(style.itemCommentSp.toFloat())
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, 0, 0, dp(4).toInt())
        }

        val navigateTitle = TextView(context).apply {
            setTextColor(0xFFFFFFFF.toInt())
            setTextSize(style.itemTitleSp.toFloat())
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(4).toInt(), dp(4).toInt(), dp(4).toInt(), dp(6).toInt())
            visibility = View.GONE
        }

        val listLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        val contentLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(8).toInt(), 0, 0)
            addView(statusView)
            addView(infoView)
            addView(navigateTitle)
            addView(listLayout)
        }

        // These flags are shared by the poller, the item listeners and the dismiss listener.
        // selected allows one choice, headerShown allows one list build, and done ends polling.
        val selected = Ref.BooleanRef()

        val headerShown = Ref.BooleanRef()

        val done = Ref.BooleanRef()

        val dialog = DialogFactory.showCustomDialog(
            context,
            "Я здесь",
            contentLayout,
            listOf(
                ButtonSpec("Отмена", false, { ProviderFactory(29)() })
            ),
            72
        )

        // Directions are requested before the first poll so the runnable can look for the pending
        // job.
        val tracker = LocationTracker.instance
        tracker.requestDirections(lat, lon)

        // navigateTitle fills the infoView slot, so the job summary appears in that initially
        // hidden title, not in the point line.
        val navPanel = NavPanelUpdater(
            dialog, done, headerShown, statusView, handler,
            navigateTitle, listLayout, context, style, dp, selected
        )

        dialog.setOnDismissListener(DismissListener(handler, selected, onDone, 1))

        // The first poll runs at once on the main looper; later ones follow every 250 ms.
        handler.post(navPanel)

        return dialog
    }
}
