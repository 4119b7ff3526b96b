package tech.jalvalor.cracklertbsdk.network

/**
 * A request's outcome: data is the answer's text on success and null otherwise; code is the HTTP
 * status (-1 when no answer came) and message the error text.
 */
class DataState<T>(val data: T?, val code: Int = 0, val message: String? = null)
