/*
 * An activity that sets no content view and acts on the action of each incoming intent. Actions
 * are compared with decoded strings. Two of them reset the tracker or start a search on it when it
 * is calibrated, one returns the tracker status as a result intent, one asks for coordinates
 * through dialogs, and two take a location query from the intent data or from a string extra. A
 * query is parsed first as a plain coordinate pair, then as a URI carrying coordinates in its
 * query parameters or path, and otherwise it is passed to a background job. The dialog and the job
 * are kept in fields so that onDestroy can dismiss and cancel them.
 */
package org.velneno.hwgps

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import app.log.Logger
import app.setup.ClipboardCoordsJob
import app.setup.FindMeFinishAction
import app.setup.NavDialogs
import app.strings.StringDecoder
import app.tracking.LocationTracker
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FindMeActivity : AppCompatActivity() {
    companion object {
        // Decoded when the class loads; the results are not used.
        init {
            StringDecoder.decode(-8854669431791958979L)
            StringDecoder.decode(-8854669582115814339L)
            StringDecoder.decode(-8854669762504440771L)
            StringDecoder.decode(-8854669942893067203L)
            StringDecoder.decode(-8854670123281693635L)
        }
    }

    /**
     * Set by showLocation so that onDestroy can dismiss the target dialog if it is still showing.
     */
    var dialog: AlertDialog? = null
    /**
     * Set only when a URL has to be resolved in the background; onDestroy cancels it.
     */
    var locationJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate and onNewIntent both go through handleIntent, so a new intent sent to a running
        // instance is handled the same way.
        handleIntent(intent)
    }

    override fun onDestroy() {
        // The job is cancelled before the dialog is dismissed; null is passed as the cancellation
        // cause.
        locationJob?.cancel(null)
        dialog?.takeIf { it.isShowing }?.dismiss()
        // Cleared so that the destroyed activity no longer holds its dialog.
        dialog = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * The action is compared with each decoded string in order, and the first equal string wins.
     * Each branch returns after acting. A null action, or one that matches no branch, reaches the
     * final finish.
     */
    fun handleIntent(intent: Intent?) {
        val action = intent?.action
        if (action != null) when (action) {
            StringDecoder.decode(-8854666068832566211L) -> {
                // The reset runs only on a calibrated tracker; either way a toast is shown and the
                // activity finishes.
                if (LocationTracker.instance.calibrated) {
                    LocationTracker.instance.resetState()
                    Toast.makeText(this, StringDecoder.decode(-8854667052380076995L), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, StringDecoder.decode(-8854667142574390211L), Toast.LENGTH_SHORT).show()
                }
                finish()
                return
            }

            StringDecoder.decode(-8854666579933674435L) -> {
                if (LocationTracker.instance.calibrated) {
                    LocationTracker.instance.startSearch()
                    Toast.makeText(this, StringDecoder.decode(-8854667202703932355L), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, StringDecoder.decode(-8854667292898245571L), Toast.LENGTH_SHORT).show()
                }
                finish()
                return
            }

            StringDecoder.decode(-8854666399545048003L) -> {
                // The result carries three extras: whether a status exists, its stability level or
                // -1, and the name of its safe-mode state or a decoded default when there is no
                // status.
                val status = LocationTracker.instance.currentStatus()
                setResult(
                    Activity.RESULT_OK,
                    Intent().apply {
                        putExtra(StringDecoder.decode(-8854667353027787715L), status != null)
                        putExtra(StringDecoder.decode(-8854667395977460675L), status?.stabilityLevel ?: -1)
                        putExtra(
                            StringDecoder.decode(-8854667464696937411L),
                            status?.safeModeState?.name ?: StringDecoder.decode(-8854667533416414147L),
                        )
                    },
                )
                finish()
                return
            }

            StringDecoder.decode(-8854666219156421571L) -> {
                // Without calibration the flow stops before any dialog opens.
                if (!LocationTracker.instance.calibrated) {
                    Toast.makeText(this, StringDecoder.decode(-8854666992250534851L), Toast.LENGTH_SHORT).show()
                    finish()
                    return
                }

                // Ask for coordinates in a dialog, then show them as the target.
                val onFlowComplete = FindMeFinishAction(this, 0)
                // The same FindMeFinishAction instance is passed to both the input dialog and the
                // target dialog. This branch returns without finishing, so the activity stays open
                // beneath the dialogs.
                NavDialogs.showCoordsInputDialog(
                    context = this,
                    onDone = onFlowComplete,
                    onCoords = { lat, lon ->
                        NavDialogs.showTargetDialog(
                            context = this,
                            lat = lat,
                            lon = lon,
                            onDone = onFlowComplete,
                        )
                    },
                )
                return
            }

            // The query is the intent's whole data URI as text.
            StringDecoder.decode(-8854666760322300867L) -> {
                val geolocation =
                    intent
                        ?.data
                        ?.toString()
                // A missing or blank URI gets a toast and finishes; anything else is logged and
                // parsed.
                if (!geolocation.isNullOrBlank()) {
                    Logger.instance.e(StringDecoder.decode(-8854667924258438083L) + geolocation + "'")
                    handleLocationQuery(geolocation)
                } else {
                    Toast.makeText(this, StringDecoder.decode(-8854667889898699715L), Toast.LENGTH_SHORT).show()
                    finish()
                }
                return
            }

            StringDecoder.decode(-8854666876286417859L) -> {
                // Handled like the data branch, but the query comes from a string extra.
                val customLocationQuery = intent?.getStringExtra(StringDecoder.decode(-8854667572071119811L))
                if (!customLocationQuery.isNullOrBlank()) {
                    Logger.instance.e(StringDecoder.decode(-8854667739574844355L) + customLocationQuery + "'")
                    handleLocationQuery(customLocationQuery)
                } else {
                    Toast.makeText(this, StringDecoder.decode(-8854667683740269507L), Toast.LENGTH_SHORT).show()
                    finish()
                }
                return
            }
        }

        finish()
    }

    /** The query we were launched with should be interpreted as a lat/lng combination. */
    private fun handleLocationQuery(query: String) {
        // Checked here because neither query branch checks calibration before calling this method.
        if (!LocationTracker.instance.calibrated) {
            Toast.makeText(this, StringDecoder.decode(-8854668070287326147L), Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The first pattern picks out a substring that is tried later as a URI. The second is
        // matched against the trimmed query, and its groups 1 and 2 are read as numbers.
        val strUriOrLatLng = Regex(StringDecoder.decode(-8854668130416868291L)).find(query)?.value
        val coordinateMatch = Regex(StringDecoder.decode(-8854668688762616771L)).find(query.trim())

        // A plain coordinate pair, in either order.
        var parsed: Pair<Double, Double>? = null
        // The pair is read as latitude then longitude when it fits those ranges, and swapped
        // otherwise. For example, 120.5, 45.2 fails the first test because 120.5 lies outside
        // -90..90, so it becomes (45.2, 120.5). When both orders fit, as with 10, 20, the given
        // order is kept. When neither order fits, parsed stays null.
        if (coordinateMatch != null) {
            val first = coordinateMatch.groupValues[1].toDoubleOrNull()
            if (first != null) {
                val second = coordinateMatch.groupValues[2].toDoubleOrNull()
                if (second != null) {
                    parsed =
                        if (first in -90.0..90.0 && second in -180.0..180.0) {
                            Pair(first, second)
                        } else if (second in -90.0..90.0 && first in -180.0..180.0) {
                            Pair(second, first)
                        } else {
                            null
                        }
                }
            }
        }

        // A valid plain pair takes priority over anything the URI pattern found.
        if (null != parsed) {
            showLocation(parsed.first, parsed.second)
            return
        }

        if (strUriOrLatLng != null) {
            // Only when the URI holds no readable coordinates is background resolution considered.
            val parsedLatLng = parseLatLngFromUri(strUriOrLatLng)
            if (parsedLatLng != null) {
                showLocation(parsedLatLng.first, parsedLatLng.second)
                return
            }

            // The url can't be read directly, so resolve it in the background.
            if (strUriOrLatLng.contains(StringDecoder.decode(-8854668199136345027L)) ||
                strUriOrLatLng.contains(StringDecoder.decode(-8854668276445756355L))
            ) {
                // Only URLs that contain one of two decoded markers are resolved; the toast is
                // shown before the job starts.
                Toast
                    .makeText(this, StringDecoder.decode(-8854669350187580355L), Toast.LENGTH_SHORT)
                    .show()
                // The coroutine runs on the main dispatcher in a new scope that is not tied to the
                // activity, so its Job is kept for onDestroy to cancel. The activity does not
                // finish here.
                locationJob =
                    CoroutineScope(Dispatchers.Main).launch {
                        ClipboardCoordsJob(this@FindMeActivity, strUriOrLatLng).run()
                    }
                return
            }
        }

        // Bummer, nothing to go on.
        Toast.makeText(this, StringDecoder.decode(-8854668353755167683L), Toast.LENGTH_SHORT).show()
        // Reached when no pair, no readable URI coordinates and no resolvable marker were found.
        finish()
    }

    /** parse a [String] (typically a url) and return a lat/lng if it looks like the url has a coordinate.  */
    fun parseLatLngFromUri(uriString: String): Pair<Double, Double>? {
        // Three query parameters are checked in order, and the parse of the first one present is
        // returned even if it is null, so neither the later parameters nor the path are tried.
        try {
            val uri = Uri.parse(uriString)

            // 1. Check the query parameters
            uri.getQueryParameter(StringDecoder.decode(-8854668890626079683L))?.let { return parseLatLngPair(it) }
            uri.getQueryParameter(StringDecoder.decode(-8854668963640523715L))?.let { return parseLatLngPair(it) }
            uri.getQueryParameter(StringDecoder.decode(-8854668976525425603L))?.let { return parseLatLngPair(it) }

            // 2. Check the path for a coordinate pair
            val regex = Regex(StringDecoder.decode(-8854668989410327491L))
            // When the URI has no path, a decoded fallback string is matched instead.
            val result = regex.find(uri.path ?: StringDecoder.decode(-8854669182683855811L))
            if (result != null) {
                val latD = result.groupValues[1].toDoubleOrNull()
                val lngD = result.groupValues[2].toDoubleOrNull()
                if (latD != null && lngD != null) {
                    // Simple bounds check to decide if it's (lat, lng) or (lng, lat)
                    return if (latD in -90.0..90.0 && lngD in -180.0..180.0) {
                        Pair(latD, lngD)
                    } else if (lngD in -90.0..90.0 && latD in -180.0..180.0) {
                        Pair(lngD, latD)
                    } else {
                        null
                    }
                }
            }
            return null
        } catch (e: Exception) {
            Logger.instance.i(e, StringDecoder.decode(-8854669186978823107L))
            return null
        }
    }

    /** Splits the value and reads its first two parts as longitude, then latitude. */
    private fun parseLatLngPair(value: String): Pair<Double, Double>? {
        // Parts after the second are ignored. For example, parts 13.4 and 52.5 give longitude 13.4
        // and latitude 52.5, so the result is (52.5, 13.4). No swap is tried: a second part
        // outside -90..90 gives null.
        val parts = value.split(StringDecoder.decode(-8854669341597645763L))
        if (parts.size >= 2) {
            val first = parts[0].toDoubleOrNull()
            val second = parts[1].toDoubleOrNull()
            if (first != null && second != null && second in -90.0..90.0 && first in -180.0..180.0) {
                return Pair(second, first) // Return as (lat, lng)
            }
        }
        return null
    }

    /**
     * target1 is passed as the latitude and target2 as the longitude. The new dialog replaces the
     * field, so onDestroy dismisses this dialog.
     */
    fun showLocation(
        target1: Double,
        target2: Double,
    ) {
        // Both coordinates are logged before the dialog is shown.
        Logger.instance.e(StringDecoder.decode(-8854668482604186563L), target1, target2)
        dialog =
            NavDialogs.showTargetDialog(
                context = this@FindMeActivity,
                lat = target1,
                lon = target2,
                onDone = FindMeFinishAction(this, 1),
            )
    }
}
