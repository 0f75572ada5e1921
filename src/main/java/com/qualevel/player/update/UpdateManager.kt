package com.qualevel.player.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log

import com.qualevel.player.appshell.MainActivity
import com.qualevel.player.remote.ApiClientImpl

import java.io.File
import java.security.MessageDigest

import org.json.JSONObject

/**
 * OTA pull:
 *  1. consulta /apk/version e baixa o APK de /apk/latest;
 *  2. se a versão anunciar um sha256, o checksum tem de bater;
 *  3. instala via PackageInstaller.
 */
class UpdateManager(private val context: Context) {

    /**
     * @param forcado true = baixa na hora, em qualquer rede. false = verificação
     *  automática: se o APK novo ainda não estiver no cache e a rede for
     *  TARIFADA (chip), o download é adiado.
     */
    suspend fun downloadAndInstall(api: ApiClientImpl, forcado: Boolean = true): String {
        // Returns "" once the install session is committed, otherwise a short reason. Exceptions
        // never escape.
        return try {
            // 1) o que está disponível?
            val meta = api.getJson("/apk/version", null)
            if (!meta.ok) return "meta HTTP ${meta.code}"
            val json = JSONObject(meta.body)
            val versao = json.optString("version", "?")
            // An empty sha256 turns off both cache reuse and checksum verification.
            val sha = json.optString("sha256", "")

            // The fixed name means each download replaces the previous one, which is what lets the
            // cache check find it.
            val apk = File(context.cacheDir, "ota-update.apk")
            // 2) ja temos esta versao no cache? Reverifica o sha e reaproveita,
            //    sem baixar de novo.
            val jaTemos = apk.exists() && sha.isNotBlank() && sha256(apk) == sha
            if (jaTemos) {
                Log.i(TAG, "OTA: APK $versao ja estava no cache, sem baixar de novo")
            } else {
                // 3) versao nova; na verificacao automatica, adia se a rede for tarifada
                if (!forcado && isRedeTarifada()) {
                    Log.i(TAG, "OTA adiado: $versao disponivel, mas a rede e tarifada (chip)")
                    return "adiado: rede tarifada"
                }
                val ok = api.downloadFile("/apk/latest", apk)
                // A partial file is never reused, because either reuse is off or its hash will not
                // match.
                if (!ok) return "download incompleto"
                if (sha.isNotBlank()) {
                    val real = sha256(apk)
                    if (real != sha) {
                        // The mismatching file is removed so it does not stay in the cache.
                        apk.delete()
                        return "checksum invalido"
                    }
                }
            }
            Log.i(TAG, "OTA: instalando v$versao (${apk.length()} bytes)")
            install(apk)
            ""
        } catch (e: Exception) {
            Log.e(TAG, "OTA falhou: ${e.message}")
            "erro: ${e.message}"
        }
    }

    /** True se a conexão atual for tarifada (chip), onde não se baixa à toa. */
    private fun isRedeTarifada(): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            // Wi-Fi/Ethernet sao NOT_METERED; via celular ela some.
            caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        } catch (e: Exception) {
            true  // sem certeza, fica do lado seguro (nao baixa sozinho)
        }
    }

    /**
     * Descarta as sessoes de instalacao que o PROPRIO app abriu e nunca fechou
     * (sessoes orfas), antes de abrir uma nova.
     */
    private fun abandonStaleSessions(installer: PackageInstaller) {
        // If the session list cannot be read, nothing is abandoned.
        val minhas = runCatching { installer.mySessions }.getOrNull() ?: return
        var abortadas = 0
        for (info in minhas) {
            // A failure is skipped so the remaining sessions are still tried; only successes are
            // counted.
            if (runCatching { installer.abandonSession(info.sessionId) }.isSuccess) abortadas++
        }
        if (abortadas > 0) Log.w(TAG, "OTA: $abortadas sessao(oes) orfa(s) descartada(s) antes de instalar")
    }

    private fun install(apk: File) {
        // Trégua de saída: a instalação encerra o app para trocar o pacote;
        // a saída fica liberada por 3 minutos.
        try {
            val treguaAte = System.currentTimeMillis() + 3 * 60_000L
            // This only extends the window and never shortens a later deadline already set.
            if (MainActivity.exitAllowedUntilMs < treguaAte) {
                MainActivity.exitAllowedUntilMs = treguaAte
            }
        } catch (e: Exception) { Log.w(TAG, "tregua: ${e.message}") }

        val packageInstaller = context.packageManager.packageInstaller
        // It runs before createSession, so the new session is never among those abandoned.
        abandonStaleSessions(packageInstaller)

        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // This restricts the session to this app's own package.
        params.setAppPackageName(context.packageName)
        // setRequireUserAction exists only from API 31 (S).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Pede instalação sem ação do usuário, quando o sistema permitir.
            params.setRequireUserAction(
                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
            )
        }
        val sessionId = packageInstaller.createSession(params)
        try {
            packageInstaller.openSession(sessionId).use { session ->
                session.openWrite("app.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // fsync runs before the stream closes so the bytes reach disk before commit.
                    session.fsync(out)
                }
                val intent = Intent(context, UpdateResultReceiver::class.java)
                // Using sessionId as requestCode gives one PendingIntent per session. FLAG_MUTABLE
                // lets the installer add its status extras.
                val pending = PendingIntent.getBroadcast(
                    context, sessionId, intent,
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                session.commit(pending.intentSender)
            }
        } catch (e: Exception) {
            // Em caso de falha, descarta a sessao para nao deixar uma orfa.
            runCatching { packageInstaller.abandonSession(sessionId) }
            // The rethrow reaches downloadAndInstall, which returns it as "erro: …".
            throw e
        }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(65536)
            var n: Int
            // The loop ends at end of stream, when read returns -1.
            while (ins.read(buf).also { n = it } > 0) md.update(buf, 0, n)
        }
        // The digest is lowercase hex, so the announced sha256 must also be lowercase to match.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    companion object { private const val TAG = "UpdateManager" }
}
