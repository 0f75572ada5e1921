package com.qualevel.player.appshell

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.qualevel.player.cache.CacheManager
import com.qualevel.player.core.DeviceProvisioning
import com.qualevel.player.incidents.IncidentEvent
import com.qualevel.player.incidents.IncidentLogger
import com.qualevel.player.kiosk.AtlasDeviceAdminReceiver
import com.qualevel.player.playlist.Campaign
import com.qualevel.player.playlist.ManifestParser
import com.qualevel.player.playlist.ManifestValidator
import com.qualevel.player.playlist.PlaylistEngine
import com.qualevel.player.power.PowerConfig
import com.qualevel.player.power.PowerGuard
import com.qualevel.player.power.PowerStatus
import com.qualevel.player.proofofplay.PlaybackEvent
import com.qualevel.player.proofofplay.ProofOfPlayLogger
import com.qualevel.player.qr.QrRenderer
import com.qualevel.player.sync.SyncManager
import com.qualevel.player.telemetry.LocationTracker
import com.qualevel.player.telemetry.TelemetryManager

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Cérebro do player: sincroniza, lê o manifesto, monta os frames,
 * toca respeitando duration_seconds e GRAVA proof-of-play entre cada um.
 */
class PlaybackController(app: Application) : AndroidViewModel(app) {

    internal val deviceId = DeviceProvisioning.deviceId(app)
    private val logger = ProofOfPlayLogger(app)
    internal val incidentLogger = IncidentLogger(app)

    private val _frame = MutableStateFlow<Frame>(Frame.Neutral("inicializando"))
    val frame: StateFlow<Frame> = _frame.asStateFlow()

    val locationTracker = LocationTracker(app)
    // guarda de bateria/ignicao e modo roubo
    internal val powerGuard = PowerGuard(
        context = app,
        config = PowerConfig.DEFAULT,
        deviceId = deviceId,
        incidentLogger = incidentLogger,
        scope = viewModelScope,
        appStateProvider = ::currentAppState,
        movingProvider = { locationTracker.isMoving() }
    )
    val powerStatus: StateFlow<PowerStatus> = powerGuard.status

    // HIBERNACAO: carro desligado. o player deixa de renderizar e o sync
    // fica lento
    internal val _sleeping = MutableStateFlow(false)
    val sleeping: StateFlow<Boolean> = _sleeping.asStateFlow()
    private var sleepAnchorLat: Double? = null
    private var sleepAnchorLon: Double? = null
    internal var sleepJob: Job? = null

    @Volatile
    internal var lastChargingSeen: Boolean? = null

    val appVersion: String = "0.1.51"

    @Volatile
    private var currentError: String? = null
    /**
     * CONFLATED: several errors during one display collapse into a single pending signal, and
     * trySend never suspends.
     */
    private val mediaErrorSignal = Channel<Unit>(Channel.CONFLATED)

    // trava antifurto: com o carro desligado, compara a posicao GPS atual com a
    // da ancora. deslocamento acima do limite conta como um fix ruim; dois fixes
    // ruins seguidos disparam o alarme de roubo
    private var theftWatchJob: Job? = null
    /**
     * Counts consecutive out-of-range fixes and is reset on each enterSleep.
     */
    private var theftFixCount = 0

    var playlistVersion: Int = 0
        private set

    private var loopJob: Job? = null
    private val telemetryManager = TelemetryManager(app, locationTracker)
    val syncManager = SyncManager(
        app,
        viewModelScope,
        telemetryManager,
        onManifestUpdated = {
            // durante a hibernacao nao reinicia o loop de midia
            if (!_sleeping.value) restartPlaylist()
        },
        onCommand = { type, _ ->
            when (type) {
                "identify" -> identify()
                "silence_alarm" -> silencePowerAlert()
                // o Admin derrubou a trava remotamente (emergencia): encerra
                // o kiosk e libera o Android
                "unlock_kiosk" -> unlockKiosk()
                // lock_device = TRAVA INSTANTANEA: o Android tranca na hora
                "lock_device" -> lockDevice()
                // reentra no kiosk depois de um unlock_kiosk de emergencia
                "relock_kiosk" -> relockKiosk()
                // wipe_device = APAGAR TUDO; acao irreversivel
                "wipe_device" -> wipeDevice()
                // restart_player = recomeca o player pelo app, nao pelo SO
                "restart_player" -> restartPlaylist()
            }
        },
        stateProvider = ::currentAppState
    )

