package com.qualevel.player.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File

/**
 * Resolve fontes offline-first.
 *
 *   - "asset:///nome": bundled no app.
 *   - "file:///caminho": mídias já baixadas para o armazenamento local.
 *   - URLs remotas: ignoradas — o chamador deve pular a peça.
 *
 * Esta classe não baixa nada e não toca a rede.
 */
object CacheManager {
    private const val TAG = "CacheManager"
    private const val ASSET_PREFIX = "asset:///"
    private const val FILE_PREFIX = "file://"

    fun isAsset(url: String?) = url?.startsWith(ASSET_PREFIX) == true
    fun assetName(url: String?): String? = if (isAsset(url)) url!!.removePrefix(ASSET_PREFIX) else null
    private fun isLocalFile(url: String?) = url?.startsWith(FILE_PREFIX) == true
    private fun localFile(url: String?): File? {
        if (!isLocalFile(url)) return null
        val f = File(url!!.removePrefix(FILE_PREFIX))
        // A missing path or a directory gives null.
        return f.takeIf { it.exists() && it.isFile }
    }

    /** URL/caminho pronto para o player, ou null quando o vídeo NÃO está
     * disponível localmente (remoto não baixado, caminho quebrado) —
     * o chamador deve ignorar a peça, não tentar rede. */
    fun videoSource(context: Context, url: String?): String? = when {
        url == null -> null
        // Assets are returned unchanged; unlike local files, they are not checked for existence.
        isAsset(url) -> url
        isLocalFile(url) -> localFile(url)?.let { "$FILE_PREFIX${it.absolutePath}" }
        // Blank strings land here and give null without the remote-URL warning.
        url.isNullOrBlank() -> null
        else -> { Log.w(TAG, "Vídeo remoto sem cache ignorado (offline-first): $url"); null }
    }

    /** Decodifica o bitmap pelo mesmo resolver da URL (asset / arquivo local)
     * — null quando a mídia ainda não foi baixada (offline). */
    fun loadBitmap(context: Context, url: String?): Bitmap? {
        return try {
            val asset = assetName(url)
            when {
                asset != null -> context.assets.open(asset).use { BitmapFactory.decodeStream(it) }
                localFile(url) != null -> BitmapFactory.decodeFile(localFile(url)!!.absolutePath)
                url.isNullOrBlank() -> null
                else -> { Log.w(TAG, "Imagem remota sem cache ignorada (offline-first): $url"); null }
            }
        } catch (e: Exception) {
            // Any failure, such as a missing asset, is logged and gives null, as if the media were
            // absent.
            Log.e(TAG, "Falha ao carregar bitmap de $url: ${e.message}"); null
        }
    }
}
