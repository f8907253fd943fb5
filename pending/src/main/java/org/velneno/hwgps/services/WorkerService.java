/*
 * Runs as an Android service that, on its first creation, acquires a Wi-Fi multicast lock, goes
 * foreground on Android O and later, requests a Wi-Fi network through ServiceNetworkCallback, adds
 * a test location provider when mock locations are permitted, and registers a ServiceReceiver
 * through c0.c_2. Static helpers take the service instance: broadcastProviders and
 * broadcastLocation send intents through c0.c_2, and injectTestLocation copies a GpsFix into a
 * Location for the test provider. onDestroy removes the provider, lock and callback and clears the
 * static flag so a later onCreate repeats the setup.
 */
package org.velneno.hwgps.services;

import B.n_2;

import L1.i_2;

import L2.d;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import format.ItemFormatter;
import gps.GpsFix;
import strings.StringDecoder;
import worker.NotificationChannels;
import worker.ServiceNetworkCallback;
import worker.ServiceReceiver;

import java.net.DatagramSocket;
import java.net.MulticastSocket;
import java.util.HashSet;

public final class WorkerService extends Service {

	/**
	 * Shared across instances: onCreate sets it before setup and onDestroy clears it, so a second
	 * onCreate without an intervening onDestroy skips setup and leaves that instance's fields
	 * null.
	 */
	public static volatile boolean initialized = false ;
	public static volatile boolean serviceRunning = false ;

	/**
	 * Read by broadcastProviders, which turns the whole set into one intent extra; being a
	 * HashSet, it holds each name once in no fixed order.
	 */
	public final HashSet<String> providerNames = new HashSet<>() ;
	/**
	 * Stays null when onCreate skips setup, which is why onDestroy and injectTestLocation check it
	 * first.
	 */
	public LocationManager locationManager ;
	public MulticastSocket multicastSocket ;
	public DatagramSocket datagramSocket ;
	public boolean networkAvailable ;
	public long lastSentTime ;
	public long lastFixTime ;
	public boolean testProviderEnabled ;
	private WifiManager.MulticastLock multicastLock ;
	private ServiceNetworkCallback networkCallback ;