    /**
     * These calls are in init, after every property above is assigned, because the power guard and
     * sync manager call currentAppState, which reads _sleeping and _frame.
     */
    init {
        powerGuard.start()
        locationTracker.start()
        start()
        syncManager.start()
        syncManager.startCommandLoop()
        watchPowerForSleep()
        watchDataUsage()
    }

    // acompanha o consumo do pacote de dados
    private fun watchDataUsage() {
        val app = getApplication<Application>()
        viewModelScope.launch(block = PlaybackControllerWatchDataUsageClosure(app, this))
    }

    private fun logSimpleIncident(type: String) {
        incidentLogger.log(
            IncidentEvent(
                device_id = deviceId,
                type = type,
                ts = System.currentTimeMillis() / 1000,
                battery_level = powerStatus.value.batteryLevel,
                charging = powerStatus.value.charging,
                app_state = currentAppState()
            )
        )
    }

    fun deviceId(): String = deviceId
    fun proofOfPlayCount(): Int = logger.count()
    fun lastEvent(): PlaybackEvent? = logger.last()
    fun proofOfPlayPath(): String = logger.filePath()
    fun silencePowerAlert() = powerGuard.silenceByAdmin()
    fun testPowerBeep() = powerGuard.testBeep()
    fun incidentCount(): Int = incidentLogger.count()
    fun incidentPath(): String = incidentLogger.filePath()

    /**
     * The order sets the priority: sleeping beats theft mode, which beats whatever frame is
     * showing.
     */
    fun currentAppState(): String = when {
        _sleeping.value -> "SLEEPING"
        powerGuard.isTheftMode() -> "THEFT_ALERT"
        else -> when (_frame.value) {
            is Frame.Video -> "PLAYING_VIDEO"
            is Frame.Image -> "PLAYING_IMAGE"
            is Frame.Neutral -> "NEUTRAL"
        }
    }

    fun reportMediaError(reason: String) {
        // 1) o frame visual -- o que o motorista realmente ve
        currentError = reason
        // The current QR is carried over to the neutral frame so it stays on screen after the
        // failure.
        val qrSafe = _frame.value.qr
        _frame.value = Frame.Neutral("falha de video", qrSafe)
        // 2) o sinal para renderAndWait encerrar a exibicao e gravar o
        // proof-of-play sem esperar a duracao planejada.
        // trySend nao bloqueia a Main thread.
        mediaErrorSignal.trySend(Unit)
    }

    private fun watchPowerForSleep() {
        viewModelScope.launch {
            powerStatus.collect(PlaybackControllerWatchPowerForSleepClosure(this@PlaybackController))
        }
    }

    internal fun enterSleep() {
        Log.i(TAG, "hibernando (carro desligado)")
        logSimpleIncident("sleep_enter")
        // sincroniza logo depois de registrar o incidente de sleep
        viewModelScope.launch {
            // The delay gives the sleep_enter incident time to be written before the sync runs.
            delay(1000)
            syncManager.syncNow()
        }

        _sleeping.value = true
        // Cancelling the loop still records the current display, because renderAndWait logs before
        // it rethrows the cancellation.
        loopJob?.cancel()
        loopJob = null
        _frame.value = Frame.Neutral("hibernando")
        // sync mais lento durante a hibernacao
        syncManager.setSlowMode(true)
        // ancora o ponto onde o carro pegou no sono para medir um deslocamento
        sleepAnchorLat = locationTracker.lastLat
        sleepAnchorLon = locationTracker.lastLon
        theftFixCount = 0
        theftWatchJob?.cancel()
        theftWatchJob = viewModelScope.launch {
            while (isActive) { delay(THEFT_CHECK_MS); checkTheftDisplacement() }
        }
    }

