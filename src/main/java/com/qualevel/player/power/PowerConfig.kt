/*
 * Holds immutable alert settings, with timings in whole seconds and on/off switches, each given a
 * default so callers can override only what differs.
 */
package com.qualevel.player.power

/**
 * Configuration for the beeper alert system.
 */
data class PowerConfig(
    val powerAlertEnabled: Boolean = true,
    val disconnectGraceSeconds: Int = 4,
    val beepIntervalSeconds: Int = 3,
    val longDisconnectThresholdSeconds: Int = 60,
    val allowDriverSilence: Boolean = false,
    val silentInMaintenanceMode: Boolean = true,
    val beepOnlyIfMoving: Boolean = true,
    val sleepEnabled: Boolean = true,
    val sleepAfterSeconds: Int = 120,
) {
    companion object {
        /**
         * Built from every constructor default, so it equals PowerConfig() and follows any change
         * to those defaults.
         */
        val DEFAULT = PowerConfig()
    }
}
