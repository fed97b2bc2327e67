// Stand-in for Intercom's push client: the token is kept by the client of the app it is sent for.
package io.intercom.android.sdk.push

import android.app.Application
import io.intercom.android.sdk.Intercom

class IntercomPushClient {
    fun sendTokenToIntercom(application: Application, token: String) {
        val client = Intercom.client()
        check(client.application == application) { "Intercom is initialized for another application" }
        client.pushToken = token
        Intercom.report("push token $token for ${application.packageName}")
    }
}
