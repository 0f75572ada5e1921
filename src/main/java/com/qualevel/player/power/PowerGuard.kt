/*
 * Watches charger state through broadcasts and raises an audible, logged alert when power stays
 * off. start() registers the receiver and reads the sticky battery intent so the current state is
 * known before any broadcast arrives. Every signal goes through handlePlugged, which drops repeats
 * and routes real transitions to the connect or disconnect handler. A disconnect launches a grace
 * coroutine, then beginAlert starts a repeating tone and a long-disconnect timer; a reconnect
 * cancels those jobs and logs how long power was off. status exposes the combined state, and the
 * handlers read its current value to make decisions.
 */
package com.qualevel.player.power

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.BatteryManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.qualevel.player.incidents.IncidentEvent
import com.qualevel.player.incidents.IncidentLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Alerta de desconexão do carregador. Escuta ACTION_POWER_CONNECTED /
 * ACTION_POWER_DISCONNECTED via BroadcastReceiver dinâmico (registrado em start()).
 *
 * Ao desconectar → espera `disconnectGraceSeconds`; se ainda
 * desconectado, bipa (somente se em movimento, quando beepOnlyIfMoving) em
 * intervalos e, se continuar desconectado por longDisconnectThresholdSeconds,
 * marca power_disconnect_long; reconecta → para o bipe e loga power_reconnected.
 */
