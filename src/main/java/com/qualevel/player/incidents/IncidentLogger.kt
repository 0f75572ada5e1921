package com.qualevel.player.incidents

import android.content.Context
import com.qualevel.player.proofofplay.ProofOfPlayLogger
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Grava incidentes (energia, sleep, comandos...) em filesDir/incidents.jsonl, um JSON por linha. */
class IncidentLogger(context: Context) {
    private val file = File(context.filesDir, "incidents.jsonl")

    fun log(event: IncidentEvent) {
        // mesmo lock do SyncManager ao rotacionar o arquivo
        synchronized(ProofOfPlayLogger.LOCK) { file.appendText(Json.encodeToString(event) + "\n") }
    }

    fun count(): Int = synchronized(ProofOfPlayLogger.LOCK) {
        if (file.exists()) file.readLines().count { it.isNotBlank() } else 0
    }

    fun filePath(): String = file.absolutePath
}
