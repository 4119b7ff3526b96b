/*
 * Carries an error code, zero by default, and its message text.
 */
package tech.jalvalor.core_sdk

/**
 * A failure code and its text, passed to the load and show failure callbacks.
 */
class AdsError(val code: Int = 0, msg: String) {
    val message: String = msg
}
