// Stand-in for Intercom's UserAttributes and its Builder (see Intercom.kt).
package io.intercom.android.sdk

class UserAttributes private constructor(val customAttributes: Map<String, Any?>) {
    class Builder {
        private val customAttributes = linkedMapOf<String, Any?>()

        fun withCustomAttribute(key: String, value: Any?) = apply { customAttributes[key] = value }

        fun build() = UserAttributes(customAttributes.toMap())
    }
}
