// Stand-in for Intercom's Android SDK client, which no registry here serves and whose service can't
// be reached. It keeps what it was given, readable: the app id and API key, the logged-in user and
// its attributes, whether the messenger is shown, and the push token; each change is printed.
package io.intercom.android.sdk

import android.app.Application
import io.intercom.android.sdk.identity.Registration

class Intercom private constructor(val application: Application, val apiKey: String, val appId: String) {
    /** The identified user's id, or null while anonymous or logged out. */
    var userId: String? = null
        private set
    var loggedIn = false
        private set
    val attributes = mutableMapOf<String, Any?>()
    var messengerShown = false
        private set
    var pushToken: String? = null
        internal set

    fun loginIdentifiedUser(registration: Registration) {
        login(registration.userId)
        registration.userAttributes?.let { attributes.putAll(it.customAttributes) }
        report("identified user ${registration.userId} logged in with $attributes")
    }

    fun loginUnidentifiedUser() {
        login(null)
        report("anonymous user logged in")
    }

    fun updateUser(userAttributes: UserAttributes) {
        check(loggedIn) { "no user is logged in" }
        attributes.putAll(userAttributes.customAttributes)
        report("user updated with $attributes")
    }

    fun present() {
        check(loggedIn) { "no user is logged in" }
        messengerShown = true
        report("messenger shown")
    }

    fun hideIntercom() {
        messengerShown = false
        report("messenger hidden")
    }

    fun logout() {
        userId = null
        loggedIn = false
        attributes.clear()
        messengerShown = false
        report("logged out")
    }

    private fun login(id: String?) {
        userId = id
        loggedIn = true
        attributes.clear()
    }

    companion object {
        private var client: Intercom? = null

        @JvmStatic
        fun initialize(application: Application, apiKey: String, appId: String) {
            client = Intercom(application, apiKey, appId)
            report("initialized for app $appId with API key $apiKey")
        }

        @JvmStatic
        fun client(): Intercom = checkNotNull(client) { "Intercom is not initialized" }

        internal fun report(change: String) = println("Intercom: $change")
    }
}
