package app.setup

import android.graphics.Color
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.debuglog.TaskRunnable
import app.hints.SettingsSpec
import app.tracking.LocationTracker
import kotlin.jvm.internal.Ref
import org.velneno.hwgps.FindMeActivity
import org.velneno.hwgps.R

// Опрашивает трекер каждые 250 мс, пока диалог открыт, и строит список направлений.
class NavPanelUpdater(
    private val dialog: AlertDialog,
    private val done: Ref.BooleanRef,
    private val headerShown: Ref.BooleanRef,
    private val statusView: TextView,
    private val handler: Handler,
    private val infoView: TextView,
    private val listLayout: LinearLayout,
    private val activity: FindMeActivity,
    private val style: SettingsSpec,
    private val dp: (Int) -> Int,
    private val selected: Ref.BooleanRef
) : Runnable {

    /**
     * Polling stops once the dialog is no longer showing or the error path has set done. Otherwise
     * this runnable reposts itself every 250 ms.
     */
    override fun run() {
        if (!dialog.isShowing || done.element) return

        val job = LocationTracker.pendingJob

        // The header and list are built only once. After that, each tick just reposts until the
        // dialog closes.
        if (!headerShown.element) {
            when {
                LocationTracker.inertialNavActive && job != null -> {
                    headerShown.element = true

                    statusView.text = "Выберите направление:"
                    // altitude.toInt() truncates: a job named "A" at 12.7 m shows "A, 12 м".
                    val sub = if (job.active) ", одностороннее" else ""
                    infoView.text = "${job.name}, ${job.altitude.toInt()} м$sub"
                    infoView.visibility = View.VISIBLE

                    listLayout.removeAllViews()
                    job.points.forEachIndexed { index, bearingDeg ->
                        val item = TextView(activity).apply {
                            // Index 0 with a bearing of 47.6 reads "1. ↗ на северо-восток 48°".
                            text = "${index + 1}. ${NavDialogs.bearingText(bearingDeg)} ${"%.0f".format(bearingDeg)}°"
                            setTextColor(0xFFFFFFFF.toInt())
                            setTextSize(style.itemTitleSp.toFloat())
                            setPadding(
                                dp(16).toInt(), dp(12).toInt(), dp(16).toInt(), dp(12).toInt()
                            )
                            setBackgroundResource(R.drawable.btn_item)
                            gravity = Gravity.CENTER_VERTICAL
                            // Every item gets the same selected flag and dialog, so picking one
                            // item blocks the rest.
                            setOnClickListener(DirectionClickListener(selected, job, bearingDeg, dialog))
                        }
                        val lp = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        lp.topMargin = dp(6).toInt()
                        item.layoutParams = lp
                        listLayout.addView(item)
                    }
                }

                !LocationTracker.inertialNavActive -> {
                    val msg = LocationTracker.lastStatusText.ifEmpty { "Инерциальная навигация не активна" }
                    statusView.text = msg
                    statusView.setTextColor(Color.parseColor("#FF5722"))
                    // The task is posted only once. The return skips the repost, so polling ends
                    // here.
                    if (!done.element) {
                        done.element = true
                        handler.postDelayed(
                            TaskRunnable(dialog, 23),
                            2500
                        )
                    }
                    return
                }

                else -> {
                    // Still waiting for a job: the status text is refreshed and polling continues.
                    statusView.text = LocationTracker.lastStatusText.ifEmpty { "Поиск ближайшей улицы..." }
                }
            }
        }

        handler.postDelayed(this, 250)
    }
}
