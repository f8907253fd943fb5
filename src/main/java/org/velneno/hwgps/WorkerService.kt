/*
 * Runs a started, unbound Android service. onCreate registers a low-importance notification
 * channel and puts the service in the foreground with a notification built on that channel.
 * onStartCommand registers and enables a test provider under the GPS provider name when the
 * mock-location app-op is allowed, then starts a LocationRunnable on a single-thread executor once
 * per service instance. The runnable is given this service, so it can reach the public
 * locationManager and datagramSocket fields. onDestroy closes the socket before stopping the
 * executor.
 */
package org.velneno.hwgps

import gnss.LocationRunnable
import gnss.SatelliteList

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Person
import android.graphics.Bitmap
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.util.Log

import java.net.DatagramSocket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors


class WorkerService : Service() {

    companion object {
        /**
         * Passed to setNumber and setPriority below; a priority of 0 equals
         * Notification.PRIORITY_DEFAULT.
         */
        const val zero = 0
    }

    val tag = "WorkerService"
    /**
     * Assigned only in onStartCommand, so reading it before the first start command throws
     * UninitializedPropertyAccessException.
     */
    lateinit var locationManager: LocationManager
    /**
     * Nothing in this class opens the socket; onDestroy only closes it when another holder has set
     * it.
     */
    var datagramSocket: DatagramSocket? = null
    /**
     * Null until the first start command and again after onDestroy; this is the guard that keeps
     * to one runnable per instance.
     */
    private var locationExecutor: ExecutorService? = null

    /**
     * Asks AppOps whether this uid and package may act as the mock-location app, and returns true
     * only for MODE_ALLOWED; any exception from the lookup leaves the result false.
     */
    fun isMockLocationEnabled(): Boolean {
        var isMockLocation = false
        try {
            val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            isMockLocation =
                (appOps.checkOp(
                    AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(),
                    "org.velneno.hwgps"
                ) == AppOpsManager.MODE_ALLOWED)
        } catch (e: Exception) {
        }
        return isMockLocation
    }