	@Override
	public final void onCreate() {
		var logger = d.a ;
		// Install a log tree once if none is installed yet.
		if (d.c.length == 0)
			logger.i( new L2.a_2() ) ;
		// Static flag, reset in onDestroy, so this setup runs once per live service instance.
		if (!initialized) {
			initialized = true ;
			logger.e( StringDecoder.decode( -14801836855868L ) ) ;
			locationManager = (LocationManager) getSystemService( StringDecoder.decode( -14299325682236L ) ) ;
			var wifiManager = (WifiManager) getSystemService( StringDecoder.decode( -15214153716284L ) ) ;
			// Without a held multicast lock, Wi-Fi hardware may filter out incoming multicast
			// packets; onDestroy releases it only if it is still held.
			var mcLock= wifiManager.createMulticastLock( StringDecoder.decode( -14995110384188L ) ) ;
			mcLock.acquire() ;
			multicastLock = mcLock ;
			// Android O requires a Notification Channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				var notificationManager = (NotificationManager) getSystemService( StringDecoder.decode( -15789679333948L ) ) ;
				NotificationChannels.prepare() ;
				notificationManager.createNotificationChannel( NotificationChannels.create( StringDecoder.decode( -15592110838332L ) ,
						StringDecoder.decode( -15553456132668L ) ) ) ;
				var builder = new n_2( this, StringDecoder.decode( -15540571230780L ) ) ;
				builder.o.icon = 2131623936 ;
				builder.e = n_2.b( StringDecoder.decode( -15639355478588L ) ) ;
				builder.f = n_2.b( StringDecoder.decode( -15609290707516L ) ) ;
				builder.c() ;
				var notification = builder.a() ;
				// Only on Android O and later does the service call startForeground; on older
				// versions it stays a plain started service.
				startForeground( 2011 , notification ) ;
			}
			var request = new NetworkRequest.Builder().addTransportType( NetworkCapabilities.TRANSPORT_WIFI ).build() ;
			// Kept in networkCallback so onDestroy can unregister this same object.
			var callback = new ServiceNetworkCallback( this , 1 ) ;
			networkCallback = callback ;
			var connectivityManager =
					(ConnectivityManager) getSystemService( StringDecoder.decode( -16322255278652L ) ) ;
			connectivityManager.requestNetwork( request , callback ) ;
			logger.e( StringDecoder.decode( -17155478934076L ) ) ;
			if (isMockLocationAllowed()) {
				// The flags declare no network, satellite, cell or cost requirement and support
				// for altitude, speed and bearing; adding a test provider without mock-location
				// permission throws, hence the check above.
				locationManager.addTestProvider( StringDecoder.decode( -9128185057852L ) , false , false ,
						                                 false , false , true , true , true ,
						                                 Criteria.POWER_LOW ,
						                                 Criteria.ACCURACY_FINE ) ;
				locationManager.setTestProviderEnabled( StringDecoder.decode( -9179724665404L ) , true ) ;
			}
			var localBroadcastManager = c0.c_2.a( getApplicationContext() ) ;
			localBroadcastManager.b( new ServiceReceiver( 6 , this ) ,
			                                           new IntentFilter( StringDecoder.decode( -16983680242236L ) ) ) ;
		}
		super.onCreate() ;
	}

	@Override
	public final void onDestroy() {
		var logger = d.a ;
		logger.e( StringDecoder.decode( -9738070413884L ) ) ;
		// The getProvider guard skips removal when the provider was never added, since removing an
		// unknown test provider throws.
		if (locationManager != null && locationManager.getProvider( StringDecoder.decode( -9845444596284L ) ) != null) {
			logger.e( StringDecoder.decode( -9828264727100L ) ) ;
			locationManager.removeTestProvider( StringDecoder.decode( -9536206950972L ) ) ;
		}
		if (multicastLock != null && multicastLock.isHeld())
			multicastLock.release() ;
		if (networkCallback != null) {
			((ConnectivityManager) getSystemService( StringDecoder.decode( -16322255278652L ) ))
					.unregisterNetworkCallback( networkCallback ) ;
			networkCallback = null ;
		}
		// Cleared last so the next onCreate runs the full setup again.
		initialized = false ;
	}

	public final boolean isMockLocationAllowed() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (Settings.Secure.getInt( getContentResolver() , StringDecoder.decode( -9162544796220L ) , 0 ) == 1)
				return true ;
		} else {
			try {
				var appOpsManager =
						(AppOpsManager) getSystemService( StringDecoder.decode( -9257034076732L ) ) ;
				// checkOp tests the mode for this process's uid and a decoded package name; any
				// exception, such as a SecurityException when the name does not match the uid,
				// falls through to false.
				if (appOpsManager.checkOp( StringDecoder.decode( -8939206496828L ) ,
						Process.myUid() , StringDecoder.decode( -9686530806332L ) ) == AppOpsManager.MODE_ALLOWED)
					return true ;
			} catch (Exception e) {}
		}
		return false ;
	}

	@Override
	public final int onStartCommand( Intent intent , int flags , int startId ) {
		d.a.e( StringDecoder.decode( -16124686783036L ) ) ;
		return super.onStartCommand( intent , flags , startId ) ;
	}

	@Override
	public final IBinder onBind( Intent intent ) { return null ; }

	/**
	 * Passes providerNames with a decoded string, an ItemFormatter and the value 30 to i_2.k0, and
	 * sends the result as an extra on a decoded action through c0.c_2.
	 */
	public static final void broadcastProviders( WorkerService s ) {
		var msgIntent = new Intent( StringDecoder.decode( -16502643905084L ) )
				                .putExtra( StringDecoder.decode( -16687327498812L ) ,
						                i_2.k0( s.providerNames , StringDecoder.decode( -16751752008252L ) , null ,
						                                                         null , new ItemFormatter( 1 ) , 30 ) ) ;
		c0.c_2.a( s.getApplicationContext() ).c( msgIntent ) ;
	}

	public static final void broadcastLocation( WorkerService s , GpsFix fix ) {
		var msgIntent = new Intent( StringDecoder.decode( -17370227298876L ) )
				                .putExtra( StringDecoder.decode( -17318687691324L ) , fix ) ;
		c0.c_2.a( s.getApplicationContext() ).c( msgIntent ) ;
	}


	public static final void injectTestLocation( WorkerService s , GpsFix fix ) {
		// Without mock-location permission or the test provider, setting a test location throws.
		// An instance whose setup did not run keeps locationManager null and returns here.
		if (!s.isMockLocationAllowed()
				|| s.locationManager == null
				|| s.locationManager.getProvider( StringDecoder.decode( -17172658803260L ) ) == null) return ;
		var location = new Location( StringDecoder.decode( -17533436056124L ) ) ;
		location.setLatitude( fix.getLatitude() ) ;
		location.setLongitude( fix.getLongitude() ) ;
		location.setAccuracy( fix.getAccuracy() ) ;
		location.setBearing( fix.getBearing() ) ;
		location.setSpeed( fix.getSpeed() ) ;
		location.setTime( fix.getTime() ) ;
		// setTestProviderLocation rejects a location without an elapsed-realtime timestamp, so it
		// gets the current boot-relative clock while setTime keeps the fix's own time.
		location.setElapsedRealtimeNanos( SystemClock.elapsedRealtimeNanos() ) ;
		s.locationManager.setTestProviderLocation( StringDecoder.decode( -17172658803260L ) , location ) ;
	}




}
