package app.auth

/**
 * The outcome of an API call: the parsed value, or Empty when the server answered 401.
 */
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()

    object Empty : ApiResult<Nothing>()
}