    internal fun wakeUp(reason: String) {
        Log.i(TAG, "acordando: $reason")
        logSimpleIncident("sleep_wake")

        _sleeping.value = false
        theftWatchJob?.cancel()
        theftWatchJob = null
        syncManager.setSlowMode(false)
        restartPlaylist()
    }

    private fun checkTheftDisplacement() {
        var aLat = sleepAnchorLat
        if (aLat == null) {
            // If no fix existed when sleep began, the first available fix becomes the anchor. That
            // check then measures about 0 m, so the count restarts from there.
            aLat = locationTracker.lastLat?.also { sleepAnchorLat = it } ?: return
        }
        var aLon = sleepAnchorLon
        if (aLon == null) {
            aLon = locationTracker.lastLon?.also { sleepAnchorLon = it } ?: return
        }
        val bLat = locationTracker.lastLat ?: return
        val bLon = locationTracker.lastLon ?: return
        val dist = haversineMeters(aLat, aLon, bLat, bLon)
        // Checks run every THEFT_CHECK_MS, so two consecutive fixes beyond 150 m raise the alarm
        // roughly 40 s after the move is first seen. Any fix within the limit resets the count.
        if (dist > THEFT_DISPLACEMENT_M) {
            theftFixCount++
            if (theftFixCount >= 2) {
                powerGuard.triggerTheftAlarm("deslocou ${dist.toInt()}m sem energia")
                syncManager.setSlowMode(false)
                syncManager.syncNow()

                // Leaving sleep here lets currentAppState report THEFT_ALERT instead of SLEEPING.
                _sleeping.value = false
                _frame.value = Frame.Neutral("TABLET ATLAS RASTREADO")
            }
        } else {
            theftFixCount = 0
        }
    }

    private fun haversineMeters(
        lat1: Double, lon1: Double, lat2: Double, lon2: Double
    ): Double {
        // Mean Earth radius in metres. A 0.001 degree change in latitude gives about 111 m, so
        // THEFT_DISPLACEMENT_M is about 0.00135 degrees.
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = kotlin.math.sin(dLat / 2) * kotlin.math.sin(dLat / 2) +
            kotlin.math.cos(Math.toRadians(lat1)) * kotlin.math.cos(Math.toRadians(lat2)) *
            kotlin.math.sin(dLon / 2) * kotlin.math.sin(dLon / 2)
        return r * 2 * kotlin.math.atan2(kotlin.math.sqrt(a), kotlin.math.sqrt(1 - a))
    }

