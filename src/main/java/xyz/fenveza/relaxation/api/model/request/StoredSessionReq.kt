/*
 * Gson request body carrying a device id and optional per-store subscription data; every field has
 * a default, so callers can set any subset.
 */
package xyz.fenveza.relaxation.api.model.request

import com.google.gson.annotations.SerializedName
import xyz.fenveza.relaxation.api.model.SubscriptionRecord

/**
 * Here deviceId is a String, unlike the Long used by the other requests.
 */
data class StoredSessionReq(
    @SerializedName("device_id")
    val deviceId: String = "",

    @SerializedName("google_subscription")
    val googleSubscription: String? = null,

    @SerializedName("amazon_subscription")
    val amazonSubscription: List<SubscriptionRecord>? = null,

    @SerializedName("roku_subscription")
    val rokuSubscription: String? = null
)
