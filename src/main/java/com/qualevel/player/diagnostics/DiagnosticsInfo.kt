package com.qualevel.player.diagnostics

/** Informação diagnóstica para a tela de diagnóstico. */
data class DiagnosticsInfo(
  val appVersion: String,
  val deviceId: String,
  val playlistVersion: Int,
  val lastEvent: String,
  val eventCount: Int,
  val connection: String,
  val proofPath: String,
  val powerState: String,
  val battery: Int,
  val lastPowerEvent: String,
  val disconnectedSeconds: Long,
  val alerting: Boolean,
  val incidentCount: Int,
)
