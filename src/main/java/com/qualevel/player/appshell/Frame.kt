/*
 * Represents what can be shown: an image or video tied to a Campaign, or a neutral frame carrying
 * a reason.
 */
package com.qualevel.player.appshell

import android.graphics.Bitmap
import com.qualevel.player.playlist.Campaign

sealed class Frame {
    /**
     * Declared on the sealed base, so callers can read qr without matching the subtype.
     */
    abstract val qr: Bitmap?

    data class Image(
        val bitmap: Bitmap,
        val campaign: Campaign,
        override val qr: Bitmap?,
    ) : Frame()

    /**
     * Neutral is the only variant with no campaign and whose qr defaults to null.
     */
    data class Neutral(
        val reason: String,
        override val qr: Bitmap? = null,
    ) : Frame()

    data class Video(
        val assetUri: String,
        val campaign: Campaign,
        override val qr: Bitmap?,
    ) : Frame()
}
