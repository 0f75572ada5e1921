/*
 * Endless playback loop: takes each next piece from the playlist engine and has the controller
 * render it before asking again.
 */
package com.qualevel.player.appshell

import com.qualevel.player.playlist.PlaylistEngine
import kotlinx.coroutines.CoroutineScope

/** Loop principal: seleciona peça da playlist e renderiza, repetidamente. */
internal class PlaybackControllerStartClosure(
    private val engine: PlaylistEngine,
    private val controller: PlaybackController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The loop has no exit; it ends only when a call inside it throws.
        while (true) {
            controller.renderAndWait(engine.next())
        }
    }
}