class PowerGuard(
    private val context: Context,
    private val config: PowerConfig,
    private val deviceId: String,
    private val incidentLogger: IncidentLogger,
    private val scope: CoroutineScope,
    private val appStateProvider: () -> String,
    private val movingProvider: () -> Boolean = { false },
) {
    // The handlers below read this value's charging, alerting and silenced flags to decide what to
    // do, so every transition must update it.
    private val _status = MutableStateFlow(PowerStatus())
    val status: StateFlow<PowerStatus> = _status.asStateFlow()

    // Null until the first signal, so the first signal always counts as a transition; if it is
    // plugged, onPowerConnected sees no disconnection and logs nothing.
    private var lastPlugged: Boolean? = null  // debounce de intents duplicados
    // Non-null means a disconnection is being tracked; the grace and long jobs stop early when
    // they find it cleared.
    private var disconnectedAtMs: Long? = null
    private var graceJob: Job? = null
    private var beepJob: Job? = null
    private var longJob: Job? = null
    // Keeps power_disconnect_long to one log per disconnection; onPowerDisconnected resets it.
    private var longLogged = false
    private var maintenanceMode = false

    // ToneGenerator compartilhado: criado em start() e reutilizado.
    private var toneGen: ToneGenerator? = null

    // Modo antifurto; desligado por silenceByAdmin().
    @Volatile private var theftMode = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_POWER_CONNECTED -> handlePlugged(true)
                Intent.ACTION_POWER_DISCONNECTED -> handlePlugged(false)
                // BATTERY_CHANGED repeats often, so its plugged value usually matches lastPlugged
                // and only refreshes the charging field.
                Intent.ACTION_BATTERY_CHANGED -> {
                    updateBatteryLevel(intent)
                    // Fallback: `plugged` no BATTERY_CHANGED também detecta
                    // conexão/desconexão quando ACTION_POWER_* não chega.
                    val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
                    handlePlugged(plugged)
                }
            }
        }
    }

    fun start() {
        // If construction fails, toneGen stays null, every tone call becomes a no-op through ?.,
        // and incidents are still logged.
        try { toneGen = ToneGenerator(AudioManager.STREAM_ALARM, TONE_VOLUME) } catch (e: Exception) {
            Log.e(TAG, "ToneGenerator indisponível: ${e.message}")
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(Intent.ACTION_BATTERY_CHANGED)
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Estado inicial
        val sticky = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        if (sticky != null) {
            updateBatteryLevel(sticky)
            handlePlugged(sticky.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0)
        }
    }

    fun release() {
        graceJob?.cancel(); beepJob?.cancel(); longJob?.cancel()
        // Swallows the error raised when the receiver was never registered, for example when
        // release runs without start.
        try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
        toneGen?.release(); toneGen = null
    }

    fun setMaintenanceMode(enabled: Boolean) {
        maintenanceMode = enabled
        // Leaving maintenance restarts the tone only when an alert is still active and no beep job
        // is running.
        if (enabled && config.silentInMaintenanceMode) stopBeep()
        else if (!enabled && _status.value.alerting && beepJob == null) startBeep(forced = theftMode)
    }

    /** Silencia tudo (alerta e/ou antifurto). */
    fun silenceByAdmin() {
        theftMode = false
        stopBeep()
        // theftMode and the tone are cleared in every case, but status changes and an incident is
        // logged only while an alert is active.
        if (_status.value.alerting) {
            _status.value = _status.value.copy(alerting = false, silenced = true,
                lastEvent = "power_alert_silenced")
            logIncident("power_alert_silenced", manualSilenced = true, alertActive = false)
        }
    }

    fun testBeep() {
        toneGen?.startTone(ToneGenerator.TONE_CDMA_PIP, BEEP_MS)
    }

    /** Desativado: apenas registra a chamada. */
    fun triggerTheftAlarm(reason: String) {
        Log.i(TAG, "triggerTheftAlarm ignorado (antifurto desativado): $reason")
    }

    fun isTheftMode(): Boolean = theftMode

    // ── internals ───────────────────────────────────────────────────────────

    // Aplica transição plugged↔unplugged com debounce (ignora sinais duplicados).
    private fun handlePlugged(plugged: Boolean) {
        // A repeated value is not a transition: only charging is refreshed and no job is touched.
        if (lastPlugged == plugged) {
            _status.value = _status.value.copy(charging = plugged); return
        }
        lastPlugged = plugged
        if (plugged) onPowerConnected() else onPowerDisconnected()
    }

    private fun onPowerDisconnected() {
        _status.value = _status.value.copy(charging = false)
        // A second disconnect signal while one is tracked keeps the original timestamp and jobs.
        if (disconnectedAtMs != null) return  // já trackeando
        disconnectedAtMs = System.currentTimeMillis()
        longLogged = false
        _status.value = _status.value.copy(
            silenced = false, disconnectedSinceEpochMs = disconnectedAtMs, lastEvent = "power_disconnected"
        )
        // With alerts disabled, the disconnection is still recorded in status, but no job is
        // started.
        if (!config.powerAlertEnabled) return

        graceJob?.cancel()
        graceJob = scope.launch {
            delay(config.disconnectGraceSeconds * 1000L)
            // Re-checks after the delay, since power may have returned while the coroutine slept.
            if (disconnectedAtMs == null || _status.value.charging) return@launch
            val moving = movingProvider()
            if (config.beepOnlyIfMoving && !moving) {
                // Estacionado: registra o evento mas não bipa (só marca para o long-disconnect);
                // se o carro andar ainda desconectado, o alerta começa.
                logIncident("power_disconnected", alertActive = false)
                scheduleLongMark()
                // Polls every 5 s; the loop ends only when movement is reported or a reconnect
                // cancels the job.
                while (!movingProvider()) delay(MOVING_CHECK_MS)
                beginAlert()
            } else {
                beginAlert()
            }
        }
    }

    private fun beginAlert() {
        // On the parked path power_disconnected was already logged with alertActive false, so it
        // is logged a second time here.
        logIncident("power_disconnected", alertActive = true)
        // Marca o início do alerta.
        logIncident("power_alert_started", alertActive = true)
        _status.value = _status.value.copy(alerting = true, lastEvent = "power_alert_started")
        startBeep(forced = false)
        // Cancels any earlier long job, so on the parked path the threshold restarts from the
        // alert start; longLogged still prevents a second log.
        scheduleLongMark()
    }

    private fun scheduleLongMark() {
        longJob?.cancel()
        // Marca long-disconnect se continuar desconectado após
        // longDisconnectThresholdSeconds contados a partir deste agendamento.
        longJob = scope.launch {
            delay(config.longDisconnectThresholdSeconds * 1000L)
            if (disconnectedAtMs == null || _status.value.charging || longLogged) return@launch
            longLogged = true
            logIncident("power_disconnect_long", alertActive = _status.value.alerting)
            _status.value = _status.value.copy(lastEvent = "power_disconnect_long")
        }
    }

    private fun onPowerConnected() {
        val hadOff = disconnectedAtMs != null
        // Whole seconds by integer division: 95 400 ms off gives 95.
        val seconds = disconnectedAtMs?.let { (System.currentTimeMillis() - it) / 1000 }
        graceJob?.cancel(); longJob?.cancel()
        // In theft mode the tone keeps running and alerting stays true.
        if (!theftMode) stopBeep()  // antifurto mantém o bipe
        disconnectedAtMs = null
        _status.value = _status.value.copy(
            charging = true,
            alerting = theftMode,
            silenced = false,
            disconnectedSinceEpochMs = null,
            lastEvent = if (hadOff) "power_reconnected" else _status.value.lastEvent
        )
        if (hadOff) {
            logIncident("power_reconnected", disconnectedSeconds = seconds,
                alertActive = theftMode)
        }
    }

    private fun startBeep(forced: Boolean) {
        // A forced tone ignores maintenance silence; an ordinary alert does not start at all.
        if (maintenanceMode && config.silentInMaintenanceMode && !forced) return
        beepJob?.cancel()
        // Antifurto: tom diferente, mais longo, com intervalo fixo.
        beepJob = scope.launch {
            while (true) {
                // silenced is checked on every pass, so a silenced alert keeps looping without
                // sound until stopBeep cancels it.
                if (!_status.value.silenced) {
                    toneGen?.startTone(
                        if (forced) ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK else ToneGenerator.TONE_CDMA_PIP,
                        if (forced) 900 else BEEP_MS,
                    )
                }
                // With beepIntervalSeconds = 10, a 250 ms pip plays every 10 s; a forced tone
                // plays for 900 ms every 1200 ms.
                delay(if (forced) THEFT_INTERVAL_MS else config.beepIntervalSeconds * 1000L)
            }
        }
    }

    private fun stopBeep() {
        // Clearing the job lets setMaintenanceMode's beepJob == null check see that no tone is
        // running.
        beepJob?.cancel(); beepJob = null; toneGen?.stopTone()
    }

    private fun updateBatteryLevel(intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        if (level >= 0 && scale > 0) {
            // Scales the level to a percentage with integer division: level 45 on scale 50 gives
            // 90; missing extras leave the old value.
            _status.value = _status.value.copy(batteryLevel = level * 100 / scale)
        }
    }

    private fun logIncident(
        type: String,
        disconnectedSeconds: Long? = null,
        manualSilenced: Boolean? = null,
        alertActive: Boolean? = null,
    ) {
        incidentLogger.log(
            IncidentEvent(
                device_id = deviceId,
                type = type,
                ts = System.currentTimeMillis() / 1000,
                battery_level = _status.value.batteryLevel,
                charging = _status.value.charging,
                app_state = appStateProvider(),
                disconnected_seconds = disconnectedSeconds,
                manual_silenced = manualSilenced,
                alert_active = alertActive,
            )
        )
    }

    companion object {
        private const val TAG = "PowerGuard"
        private const val TONE_VOLUME = 100
        private const val BEEP_MS = 250
        private const val THEFT_INTERVAL_MS = 1200L
        private const val MOVING_CHECK_MS = 5_000L
    }
}
