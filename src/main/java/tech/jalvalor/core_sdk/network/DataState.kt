/*
 * Error always has null data, so for DataState<String> a non-null data means Success.
 */
package tech.jalvalor.core_sdk.network

/**
 * A request's outcome: data is the response text on success and null on failure.
 */
sealed class DataState<T>(val data: T?) {
    class Success<T>(data: T) : DataState<T>(data)
    class Error<T>(val code: Int, val message: String?) : DataState<T>(null)
}
