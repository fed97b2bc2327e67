/*
 * Declares an empty class that has no members, state or behavior.
 */
package exchange.waves.geetest_captcha_plugin.network

class `GeeTestRegisterResponse$$ExternalSyntheticBackport0` {
}
