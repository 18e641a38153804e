/*
 * Gson request body for one playlist's videos, paged by offset and count, with a nested Fields
 * object sent under "fields".
 */
package xyz.fenveza.relaxation.api.model.request

import com.google.gson.annotations.SerializedName

/**
 * By default it reads from offset 0 with count 999.
 */
data class VideosReq(
    @SerializedName("playlist_id")
    var playlistId: Int,
    @SerializedName("offset")
    var offset: Int = 0,
    @SerializedName("count")
    var count: Int = 999,
    @SerializedName("fields")
    var fields: Fields = Fields(),
    @SerializedName("device_id")
    var deviceId: Long
) {
    /**
     * Every value defaults to 0 except pictures, which starts as the one-element list [1280].
     */
    data class Fields(
        val id: Int = 0,
        val name: Int = 0,
        val duration: Int = 0,
        val description: Int = 0,
        val hdr: Int = 0,
        val free: Int = 0,
        val pictures: ArrayList<Int> = arrayListOf(1280),
        val position: Int = 0,
        val url: Int = 0,
        val locked: Int = 0,
        @SerializedName("in_favorites")
        val inFavorites: Int = 0
    )
}
