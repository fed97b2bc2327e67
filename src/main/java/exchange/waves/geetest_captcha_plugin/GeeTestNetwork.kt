package exchange.waves.geetest_captcha_plugin

import android.content.pm.PackageInfo
import exchange.waves.geetest_captcha_plugin.network.GeeTestService
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Each call gives its own URL; Retrofit still needs a base URL, which no call uses. */
internal fun createGeeTestService(): GeeTestService = Retrofit.Builder()
    .baseUrl("http://localhost/")
    .addConverterFactory(GsonConverterFactory.create())
    .build()
    .create(GeeTestService::class.java)

/** The headers that tell the back end which app, and which version of it, asks. */
internal fun getWavesHeaders(packageInfo: PackageInfo): Map<String, String> = mapOf(
    "X-App-Package" to packageInfo.packageName,
    "X-App-Version" to packageInfo.versionName.orEmpty(),
)
