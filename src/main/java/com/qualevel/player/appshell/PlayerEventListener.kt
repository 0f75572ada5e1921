package com.qualevel.player.appshell

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/** Erro do ExoPlayer encerra a exibição atual como falha (proof-of-play status=failed). */
class PlayerEventListener(private val controller: PlaybackController) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        controller.reportMediaError(error.message ?: error.errorCodeName)
    }
}
