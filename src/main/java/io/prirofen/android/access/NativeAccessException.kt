/*
 * An exception carrying an error code and a status, which defaults to 0.
 */
package io.prirofen.android.access

class NativeAccessException(
    val code: String,
    message: String,
    val status: Int = 0,
) : Exception(message)
