package com.qualevel.player.playlist

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.serialization.json.Json

/** Lê o manifesto salvo pelo SyncManager (filesDir/manifest.json). */
object ManifestParser {
    private val json = Json { ignoreUnknownKeys = true }

    /** O manifesto salvo, ou null se ausente ou ilegível. */
    fun loadBest(context: Context): PlaylistManifest? = try {
        val f = File(context.filesDir, "manifest.json")
        if (f.exists()) json.decodeFromString<PlaylistManifest>(f.readText()) else null
    } catch (e: Exception) {
        Log.w("ManifestParser", "manifest.json ilegível: ${e.message}")
        null
    }
}
