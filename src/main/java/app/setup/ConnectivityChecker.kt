/*
 * Works out the device's internet setup state and caches it for a short time. checkStatus reuses a
 * cached result unless a refresh is forced. Otherwise it asks the system whether the active
 * network is validated, computes a base state on the IO dispatcher, and merges and caches the two.
 * The companion's probe sends one HTTP request and returns pass or fail as an Outcome, logging
 * through log.
 */
package app.setup

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.log.Logger
import app.tracking.LocationTracker
import app.strings.StringDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

class ConnectivityChecker(private val context: Context) {

    /**
     * Holds the last computed status. It is volatile so that a result one caller writes is seen by
     * the next caller on any thread.
     */
    @Volatile private var cachedStatus: SetupState? = null

    suspend fun checkStatus(forceRefresh: Boolean): SetupState {
        if (!forceRefresh) {
            // The status is read once into a local so that the age check and the copy see the same
            // snapshot. For example, a status whose installTime was 9,000 ms ago comes back marked
            // CACHED, and one from 15,000 ms ago is recomputed.
            val cached = cachedStatus
            // A computed status is reused for 15 seconds unless a refresh is forced.
            if (cached != null && System.currentTimeMillis() - cached.installTime < 15_000) {
                val result = cached.copy(source = NetworkMode.CACHED)
                Logger.instance.debug(StringDecoder.decode(-8854921533487332291L) + result.phase)
                log(StringDecoder.decode(-8854921700991056835L) + result.phase)
                return result
            }
        }

        // This is true only when an active network reports VALIDATED. No network, no capabilities
        // or any thrown error all give false.
        val hasInternet = try {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            val network = cm.activeNetwork
            if (network != null) {
                val caps = cm.getNetworkCapabilities(network)
                caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ?: false
            } else false
        } catch (e: Throwable) {
            Logger.instance.error(e, StringDecoder.decode(-8854922894991965123L))
            false
        }

        Logger.instance.debug(StringDecoder.decode(-8854921774005500867L) + hasInternet)
        log(StringDecoder.decode(-8854921967279029187L) + hasInternet + StringDecoder.decode(-8854922014523669443L) + forceRefresh)
        val mode = if (forceRefresh) NetworkMode.FORCED else NetworkMode.NORMAL

        // The probes run off the main thread; without a validated network the result is NONE.
        val result = withContext(Dispatchers.IO) {
            val base = ComputeStateLambda(this@ConnectivityChecker, mode, !forceRefresh).invoke()
            base.copy(
                phase = when {
                    !hasInternet -> InternetState.NONE
                    else -> base.phase
                }
            )
        }

        // Forced results are cached too, so unforced calls in the next 15 seconds get them back.
        cachedStatus = result
        Logger.instance.debug(StringDecoder.decode(-8854922048883407811L) + result.phase)
        log(StringDecoder.decode(-8854922207797197763L) + result.phase)
        return result
    }

    companion object {

        @JvmStatic
        fun log(text: String) {
            LocationTracker.logMessage(StringDecoder.decode(-8854922448315366339L), text)
            Logger.instance.debug(StringDecoder.decode(-8854922465495235523L) + text)
        }

        @JvmStatic
        fun probe(
            checker: ConnectivityChecker,
            label: String,
            url: String,
        ): Outcome {
            val startMs = System.currentTimeMillis()
            var connection: HttpURLConnection? = null
            return try {
                connection = URL(url).openConnection() as HttpURLConnection
                // Each timeout is 2 seconds, so an endpoint that does not answer fails quickly.
                connection.connectTimeout = 2_000
                connection.readTimeout = 2_000
                connection.requestMethod = StringDecoder.decode(-8854923358848433091L)
                // Redirects are not followed, so a 3xx reply counts as a failure that carries its
                // code.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty(
                    StringDecoder.decode(-8854923376028302275L),
                    StringDecoder.decode(-8854923423272942531L)
                )
                val code = connection.responseCode
                val elapsed = System.currentTimeMillis() - startMs
                // Only a 204 response counts as a passed probe.
                val ok = code == HttpURLConnection.HTTP_NO_CONTENT
                log(
                    label + StringDecoder.decode(-8854923449042746307L) + code +
                        StringDecoder.decode(-8854923496287386563L) + ok + " " + elapsed +
                        StringDecoder.decode(-8854923517762223043L)
                )
                // Success carries no reason. A failure carries the label and the status, so a 200
                // or a 302 gives ok false with that code.
                Outcome(ok, if (!ok) label + StringDecoder.decode(-8854923530647124931L) + code else null)
            } catch (e: Throwable) {
                val elapsed = System.currentTimeMillis() - startMs
                val msg = "${e.javaClass.simpleName}:${e.message ?: StringDecoder.decode(-8854923560711896003L)}"
                log(
                    label + StringDecoder.decode(-8854923565006863299L) + msg + " " + elapsed +
                        StringDecoder.decode(-8854923616546470851L)
                )
                Outcome(false, "$label $msg")
            } finally {
                // This runs on both paths. connection stays null if building the URL or opening it
                // threw.
                connection?.disconnect()
            }
        }
    }
}
