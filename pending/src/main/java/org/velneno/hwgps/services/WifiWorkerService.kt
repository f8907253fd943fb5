/*
 * Runs a foreground service that holds a Wi-Fi multicast lock, adds the GPS test provider when the
 * app may mock locations, and starts one worker on a single-thread executor, handing it this
 * service. onCreate takes the lock and posts the notification, and onStartCommand does the
 * one-time setup guarded by the companion flag. onDestroy undoes both and clears the flag, so a
 * later start sets up again.
 */
package org.velneno.hwgps.services

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Criteria
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.Process
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import model.SatelliteStatistics
import org.velneno.hwgps.R
import runnables.WorkerRunnable
import timber.log.Timber
import java.net.DatagramSocket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class WifiWorkerService : Service() {
    companion object {
        /**
         * Kept in the companion, so it outlives a single service instance and is shared by every
         * instance in the process.
         */
        var providerRegistered = false
    }
    lateinit var locationManager: LocationManager
    /**
     * Never assigned here; onDestroy closes it only if it has been set.
     */
    var udpSocket: DatagramSocket? = null
    private var lock: WifiManager.MulticastLock? = null
    private var executor: ExecutorService? = null

    /**
     * Asks AppOpsManager whether this uid and package may mock locations; any exception, such as a
     * uid and package mismatch, yields false.
     */
    fun isMockLocationEnabled(): Boolean {
        var isMockLocation = false
        try {
            val opsManager = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            isMockLocation = (opsManager.checkOp(
                AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), "org.velneno.hwgps"
            ) == AppOpsManager.MODE_ALLOWED)
        } catch (e: Exception) {
            return isMockLocation
        }
        return isMockLocation
    }

    /**
     * Returning null makes the service start-only, so clients cannot bind to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        Timber.plant(Timber.DebugTree());
        Timber.e("onCreate")
        super.onCreate()

        val wifi: WifiManager = getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Without the lock, Wi-Fi may drop multicast packets; onDestroy releases it only if it is
        // still held.
        lock = wifi.createMulticastLock("gpstether").also { it.acquire() }

        val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val chan = NotificationChannel("CHID", "CHNAME", NotificationManager.IMPORTANCE_LOW)
        notificationManager.createNotificationChannel(chan)

        val mBuilder = NotificationCompat.Builder(this, "CHID")
            .setSmallIcon(R.drawable.ic_gps_fixed_black_24dp)
            .setContentTitle("GPS tether")
            .setContentText("working...")
            .setOngoing(true)
        val notification: Notification = mBuilder.build()
        // Promotes the service to the foreground with an ongoing, low-importance notification on
        // the channel created above.
        startForeground(2001, notification)
    }

    override fun onDestroy() {
        lock?.let { if (it.isHeld) it.release() }
        lock = null
        // Closing the socket ends the worker's blocking receive; the next start gets a new worker.
        udpSocket?.close()
        // shutdownNow interrupts the worker thread and drops any queued task.
        executor?.shutdownNow()
        executor = null
        providerRegistered = false
        super.onDestroy()
    }

    fun broadcastStatus() {
        // SatelliteStatistics is passed as an extra, so it must be Parcelable or Serializable; the
        // PVTSolution intent carries no extras.
        Intent("SatelliteStatistic").putExtra("SatelliteStatistic", SatelliteStatistics()).also { intent ->
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
        Intent("PVTSolution").also { intent ->
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.e( "onStartCommand")
        // The flag is in the companion and is cleared in onDestroy, so a repeated start command
        // of the running service neither re-adds the test provider nor starts a second worker.
        if (!providerRegistered) {
            providerRegistered = true
            locationManager = getSystemService(
                Context.LOCATION_SERVICE
            ) as LocationManager
            Timber.e( "registerLocationProvider")
            // Without mock permission the worker still starts, but no test provider is added.
            if (isMockLocationEnabled()) {
                // The flags say the provider needs no network, satellite or cell, has no cost, and
                // supports altitude, speed and bearing.
                locationManager.addTestProvider(
                    LocationManager.GPS_PROVIDER,
                    false, false, false, false, true,
                    true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE
                )
                locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
            }

            executor = Executors.newSingleThreadExecutor()
            executor?.execute(WorkerRunnable(13, this))
        }
        return super.onStartCommand(intent, flags, startId)
    }
}
