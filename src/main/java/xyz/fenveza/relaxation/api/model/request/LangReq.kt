/*
 * Gson request body pairing a Lang value with a numeric device id.
 */
package xyz.fenveza.relaxation.api.model.request

import com.google.gson.annotations.SerializedName

data class LangReq(
    val fields: Lang,

    @SerializedName("device_id")
    val deviceId: Long
)