    /** Encerra o kiosko por comando remoto de emergencia: libera o Android para o
     *  dono resolver um problema com o tablet. Nao e destrutivo; o player volta com
     *  relock_kiosk. So libera o lock task se o app for Device Owner. */
    private fun unlockKiosk() {
        try {
            // libera a saida do kiosk por 30 min
            MainActivity.exitAllowedUntilMs = System.currentTimeMillis() + 1_800_000
            val app = getApplication<Application>()
            val dpm = app.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE)
                as android.app.admin.DevicePolicyManager
            val admin = android.content.ComponentName(app, AtlasDeviceAdminReceiver::class.java)
            if (dpm.isDeviceOwnerApp(app.packageName)) {
                // An empty allowlist removes this package from lock task, so the kiosk can be
                // left. The incident below is logged even when the app is not Device Owner and
                // nothing was released.
                dpm.setLockTaskPackages(admin, emptyArray())
            }
            logSimpleIncident("remote_unlock_kiosk")
        } catch (e: Exception) {
            Log.e(TAG, "unlock_kiosk: ${e.message}")
        }
    }

    /** Reentra no kiosko (usado depois de um unlock_kiosk de emergencia). Re-tranca e
     *  traz o player de volta para a frente. Nao apaga nada. */
    private fun relockKiosk() {
        try {
            // 0 puts the exit window in the past, which closes it at once.
            MainActivity.exitAllowedUntilMs = 0L
            val app = getApplication<Application>()
            val dpm = app.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE)
                as android.app.admin.DevicePolicyManager
            val admin = android.content.ComponentName(app, AtlasDeviceAdminReceiver::class.java)
            if (dpm.isDeviceOwnerApp(app.packageName)) {
                dpm.setLockTaskPackages(admin, arrayOf(app.packageName))
            }
            // Starting from the Application context requires FLAG_ACTIVITY_NEW_TASK.
            // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new
            // one.
            app.startActivity(
                android.content.Intent(app, MainActivity::class.java)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                        or android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            )
            logSimpleIncident("remote_relock_kiosk")
        } catch (e: Exception) {
            Log.e(TAG, "relock_kiosk: ${e.message}")
        }
    }

    /** TRAVA INSTANTANEA, disparada pelo comando lock_device do Admin.
     *  Chama o DevicePolicyManager.lockNow(): o Android tranca NA HORA.
     *  Nao destrutivo. Exige este app ser o Device Owner; caso contrario
     *  apenas registra em log. */
    private fun lockDevice() {
        try {
            val app = getApplication<Application>()
            val dpm = app.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE)
                as android.app.admin.DevicePolicyManager
            if (dpm.isDeviceOwnerApp(app.packageName)) {
                dpm.lockNow()
                // The incident is logged only after lockNow has returned without throwing.
                logSimpleIncident("remote_lock")
            } else {
                Log.w(TAG, "lock_device: sem device owner")
            }
        } catch (e: Exception) {
            Log.e(TAG, "lock falhou: ${e.message}")
        }
    }

    /** APAGAR TUDO, disparado pelo comando wipe_device do Admin. Reseta o
     *  aparelho (factory reset) via DevicePolicyManager.wipeData(0). DESTRUTIVO e
     *  IRREVERSIVEL. Registra o incidente ANTES de apagar. So roda se este app
     *  for o Device Owner. */
    private fun wipeDevice() {
        try {
            val app = getApplication<Application>()
            val dpm = app.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE)
                as android.app.admin.DevicePolicyManager
            if (dpm.isDeviceOwnerApp(app.packageName)) {
                logSimpleIncident("remote_wipe")
                // Flags 0 means a plain factory reset with no extra wipe options.
                dpm.wipeData(0)
            } else {
                Log.w(TAG, "wipe_device: sem device owner")
            }
        } catch (e: Exception) {
            Log.e(TAG, "wipe falhou: ${e.message}")
        }
    }

    fun restartPlaylist() {
        // Every restart path is ignored while sleeping, so media resumes only through wakeUp.
        if (_sleeping.value) return
        loopJob?.cancel()
        loopJob = null
        // When reached from inside identify's loopJob, cancel does not stop this non-suspending
        // code, so start still installs a new loop.
        start()
    }

    private fun identify() {
        loopJob?.cancel()
        loopJob = viewModelScope.launch {
            _frame.value = Frame.Neutral("ID: $deviceId")
            delay(10_000)
            // If the device went to sleep during these 10 s, this returns without restarting and
            // the ID frame stays until enterSleep replaces it.
            restartPlaylist()
        }
    }

    private fun start() {
        val app = getApplication<Application>()
        val manifest = ManifestParser.loadBest(app)
        if (manifest == null || manifest.campaigns.isEmpty()) {
            _frame.value = Frame.Neutral("sem playlist")
            Log.e(TAG, "Manifesto ausente ou vazio")
            return
        }
        // The version is recorded before the validity checks, so it reflects the loaded manifest
        // even when nothing will play.
        playlistVersion = manifest.version

        if (!ManifestValidator.manifestActive(manifest)) {
            _frame.value = Frame.Neutral("fora da janela de validade")
            Log.w(TAG, "Manifesto fora da janela")
            return
        }
        val valid = ManifestValidator.validCampaigns(manifest)
        if (valid.isEmpty()) {
            _frame.value = Frame.Neutral("sem campanhas validas")
            Log.w(TAG, "Nenhuma campanha valida apos saneamento")
            return
        }
        val engine = PlaylistEngine(valid)
        if (!engine.hasContent()) {
            _frame.value = Frame.Neutral("sem campanhas ativas")
            return
        }

        loopJob = viewModelScope.launch(block = PlaybackControllerStartClosure(engine, this))
    }

    /** Prepara o frame, aguarda o tempo planejado, SEM deixar nada impedir a
     *  gravacao do PlaybackEvent. Registra started/finished/duracao real e
     *  status=failed quando houve erro ao montar ou exibir a midia. */
    internal suspend fun renderAndWait(campaign: Campaign) {
        val app = getApplication<Application>()
        // A duration of zero or less is raised to 1 s. For example, duration_seconds 15 gives
        // 15000 ms and 0 gives 1000 ms, and duration_expected reports the raised value.
        val durationMs = campaign.duration_seconds.coerceAtLeast(1) * 1000L
        val qr = campaign.qr_url?.let { QrRenderer.generate(it) }

        // reset do erro antes de cada exibicao para nao herdar erro velho
        currentError = null

        val newFrame: Frame = try {
            when (campaign.type.lowercase()) {
                "filler", "image", "affiliate", "event" -> {
                    val bmp = CacheManager.loadBitmap(app, campaign.file_url)
                        ?: throw IllegalStateException("imagem indisponivel")
                    Frame.Image(bmp, campaign, qr)
                }
                "video" -> {
                    val src = CacheManager.videoSource(app, campaign.file_url)
                        ?: throw IllegalStateException("video indisponivel")
                    Frame.Video(src, campaign, qr)
                }
                else -> throw IllegalStateException("type desconhecido: ${campaign.type}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao montar frame de ${campaign.creative_id}: ${e.message}")
            currentError = e.message ?: "falha ao montar midia"
            Frame.Neutral("midia indisponivel", qr)
        }

        // drena sinais pendentes de exibicoes anteriores sem bloquear
        while (mediaErrorSignal.tryReceive().isSuccess) { /* drena */ }

        // The drain above runs before startedAt so that a signal left over from an earlier display
        // cannot end this one immediately.
        val startedAt = nowSeconds()
        _frame.value = newFrame

        // aguarda o tempo planejado OU o sinal de falha (o que vier primeiro); um
        // cancelamento do loop encerra a exibicao, grava e so entao segue
        val cancelled = try {
            // Whichever comes first ends the wait: the timeout returns null and a media error
            // signal returns Unit. Both are treated alike, and the recorded outcome depends only
            // on currentError.
            withTimeoutOrNull(durationMs) {
                mediaErrorSignal.receive()
            }
            null
        } catch (e: CancellationException) { e }
        val finishedAt = nowSeconds()
        // Whole seconds from wall-clock timestamps, so the value truncates. A start at 100 and a
        // finish at 114 gives 14, and a clock change during the display can make it negative.
        val playedSeconds = (finishedAt - startedAt).toInt()

        val evt = PlaybackEvent(
            device_id = deviceId,
            campaign_id = campaign.campaign_id,
            creative_id = campaign.creative_id,
            ts_start = startedAt,
            ts_end = finishedAt,
            duration_expected = (durationMs / 1000).toInt(),
            duration_real = playedSeconds,
            status = if (currentError != null) "failed" else "completed",
            fail_reason = currentError,
            playlist_version = playlistVersion,
            app_version = appVersion
        )
        logger.log(evt)
        // The cancellation is rethrown only after logger.log, so a display cut short by sleep,
        // identify or a restart is still recorded and the coroutine still ends as cancelled.
        cancelled?.let { throw it }
    }

    private fun nowSeconds(): Long = System.currentTimeMillis() / 1000

    /**
     * Stops the loops before releasing the guard and tracker that those loops read.
     */
    override fun onCleared() {
        loopJob?.cancel()
        theftWatchJob?.cancel()
        powerGuard.release()
        locationTracker.stop()
        super.onCleared()
    }

    companion object {
        private const val TAG = "PlaybackController"

        // carro desligado se desloca mais que isso (em metros) = tentativa de furto
        private const val THEFT_DISPLACEMENT_M = 150.0
        // um fix de GPS a cada 20 s (LocationTracker)
        private const val THEFT_CHECK_MS = 20_000L
    }
}
