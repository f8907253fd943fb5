package app.debuglog

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.util.TypedValue
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.EditTextPreference
import app.buffer.CarSensorHub
import app.buffer.SensorListener
import app.device.model.CommandType
import app.device.model.DeviceInfo
import org.velneno.hwgps.model.GearDirection
import app.device.model.IntTriple
import app.device.model.Item
import org.velneno.hwgps.model.JsonGeoData
import org.velneno.hwgps.model.JsonSatelliteData
import app.device.model.MarkerStyle
import app.device.model.NullCommand
import app.device.model.PagedList
import app.device.model.Size2
import app.device.model.TrackSeries
import app.device.model.TrackedLocation
import app.device.model.BaseFix
import app.format.DecimalFormatter
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import app.log.Logger
import app.settings.DataCollectFragment
import app.settings.FirmwareSettingsFragment
import app.settings.GpsStatsFragment
import app.settings.RepeatingTask
import app.settings.SampleConfig
import app.settings.SatSample
import app.settings.SignalStatusMapper
import app.settings.SummaryFragment
import app.tracking.Tone
import app.setup.DeviceHelper
import app.sync.CompatUtils
import app.tracking.LogType
import app.usb.NetworkTimeService
import app.filter.KalmanFilter
import sensor.SensorTracker
import app.strings.StringDecoder
import app.gnss.ActiveState
import app.connection.ConnectionType
import app.gnss.FixMode
import org.velneno.hwgps.FindMeActivity
import org.velneno.hwgps.R
import org.velneno.hwgps.model.GeoHttpRequest
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.util.Locale
import java.util.Timer
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Single-argument callback that routes [target] and the passed value to the handler selected by [kind].
 */
class CallbackDispatcher(val target: Any, val kind: Int) : (Any?) -> Any {
   /**
    * Adds a node's trimmed text and content description to the set, skipping nulls and blank
    * strings. The set drops repeats, so identical text and description are stored once.
    */
   private fun invokeMarkers(value: Any?): Any {
      val arrayListRef = target as LinkedHashSet<String>
      val node = value as AccessibilityNodeInfo
      val text = node.text
      if (text != null) {
         val txt = text.toString().trim()
         if (txt.isNotEmpty()) {
            arrayListRef.add(txt)
         }
      }
      val description = node.contentDescription
      if (description != null) {
         val desc = description.toString().trim()
         if (desc.isNotEmpty()) {
            arrayListRef.add(desc)
         }
      }
      return Unit
   }

