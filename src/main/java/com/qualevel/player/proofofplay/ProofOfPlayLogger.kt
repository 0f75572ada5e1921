package com.qualevel.player.proofofplay

import android.content.Context
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Grava o proof-of-play em filesDir/proof_of_play.jsonl, um PlaybackEvent por linha. */
class ProofOfPlayLogger(context: Context) {
    private val file = File(context.filesDir, "proof_of_play.jsonl")

    fun log(event: PlaybackEvent) {
        synchronized(LOCK) { file.appendText(Json.encodeToString(event) + "\n") }
    }

    private fun lines(): List<String> = synchronized(LOCK) {
        if (file.exists()) file.readLines().filter { it.isNotBlank() } else emptyList()
    }

    fun count(): Int = lines().size

    /** O evento mais recente, ou null. */
    fun last(): PlaybackEvent? = lines().lastOrNull()?.let { runCatching { Json.decodeFromString<PlaybackEvent>(it) }.getOrNull() }

    fun filePath(): String = file.absolutePath

    companion object {
        /** Lock dos arquivos de eventos: loggers gravam e o SyncManager rotaciona sob ele. */
        val LOCK = Any()
    }
}
