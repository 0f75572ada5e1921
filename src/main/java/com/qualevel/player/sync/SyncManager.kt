package com.qualevel.player.sync

import android.content.Context
import android.os.Build
import android.util.Log
import com.qualevel.player.core.AppConfig
import com.qualevel.player.core.DeviceProvisioning
import com.qualevel.player.net.DataUsageTracker
import com.qualevel.player.proofofplay.ProofOfPlayLogger
import com.qualevel.player.remote.ApiClientImpl
import com.qualevel.player.telemetry.TelemetryManager
import com.qualevel.player.update.UpdateManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Orquestrador de sync com o backend. Cada ciclo faz:
 *   registro (se preciso) -> envio de eventos -> heartbeat -> comandos remotos ->
 *   download de manifesto novo -> auto-update OTA.
 *
 * Um ciclo que falha aumenta o intervalo até o próximo por backoff exponencial
 * (limitado a 15 min).
 */
class SyncManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val telemetry: TelemetryManager,
    private val onManifestUpdated: () -> Unit,
    private val onCommand: (command: String, params: JSONObject) -> Unit,
    private val stateProvider: () -> String = { "idle" },
) {
    companion object {
        private const val TAG = "SyncManager"
        private const val MAX_BACKOFF_SEC = 900L
        private const val HEARTBEAT_INTERVAL_SEC = 60L   // 1/min
        private const val SLOW_INTERVAL_SEC = 600L       // modo lento: 10 min
        private const val FAST_CMD_SEC = 20L             // polling de comandos
        private const val SLOW_CMD_SEC = 300L            // polling de comandos no modo lento
        private const val BATCH_SIZE = 100
        private const val ROTATE_AFTER_LINES = 2_000     // rotaciona arquivo de log após N enviadas
    }

    private val deviceId = DeviceProvisioning.deviceId(context)
    private var job: Job? = null
    private var cmdJob: Job? = null

    // Estado exposto ao diagnóstico
    @Volatile var lastSyncTs: Long = 0L
        private set
    @Volatile var lastError: String? = null
        private set
    @Volatile var pendingEvents: Int = 0
        private set
    // Modo lento: reduz a frequência dos ciclos e do polling de comandos.
    // Eventos pendentes continuam sendo enviados a cada ciclo independente do modo.
    @Volatile private var slowMode: Boolean = false
    private var lastOtaAttemptMs: Long = 0L // cooldown anti-loop de download/instalação

    fun setSlowMode(enabled: Boolean) { slowMode = enabled }
    @Volatile private var cycleRunning = false // guarda de reentrância: evita ciclos sobrepostos

    fun syncNow() {
        // Dispara um ciclo de sync fora do agendamento
        if (cycleRunning) return
        // runCycle checks the flag again, since it can change before the launched coroutine runs.
        scope.launch { runCycle() }
    }

    private fun api(): ApiClientImpl? {
        val url = AppConfig.backendUrl(context) ?: return null
        return ApiClientImpl(url)
    }

    fun start() {
        // start and startCommandLoop do nothing while their job exists; stop clears both jobs so
        // they can be started again.
        if (job != null) return
        job = scope.launch {
            var backoff = 5L
            while (true) {
                val ok = runCycle()
                // Success resets the wait to 60 s, or 600 s in slow mode. Failure doubles it from
                // 5: 10, 20, 40 … s, capped at 900 s (15 min). Seconds are converted to ms below,
                // plus 0–3 s of jitter.
                backoff = if (ok) {
                    if (slowMode) SLOW_INTERVAL_SEC else HEARTBEAT_INTERVAL_SEC
                } else (backoff * 2).coerceAtMost(MAX_BACKOFF_SEC)
                delay(backoff * 1000 + Random.nextLong(0, 3000)) // jitter anti-burst
            }
        }
    }

    /**
     * Loop de comandos remotos, separado do loop de heartbeat.
     */
    fun startCommandLoop() {
        if (cmdJob != null) return
        cmdJob = scope.launch {
            while (true) {
                val intervalSec = if (slowMode) SLOW_CMD_SEC else FAST_CMD_SEC
                // The delay comes before the first poll, so commands are first fetched 20 s (or
                // 300 s) after start. continue below jumps back to this delay.
                delay(intervalSec * 1000 + Random.nextLong(0, 1500))
                try {
                    val api = api() ?: continue
                    val token = AppConfig.deviceToken(context) ?: continue
                    processCommands(api, token)
                } catch (e: Exception) {
                    // loop nunca morre
                    lastError = e.message
                    Log.w(TAG, "comandos falharam: ${e.message}")
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        cmdJob?.cancel()
        job = null; cmdJob = null
    }

    /** Um ciclo de sync. Retorna true se o ciclo completou com sucesso. */
    private suspend fun runCycle(): Boolean {
        // Returning true means a skipped overlapping call counts as success, so the scheduled loop
        // keeps the normal interval instead of backing off.
        if (cycleRunning) return true // ciclo anterior ainda em curso: não sobrepõe
        cycleRunning = true
        // finally clears the flag even on exception or cancellation; otherwise every later cycle
        // would be skipped.
        try { return runCycleInner() } finally { cycleRunning = false }
    }

    private suspend fun runCycleInner(): Boolean {
        // No backend URL counts as a failed cycle, so the backoff grows.
        val api = api() ?: run { lastError = "backend_url não configurado"; return false }
        return try {
            if (!ensureRegistered(api)) return false
            val token = AppConfig.deviceToken(context) ?: return false

            // 1) envia eventos pendentes (PoP e incidentes) em lotes
            pendingEvents = 0
            syncFile(api, token, "/events/playback",
                File(context.filesDir, "proof_of_play.jsonl"), "pp")
            syncFile(api, token, "/events/incidents",
                File(context.filesDir, "incidents.jsonl"), "in")

            // 2) heartbeat (+ telemetria)
            val hb = heartbeat(api, token) ?: return false

            // 3) comandos remotos
            processCommands(api, token)

            // 4) novo manifesto se backend avisar versão mais nova
            val remoteVer = hb.optInt("manifest_version", -1)
            if (remoteVer > localManifestVersion()) {
                fetchManifest(api, token)
            }

            // 5) auto-update OTA se o backend publicou versão mais nova que a instalada
            val latestApp = hb.optString("latest_app_version", "")
            if (otaShould(latestApp)) {
                // Stamped before the download so a failed install still waits out the 30-minute
                // cooldown.
                lastOtaAttemptMs = System.currentTimeMillis()
                Log.i(TAG, "OTA disponível: $latestApp (atual 0.1.51)")
                val err = UpdateManager(context).downloadAndInstall(api, false)
                if (err.isNotEmpty()) Log.w(TAG, "OTA auto falhou: $err")
            }

            lastSyncTs = System.currentTimeMillis() / 1000
            lastError = null
            true
        } catch (e: Exception) {
            lastError = e.message
            Log.w(TAG, "ciclo de sync falhou: ${e.message}")
            false
        }
    }

    private suspend fun ensureRegistered(api: ApiClientImpl): Boolean {
        if (AppConfig.isRegistered(context)) return true
        val secret = AppConfig.provisioningSecret(context)
        if (secret == null) {
            lastError = "sem provisioning_secret (configurar no diagnóstico)"
            return false
        }
        val payload = JSONObject()
            .put("provisioning_secret", secret)
            .put("device_group", AppConfig.deviceGroup(context))
            .put("requested_device_id", deviceId)
            .put("label", Build.MODEL)
        // Sent without a token. The id saved afterwards is the one in the response, not
        // requested_device_id.
        val resp = api.postJson("/devices/register", payload.toString(), null)
        if (!resp.ok) {
            lastError = "registro falhou: HTTP ${resp.code}"
            return false
        }
        val json = JSONObject(resp.body)
        AppConfig.saveRegistration(
            context, json.getString("device_id"), json.getString("device_token"),
        )
        Log.i(TAG, "dispositivo registrado: ${json.getString("device_id")}")
        return true
    }

    /**
     * Envia um arquivo JSONL para o backend em lotes, a partir de um offset de
     * linha persistido.
     */
    private suspend fun syncFile(api: ApiClientImpl, token: String, path: String, file: File, prefix: String) {
        // Offsets count non-blank lines only. rotateIfLarge filters the same way, so both index
        // the same list.
        val lines = file.takeIf { it.exists() }?.readLines()?.filter { it.isNotBlank() } ?: return
        val offset = getOffset(file.name)
        if (offset > lines.size) {
            // Offset além do arquivo (arquivo truncado): recomeça do início.
            Log.w(TAG, "offset de ${file.name} ($offset) alem do arquivo (${lines.size}); reiniciando")
            setOffset(file.name, 0)
        }
        // Example: 250 lines from offset 0 go out as batches 0–100, 100–200 and 200–250.
        var cursor = if (offset > lines.size) 0 else offset
        if (cursor >= lines.size) return
        while (cursor < lines.size) {
            val end = (cursor + BATCH_SIZE).coerceAtMost(lines.size)
            val batch = JSONArray()
            // linha corrompida (meio escrita numa queda de energia) fica de fora do lote
            for (l in lines.subList(cursor, end)) try { batch.put(JSONObject(l)) } catch (_: JSONException) { }
            // geração entra na chave: após rotação, números de linha se repetem em
            // conteúdo novo e não podem colidir com a chave antiga no backend.
            val key = "$prefix-$deviceId-${file.name}-g${getGeneration(file.name)}-$cursor-$end"
            val body = JSONObject()
                .put("device_id", deviceId)
                .put("idempotency_key", key)
                .put("events", batch)
            val resp = api.postJson(path, body.toString(), token)
            // The offset stays at the last accepted batch. The unsent remainder is added to
            // pendingEvents.
            if (!resp.ok) { pendingEvents += lines.size - cursor; return } // tenta de novo na próxima rodada
            cursor = end
            // Persisted after each batch, so a crash mid-file resends at most the current batch,
            // with the same key.
            setOffset(file.name, cursor)
        }
        pendingEvents += (lines.size - cursor)
        // Reached only when every read line was sent (cursor == lines.size).
        rotateIfLarge(file, cursor)
    }

    /**
     * Rotaciona o arquivo de eventos quando ficou grande: descarta as linhas já
     * enviadas e preserva o restante, sob o MESMO lock do logger. Reseta o offset
     * para 0 porque o arquivo encolheu — sem isso os eventos novos ficariam presos
     * atrás do offset.
     */
    private fun rotateIfLarge(file: File, sent: Int) {
        // Below 2 000 sent lines the file is left untouched.
        if (sent < ROTATE_AFTER_LINES) return
        try {
            synchronized(ProofOfPlayLogger.LOCK) {
                // Re-read under the logger's lock because lines may have been appended since
                // syncFile read the file. Only lines past index sent are kept. Example: 2 000 sent
                // and 2 030 now present keeps 30.
                val currentLines = file.readLines().filter { it.isNotBlank() }
                val unsent = if (currentLines.size > sent) currentLines.subList(sent, currentLines.size) else emptyList()
                file.writeText(if (unsent.isEmpty()) "" else unsent.joinToString("\n", postfix = "\n"))
                setOffset(file.name, 0)
                bumpGeneration(file.name) // geração muda a chave de idempotência
            }
            Log.i(TAG, "${file.name}: rotacionado apos $sent linhas enviadas")
        } catch (e: Exception) {
            Log.w(TAG, "rotacao de ${file.name} falhou: ${e.message}")
        }
    }

    private suspend fun heartbeat(api: ApiClientImpl, token: String): JSONObject? {
        val snap = telemetry.snapshot()
        DataUsageTracker.sample(context)
        val hb = JSONObject()
            .put("ts", System.currentTimeMillis() / 1000)
            .put("app_version", "0.1.51")
            .put("app_version_code", 53)
            .put("data_month", DataUsageTracker.mesReferencia(context))
            .put("data_chip_mb", DataUsageTracker.mesMovelMb(context))
            .put("data_app_mb", DataUsageTracker.mesAppMb(context))
            .put("state", stateProvider())
            .put("online", true)
            .put("playlist_version", localManifestVersion())
            .put("pending_events", pendingEvents)

        val resp = api.postJson("/devices/$deviceId/heartbeat", hb.toString(), token)
        if (!resp.ok) {
            lastError = "heartbeat HTTP ${resp.code}"
            return null
        }
        // envia o snapshot de telemetria; o resultado é ignorado
        val tel = JSONObject()
            .put("device_id", deviceId)
            .put("idempotency_key", "tl-$deviceId-${System.currentTimeMillis() / 1000}")
            .put("events", JSONArray().put(snap))
        api.postJson("/events/telemetry", tel.toString(), token)
        return JSONObject(resp.body)
    }

    /**
     * Gate do auto-update OTA: a versão remota TEM que ser estritamente maior
     * (anti-downgrade) e respeita um cooldown entre tentativas — se a instalação
     * falhar, não fica martelando download a cada ciclo.
     */
    private fun otaShould(latest: String): Boolean {
        // The literal text "null" is treated as no version.
        if (latest.isBlank() || latest == "null" || latest == "0.1.51") return false
        if (!verNewer(latest, "0.1.51")) return false  // nunca rebaixa/iguala
        // lastOtaAttemptMs starts at 0, so the first eligible check passes the cooldown.
        val cooldownMs = 30 * 60 * 1000L  // 30 min entre tentativas
        return System.currentTimeMillis() - lastOtaAttemptMs >= cooldownMs
    }

    /** true se a é semanticamente maior que b ("2.1.45" > "2.1.8") */
    private fun verNewer(a: String, b: String): Boolean {
        // Missing or non-numeric parts count as 0. "2.1" equals "2.1.0", so it is not newer.
        val pa = a.split("."); val pb = b.split(".")
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrNull(i)?.toIntOrNull() ?: 0
            val y = pb.getOrNull(i)?.toIntOrNull() ?: 0
            if (x != y) return x > y
        }
        return false
    }

    private suspend fun processCommands(api: ApiClientImpl, token: String) {
        val resp = api.getJson("/devices/$deviceId/commands", token)
        if (!resp.ok) return
        // A body without "commands" means nothing to do.
        val cmds = JSONObject(resp.body).optJSONArray("commands") ?: return
        for (i in 0 until cmds.length()) {
            val cmd = cmds.getJSONObject(i)
            val type = cmd.getString("type")
            val cmdId = cmd.getString("command_id")
            Log.i(TAG, "comando remoto: $type ($cmdId)")
            var status = true
            var result = ""
            try {
                when (type) {
                    "reload_manifest" -> status = fetchManifest(api, token)
                    "force_sync" -> Unit // o ciclo já roda periodicamente
                    "update_app" -> {
                        lastOtaAttemptMs = System.currentTimeMillis()
                        val err = UpdateManager(context)
                            .downloadAndInstall(api)
                        // An empty error string means success.
                        status = err.isEmpty(); result = err
                    }
                    else -> onCommand(type, cmd.optJSONObject("params") ?: JSONObject())
                }
            } catch (e: Exception) {
                // A handler exception becomes a "failed" ack instead of stopping the remaining
                // commands.
                status = false; result = "exc: ${e.message}"
            }
            // confirma o comando no backend
            val ack = JSONObject()
                .put("command_id", cmdId)
                .put("status", if (status) "done" else "failed")
                .put("result", result)
            // Each command is acked once, after its handler runs.
            api.postJson("/devices/$deviceId/command-result", ack.toString(), token)
        }
    }

    /** Baixa o manifesto novo e todos os assets referenciados, validando hashes. */
    suspend fun fetchManifest(api: ApiClientImpl, token: String): Boolean {
        val resp = api.getJson("/devices/$deviceId/manifest", token)
        if (!resp.ok) { lastError = "manifesto HTTP ${resp.code}"; return false }
        val manifest = JSONObject(resp.body)
        val campaigns = manifest.optJSONArray("campaigns") ?: JSONArray()

        val cacheDir = File(context.filesDir, "media").apply { mkdirs() }
        // 1) baixa todos os assets com verificação de integridade
        for (i in 0 until campaigns.length()) {
            val c = campaigns.getJSONObject(i)
            val fileUrl = c.optString("file_url", "")
            // Blank URLs and "asset:" entries keep their file_url and are not downloaded.
            if (fileUrl.isBlank() || fileUrl.startsWith("asset:")) continue
            val hash = c.optString("file_hash", "").removePrefix("sha256:")
            // Nome do cache: com hash vira o próprio hash; sem hash usa o sufixo
            // da URL original.
            val name = if (hash.isNotBlank()) hash
                       else fileUrl.substringAfterLast('/')
            // Hash naming lets entries with identical content share one file and reuse it across
            // manifests.
            val local = File(cacheDir, name)
            // Rejects names that resolve outside media/, such as a URL ending in ".." or a hash
            // containing path separators.
            if (!isDirectChild(cacheDir, local)) {
                Log.w(TAG, "nome de asset inválido; manifesto anterior preservado: ${c.optString("creative_id")}")
                return false
            }
            // Without a hash, an existing file is reused by name alone, with no content check.
            if (local.exists() && (hash.isBlank() || sha256(local) == hash)) {
                c.put("file_url", "file://${local.absolutePath}")
                continue
            }

            // Downloads go to a .part file, so a partial or mismatched download never replaces the
            // cached asset.
            val tmp = File(cacheDir, local.name + ".part")
            tmp.delete()
            val ok = api.downloadFile(fileUrl, tmp, token)
            // sha256 returns lowercase hex, so the manifest hash must be lowercase after "sha256:"
            // is stripped.
            if (!ok || (hash.isNotBlank() && sha256(tmp) != hash)) {
                tmp.delete()
                Log.w(TAG, "asset falhou/corrompido; manifesto anterior preservado: ${c.optString("creative_id")}")
                // Returning before manifest.json is written keeps the previous manifest active.
                // Assets already downloaded stay in the cache.
                return false
            }
            if (local.exists() && !local.delete()) { tmp.delete(); return false }
            if (!tmp.renameTo(local)) { tmp.delete(); return false }
            c.put("file_url", "file://${local.absolutePath}")
        }

        // 2) todos os assets obrigatórios existem e têm o hash esperado: persiste o manifesto
        val manifestFile = File(context.filesDir, "manifest.json")
        // Temp write, fsync, then rename, so a power loss leaves either the old or the new
        // manifest and never a partial one.
        val tmpManifest = File(context.filesDir, "manifest.json.part")
        FileOutputStream(tmpManifest).use { output ->
            output.write(manifest.toString().toByteArray(Charsets.UTF_8))
            output.fd.sync()
        }
        try {
            Files.move(tmpManifest.toPath(), manifestFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            // This fallback replaces the file without the atomic guarantee.
            Files.move(tmpManifest.toPath(), manifestFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        // 3) limpa assets do cache que não estão mais no manifesto
        cleanCache(cacheDir, manifest)
        onManifestUpdated()
        Log.i(TAG, "manifesto v${manifest.optInt("version")} ativado (cache completo=true)")
        return true
    }

    private fun isDirectChild(dir: File, f: File): Boolean = try {
        f.canonicalFile.parentFile == dir.canonicalFile
    } catch (e: Exception) { false }

    private fun cleanCache(cacheDir: File, manifest: JSONObject) {
        val keep = mutableSetOf<String>()
        val campaigns = manifest.optJSONArray("campaigns") ?: return
        for (i in 0 until campaigns.length()) {
            val u = campaigns.getJSONObject(i).optString("file_url", "")
            // Names come from the rewritten file_url values, so both hash-named and URL-named
            // files are kept. Leftover .part files are deleted.
            keep += File(u.removePrefix("file://")).name
        }
        cacheDir.listFiles()?.forEach { if (it.name !in keep) it.delete() }
    }

    // A missing or unreadable manifest reads as version 0, so any positive remote version triggers
    // a fetch.
    private fun localManifestVersion(): Int = try {
        val f = File(context.filesDir, "manifest.json")
        if (f.exists()) JSONObject(f.readText()).optInt("version", 0) else 0
    } catch (e: Exception) { 0 }

    // --- offset de leitura persistido ---
    private fun offsetsFile() = File(context.filesDir, "sync_offsets.json")
    private fun getOffset(name: String): Int = try {
        val j = JSONObject(offsetsFile().takeIf { it.exists() }?.readText() ?: "{}")
        j.optInt(name, 0)
    } catch (e: Exception) { 0 }
    // geração do arquivo local: incrementa a cada rotação e entra na chave de
    // idempotência do backend
    private fun getGeneration(name: String): Int = try {
        JSONObject(offsetsFile().takeIf { it.exists() }?.readText() ?: "{}").optInt("$name#gen", 0)
    } catch (e: Exception) { 0 }
    private fun bumpGeneration(name: String) {
        try {
            val j = JSONObject(offsetsFile().takeIf { it.exists() }?.readText() ?: "{}")
            j.put("$name#gen", j.optInt("$name#gen", 0) + 1)
            offsetsFile().writeText(j.toString())
        } catch (e: Exception) { /* best-effort */ }
    }

    // Read-modify-write of the whole JSON, so other files' offsets and generations are preserved.
    private fun setOffset(name: String, value: Int) {
        try {
            val j = JSONObject(offsetsFile().takeIf { it.exists() }?.readText() ?: "{}")
            j.put(name, value)
            offsetsFile().writeText(j.toString())
        } catch (e: Exception) { Log.w(TAG, "falha ao salvar offset: ${e.message}") }
    }

    private fun sha256(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream.
                if (read <= 0) break
                d.update(buffer, 0, read)
            }
        }
        // Two lowercase hex digits per byte, 64 characters in all.
        return d.digest().joinToString("") { "%02x".format(it) }
    }
}
