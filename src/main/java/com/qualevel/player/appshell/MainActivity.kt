/*
 * Hosts the app's only screen. Until a binding is stored, it runs a two-step onboarding: a device
 * checklist, then the driver code. After that, it shows the player with a power-alert banner and a
 * PIN-guarded diagnostics area. MainActivity keeps the kiosk in place by reapplying
 * KioskController on create and resume, and by bringing itself back to the front on stop, unless
 * the shared exitAllowedUntilMs deadline set from the diagnostics screen is still in the future.
 * AtlasPlayerRoot reads frames, power status and sleep state from the PlaybackController flows and
 * owns one ExoPlayer for as long as it stays composed. Onboarding reaches the backend through
 * ApiClientImpl, registering the tablet first when no token is stored and saving the returned id
 * and token before binding.
 */
package com.qualevel.player.appshell

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.media3.exoplayer.ExoPlayer
import com.qualevel.player.core.AppConfig
import com.qualevel.player.core.DeviceProvisioning
import com.qualevel.player.diagnostics.DiagnosticsInfo
import com.qualevel.player.diagnostics.DiagnosticsScreen
import com.qualevel.player.kiosk.AtlasDeviceAdminReceiver
import com.qualevel.player.kiosk.KioskController
import com.qualevel.player.player.FooterBar
import com.qualevel.player.player.PlayerSurface
import com.qualevel.player.remote.ApiClientImpl
import com.qualevel.player.telemetry.TelemetryManager
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

// PIN errado PIN_MAX_ATTEMPTS vezes seguidas bloqueia a área técnica por PIN_LOCKOUT_MS.
private const val PIN_MAX_ATTEMPTS = 5
/**
 * 300_000 ms is 5 minutes. During this window checkPin does not compare the PIN at all, so even
 * the correct one is refused.
 */
private const val PIN_LOCKOUT_MS = 300_000L

/** Activity de entrada (LAUNCHER e HOME persistente): mostra o player ou o onboarding. */
class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same PlaybackController survives configuration changes
     * while the activity is recreated.
     */
    private val controller: PlaybackController by viewModels()

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // Hardening happens here only when a binding already exists. An unbound tablet stays free
        // during onboarding and is hardened from the onBound callback instead.
        if (AppConfig.isBound(this)) applyOwnerHardening()
        setContent { AtlasPlayerRoot(controller) }
    }

    /** Kiosk: tela cheia, tela acesa e lock task quando permitido. */
    fun applyOwnerHardening() = KioskController.apply(this)

    // De volta à frente sem liberação de saída (fim dos 5 min, relock), o kiosk trava de novo.
    override fun onResume() {
        super.onResume()
        // Compares wall-clock time with exitAllowedUntilMs. While a technician's exit window is
        // open, the activity can come back to the front without locking the task again.
        if (AppConfig.isBound(this) && System.currentTimeMillis() >= exitAllowedUntilMs) applyOwnerHardening()
    }

    // Vinculado, o app volta à frente ao sair, salvo durante uma liberação de saída.
    override fun onStop() {
        super.onStop()
        // isChangingConfigurations excludes recreation such as rotation, where the activity comes
        // back by itself and a relaunch is not wanted.
        if (AppConfig.isBound(this) && !isChangingConfigurations && System.currentTimeMillis() >= exitAllowedUntilMs) {
            // NEW_TASK plus REORDER_TO_FRONT moves an existing MainActivity to the front of its
            // task instead of pushing a second copy.
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            )
        }
    }

    /**
     * Shared by the activity lifecycle and the diagnostics callback. It lives only in memory, so a
     * process restart sets it back to 0, meaning exit is not allowed.
     */
    companion object {
        /** Até quando (epoch ms) a saída do kiosk é permitida. */
        @Volatile var exitAllowedUntilMs: Long = 0
    }
}

