package com.qualevel.player.power

/**
 * Estado de la alimentación eléctrica.
 *
 * [charging] = corriente presente;
 * [batteryLevel] 0..100 o -1 si no hay dato;
 * [disconnectedSinceEpochMs] != null ⇒ corriente caída; [alerting] = bandera de alerta
 * activa; [silenced] = el operador silenció la alerta.
 */
data class PowerStatus(
    val charging: Boolean = true,
    val batteryLevel: Int = -1,
    val alerting: Boolean = false,
    val silenced: Boolean = false,
    val disconnectedSinceEpochMs: Long? = null,
    val lastEvent: String = "—",
) {
    /** Segundos que lleva desconectada la corriente ([disconnectedSinceEpochMs] != null). */
    fun disconnectedSeconds(nowMs: Long = System.currentTimeMillis()): Long =
        disconnectedSinceEpochMs?.let { (nowMs - it) / 1000L } ?: 0L

    val powerLabel: String get() = if (charging) "conectado" else "desconectado"
}
