/*
 * Sends one control request, with optional JSON body and token, suspending until it answers.
 */
package io.prirofen.android.access

import java.io.IOException

import org.json.JSONObject

interface NativeControlTransport {
  @Throws(IOException::class)
  suspend fun request(path: String, body: JSONObject?, token: String?): NativeControlResponse
}
