package com.qualevel.player.power

/**
 * Estado da alimentação elétrica.
 *
 * [charging] = energia presente;
 * [batteryLevel] 0..100 ou -1 se não houver dado;
 * [disconnectedSinceEpochMs] != null ⇒ energia caída; [alerting] = alerta
 * ativo; [silenced] = o operador silenciou o alerta.
 */
data class PowerStatus(
    val charging: Boolean = true,
    val batteryLevel: Int = -1,
    val alerting: Boolean = false,
    val silenced: Boolean = false,
    val disconnectedSinceEpochMs: Long? = null,
    val lastEvent: String = "—",
) {
    /** Segundos desde que a energia caiu ([disconnectedSinceEpochMs] != null). */
    fun disconnectedSeconds(nowMs: Long = System.currentTimeMillis()): Long =
        disconnectedSinceEpochMs?.let { (nowMs - it) / 1000L } ?: 0L

    /**
     * The label follows only charging, so it can read "conectado" while disconnectedSinceEpochMs
     * is still set; nothing here keeps the two fields in step.
     */
    val powerLabel: String get() = if (charging) "conectado" else "desconectado"
}