    /**
     * Local broadcasts reach only receivers registered in this process; the first carries an empty
     * SatelliteList as its extra, and the second carries no extras.
     */
    fun sendBroadcasts() {
        val intent = Intent("SatelliteStatistic")
        intent.putExtra("SatelliteStatistic", SatelliteList())
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        val intent1 = Intent("PVTSolution")
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent1)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {

        Log.i(tag, "onCreate")
        super.onCreate()

        // The channel must exist before Notification.Builder is given "CHID" on API 26 and later;
        // creating it again with the same id on a later onCreate does not change its importance.
        with(getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager) {
            // Create the notification channel
            val mChannel = NotificationChannel(
                "CHID", "CHNAME",
                NotificationManager.IMPORTANCE_LOW
            )
            createNotificationChannel(mChannel)
        }


        val contentTitle: CharSequence = "GPS tether"
        val contentText: CharSequence = "working..."
        // Used only as a source of default field values, so most builder calls below pass nulls
        // and zeros. For example, the only flag set is FLAG_AUTO_CANCEL, so setAutoCancel gets
        // true while setOngoing, setOnlyAlertOnce and the full-screen priority get false.
        val notification = Notification()
        notification.`when` = System.currentTimeMillis()
        notification.audioStreamType = Notification.STREAM_DEFAULT
        notification.icon = R.drawable.ic_launcher_background
        // texts are cut to at most 5120 characters
        var mContentTitle =
            if (contentTitle.length > 5120) contentTitle.subSequence(
                0,
                5120
            ) else contentTitle
        var mContentText =
            if (contentText.length > 5120) contentText.subSequence(
                0,
                5120
            ) else contentText
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        val mActions: ArrayList<Notification.Action> = ArrayList()
        val mPersonList: ArrayList<Person> = ArrayList()
        val mInvisibleActions: ArrayList<Notification.Action> = ArrayList()
        val mPeople: ArrayList<String> = ArrayList()
        val mExtras = Bundle()


        @Suppress("DEPRECATION") val builder = Notification.Builder(this, "CHID")
        builder.setWhen(notification.`when`)
            .setSmallIcon(notification.icon, notification.iconLevel)
            .setContent(notification.contentView)
            .setTicker(notification.tickerText, null)
            .setVibrate(notification.vibrate)
            .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
            .setOngoing(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
            .setOnlyAlertOnce(notification.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
            .setAutoCancel(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
            .setDefaults(notification.defaults)
            .setContentTitle(mContentTitle)
            .setContentText(mContentText)
            .setContentInfo(null)
            .setContentIntent(null)
            .setDeleteIntent(notification.deleteIntent)
            .setFullScreenIntent(
                null,
                notification.flags and Notification.FLAG_HIGH_PRIORITY != 0
            )
            .setNumber(zero)
            .setProgress(0, 0, false)

        // The cast selects the Bitmap overload of setLargeIcon over the Icon one.
        builder.setLargeIcon(null as Bitmap?)
        builder.setSubText(null)
            .setUsesChronometer(false)
            .setPriority(zero)
        for (mAction in mActions) builder.addAction(mAction)

        builder.setShowWhen(true)
        builder.setLocalOnly(false)
        builder.setGroup(null)
        builder.setSortKey(null)
        builder.setGroupSummary(false)
        builder.setCategory(null)
        builder.setColor(0)
        builder.setVisibility(0)
        builder.setPublicVersion(null)
        builder.setSound(notification.sound, notification.audioAttributes)
        if (!mPeople.isEmpty()) {
            for (person in mPeople) builder.addPerson(person)
        }


        var bundle: Bundle? = null


        // Copies each invisible action's extras under its index ("0", "1", …) into an
        // invisible_actions bundle nested inside android.car.EXTENSIONS; with the list empty as
        // built here, bundle stays null and setExtras receives null.
        if (mInvisibleActions.size > 0) {
            var extras = Bundle()
            var builderExtensions: Bundle? = extras.getBundle("android.car.EXTENSIONS")
            if (builderExtensions == null) {
                builderExtensions = Bundle()
            }
            // m is copied before invisible_actions is added, so both m and builderExtensions end
            // up holding the same mActionsBundle.
            var m = Bundle(builderExtensions)
            val mActionsBundle = Bundle()
            if (mInvisibleActions.size > 0) {
                for (i in 0 until mInvisibleActions.size) {
                    mActionsBundle.putBundle(
                        i.toString(),
                        Bundle(mInvisibleActions[i].extras)
                    )
                }
            }
            builderExtensions.putBundle("invisible_actions", mActionsBundle)
            m.putBundle("invisible_actions", mActionsBundle)
            extras.putBundle("android.car.EXTENSIONS", builderExtensions)
            mExtras.putBundle("android.car.EXTENSIONS", m)
            bundle = extras
        }
        builder.setExtras(bundle)

        builder.setRemoteInputHistory(null as Array<CharSequence>?)
        builder.setBadgeIconType(0)
        builder.setSettingsText(null)
        builder.setShortcutId(null)
        builder.setTimeoutAfter(0L)
        builder.setGroupAlertBehavior(0)
        // The literal is non-empty, so this always runs. It overrides the sound, defaults, lights
        // and vibration set earlier, which leaves the channel's settings in charge.
        if (!TextUtils.isEmpty("CHID")) builder.setSound(null)
            .setDefaults(0)
            .setLights(0, 0, 0)
            .setVibrate(null)
        for (person in mPersonList) builder.addPerson(person)
        // Both calls exist only from API 29, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(true)
            builder.setBubbleMetadata(null)
        }

        val n = builder.build()
        // The id must be non-zero; reusing 2001 on later calls updates the same notification.
        startForeground(2001, n)
    }

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(tag, "onStartCommand")
        // assign the system service to the LocationManager variable that we declared
        locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        Log.i(tag, "registerLocationProvider")


        // add a GPS test provider that needs no network, satellite or cell and supports altitude, speed and bearing
        if (isMockLocationEnabled()) {

            // In order, the arguments mean no network, satellite or cell requirement, no monetary
            // cost, altitude, speed and bearing supported, power requirement Criteria.POWER_LOW
            // (1) and accuracy Criteria.ACCURACY_FINE (1). The setup runs on every start command,
            // not just the first.
            locationManager.addTestProvider(
                LocationManager.GPS_PROVIDER,
                false,
                false,
                false,
                false,
                true,
                true,
                true,
                1,
                1
            )

            locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true)

        }

        // The executor and its LocationRunnable are created on the first start command only.
        if (locationExecutor == null) {
            locationExecutor = Executors.newSingleThreadExecutor()
            locationExecutor?.execute(
                LocationRunnable(0, this)
            )
        }

        // The base implementation returns START_STICKY for current target SDKs, so the system may
        // restart the service with a null intent.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        // Closing the socket ends LocationRunnable's blocking receive, and with it the loop.
        datagramSocket?.close()
        // shutdownNow interrupts the worker; clearing the field lets a later start command create
        // a fresh executor.
        locationExecutor?.shutdownNow()
        locationExecutor = null
        super.onDestroy()
    }

}
