/*
 * Holds one playlist campaign entry decoded with kotlinx.serialization; any field missing from the
 * input takes its default.
 */
package com.qualevel.player.playlist

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming one changes the expected input format.
 */
@Serializable
data class Campaign(
    val campaign_id: String,
    val creative_id: String,
    val type: String,
    val file_url: String? = null,
    val file_hash: String? = null,
    val duration_seconds: Int = 10,
    val landing_url: String? = null,
    val qr_url: String? = null,
    val priority: Int = 5,
    val start_at: String? = null,
    val end_at: String? = null,
    val max_repeats_per_window: Int = 99,
    val min_seconds_between_repeats: Int = 0,
    val status: String = "active",
    val event_mode: Boolean = false,
    val event_per_hour: Int = 0,
) {
    /**
     * True when event_mode is set or type is "event" in any case, so type "EVENT" with event_mode
     * false still counts.
     */
    val isEvento: Boolean get() = event_mode || type.equals("event", ignoreCase = true)
}
