/*
 * Every six hours, takes a data usage sample and logs it as a "data_usage" incident with the
 * device id, battery state and the tracker summary.
 */
package com.qualevel.player.appshell

import android.app.Application
import com.qualevel.player.incidents.IncidentEvent
import com.qualevel.player.net.DataUsageTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Coletor de consumo de internet: uma amostra a cada 6h, registrada como incidente. */
internal class PlaybackControllerWatchDataUsageClosure(
    private val ctx: Application,
    private val controller: PlaybackController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            DataUsageTracker.sample(ctx)
            // Timestamp is in whole seconds (millis / 1000); battery fields come from the current
            // power status.
            controller.incidentLogger.log(IncidentEvent(controller.deviceId, "data_usage", System.currentTimeMillis() / 1000, controller.powerStatus.value.batteryLevel, controller.powerStatus.value.charging, DataUsageTracker.resumo(ctx)))
            // 6 * 60 * 60_000 = 21,600,000 ms; the first sample is taken before any wait.
            delay(6 * 60 * 60_000L)
        }
    }
}
