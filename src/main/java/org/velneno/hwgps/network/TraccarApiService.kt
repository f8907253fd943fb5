/*
 * Registers a device by serial and checks its registration. The leading slashes resolve both paths
 * from the host root, dropping any path in the base URL.
 */
package org.velneno.hwgps.network

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface TraccarApiService {
    @GET("/api/register")
    suspend fun registerDevice(
        @Query("serial") serial: String
    ): Response<TraccarRegisterSuccessResponse>

    @GET("/api/register/check")
    suspend fun checkRegistration(
        @Query("serial") serial: String
    ): Response<TraccarCheckResponse>
}
