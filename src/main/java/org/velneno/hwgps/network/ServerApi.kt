/*
 * Declares the Retrofit endpoints the app calls on its backend, for release and update
 * information, device registration, firmware and log transfer, and telemetry upload. Methods
 * returning Response hand non-2xx replies back for the caller to check. Those returning a plain
 * body or Unit make Retrofit throw HttpException instead.
 */
package org.velneno.hwgps.network

import sensor.SensorSample
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import org.velneno.hwgps.model.DeviceHttpRequest
import org.velneno.hwgps.model.DeviceHttpResponse
import org.velneno.hwgps.model.DeviceRegisterStartRequest
import org.velneno.hwgps.model.DeviceRegisterStartResponse
import org.velneno.hwgps.model.ReleaseNotesResponse
import org.velneno.hwgps.model.Version
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ServerApi {

    @GET("v1/release-notes")
    suspend fun getReleaseNotes(
        @Query("type") type: String,
        @Query("track") track: String,
        @Query("fromBuild") fromBuild: Int
    ): Response<ReleaseNotesResponse>

    @POST("v1/app/device/register_start")
    suspend fun registerStart(
        @Body request: DeviceRegisterStartRequest
    ): Response<DeviceRegisterStartResponse>
    
    @POST("v1/device")
    suspend fun checkForUpdate(
        @Body request: DeviceHttpRequest
    ): Response<DeviceHttpResponse>

    /**
     * App builds newer than versionCode, from an absolute URL (the app's update source). The query
     * name follows getReleaseNotes' fromBuild; the real one is not in the tree.
     */
    @GET
    suspend fun getAppVersions(
        @Url url: String,
        @Query("fromBuild") versionCode: Int
    ): List<Version>

    /**
     * Streaming leaves the body unbuffered, so the caller must read and close the ResponseBody
     * itself. The filename may be a path relative to the base URL or a full URL.
     */
    @Streaming
    @GET
    suspend fun getFirmware(
        @Url filename: String
    ): Response<ResponseBody>

    /**
     * Sends every reading as a query parameter on a POST with no body. Several Kotlin names differ
     * from their wire names: carSpeed goes out as obdSpeed, and temperatureIndoor as temp1.
     */
    @POST
    suspend fun sendTrackerData(
        @retrofit2.http.Url fullUrl: String,
        @Query("id") id: String,
        @Query("timestamp") timestamp: String,
        @Query("lat") lat: String,
        @Query("lon") lon: String,
        @Query("spoofing") spoofing: String,
        @Query("fixType") fixType: String,
        @Query("obdSpeed") carSpeed: String,
        @Query("accuracy") accuracy: String,
        @Query("speed") speed: String,
        @Query("bearing") bearing: String,
        @Query("altitude") altitude: String,
        @Query("fix") fix: Boolean,
        @Query("pdop") pDop: String,
        @Query("odometer") odometer: String,
        @Query("temp2") temperatureAmbient: String,
        @Query("temp1") temperatureIndoor: String,
        @Query("fuel") fuelLevel: String,
        @Query("rpm") rpm: String
    )

    /**
     * Retrofit URL-encodes the serial into the path. The file part must carry its own form-data
     * name, because the Part annotation gives none.
     */
    @Multipart
    @POST("v1/hw_logs/{serial}")
    suspend fun uploadDiagnosticLog(
        @retrofit2.http.Path("serial") serial: String,
        @retrofit2.http.Part file: MultipartBody.Part
    ): Response<Unit>

    /**
     * Отправка сэмплов данных датчиков.
     */
    @POST("v1/ins/sensorData")
    suspend fun insSensorData(
        @Body request: List<SensorSample>
    )
}
