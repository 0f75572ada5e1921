package com.qualevel.player.player

/** Snapshot do rodapé — vem do backend (GET /rodape/:grupo). */
data class FooterData(
    val noticias: List<String>,
    val climaTxt: String?,
    val patrocinio: String?,
    val hora: Boolean,
    val mostraNoticias: Boolean,
    val mostraClima: Boolean,
)
