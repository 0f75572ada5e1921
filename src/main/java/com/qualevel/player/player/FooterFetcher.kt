package com.qualevel.player.player

import android.content.Context

import com.qualevel.player.core.AppConfig

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Rodapé do player.
 *  - Puxa GET /rodape/:grupo; em falha mantém o último snapshot
 *    (cache em RAM do objeto).
 *  - As flags hora/noticias/clima do backend indicam quais blocos exibir.
 */
object FooterFetcher {

    /** Último snapshot conhecido (persiste entre refreshs; null = nunca veio). */
    @Volatile var last: FooterData? = null

    /**
     * On failure the Result carries the exception and last stays unchanged. With no backend URL
     * configured, it returns success without touching last.
     */
    suspend fun refresh(ctx: Context): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val base = AppConfig.backendUrl(ctx) ?: return@runCatching
            val grupo = AppConfig.deviceGroup(ctx)
            val conn = (URL("$base/rodape/$grupo").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
            }
            // An HTTP error status makes inputStream throw, so the catch in runCatching keeps the
            // old snapshot.
            val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            val root = JSONObject(body)
            val flags = root.optJSONObject("flags") ?: JSONObject()
            // noticias vêm como array de strings no rodape/:grupo
            val nArr = root.optJSONArray("noticias")
            val noticiasFlat = buildList {
                if (nArr != null) for (i in 0 until nArr.length()) add(nArr.getString(i))
            }
            val clima = root.optJSONObject("clima")
            // Missing fields become empty text or 0: {"temp":28} yields " 28°  ".
            val climaTxt = clima?.let {
                "${it.optString("icon")} ${it.optInt("temp")}°  ${it.optString("desc")}"
            }
            val patr = root.optString("patrocinio").takeIf { it.isNotBlank() }
            // last is replaced only after the whole body parses, so a partial snapshot is never
            // published.
            last = FooterData(
                noticias = noticiasFlat,
                climaTxt = climaTxt,
                patrocinio = patr,
                hora = flags.optBoolean("hora", true),
                mostraNoticias = flags.optBoolean("noticias", true),
                mostraClima = flags.optBoolean("clima", true),
            )
        }
    }
}
