/*
 * Server-side form of a subscription receipt. Gson maps receipt_id and user_id onto these fields.
 */
package xyz.fenveza.relaxation.api.model

import com.google.gson.annotations.SerializedName

data class SubscriptionRecord(
    @SerializedName("receipt_id")
    val receiptId: String,

    @SerializedName("user_id")
    val userId: String
)
