package app.format

import app.device.model.TrackSeries
import app.settings.GpsStatsFragment
import com.github.mikephil.charting.formatter.ValueFormatter
import java.util.Locale

/** The GNSS spectrum's x-axis labels: a bin index of [sample] as its frequency in MHz. */
class DecimalFormatter(private val fragment: GpsStatsFragment, private val sample: TrackSeries) : ValueFormatter() {
    override fun getFormattedValue(value: Float): String =
        String.format(Locale.US, "%.1f", GpsStatsFragment.toScaledValue(sample, value.toInt()))
}
