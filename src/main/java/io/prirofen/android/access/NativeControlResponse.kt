/*
 * Holds a control reply's numeric status with its JSON envelope.
 */
package io.prirofen.android.access

import org.json.JSONObject

data class NativeControlResponse(val status: Int, val envelope: JSONObject)
