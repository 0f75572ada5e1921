/*
 * Supplies the fixed status text "PLAYING" whenever it is invoked.
 */
package com.qualevel.player.sync

internal object SyncPlayingLabel : () -> String {
    override fun invoke(): String = "PLAYING"
}
