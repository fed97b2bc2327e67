package exchange.waves.geetest_captcha_plugin.network

import com.google.gson.annotations.SerializedName
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

/** The captcha back end: api1 registers a captcha, api2 validates a passed one. */
interface GeeTestService {
    @GET
    suspend fun register(@Url url: String, @HeaderMap headers: Map<String, String>): GeeTestRegisterResponse

    @FormUrlEncoded
    @POST
    suspend fun validate(
        @Url url: String,
        @Field("geetest_challenge") geeTestChallenge: String?,
        @Field("geetest_seccode") geeTestSeccode: String?,
        @Field("geetest_validate") geeTestValidate: String?,
    ): GeeTestValidateResponse
}

/** The registration that the SDK takes as api1Json. */
data class GeeTestRegisterResponse(
    val success: Int,
    val challenge: String?,
    val gt: String?,
    @SerializedName("new_captcha") val newCaptcha: Boolean,
)

data class GeeTestValidateResponse(val version: String?, val result: String?)

/** The result of the captcha dialog, as the SDK gives it. */
data class GeeTestValidateRequest(
    @SerializedName("geetest_challenge") val geetestChallenge: String?,
    @SerializedName("geetest_seccode") val geetestSeccode: String?,
    @SerializedName("geetest_validate") val geetestValidate: String?,
)
