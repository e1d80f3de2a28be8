/*
 * Content-type function that ignores its item and always returns null.
 */
package io.prirofen.android.ui

@Suppress("NOTHING_TO_INLINE")
internal inline fun NoContentType(item: Any?): Nothing? = null
