package com.qualevel.player.playlist

import android.util.Log
import java.time.Instant

/**
 * Escudo de segurança da playlist. Decide o que é reproduzível — itens
 * inválidos são DESCARTADOS individualmente, nunca derrubando o manifesto
 * inteiro.
 *
 * Regras:
 *  - Manifesto inteiro é considerado inativo se estiver FORA da janela
 *    temporal (valid_from / valid_until) ou se uma dessas datas for malformada.
 *  - Campanha sem file_url, com type desconhecido, com creative_id vazio ou
 *    com status diferente de "active" é ignorada (o resto roda).
 *  - Campanha com data de início/fim malformada é IGNORADA por segurança.
 *  - duration_seconds ≤ 0 assume DEFAULT_DURATION_SECONDS; demais valores
 *    ficam no mínimo MIN_DURATION_SECONDS.
 */
object ManifestValidator {

    private const val TAG = "ManifestValidator"

    private val KNOWN_TYPES = setOf("video", "image", "filler", "affiliate", "event")

    /** Duração mínima exibida para qualquer criativo (anti-flash). */
    const val MIN_DURATION_SECONDS = 3

    /** Quando duration_seconds não é informado (≤ 0), usa 8s. */
    const val DEFAULT_DURATION_SECONDS = 8

    /**
     * true se o manifesto inteiro está dentro da janela temporal autorizada.
     */
    fun manifestActive(manifest: PlaylistManifest, now: Instant = Instant.now()): Boolean {
        val from = parseOrNull(manifest.valid_from)
        // An absent valid_from means no lower bound. One that is present but unparseable
        // deactivates the whole manifest.
        if (from == null && manifest.valid_from != null) return false
        val until = parseOrNull(manifest.valid_until)
        if (until == null && manifest.valid_until != null) return false
        // Bounds are inclusive: now equal to valid_from or valid_until still counts as active.
        if (from != null && now.isBefore(from)) return false
        if (until != null && now.isAfter(until)) return false
        return true
    }

    /** Marcador interno: data ausente na campanha (sem limite nesse lado). */
    private val Unset = Any()

    /** Filtra e sanitiza as campanhas. */
    fun validCampaigns(
        manifest: PlaylistManifest,
        now: Instant = Instant.now()
    ): List<Campaign> = manifest.campaigns.mapNotNull { sanitize(it, now) }

    private fun sanitize(c: Campaign, now: Instant): Campaign? {
        // Checks run in this order, so a campaign failing several is logged only for the first. An
        // inactive status is dropped without a log.
        if (c.creative_id.isBlank()) {
            Log.w(TAG, "Campanha sem creative_id ignorada (campaign_id=${c.campaign_id})")
            return null
        }
        if (!"active".equals(c.status, ignoreCase = true)) return null
        // Type is matched case-insensitively, but the returned copy keeps the original casing.
        if (c.type.lowercase() !in KNOWN_TYPES) {
            Log.w(TAG, "Type desconhecido '${c.type}' ignorado (creative=${c.creative_id})")
            return null
        }
        if (c.file_url.isNullOrBlank()) {
            Log.w(TAG, "Campanha sem file_url ignorada (creative=${c.creative_id})")
            return null
        }
        // Janela da campanha: data malformada → EXCLUI a campanha.
        val from = parseWithGuard(c.start_at) ?: return null
        val until = parseWithGuard(c.end_at) ?: return null
        if (from != Unset && now.isBefore(from as Instant)) return null
        if (until != Unset && now.isAfter(until as Instant)) return null

        // Duração ≤ 0 assume o padrão de 8 s; senão, no mínimo MIN_DURATION_SECONDS.
        val safeDuration = if (c.duration_seconds <= 0) {
            DEFAULT_DURATION_SECONDS
        } else {
            c.duration_seconds.coerceAtLeast(MIN_DURATION_SECONDS)
        }
        return c.copy(duration_seconds = safeDuration)
    }

    /** Parse estrito p/ janela de campanha: ausência → Unset; inválida → null (excluir). */
    private fun parseWithGuard(value: String?): Any? {
        if (value == null) return Unset
        return try {
            Instant.parse(value)
        } catch (e: Exception) {
            Log.w(TAG, "Data inválida '$value' — campanha ignorada por segurança")
            null
        }
    }

    /** Parse tolerante para a janela do manifesto (null em valor malformado). */
    private fun parseOrNull(value: String?): Instant? =
        value?.let { runCatching { Instant.parse(it) }.getOrNull() }
}
