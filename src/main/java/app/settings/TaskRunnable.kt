/*
 * Implements Runnable for five screens plus a default case, with taskId choosing the work. The
 * tasks are a countdown tick, an EKF reset that blanks every readout, a poll-rate status line, and
 * refresh loops that repost the same instance. Ids 3 and 4 reschedule every second only while
 * their owner's flag is true. Any id other than 0 to 4 refreshes SetupActivity rows every two
 * seconds and has no exit condition here.
 */
package app.settings

import android.widget.TextView
import java.util.Locale
import org.velneno.hwgps.R
import org.velneno.hwgps.SetupActivity
import app.strings.StringDecoder
import sensor.EventHelper

// Shared runnable; taskId selects which target's work is done when it runs.
class TaskRunnable(val target: Any, val taskId: Int) : Runnable {

    override fun run() {
        when (taskId) {
            // Parses the number shown in the countdown text and writes it back one lower. Once the
            // parsed value is negative, the timer is cancelled instead. For example, 0 becomes -1
            // on one tick, and the next tick cancels the timer. Text that does not parse throws,
            // and the empty catch turns that tick into a no-op.
            0 -> {
                val fragment = target as CalibrationDialogFragment
                val dialog = fragment.countdownDialog
                val tv = dialog.findViewById<TextView>(R.id.countdown_text)
                try {
                    val seconds = Integer.parseInt(tv.getText().toString())
                    if (seconds >= 0) {
                        tv.setText(String.format(Locale.getDefault(),
                            StringDecoder.decode(-8855049944419548099L), seconds - 1))
                    } else {
                        fragment.timer.cancel()
                    }
                } catch (e: Exception) {
                }
            }

            1 -> {
                val df = target as DataCollectFragment
                // Resets the filter first, then returns every readout to its placeholder text, so
                // no stale values remain on screen.
                EventHelper.resetEkf()
                df.statusView.setText("EKF: не инициализирован")
                df.updatesView.setText("Обновлений: ---")
                df.posView.setText("X: ---  Y: ---  Z: ---")
                df.velView.setText("Vx: ---  Vy: ---  Vz: ---")
                df.orientView.setText("Yaw: ---  Pitch: ---  Roll: ---")
                df.bearingView.setText("---")
                df.covView.setText("X: ---  Y: ---  Yaw: ---")
                df.accelBiasView.setText("X: ---  Y: ---  Z: ---")
                df.gyroBiasView.setText("X: ---  Y: ---  Z: ---")
                df.pitchRollView.setText("---")
                df.residualAnglesView.setText("---")
            }

            2 -> {
                val lf = target as LogFragment
                // getAndSet(0) reads the counter and resets it in one call, so each poll is
                // counted in exactly one report. The count is divided by 3.0, so 12 polls display
                // as 4.0.
                val count = lf.pollCount.getAndSet(0)
                lf.statusView.setText(String.format(Locale.getDefault(),
                    StringDecoder.decode(-8854994960248224707L) + lf.getString(2131820575),
                    count / 3.0f))
            }

            3 -> {
                val sf = target as SummaryFragment
                // The refresh reposts itself through tickView only while active is true and the
                // view exists. Clearing active or losing the view ends the loop after the current
                // run.
                if (sf.active) {
                    sf.updateViews2()
                    val view = sf.tickView
                    if (view != null) {
                        view.postDelayed(this, 1000L)
                    }
                }
            }

            4 -> {
                val gf = target as GpsStatsFragment
                // Works the same way as id 3, but through the fragment's handler. Setting
                // refreshing to false stops the next repost.
                if (gf.refreshing) {
                    gf.refreshStats()
                    gf.handler.postDelayed(this, 1000L)
                }
            }

            else -> {
                // No flag is checked here, so this branch keeps rescheduling itself every 2000 ms
                // as long as its handler delivers it. refreshRows is always called with false.
                val activity = target as SetupActivity
                activity.refreshRows(false)
                activity.handler.postDelayed(this, 2000L)
            }
        }
    }
}
