/*
 * Describes a playlist manifest that kotlinx.serialization can encode and decode, with defaults
 * filling fields missing from the input.
 */
package com.qualevel.player.playlist

import kotlinx.serialization.Serializable

/**
 * Only playlist_id and version lack defaults, so decoding fails if either is absent.
 */
@Serializable
data class PlaylistManifest(
    val playlist_id: String,
    val version: Int,
    val valid_from: String? = null,
    val valid_until: String? = null,
    val device_group: String? = null,
    val ad_load_max_pct: Int = 30,
    val window_seconds: Int = 300,
    val campaigns: List<Campaign> = emptyList(),
)
