package com.qualevel.player.proofofplay

import kotlinx.serialization.Serializable

/** Evento proof-of-play. */
@Serializable
data class PlaybackEvent(
    val device_id: String,
    val campaign_id: String,
    val creative_id: String,
    val ts_start: Long,
    val ts_end: Long,
    val duration_expected: Int,
    val duration_real: Int,
    val status: String,
    val fail_reason: String?,
    val playlist_version: Int,
    val app_version: String,
)
