/*
 * Removes cached account, subscription and purchase fields from the stored JSON, and missing keys
 * are ignored.
 */
package io.prirofen.android.access

import org.json.JSONObject

internal fun clearNativeAccountMetadata(data: JSONObject) {
    listOf(
        "account_name", "device_count", "device_limit", "subscription_status",
        "active_plan", "account_id", "purchase_plan", "purchase_login",
    ).forEach(data::remove)
}
