/*
 * ApiClient.request applies it to body.toString(), and only when a body is given.
 */
package tech.jalvalor.cracklertbsdk.core.domain.encryptor

/**
 * Turns a request body into what is sent; without one the body goes plain.
 */
interface Encryptor {
    fun encrypt(plain: String): String
}
