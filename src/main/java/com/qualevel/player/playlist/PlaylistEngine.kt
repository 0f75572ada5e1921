package com.qualevel.player.playlist

/**
 * Compõe a sequência de exibição a partir das campanhas ativas do manifest:
 *
 *  (a) evitar repetência — evita o mesmo creative_id em itens vizinhos.
 *  (b) EVENTOS — campanhas de evento são intercaladas ao longo da hora,
 *      DISTRIBUÍDAS no tempo (nunca rajada), sempre exibidas com duração
 *      DURACAO_EVENTO_S (12 s).
 *
 * A frequência é POR CAMPANHA, ancorada na hora-relógio (via [agora]).
 *
 * Campanhas com event_per_hour diferente de 4, 8 ou 12 rodam na frequência
 * padrão (FREQ_PADRAO/hora). Em campanha normal (sem evento), o legado ordena
 * por priority e faz round-robin repetition-aware.
 */
class PlaylistEngine(campaigns: List<Campaign>, private val agora: () -> Long = System::currentTimeMillis) {

    companion object {
        /** Duração exibida de qualquer evento. */
        const val DURACAO_EVENTO_S = 12

        /** Frequência padrão (eventos/hora) quando a campanha não informa event_per_hour válido. */
        const val FREQ_PADRAO = 4

        /** Intervalo mínimo entre eventos da mesma campanha. */
        const val GAP_MINIMO_S = 300L

        private const val HORA_MS = 3_600_000L
    }

    private val ativas: List<Campaign> = campaigns
        .filter { it.status.equals("active", ignoreCase = true) }
        .sortedBy { it.priority }

    private val eventos = ativas.filter { it.isEvento }
    private val normais = ativas.filter { !it.isEvento }

    // legado: round-robin repetition-aware para campanha normal (sem evento)
    private var index = -1
    private var lastCreativeId: String? = null

    // estado de distribuição por campanha de evento: exibidas na hora corrente
    private class EstadoEvento {
        var exibidasNaHora = 0
        var ultimaExibicaoMs = 0L // 0 = nunca exibida
        var horaRef = -1L
    }

    /**
     * Keyed by campaign_id, so campaigns sharing an id share one quota.
     */
    private val estado = HashMap<String, EstadoEvento>()

    fun hasContent(): Boolean = ativas.isNotEmpty()

    fun size(): Int = ativas.size

    /** Frequência da campanha (eventos/hora). */
    private fun freqDe(c: Campaign): Int =
        if (c.event_per_hour == 4 || c.event_per_hour == 8 || c.event_per_hour == 12) {
            c.event_per_hour
        } else {
            FREQ_PADRAO
        }

    /**
     * Segundos até a campanha poder ser exibida de novo. ≤0 = pode agora.
     * Distribui as exibições RESTANTES da hora no tempo que sobra da hora,
     * respeitando gap mínimo; campanha nunca exibida fica devida de imediato.
     */
    private fun faltaPara(c: Campaign, nowMs: Long): Long {
        val e = estado.getOrPut(c.campaign_id) { EstadoEvento() }
        // Hours are epoch-millisecond buckets, so the quota resets on UTC hour boundaries.
        val hora = nowMs / HORA_MS
        if (e.horaRef != hora) { e.horaRef = hora; e.exibidasNaHora = 0 }
        val freq = freqDe(c)
        val restantes = freq - e.exibidasNaHora
        // Long.MAX_VALUE keeps this campaign out of the due filter in next() until the hour
        // changes.
        if (restantes <= 0) return Long.MAX_VALUE // já cumpriu a cota da hora
        val segHora = HORA_MS / 1000
        val finsHora = (e.horaRef + 1L) * HORA_MS
        val segASeguir = (finsHora - nowMs) / 1000
        // Example: freq 4, 2 shown, 1200 s left in the hour: spacing 600, anchor min(900, 600) =
        // 600; last shown 700 s ago gives -100, so it is due.
        val espacamento = (segASeguir / restantes).coerceAtLeast(GAP_MINIMO_S)
        val ancora = minOf(segHora / freq, espacamento)
        // A never-shown campaign uses Long.MAX_VALUE / 2, so the result is strongly negative
        // without overflowing.
        val referencia = if (e.ultimaExibicaoMs == 0L) Long.MAX_VALUE / 2 else (nowMs - e.ultimaExibicaoMs) / 1000
        return ancora - referencia
    }

    private fun marcarExibido(c: Campaign, nowMs: Long) {
        val e = estado.getOrPut(c.campaign_id) { EstadoEvento() }
        val hora = nowMs / HORA_MS
        if (e.horaRef != hora) { e.horaRef = hora; e.exibidasNaHora = 0 }
        e.exibidasNaHora++
        e.ultimaExibicaoMs = nowMs
    }

    /** Retorna a próxima campanha (já com a duração efetiva de exibição). */
    fun next(): Campaign {
        if (ativas.isEmpty()) throw IllegalStateException("Playlist sem campanhas ativas")
        val agoraMs = agora()

        // evento tem prioridade quando devido (distribuído, sem rajada)
        val devido = eventos
            .map { it to faltaPara(it, agoraMs) }
            .filter { it.second <= 0 }
            .minByOrNull { it.second }
            ?.first
        if (devido != null) {
            marcarExibido(devido, agoraMs)
            // Recording the event lets the round-robin avoid repeating it right after.
            lastCreativeId = devido.creative_id
            return devido.copy(duration_seconds = DURACAO_EVENTO_S)
        }

        // senão, campanha normal em round-robin repetition-aware; tenta no
        // máximo uma volta completa para não colar vizinhos. Lista vazia
        // (só eventos na playlist) cai no round-robin de todas as ativas.
        val pool = if (normais.isNotEmpty()) normais else ativas
        var tentativas = 0
        // Advances at least once and at most one full turn. If every item repeats lastCreativeId,
        // the repeat is returned anyway.
        do {
            index = (index + 1) % pool.size
            tentativas++
        } while (pool.size > 1 &&
            pool[index].creative_id == lastCreativeId &&
            tentativas < pool.size
        )
        lastCreativeId = pool[index].creative_id
        return pool[index]
    }
}
