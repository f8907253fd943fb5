/*
 * Binds the data-collection layout's widgets into lateinit fields in onCreateView, which must run
 * before onViewCreated subscribes to the activity-scoped GnssViewModel and attaches listeners to
 * the checkboxes and buttons. onResume posts a fresh TaskRunnable to a main-thread Handler and
 * keeps it in pendingUpdate. onPause clears collecting, swaps SensorTracker.dataCallback for a
 * no-op callback and removes that runnable. The listeners, dispatcher and runnable built here are
 * each given an integer index.
 */
package app.settings

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.debuglog.CallbackDispatcher
import app.device.model.TrackedLocation
import app.gnss.GnssViewModel
import org.velneno.hwgps.R
import sensor.SensorSample
import sensor.SensorTracker

class DataCollectFragment : Fragment() {
    /**
     * Cleared in onPause at the same point the sensor callback is replaced.
     */
    var collecting = false
    /**
     * Holds the exact instance posted in onResume, because Handler.removeCallbacks matches by
     * identity; each resume replaces it with a new instance.
     */
    var pendingUpdate: TaskRunnable? = null
    /**
     * Bound to the main looper, so posted runnables run on the UI thread, where the bound views
     * may be touched.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * All lateinit views are assigned in onCreateView; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var statusText: TextView
    lateinit var distanceText: TextView
    lateinit var timeText: TextView
    lateinit var speedText: TextView
    lateinit var accuracyText: TextView
    lateinit var latitudeText: TextView
    lateinit var longitudeText: TextView
    lateinit var altitudeText: TextView
    lateinit var bearingText: TextView
    lateinit var satellitesText: TextView
    lateinit var pointsText: TextView
    lateinit var btnCollectStart: Button
    lateinit var btnCollectStop: Button
    lateinit var btnCollectSend: Button
    lateinit var checkboxCarSpeedCorrection: CheckBox
    lateinit var checkboxGpsCorrection: CheckBox
    // The EKF panel TaskRunnable 1 refreshes.
    lateinit var statusView: TextView
    lateinit var updatesView: TextView
    lateinit var posView: TextView
    lateinit var velView: TextView
    lateinit var orientView: TextView
    lateinit var bearingView: TextView
    lateinit var covView: TextView
    lateinit var accelBiasView: TextView
    lateinit var gyroBiasView: TextView
    lateinit var pitchRollView: TextView
    lateinit var residualAnglesView: TextView
    var settings: TrackedLocation? = null
    val pendingItems = ArrayList<SensorSample>()

    /**
     * Scoped to the host activity, so the same GnssViewModel instance is shared with that
     * activity's other fragments and outlives this fragment's view.
     */
    val viewModel: GnssViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.app_frag_log_route, container, false)
        statusText = view.findViewById(R.id.data_collect_status_text)
        distanceText = view.findViewById(R.id.data_collect_distance_text)
        timeText = view.findViewById(R.id.data_collect_time_text)
        speedText = view.findViewById(R.id.data_collect_speed_text)
        accuracyText = view.findViewById(R.id.data_collect_accuracy_text)
        latitudeText = view.findViewById(R.id.data_collect_latitude_text)
        longitudeText = view.findViewById(R.id.data_collect_longitude_text)
        altitudeText = view.findViewById(R.id.data_collect_altitude_text)
        bearingText = view.findViewById(R.id.data_collect_bearing_text)
        satellitesText = view.findViewById(R.id.data_collect_satellites_text)
        pointsText = view.findViewById(R.id.data_collect_points_text)
        btnCollectStart = view.findViewById(R.id.btn_collect_start)
        btnCollectStop = view.findViewById(R.id.btn_collect_stop)
        btnCollectSend = view.findViewById(R.id.btn_collect_send)
        checkboxCarSpeedCorrection = view.findViewById(R.id.app_data_collect_car_speed_checkbox)
        checkboxGpsCorrection = view.findViewById(R.id.app_data_collect_gps_correction_checkbox)
        val instructionsText: TextView = view.findViewById(R.id.data_collect_instructions)
        val tipsText: TextView = view.findViewById(R.id.data_collect_tips)
        statusView = view.findViewById(R.id.data_collect_ekf_status)
        updatesView = view.findViewById(R.id.data_collect_ekf_updates)
        posView = view.findViewById(R.id.data_collect_ekf_pos)
        velView = view.findViewById(R.id.data_collect_ekf_vel)
        orientView = view.findViewById(R.id.data_collect_ekf_orient)
        bearingView = view.findViewById(R.id.data_collect_ekf_bearing)
        covView = view.findViewById(R.id.data_collect_ekf_cov)
        accelBiasView = view.findViewById(R.id.data_collect_ekf_accel_bias)
        gyroBiasView = view.findViewById(R.id.data_collect_ekf_gyro_bias)
        pitchRollView = view.findViewById(R.id.data_collect_ekf_pitch_roll)
        residualAnglesView = view.findViewById(R.id.data_collect_ekf_residual_angles)


        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so
        // updates never reach views of a destroyed layout.
        viewModel.liveDataView.observe(viewLifecycleOwner, FunctionObserver(CallbackDispatcher(this, 4)))

        // The two checkboxes use one listener class and are told apart only by the index passed
        // in; the three buttons below do the same with 0, 1 and 2.
        checkboxCarSpeedCorrection.setOnCheckedChangeListener(CheckedChangeListener(0))

        checkboxGpsCorrection.setOnCheckedChangeListener(CheckedChangeListener(1))

        btnCollectStart.setOnClickListener(CollectButtonClickListener(this, 0))

        btnCollectStop.setOnClickListener(CollectButtonClickListener(this, 1))

        btnCollectSend.setOnClickListener(CollectButtonClickListener(this, 2))
    }

    override fun onResume() {
        super.onResume()
        pendingUpdate = TaskRunnable(this, 1)
        handler.post(pendingUpdate!!)
    }

    override fun onPause() {
        super.onPause()
        collecting = false
        // SensorTracker.dataCallback belongs to a shared object, so this assignment is seen by
        // every reader of that property.
        val w = NoOpArrayCallback(0)
        SensorTracker.dataCallback = w
        // Drops a still-queued run of the runnable from onResume; a run already executing is not
        // interrupted.
        pendingUpdate?.let { handler.removeCallbacks(it) }
    }

}
