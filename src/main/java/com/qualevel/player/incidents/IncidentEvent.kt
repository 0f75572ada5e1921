/*
 * Serializable record of one device incident, with required status fields and optional extras.
 */
package com.qualevel.player.incidents

import kotlinx.serialization.Serializable

/**
 * Null defaults make those fields optional when decoding.
 */
@Serializable
data class IncidentEvent(
  val device_id: String,
  val type: String,
  val ts: Long,
  val battery_level: Int,
  val charging: Boolean,
  val app_state: String,
  val disconnected_seconds: Long? = null,
  val manual_silenced: Boolean? = null,
  val alert_active: Boolean? = null,
  val detail: String? = null
)
