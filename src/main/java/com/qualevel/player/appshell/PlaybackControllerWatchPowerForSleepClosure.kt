/*
 * Handles each power status. A change in charging triggers a sync 1.5 s later. With sleep enabled,
 * going off power starts a sleep timer, and coming back on power cancels the timer and wakes the
 * controller. The timer and the last-seen state are kept on the controller.
 */
package com.qualevel.player.appshell

import androidx.lifecycle.viewModelScope
import com.qualevel.player.power.PowerConfig
import com.qualevel.player.power.PowerStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Coletor de PowerStatus: gerencia o sleep inteligente desligado-da-chave. */
internal class PlaybackControllerWatchPowerForSleepClosure(
    private val controller: PlaybackController,
) : FlowCollector<PowerStatus> {
    override suspend fun emit(status: PowerStatus) {
        // Null means there was no earlier status, so the first emission never counts as a change.
        val carregou = controller.lastChargingSeen != null && controller.lastChargingSeen != status.charging
        controller.lastChargingSeen = status.charging
        if (carregou) controller.viewModelScope.launch { delay(1_500); controller.syncManager.syncNow() }
        if (!PowerConfig.DEFAULT.sleepEnabled) return@emit
        when {
            (!status.charging) && !controller._sleeping.value && controller.sleepJob == null -> {
                controller.sleepJob = controller.viewModelScope.launch {
                    delay(PowerConfig.DEFAULT.sleepAfterSeconds * 1000L)
                    // Rechecks after the wait, because power may have returned or theft mode may
                    // have begun in the meantime.
                    if (!controller.powerStatus.value.charging && !controller.powerGuard.isTheftMode()) controller.enterSleep()
                    controller.sleepJob = null
                }
            }
            status.charging -> {
                controller.sleepJob?.cancel(); controller.sleepJob = null
                if (controller._sleeping.value) controller.wakeUp("energia reconectada (carro ligado)")
            }
        }
    }
}
