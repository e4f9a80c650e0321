/*
 * The backend's HTTP interface: bind a device with a code, fetch the template envelope (304 while the
 * etag is current, 403 once the device is revoked) and report how a sync or the page went.
 */
package cn.fenveria.wzrysim

import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface SimApi {
    /** body: a BindRequest, or a JsonObject with the same "code". */
    @POST("api/bind")
    suspend fun bind(@Body body: Any): Response<JsonObject>

    @GET("api/sync")
    suspend fun sync(@Header("Authorization") authorization: String, @Header("If-None-Match") etag: String): Response<JsonObject>

    @POST("api/receipt")
    suspend fun receipt(@Header("Authorization") authorization: String, @Body body: JsonObject): Response<JsonObject>
}

data class BindRequest(
    val code: String,
    val device: String,
    val manufacturer: String,
    val model: String,
    val system: String,
    val appVersion: String,
    val sdk: Int,
)