@Composable
fun AtlasPlayerRoot(controller: PlaybackController) {
    val context = LocalContext.current
    // Sem vínculo salvo, o app abre no onboarding. Quando o usuário conclui, gravamos
    // o vínculo (protocolo e nome) e seguimos para o player.
    var bound by remember { mutableStateOf(AppConfig.isBound(context)) }
    // The early return means none of the player state below is created before binding. Flipping
    // bound recomposes into the player branch.
    if (!bound) {
        OnboardingFlow { protocolo, nome ->
            AppConfig.saveBound(context, protocolo, nome)
            (context as? MainActivity)?.applyOwnerHardening()
            // Set last, after saveBound and hardening, so the next recomposition finds a stored
            // binding and the kiosk already applied.
            bound = true
        }
        return
    }
    // These three flows drive the screen: frame feeds the surface, powerStatus feeds the red
    // banner and diagnostics, and sleeping hides the player column.
    val frame by controller.frame.collectAsState()
    val power by controller.powerStatus.collectAsState()
    val sleeping by controller.sleeping.collectAsState()
    // One ExoPlayer per composition of this root. remember keeps it across recompositions, and the
    // effect below releases it.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }

    DisposableEffect(exoPlayer) {
        val listener = PlayerEventListener(controller)
        exoPlayer.addListener(listener)
        // When the root leaves composition, the listener is detached and the player released,
        // freeing the player's resources. This instance must not be used afterwards.
        onDispose { exoPlayer.removeListener(listener); exoPlayer.release() }
    }

    // Técnico destrava o diagnóstico: toque longo no player -> PIN -> diagnóstico.
    var showPinDialog by remember { mutableStateOf(false) }
    var showDiagnostics by remember { mutableStateOf(false) }
    var pinInput by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf(false) }
    // rememberSaveable keeps the failure count and the lockout deadline across activity
    // recreation, so rotating the screen does not clear a lockout. Dialog visibility and typed
    // text use plain remember and are lost.
    var pinFailures by rememberSaveable { mutableStateOf(0) }
    var pinBlockedUntilMs by rememberSaveable { mutableStateOf(0L) }

    // The long press is detected on the outer Box, so the PIN dialog opens even while sleeping
    // hides the player.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) { detectTapGestures(onLongPress = { showPinDialog = true }) }
    ) {
        // While sleeping, only the black background remains. The ExoPlayer stays alive because it
        // belongs to the remember above, not to this branch.
        if (!sleeping) {
            Column(modifier = Modifier.fillMaxSize()) {
                // weight(1f) gives the player all the height left after FooterBar measures itself.
                Box(modifier = Modifier.weight(1f)) { PlayerSurface(frame, exoPlayer) }
                FooterBar(context)
            }
        }

        // Aviso grande de energia (em cima do player). Aparece só quando o status de
        // energia está em alerta.
        if (power.alerting) {
            // The silenced suffix only changes the text. The banner stays visible as long as
            // power.alerting is true.
            val text = "⚠ Tablet fora da energia. Reconecte o cabo." +
                if (power.silenced) "  (aviso silenciado)" else ""
            Text(
                text,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(Color(0xFFCC0000))
                    .padding(14.dp),
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

        // DiagnosticsInfo is rebuilt on every recomposition from the controller and the power
        // state, so the open screen shows current counts.
        if (showDiagnostics) {
            // Remembered only while the diagnostics branch is composed. Closing and reopening
            // diagnostics creates a new TelemetryManager.
            val telemetry = remember { TelemetryManager(context, controller.locationTracker) }
            val event = controller.lastEvent()
            // Shows "-" until an event exists. After that it shows the campaign id followed by its
            // status in parentheses.
            val lastText = if (event == null) "-" else "${event.campaign_id} (${event.status})"
            val diag = DiagnosticsInfo(
                appVersion = controller.appVersion,
                deviceId = controller.deviceId(),
                playlistVersion = controller.playlistVersion,
                lastEvent = lastText,
                eventCount = controller.proofOfPlayCount(),
                connection = telemetry.connectionLabel(),
                proofPath = controller.proofOfPlayPath(),
                powerState = power.powerLabel,
                battery = power.batteryLevel,
                lastPowerEvent = power.lastEvent,
                disconnectedSeconds = power.disconnectedSeconds(),
                alerting = power.alerting,
                incidentCount = controller.incidentCount()
            )
            DiagnosticsScreen(
                diag,
                onSilenceAlert = { controller.silencePowerAlert() },
                onTestBeep = { controller.testPowerBeep() },
                onAllowExit = {
                    // Técnico sai do kiosk por 5 min; depois o app é trazido de volta à frente.
                    MainActivity.exitAllowedUntilMs = System.currentTimeMillis() + 300_000L
                    val activity = context as? Activity
                    try {
                        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                        // stopLockTask runs only when a lock task is active and the context is an
                        // Activity. Any exception is swallowed, so the exit window still opens and
                        // the dialog still closes.
                        if (am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE && activity != null) {
                            activity.stopLockTask()
                        }
                    } catch (_: Exception) { }
                    Handler(Looper.getMainLooper()).postDelayed({
                        activity?.startActivity(
                            Intent(activity, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        )
                    }, 300_000L)
                    showDiagnostics = false
                },
                onClose = { showDiagnostics = false }
            )
        }
    }

    if (showPinDialog) {
        // A local function, so the Entrar button and the keyboard Done action share one check
        // path.
        fun checkPin() {
            val now = System.currentTimeMillis()
            // A match counts only outside a lockout. Success clears the failure count, opens
            // diagnostics and wipes the typed PIN.
            if (now >= pinBlockedUntilMs && pinInput == AppConfig.diagnosticsPin(context)) {
                pinFailures = 0
                showDiagnostics = true
                showPinDialog = false
                pinInput = ""
            } else {
                pinError = true
                // The && short-circuits, so failures are counted only outside a lockout. Example:
                // five wrong tries at time t bring the count to 5, which resets it to 0 and sets
                // pinBlockedUntilMs to t + 300000. Any try before then only shows the error.
                if (now >= pinBlockedUntilMs && ++pinFailures >= PIN_MAX_ATTEMPTS) {
                    pinFailures = 0
                    pinBlockedUntilMs = now + PIN_LOCKOUT_MS
                }
            }
        }
        // Dismissing or cancelling clears the typed PIN and the error flag but not pinFailures, so
        // backing out does not reset the attempt count.
        AlertDialog(
            onDismissRequest = { showPinDialog = false; pinInput = ""; pinError = false },
            confirmButton = { TextButton(onClick = { checkPin() }) { Text("Entrar") } },
            dismissButton = { TextButton(onClick = { showPinDialog = false; pinInput = ""; pinError = false }) { Text("Cancelar") } },
            title = { Text("Área técnica") },
            text = {
                OutlinedTextField(
                    value = pinInput,
                    onValueChange = { pinInput = it; pinError = false },
                    modifier = Modifier.fillMaxWidth(),
                    isError = pinError,
                    label = { Text(if (!pinError) "PIN" else if (System.currentTimeMillis() < pinBlockedUntilMs) "PIN bloqueado, aguarde" else "PIN incorreto") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { checkPin() }),
                    singleLine = true
                )
            }
        )
    }
}

/**
 * Step 2 of onboarding. It collects the driver code, runs bindDriverCode in a coroutine, and then
 * either reports success through onBound or shows the returned message in amber.
 */
@Composable
private fun OnboardingScreen(onBound: (String, String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Column(Modifier.fillMaxWidth().padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Vitrine Local", color = Color(0xFF28C7C7), fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(
                "Informe o código do condutor",
                modifier = Modifier.padding(top = 8.dp, bottom = 18.dp),
                color = Color.White,
                fontSize = 18.sp,
                textAlign = TextAlign.Center
            )
            // Each edit is uppercased and trimmed, so edge spaces never reach the server. The
            // field is locked while a request runs.
            OutlinedTextField(
                value = code, onValueChange = { code = it.uppercase().trim() },
                enabled = !busy, textStyle = TextStyle(color = Color.White, fontSize = 22.sp),
                label = { Text("Código (ex.: ULJAQ)") },
                singleLine = true
            )
            Button(
                onClick = {
                    busy = true; status = "Verificando..."
                    scope.launch {
                        // On failure, the third element of the Triple is the error message. On
                        // success, it is the driver name.
                        val (ok, protocolo, nome) = bindDriverCode(context, code)
                        // busy is reset before branching, so the button enables again after a
                        // failure. On success, the root switches away from this screen.
                        busy = false
                        // protocolo is never null when ok is true, so the fallback to code only
                        // satisfies the type.
                        if (ok) onBound(protocolo ?: code, nome) else status = nome
                    }
                },
                enabled = !busy && code.isNotBlank(), modifier = Modifier.padding(top = 18.dp)
            ) { Text(if (busy) "Verificando..." else "Confirmar") }
            if (status.isNotBlank()) {
                Text(status, modifier = Modifier.padding(top = 14.dp), color = Color(0xFFFFB800), fontSize = 15.sp, textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * Valida o código do condutor contra a API. Usa o token do tablet já salvo se houver;
 * caso contrário registra o tablet com o segredo de provisionamento.
 * Retorna [ok, protocolo, nome (ou mensagem de erro)]. Se for o primeiro cadastro do
 * tablet, o registro é salvo.
 */
internal suspend fun bindDriverCode(context: Context, code: String): Triple<Boolean, String?, String> {
    // Every failure, including network errors and malformed JSON, ends as (false, null, message)
    // through the catch below. Callers therefore get a message, not an exception.
    return try {
        val backend = AppConfig.backendUrl(context) ?: return Triple(false, null, "Sem servidor configurado")
        val api = ApiClientImpl(backend)
        // Declared var because a fresh registration replaces the locally derived id with the one
        // the server returns.
        var deviceId = DeviceProvisioning.deviceId(context)
        var token = AppConfig.deviceToken(context)
        // Registers when the flag is unset or the token is missing, so a registration saved
        // without a token is redone before binding.
        if (!AppConfig.isRegistered(context) || token == null) {
            val secret = AppConfig.provisioningSecret(context) ?: return Triple(false, null, "Sem credencial no app")
            // Registra o tablet para obter id e token antes do bind.
            val registerBody = JSONObject()
                .put("provisioning_secret", secret)
                .put("device_group", AppConfig.deviceGroup(context))
                .put("requested_device_id", deviceId)
                .put("label", Build.MODEL)
                .toString()
            // The token is null because registration authenticates with the provisioning secret in
            // the body.
            val reg = api.postJson("/devices/register", registerBody, null)
            if (!reg.ok) return Triple(false, null, "Falha ao registrar (${reg.code})")
            val regJson = JSONObject(reg.body)
            // getString throws JSONException if a field is absent. That reaches the catch as an
            // "Erro:" message, and nothing is saved.
            deviceId = regJson.getString("device_id")
            token = regJson.getString("device_token")
            AppConfig.saveRegistration(context, deviceId, token)
        }
        // The bind uses the id and token either from the registration above or from storage.
        val res = api.postJson(
            "/devices/$deviceId/bind",
            JSONObject().put("code", code).toString(),
            token
        )
        // Maps status codes to the onboarding messages: 404 means an unknown code, 403 an inactive
        // driver, and any other code is shown raw, for example "Erro (500)".
        when {
            res.ok -> {
                val json = JSONObject(res.body)
                // optString falls back to the typed code for protocolo and to an empty name when
                // the server omits those keys.
                Triple(true, json.optString("protocolo", code), json.optString("nome", ""))
            }
            res.code == 404 -> Triple(false, null, "Código não encontrado")
            res.code == 403 -> Triple(false, null, "Condutor não está ativo")
            else -> Triple(false, null, "Erro (${res.code})")
        }
    } catch (e: Exception) {
        Triple(false, null, "Erro: ${e.message}")
    }
}

/** Orquestra: Checklist (Etapa 1) -> tela do código (Etapa 2). */
@Composable
private fun OnboardingFlow(onBound: (String, String) -> Unit) {
    // Plain remember, so the step is held only while this composable stays in composition.
    var step by remember { mutableStateOf(0) } // 0 = checklist, 1 = código
    if (step == 0) ChecklistScreen(onContinue = { step = 1 }) else OnboardingScreen(onBound)
}

/** Etapa 1: diagnóstico do tablet antes de vincular. */
@Composable
private fun ChecklistScreen(onContinue: () -> Unit) {
    val context = LocalContext.current
    // Stays empty until the first runChecks pass finishes, which keeps Continuar disabled
    // meanwhile.
    var items by remember { mutableStateOf<List<CheckItem>>(emptyList()) }
    var checking by remember { mutableStateOf(true) }
    var refreshKey by remember { mutableStateOf(0) }

    // Keyed on refreshKey: incrementing it from "Verificar novamente" restarts this effect and
    // runs every check again.
    LaunchedEffect(refreshKey) {
        checking = true
        items = runChecks(context)
        checking = false
    }
    // Only critical items gate Continuar. For example, a tablet without GPS permission and not
    // charging can still continue if management, internet and server are OK.
    val allCriticalOk = items.isNotEmpty() && items.filter { it.critical }.all { it.ok }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Vitrine Local — Verificação", color = Color(0xFF28C7C7), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(
                "Confira se está tudo pronto antes de ativar",
                modifier = Modifier.padding(top = 6.dp, bottom = 14.dp), color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center
            )
            for (item in items) {
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (item.ok) "OK" else "X",
                        color = if (item.ok) Color(0xFF39D98A) else Color(0xFFFF5C5C),
                        fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.padding(end = 12.dp)
                    )
                    Text(item.label, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Text(item.detail, color = Color(0xFF9FB0C2), fontSize = 12.sp)
                }
            }
            if (checking) Text("Verificando...", modifier = Modifier.padding(top = 8.dp), color = Color(0xFFFFB800), fontSize = 13.sp)
            Button(onClick = { refreshKey++ }, enabled = !checking, modifier = Modifier.padding(top = 16.dp)) { Text("Verificar novamente") }
            Button(onClick = onContinue, enabled = allCriticalOk && !checking, modifier = Modifier.padding(top = 8.dp)) { Text("Continuar") }
            // Hidden during a check, so the hint does not appear while results are still pending.
            if (!allCriticalOk && !checking) {
                Text(
                    "Resolva os itens em vermelho para continuar.",
                    modifier = Modifier.padding(top = 10.dp), color = Color(0xFFFFB800), fontSize = 12.sp, textAlign = TextAlign.Center
                )
            }
        }
    }
}

/** Executa os checks da Etapa 1 (checagens locais + registro e manifesto no servidor). */
private suspend fun runChecks(context: Context): List<CheckItem> {
    // Items are added in a fixed order, which is also the display order. The server and manifest
    // checks depend on the internet result computed before them.
    val list = mutableListOf<CheckItem>()

    // 1. Gerenciamento do tablet (Device Owner ou admin ativo)
    val owner = try {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val isOwner = dpm.isDeviceOwnerApp(context.packageName)
        // Any active admin counts, not only this app's receiver, so a tablet managed by another
        // admin also passes.
        val isAdmin = dpm.activeAdmins?.isNotEmpty() == true
        val ok = isOwner || isAdmin
        // The detail reads "Player" when this app is device owner, "Knox/MDM" when only some admin
        // is active, and "Ausente" otherwise or on any exception.
        ok to if (isOwner) "Player" else if (isAdmin) "Knox/MDM" else "Ausente"
    } catch (_: Exception) { false to "Ausente" }
    list.add(CheckItem("Gerenciamento do tablet", owner.first, owner.second, critical = true))

    // 2. Internet
    val online = isOnlineCheck(context)
    list.add(CheckItem("Internet", online, if (online) "Conectada" else "Sem rede", critical = true))

    // 3. Conexão com o servidor + 4. Programação carregada
    var serverOk = false
    // -1 means the manifest was not fetched or the fetch failed, shown as "-". 0 means it was
    // fetched but empty, shown as "0 peças" and not OK.
    var progCount = -1
    if (online) {
        val backend = AppConfig.backendUrl(context)
        if (backend != null) {
            val api = ApiClientImpl(backend)
            // Resposta malformada conta como falha, sem derrubar o checklist.
            val token = try { ensureRegisteredToken(context, api) } catch (_: JSONException) { null }
            serverOk = token != null
            // Fetched only when a token exists, since the manifest request sends it.
            if (token != null) progCount = try { fetchProgCount(context, api, token) } catch (_: JSONException) { -1 }
        }
    }
    list.add(CheckItem("Conexão com o servidor", serverOk, if (serverOk) "OK" else "Falhou", critical = true))
    list.add(CheckItem("Programação carregada", progCount > 0, if (progCount >= 0) "$progCount peças" else "-", critical = false))

    // 5. Localização (apenas informativo).
    val gps = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    list.add(CheckItem("Localização (GPS)", gps, if (gps) "Concedida" else "Faltando", critical = false))

    // 6. Energia
    val charging = try {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Any exception while reading the battery service counts as not charging.
        bm.isCharging
    } catch (_: Exception) { false }
    list.add(CheckItem("Energia (carregando)", charging, if (charging) "OK" else "Ligue na alimentação", critical = false))

    // 7. Loja Samsung bloqueada (pacote ocultado)
    val samsungHidden = try {
        // If the call throws, for example a security error when this app is not an active admin,
        // the store is reported as "Aberta".
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val cn = ComponentName(context, AtlasDeviceAdminReceiver::class.java)
        dpm.isApplicationHidden(cn, "com.sec.android.app.samsungapps")
    } catch (_: Exception) { false }
    list.add(CheckItem("Loja Samsung bloqueada", samsungHidden, if (samsungHidden) "OK" else "Aberta", critical = false))

    // 8. Versão
    list.add(CheckItem("Versão do app", true, "0.1.51", critical = false))

    return list
}

/** Rede ativa com capability de internet. */
private fun isOnlineCheck(context: Context): Boolean = try {
    // Returns false when there is no active network, when its capabilities are unavailable, or
    // when INTERNET is absent. That capability says the network claims internet access, not that
    // the backend answers, which is why the server check runs separately.
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val net: Network? = cm.activeNetwork
    val caps = net?.let { cm.getNetworkCapabilities(it) }
    caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
} catch (_: Exception) { false }

/** Garante token de registro (registra se preciso). Retorna o token ou null. */
private suspend fun ensureRegisteredToken(context: Context, api: ApiClientImpl): String? {
    // When registered, the stored token is returned as-is, possibly null, and runChecks treats
    // null as a failed server connection.
    if (AppConfig.isRegistered(context)) return AppConfig.deviceToken(context)
    val secret = AppConfig.provisioningSecret(context) ?: return null
    val deviceId = DeviceProvisioning.deviceId(context)
    val body = JSONObject()
        .put("provisioning_secret", secret)
        .put("device_group", AppConfig.deviceGroup(context))
        .put("requested_device_id", deviceId)
        .put("label", Build.MODEL)
        .toString()
    // Same registration request as bindDriverCode. On success, the id and token are stored, so a
    // later bind skips registering.
    val reg = api.postJson("/devices/register", body, null)
    if (!reg.ok) return null
    val json = JSONObject(reg.body)
    AppConfig.saveRegistration(context, json.getString("device_id"), json.getString("device_token"))
    return json.getString("device_token")
}

/** Conta as campanhas do manifesto (0 se não houver, -1 se falhar). */
private suspend fun fetchProgCount(context: Context, api: ApiClientImpl, token: String): Int {
    val r = api.getJson("/devices/${DeviceProvisioning.deviceId(context)}/manifest", token)
    // Any non-ok response maps to -1, the same value runChecks uses for "not fetched".
    if (!r.ok) return -1
    // A manifest without a campaigns array counts as 0 pieces. Otherwise the array length is the
    // count.
    val campaigns = JSONObject(r.body).optJSONArray("campaigns") ?: return 0
    return campaigns.length()
}