   /**
    * Which handler runs depends on kind, which fixes the expected types of target and value; a
    * mismatched pair fails with ClassCastException at the cast. Any kind above 15 falls through to
    * the dp-to-pixel conversion.
    */
   override fun invoke(value: Any?): Any {
      return when (kind) {
         0 -> invokeMarkers(value)
         1 -> {
            // Keeps only checkable nodes, in visit order; the node objects themselves are stored,
            // not copies of their state.
            val arrayListRef = target as ArrayList<AccessibilityNodeInfo>
            val node = value as AccessibilityNodeInfo
            val text = node.isCheckable
            if (text) {
               arrayListRef.add(node)
            }
            Unit
         }
         2 -> {
            val sensorListener = target as SensorListener
            val pair = value as Pair<Int, String>
            val sensorType = pair.first
            val label = pair.second
            // Each probe runs in its own runCatching, so an exception in one still lets the other
            // two run; a failure becomes a prefix plus the exception's simple class name, and a
            // null sensor gives a fixed fallback string.
            val availabilityResult = runCatching {
               val sensor = CarSensorHub.sensor
               sensor?.isSensorSupported(sensorType)?.toString() ?: StringDecoder.decode(-8854943351921195971L)
            }.getOrElse { throwable ->
               StringDecoder.decode(-8854943356216163267L) + throwable.javaClass.simpleName
            }
            val registered = runCatching {
               val sensor = CarSensorHub.sensor
               sensor?.registerListener(sensorListener, sensorType)?.toString()
                  ?: StringDecoder.decode(-8854943377690999747L)
            }.getOrElse { throwable ->
               StringDecoder.decode(-8854943381985967043L) + throwable.javaClass.simpleName
            }
            val latestRaw = runCatching {
               val sensor = CarSensorHub.sensor
               sensor?.getSensorLatestValue(sensorType)?.toString() ?: StringDecoder.decode(-8854943403460803523L)
            }.getOrElse { throwable ->
               StringDecoder.decode(-8854943407755770819L) + throwable.javaClass.simpleName
            }
            // The output line is the label followed by the availability, registration and
            // latest-value results, always in that order.
            buildString {
               append(label)
               append(StringDecoder.decode(-8854943429230607299L)).append(availabilityResult)
               append(StringDecoder.decode(-8854943446410476483L)).append(registered)
               append(StringDecoder.decode(-8854943463590345667L)).append(latestRaw)
            }
         }
         3 -> {
            val firmwareFragment = target as FirmwareSettingsFragment
            val location = value as BaseFix
            if (location is IntTriple) {
               val firmwareDialog = firmwareFragment.dialog
               // Work is done only while the instructions text in the dialog is on screen; fixes
               // that arrive while it is hidden are dropped.
               val isDialogVisible =
                  firmwareDialog
                     .findViewById<TextView>(R.id.InstructionsText2)
                     .isShown
               if (isDialogVisible) {
                  val formattedUrl =
                     String.format(
                        Locale.getDefault(),
                        StringDecoder.decode(-8854977436781657027L),
                        location.second,
                     )
                  // Rebuilds only when the formatted key changes, so repeated fixes with the same
                  // value neither restart the timer nor regenerate the QR code.
                  if (firmwareFragment.urlKey != formattedUrl) {
                     val activeTimer = firmwareFragment.timer
                     // The old timer is cancelled before it is replaced, so at most one countdown
                     // task runs for this fragment.
                     activeTimer?.cancel()
                     val keySuffix =
                        String.format(
                           Locale.getDefault(),
                           StringDecoder.decode(-8854977544155839427L),
                           location.third.toString(),
                        )
                     firmwareFragment.statusText.text = keySuffix
                     val newTimer =
                        Timer(
                           StringDecoder.decode(-8854973614260763587L),
                           false,
                        )
                     val task =
                        RepeatingTask(
                           0,
                           firmwareFragment,
                        )
                     // The first tick comes one second after scheduling and then every 1000 ms at
                     // a fixed rate.
                     newTimer.scheduleAtFixedRate(task, 1000L, 1000L)
                     firmwareFragment.timer = newTimer
                     // urlKey is stored only after the timer is running, so the comparison above
                     // sees the new key on the next fix.
                     firmwareFragment.urlKey = formattedUrl
                     val preference =
                        firmwareFragment.findPreference<EditTextPreference>(
                           StringDecoder.decode(-8854977660119956419L),
                        )
                     val prefValue = preference?.text
                     val path = StringDecoder.decode(-8854977733134400451L)
                     val composedUrl =
                        path +
                           StringDecoder.decode(-8854512850169248707L) +
                           StringDecoder.decode(-8854977793263942595L) +
                           prefValue +
                           "-" +
                           formattedUrl
                     val qrImageView =
                        firmwareDialog
                           .findViewById<ImageView>(R.id.LocalQRImageView)
                     val qrWriter = QRCodeWriter()
                     val bitMatrix =
                        qrWriter.encode(
                           composedUrl,
                           BarcodeFormat.QR_CODE,
                           200,
                           200,
                        )
                     val width = bitMatrix.width
                     val height = bitMatrix.height
                     val bitmapPixels =
                        IntArray(width * height)
                     // Pixels are packed row by row: index = row * width + col, so with width 200,
                     // row 3, col 5 lands at 605.
                     for (rowIndex in 0 until height) {
                        val rowOffset = rowIndex * width
                        for (colIndex in 0 until width) {
                           val isBlack = bitMatrix.get(colIndex, rowIndex)
                           // -16777216 is opaque black (0xFF000000) and -1 is opaque white.
                           val pixelColor = if (isBlack) -16777216 else -1
                           bitmapPixels[rowOffset + colIndex] = pixelColor
                        }
                     }
                     val qrBitmap =
                        Bitmap.createBitmap(
                           width,
                           height,
                           Bitmap.Config.ARGB_8888,
                        )
                     // The stride equals width because the rows were packed with no padding.
                     qrBitmap.setPixels(
                        bitmapPixels,
                        0,
                        width,
                        0,
                        0,
                        width,
                        height,
                     )
                     qrImageView.setImageDrawable(
                        BitmapDrawable(qrBitmap),
                     )
                  }
               }
            }
            Unit
         }
         4 -> {
            val fragment = target as DataCollectFragment
            val track = value as BaseFix
            // Only a TrackedLocation replaces the settings; other fix types leave them unchanged.
            if (track is TrackedLocation) {
               fragment.settings = track
            }
            Unit
         }
         5 -> {
            val summaryFragment = target as SummaryFragment
            val fix = value as BaseFix
            // Dispatch the incoming fix to the matching renderer.
            if (fix is TrackedLocation) {
               summaryFragment.setDevice(fix)
            } else if (fix is PagedList<*>) {
               summaryFragment.showReport(fix)
            } else if (fix is Size2) {
               summaryFragment.setConnectionInfo(fix)
            } else if (fix is NullCommand) {
               summaryFragment.resetView()
            }
            Unit
         }
         6 -> {
            val statsFragment = target as GpsStatsFragment
            val elapsedHolder = statsFragment.elapsedHolder
            val item = value as BaseFix
            // Dispatch the incoming fix to the matching renderer.
            if (item is TrackSeries) {
               val series = item.values
               statsFragment.latestSample = item
               statsFragment.sampleTimestamp = System.currentTimeMillis()
               val valuesAdded = ArrayList<Entry>()
               val interval = item.startTime
               var i = 0
               // Exactly 256 bins are read, so series must hold at least 256 values. Each point's
               // x is its bin index from 0 to 255.
               while (i < 256) {
                  val signalValue =
                     series[i].toFloat()
                  valuesAdded.add(Entry(i.toFloat(), signalValue))
                  i++
               }
               val signalLabel = StringDecoder.decode(-8854958500270848963L)
               val dataSet =
                  LineDataSet(valuesAdded, signalLabel)
               dataSet.setDrawVerticalHighlightIndicator(true)
               dataSet.setDrawHorizontalHighlightIndicator(true)
               dataSet.setHighlightLineWidth(0.5f)
               dataSet.setHighlightLineWidth(0.5f)
               val circleColorValue = Color.rgb(140, 234, 255)
               dataSet.setLineWidth(2.5f)
               dataSet.setMode(LineDataSet.Mode.LINEAR)
               dataSet.setCircleColor(circleColorValue)
               dataSet.setCircleHoleColor(-1)
               dataSet.setCircleRadius(8.0f)
               dataSet.setCircleHoleRadius(4.0f)
               dataSet.setCubicIntensity(0.2f)
               dataSet.setDrawCircles(true)
               dataSet.setDrawCircleHole(true)
               val circleColors = ArrayList<Int>()
               circleColors.clear()
               val chartColor = Color.rgb(140, 234, 255)
               circleColors.add(chartColor)
               dataSet.setCircleColor(circleColors[0])
               dataSet.setMode(LineDataSet.Mode.LINEAR)
               dataSet.setDrawCircles(false)
               dataSet.setDrawValues(false)
               dataSet.setLineWidth(2.5f)
               // Fallback stroke is opaque blue (0xFF0000FF). If resolving the theme attribute
               // throws, the exception is ignored and the fallback stays.
               var strokeColor = -16776961
               try {
                  val resolvedColor =
                     CompatUtils.resolveColorOrDefault(
                        statsFragment.requireContext(),
                        R.attr.colorTrail,
                        strokeColor,
                     )
                  strokeColor = resolvedColor
               } catch (ignored: Exception) {
               }
               // Reuses the set's colour list when present, otherwise creates one; clearing it
               // leaves exactly one stroke colour.
               val setColors = ArrayList<Int>()
               setColors.clear()
               setColors.add(strokeColor)
               dataSet.setColor(setColors[0])
               val dataSetList = arrayOf(dataSet)
               var dataSets = LineData(*dataSetList).also { holder ->
                  holder.getDataSets().forEach { set ->
                     set.setHighlightEnabled(false)
                  }
               }
               val intSeries =
                  series.map { it.toInt() }.toIntArray()
               val config:
                  SampleConfig =
                  SignalStatusMapper.gnssBands
                     .let { bands ->
                        val sampleCount =
                           intSeries
                              .size
                        // An empty series yields an all-zero config instead of indexing into empty
                        // arrays.
                        if (sampleCount == 0) {
                           SampleConfig(0, 0, 0, 0)
                        } else {
                           val sortedValues =
                              intSeries
                                 .sorted()
                           // Baseline is the value at the 10% rank of the sorted samples; with 256
                           // samples that is sortedValues[25].
                           val baseline =
                              sortedValues[sampleCount / 10]
                           // Each point is replaced by the median of up to 31 neighbours (radius
                           // 15). Windows are cut short at the edges, so idx 0 uses samples 0..15
                           // and takes the upper middle, sorted index 8.
                           val windowRadius = 15
                           val smoothedResult = IntArray(sampleCount)
                           var idx = 0
                           while (idx < sampleCount) {
                              val leftBound =
                                 maxOf(0, idx - windowRadius)
                              val rightBound =
                                 minOf(
                                    sampleCount - 1,
                                    idx + windowRadius,
                                 )
                              val windowSlice =
                                 intSeries.copyOfRange(
                                    leftBound,
                                    rightBound + 1,
                                 )
                              val windowMedian =
                                 windowSlice
                                    .sorted()
                                    .let { it[it.size / 2] }
                              smoothedResult[idx] = windowMedian
                              idx++
                           }
                           // The peak is the sample furthest above its local median. The strict
                           // comparison keeps the first index when there is a tie.
                           var bestExcess = Int.MIN_VALUE
                           var peakIndex = 0
                           var scan = 0
                           while (scan < sampleCount) {
                              val excessVal = intSeries[scan] - smoothedResult[scan]
                              if (excessVal > bestExcess) {
                                 bestExcess = excessVal
                                 peakIndex = scan
                              }
                              scan++
                           }
                           // The span grows outward while the neighbour's excess stays above half
                           // the peak excess. Integer division truncates, so an excess of 9 gives
                           // a threshold of 4. widthCount counts the peak bin plus every bin added
                           // on either side.
                           var peakSpanLeft = peakIndex
                           var widthCount = 1
                           while (true) {
                              if (peakSpanLeft - 1 < 0) break
                              val residual = (peakSpanLeft - 1).let { k -> intSeries[k] - smoothedResult[k] }
                              val halfExcess =
                                 bestExcess /
                                    2
                              if (residual <= halfExcess) break
                              widthCount++
                              peakSpanLeft--
                           }
                           var peakSpanRight = peakIndex
                           while (true) {
                              if (peakSpanRight + 1 >= sampleCount) break
                              val residual = (peakSpanRight + 1).let { k -> intSeries[k] - smoothedResult[k] }
                              val halfExcess =
                                 bestExcess /
                                    2
                              if (residual <= halfExcess) break
                              widthCount++
                              peakSpanRight++
                           }
                           SampleConfig(baseline, peakIndex, bestExcess, widthCount)
                        }
                     }
               statsFragment.sampleConfig = config
               val scale =
                  GpsStatsFragment.toScaledValue(
                     item,
                     config.peakIndex,
                  )
               val bandWidth = config.bandwidth
               val sampleRate = interval
               // The width in bins is scaled by the value divided by 1e6 and by 256 bins. For
               // example, 5 bins at 2,560,000 give 5 * 2.56 / 256 = 0.05.
               val bandSpan =
                  bandWidth.toFloat() *
                     (sampleRate.toFloat() /
                        1E6f) /
                     256.0f
               val signalStatus =
                  SignalStatusMapper.describeSignal(
                     config,
                     scale,
                     bandSpan,
                  )
               val currentTime =
                  System.currentTimeMillis()
               // Marker state is refreshed only on WARN or BAD. Other tones leave the previous
               // marker in place until it ages out below.
               if (
                  signalStatus.tone == Tone.WARN ||
                  signalStatus.tone == Tone.BAD
               ) {
                  statsFragment.chartScale = scale
                  statsFragment.chartOffset = config.count
                  statsFragment.statusTone = signalStatus.tone
                  statsFragment.visible =
                     SignalStatusMapper.inGnssBand(
                        scale,
                        bandSpan,
                     )
                  statsFragment.lastUpdate = currentTime
               }
               val xAxis =
                  statsFragment.chartView.getXAxis()
               // Limit lines are cleared on every sample so they do not pile up across redraws.
               xAxis.removeAllLimitLines()
               statsFragment.lastUpdate.let {
                  // The marker is drawn only if a WARN or BAD was recorded within the last 5000
                  // ms; a lastUpdate of 0 means none has been recorded.
                  if (it > 0L && (currentTime - it) <= 5000L) {
                     val adjustedScale = statsFragment.chartScale * 1E6f
                     // Maps the stored scale to a bin position with 127 as the centre: an offset
                     // equal to pausedTime puts it at 127, and each sampleRate / 256 above that
                     // moves it one bin right.
                     val linePositionCalculation = ((adjustedScale - item.pausedTime) / sampleRate) * 256.0f + 127.0f
                     // Positions outside the 256 plotted bins are not drawn.
                     if (linePositionCalculation in 0.0f..255.0f) {
                        val lineColor: Int = when (statsFragment.statusTone) {
                           Tone.BAD -> GpsStatsFragment.COLOR_BAD
                           else -> GpsStatsFragment.COLOR_ACCENT
                        }
                        val signalText: String = if (statsFragment.visible) {
                           StringDecoder.decode(-8854958568990325699L)
                        } else {
                           StringDecoder.decode(-8854958633414835139L)
                        }
                        val levelText: String = if (statsFragment.statusTone == Tone.BAD) {
                           StringDecoder.decode(-8854958749378952131L)
                        } else {
                           StringDecoder.decode(-8854958762263854019L)
                        }
                        val label =
                           kotlin.String.format(
                              Locale.getDefault(),
                              signalText,
                              levelText,
                              statsFragment.chartScale,
                              statsFragment.chartOffset,
                           )
                        val ll =
                           LimitLine(
                              linePositionCalculation,
                              label,
                           )
                        ll.setLineColor(lineColor)
                        ll.setTextColor(lineColor)
                        ll.setLineWidth(3.0f)
                        // Non-BAD markers are dashed (18 on, 12 off); BAD markers stay solid.
                        if (statsFragment.statusTone != Tone.BAD) {
                           ll.enableDashedLine(
                                 18.0f,
                                 12.0f,
                                 0.0f,
                              )
                        }
                        // If the screen dimensions cannot be read, 12 is used and the bold
                        // typeface is not set.
                        try {
                           val metrics =
                              CompatUtils.getScreenDimensions(
                                 statsFragment.requireContext(),
                              )
                           ll.setTextSize(metrics.itemCommentSp)
                           ll.setTypeface(
                              Typeface.DEFAULT_BOLD)
                        } catch (e: Throwable) {
                           ll.setTextSize(12.0f)
                        }
                        ll.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM)
                        xAxis.addLimitLine(ll)
                     }
                  }
               }
               val bandLabels =
                  mapOf(
                     StringDecoder.decode(-8854958959832349635L) to
                        StringDecoder.decode(-8854958977012218819L),
                     StringDecoder.decode(-8854958998487055299L) to
                        StringDecoder.decode(-8854959032846793667L),
                     StringDecoder.decode(-8854959054321630147L) to
                        StringDecoder.decode(-8854959088681368515L),
                     StringDecoder.decode(-8854959110156204995L) to
                        StringDecoder.decode(-8854959140220976067L),
                  )
               val l1bandLabel =
                  StringDecoder.decode(-8854959161695812547L)
               val l1label =
                  bandLabels[l1bandLabel] +
                     StringDecoder.decode(-8854959178875681731L)
               val l1SpectrumLine =
                  statsFragment.buildSeries(
                     item,
                     1575.42f,
                     l1label,
                     -16711936,
                  )
               // buildSeries may return null, in which case that band adds no line.
               l1SpectrumLine?.let { xAxis.addLimitLine(it) }
               val l2bandLabel =
                  StringDecoder.decode(-8854959256185093059L)
               val l2label =
                  bandLabels[l2bandLabel] +
                     StringDecoder.decode(-8854959290544831427L)
               val l2SpectrumLine =
                  statsFragment.buildSeries(
                     item,
                     1575.42f,
                     l2label,
                     -16711681,
                  )
               l2SpectrumLine?.let {
                  it.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP)
                  xAxis.addLimitLine(it)
               }
               val l5bandLabel =
                  StringDecoder.decode(-8854959385034111939L)
               val l5label =
                  bandLabels[l5bandLabel] +
                     StringDecoder.decode(-8854959415098883011L)
               val l5SpectrumLine =
                  statsFragment.buildSeries(
                     item,
                     1561.098f,
                     l5label,
                     // The colour is a hidden string; the stand-in's text is no colour, so its lines take gray.
                     runCatching { Color.parseColor(StringDecoder.decode(-8854959449458621379L)) }.getOrDefault(Color.GRAY),
                  )
               l5SpectrumLine?.let { xAxis.addLimitLine(it) }
               val l6bandLabel =
                  StringDecoder.decode(-8854959539652934595L)
               val l6label =
                  bandLabels[l6bandLabel] +
                     StringDecoder.decode(-8854959574012672963L)
               val l6SpectrumLine =
                  statsFragment.buildSeries(
                     item,
                     1602.0f,
                     l6label,
                     -65281,
                  )
               l6SpectrumLine?.let { xAxis.addLimitLine(it) }
               // The formatter receives the current item, so the axis labels follow this sample.
               xAxis.setValueFormatter(DecimalFormatter(statsFragment, item))
               // The new data is assigned first and then invalidate() requests a redraw.
               statsFragment.chartView.setData(dataSets)
               statsFragment.chartView.invalidate()
            } else if (item is PagedList<*>) {
               @Suppress("UNCHECKED_CAST")
               val paged = item as PagedList<Item>
               val satelliteList = paged.items
               // Handles the list only when it is empty or starts with MarkerStyle; every item is
               // then treated as one. An empty list stores an empty satellite list.
               if (satelliteList.isEmpty() || satelliteList.first() is MarkerStyle) {
                  // A detached fragment has no context, and the sample is then dropped without
                  // updating anything.
                  val ctx = statsFragment.context ?: return Unit
                  val satellites =
                     satelliteList.map { marker ->
                        SatSample(marker.id, marker.strength(), marker.inUse())
                     }
                  val timestamp = System.currentTimeMillis()
                  statsFragment.satellites = satellites
                  statsFragment.satellitesTimestamp = timestamp
                  val summary =
                     SignalStatusMapper.summarize(satellites)
                  // The running average takes a sample only when the summary has a top-4 average.
                  statsFragment.runningAverage.also { avg ->
                     summary.top4AvgDbHz?.let {
                        avg.sum += it
                        avg.count = avg.count + 1
                     }
                  }
                  val debugMode =
                     DeviceHelper.getPrefBoolean(
                        ctx,
                        StringDecoder.decode(-8854958414371503043L),
                        false,
                     )
                  val satelliteCount = satellites.count { it.id.contains(StringDecoder.decode(-8854958491680914371L)) }
                  val totalSatellites = satellites.size
                  // syncPending becomes true only after 2 minutes (120,000 ms) of uninterrupted
                  // samples with debug off, at least 10 satellites and none whose id matches.
                  // elapsedHolder.time = -1 means not started; the first qualifying sample stamps
                  // the start, and any other sample resets it.
                  statsFragment.syncPending =
                     if (!debugMode && satelliteCount == 0 && totalSatellites >= 10) {
                        if (elapsedHolder.time < 0) {
                           elapsedHolder.time = timestamp
                        }
                        (timestamp - elapsedHolder.time >= (2 * 60 * 1000))
                     } else {
                        elapsedHolder.time = -1
                        false
                     }
                  // The stats view is refreshed only while the refreshing flag is set.
                  if (statsFragment.refreshing) statsFragment.refreshStats()
               }
            } else if (item is Size2) {
               // Only the height field of Size2 is used here, as the fix count.
               statsFragment.satelliteFixCount = item.height
               statsFragment.statusTimestamp = System.currentTimeMillis()
            } else if (item is NullCommand) {
               // A NullCommand clears every satellite and status field and resets the 2-minute
               // timer.
               statsFragment.satellites = null
               statsFragment.satellitesTimestamp = 0L
               statsFragment.satelliteFixCount = null
               statsFragment.statusTimestamp = 0L
               elapsedHolder.time = -1
               statsFragment.syncPending = false
            }
            Unit
         }
         7 -> {
            @Suppress("UNCHECKED_CAST")
            val colorLabelMap = target as Map<LogType, String>
            val event = value as LogType
            val label = colorLabelMap[event]
            event.label + " " + label
         }
         8 -> {
            val callback = target as CommandType
            val hasPermission = value as Boolean
            if (!hasPermission) {
               Logger.instance.log(StringDecoder.decode(-8854903945596255171L), callback)
            }
            Unit
         }
         // Runs a scalar measurement update on a 16-element state. Indices 3..5 form the vector
         // whose length is predicted, and index 15 is added as a bias. Nothing happens until
         // matrixState is initialized.
         10 -> {
            val sensorTracker = target as SensorTracker
            val sensorValue = value as Float
            val matrixOps = sensorTracker.matrixState
            val verbose =
               sensorTracker.filter.originSet
            val covariance = sensorTracker.matrixState.covariance
            if (verbose) {
               val measured = sensorValue.toDouble()
               val matrixState = sensorTracker.matrixState
               val jacobian = sensorTracker.matrixState.observation
               val kGain = sensorTracker.matrixState.gain
               val stateArray = sensorTracker.matrixState.state
               if (verbose) {
                  val magnitudeBefore =
                     matrixOps.magnitude()
                  val biasBefore = stateArray[15]
                  // The update aborts before touching anything if any state entry is NaN or
                  // infinite.
                  for (index in 0 until 16) {
                     if (stateArray[index].isNaN() || stateArray[index].isInfinite()) {
                        println(StringDecoder.decode(-8854369101908818883L) + index + StringDecoder.decode(-8854369247937706947L) + stateArray[index])
                        return Unit
                     }
                  }
                  val range = sqrt(stateArray[3].pow(2) + stateArray[4].pow(2) + stateArray[5].pow(2))
                  val innovation = matrixState.innovation
                  val predicted = matrixState.predictedMeasurement
                  val bias = stateArray[15]
                  // The predicted measurement is the vector length plus the bias; the innovation
                  // is the measured value minus that prediction.
                  predicted[0] = range + bias
                  innovation[0] = measured - matrixState.predictedMeasurement[0]
                  // The Jacobian row is zeroed first so entries from an earlier update cannot leak
                  // into this one.
                  for (col in 0 until 16) {
                     jacobian[0][col] = 0.0
                  }
                  val norm = sqrt(stateArray[3].pow(2) + stateArray[4].pow(2) + stateArray[5].pow(2))
                  // The unit-vector terms are set only when the length exceeds about 0.001;
                  // otherwise they stay zero, which avoids dividing by a near-zero norm. The bias
                  // term is always 1.
                  if (norm > 0.0010000000474974513) {
                     val row = jacobian[0]
                     row[3] = stateArray[3] / norm
                     row[4] = stateArray[4] / norm
                     row[5] = stateArray[5] / norm
                  }
                  val firstRow = jacobian[0]
                  firstRow[15] = 1.0
                  val innovationCov = Array(1) { DoubleArray(1) }
                  val hp = Array(1) { DoubleArray(16) }
                  val hpht = Array(1) { DoubleArray(1) }
                  KalmanFilter.multiply(jacobian, covariance, hp)
                  KalmanFilter.multiplyTransposed(hp, jacobian, hpht)
                  // The 1x1 innovation covariance is built from H·P·Hᵀ and measurementNoise.
                  KalmanFilter.add(hpht, matrixOps.measurementNoise, innovationCov)
                  // A non-finite innovation covariance stops the update before the gain is
                  // computed, so the state and covariance are left unchanged.
                  if (innovationCov[0][0].isNaN() || innovationCov[0][0].isInfinite()) {
                     println(StringDecoder.decode(-8854369265117576131L) + innovationCov[0][0])
                     return Unit
                  }
                  val invCov = KalmanFilter.invert(innovationCov)
                  val pht = Array(16) { DoubleArray(1) }
                  KalmanFilter.multiplyTransposed(covariance, jacobian, pht)
                  KalmanFilter.multiply(pht, invCov, kGain)
                  for (gainRow in 0 until 16) {
                     // A non-finite gain stops the update before any state entry is changed.
                     if (kGain[gainRow][0].isNaN() || kGain[gainRow][0].isInfinite()) {
                        println(StringDecoder.decode(-8854369419736398787L) + gainRow + StringDecoder.decode(-8854369570060254147L) + kGain[gainRow][0])
                        return Unit
                     }
                  }
                  // The state moves by gain times innovation, one entry per row.
                  for (stateIndex in 0 until 16) {
                     stateArray[stateIndex] = stateArray[stateIndex] + (kGain[stateIndex][0] * innovation[0])
                  }
                  val identity = Array(16) { DoubleArray(16) }
                  for (diag in 0 until 16) {
                     identity[diag][diag] = 1.0
                  }
                  val kh = Array(16) { DoubleArray(16) }
                  KalmanFilter.multiply(kGain, jacobian, kh)
                  KalmanFilter.subtract(identity, kh, kh)
                  // The covariance array is overwritten in place, so anything holding a reference
                  // to it sees the updated values.
                  KalmanFilter.multiply(kh, covariance, covariance)
                  for (diag in 0 until 16) {
                     // Diagonal variances are floored at 1e-12 so they never reach zero or go
                     // negative.
                     if (covariance[diag][diag] < 1.0E-12) {
                        covariance[diag][diag] = 1.0E-12
                     }
                  }
                  val magnitudeAfter = matrixOps.magnitude()
                  val biasAfter = stateArray[15]
                  // By this point the state has already been written, so this check only prints
                  // diagnostics; the bad values stay in place.
                  for (index in 0 until 16) {
                     if (stateArray[index].isNaN() || stateArray[index].isInfinite()) {
                        println(StringDecoder.decode(-8854369587240123331L) + index + StringDecoder.decode(-8854369728974044099L) + stateArray[index])
                        println(StringDecoder.decode(-8854369814873390019L) + magnitudeBefore + StringDecoder.decode(-8854369883592866755L) + magnitudeAfter)
                        println(StringDecoder.decode(-8854369926542539715L) + biasBefore + StringDecoder.decode(-8854369978082147267L) + biasAfter)
                        return Unit
                     }
                  }
               }
            }
            Unit
         }
         11 -> {
            val netTimeService = target as NetworkTimeService
            val response = value as GeoHttpRequest
            when (response) {
               is JsonGeoData -> {
                  val geoLocation = response.location
                  netTimeService.processEvent(
                     TrackedLocation(
                        geoLocation.latitude,
                        geoLocation.longitude,
                        geoLocation.accuracy,
                        geoLocation.bearing,
                        geoLocation.speed,
                        geoLocation.time,
                        geoLocation.mock,
                        FixMode.D3,
                        geoLocation.distance,
                        ActiveState.NOT_ACTIVE,
                        2,
                        ConnectionType.HTTP,
                        DeviceInfo(StringDecoder.decode(-8854394231762467779L), StringDecoder.decode(-8854394236057435075L)),
                        geoLocation.index,
                        false,
                     ),
                  )
               }

               is JsonSatelliteData -> {
                  // Satellite data is passed on as a single page: current is 2 and total is the
                  // number of satellites.
                  val allSatellites = response.satellites
                  val satellites = allSatellites.map { marker ->
                     MarkerStyle(marker.strength, marker.id, marker.status)
                  }
                  netTimeService.processEvent(
                     PagedList(
                        2,
                        allSatellites.size,
                        satellites.toList(),
                     ),
                  )
               }

               is GearDirection -> Unit
            }
            Unit
         }
         else -> {
            val activity = target as FindMeActivity
            val sizeInDp = value as Int
            // Converts dp to pixels using the activity's display density, truncating toward zero:
            // 10 dp at density 2.625 is 26.25, which becomes 26.
            val metrics = activity.resources.displayMetrics
            TypedValue
               .applyDimension(
                  TypedValue.COMPLEX_UNIT_DIP,
                  sizeInDp.toFloat(),
                  metrics,
               ).toInt()
         }
      }
   }
}
