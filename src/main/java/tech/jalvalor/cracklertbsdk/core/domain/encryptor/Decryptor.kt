/*
 * ApiClient.request applies it only to the text of 2xx answers.
 */
package tech.jalvalor.cracklertbsdk.core.domain.encryptor

/**
 * Turns a response text into what the caller reads; without one the text stays as received.
 */
interface Decryptor {
    fun decrypt(data: String): String
}
