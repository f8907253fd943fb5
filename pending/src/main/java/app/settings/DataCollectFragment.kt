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
import app.callbacks.ResultUpdateFunction
import app.device.model.TrackedLocation
import app.gnss.GnssViewModel
import sensor.SensorTracker

/**
 * Shows live collection values and the controls that start, stop and send a collection.
 */
class DataCollectFragment : b0.x_2() {
    var collecting = false
    /**
     * Kept so the exact task that was posted can later be removed from the handler.
     */
    var pendingUpdate: RefreshTask? = null
    /**
     * Bound to the main looper, so posted tasks run on the UI thread, where these views may be
     * changed.
     */
    val handler = Handler(Looper.getMainLooper())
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
    var settings: TrackedLocation? = null
    val pendingItems = ArrayList<Any>()

    val viewModel: GnssViewModel by b0.B_2.s(
        this,
        GnssViewModel::class,
        GnssViewModelProducer(this, 0),
        GnssViewModelProducer(this, 1),
        GnssViewModelProducer(this, 2)
    )

    override fun z(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false: the view is only returned here, so it is not added to the
        // container twice.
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


        return view
    }

    override fun I(view: View, savedInstanceState: Bundle?) {
        viewModel.liveDataView.observe(p(), FunctionObserver(ResultUpdateFunction(this, 4)))

        // The integer picks the correction the shared listener handles: 0 for car speed, 1 for
        // GPS.
        checkboxCarSpeedCorrection.setOnCheckedChangeListener(CorrectionCheckedListener(0))

        checkboxGpsCorrection.setOnCheckedChangeListener(CorrectionCheckedListener(1))

        // One listener class serves all three buttons: 0 start, 1 stop, 2 send.
        btnCollectStart.setOnClickListener(CollectButtonClickListener(this, 0))

        btnCollectStop.setOnClickListener(CollectButtonClickListener(this, 1))

        btnCollectSend.setOnClickListener(CollectButtonClickListener(this, 2))
    }

    override fun E() {
        super.E()
        // Each call replaces the reference, so only the most recently posted task can be removed
        // in D.
        pendingUpdate = RefreshTask(this, 1)
        handler.post(pendingUpdate!!)
    }

    override fun D() {
        super.D()
        // Clears the flag and installs a no-op callback, so sensor data arriving afterwards is
        // dropped.
        collecting = false
        val w = NoOpArrayCallback(0)
        SensorTracker.dataCallback = w
        // Null if no task was ever posted; then nothing is removed.
        pendingUpdate?.let { handler.removeCallbacks(it) }
    }

}
