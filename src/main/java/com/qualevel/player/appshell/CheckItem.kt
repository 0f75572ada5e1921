/*
 * Holds one labelled check result, with pass flag, detail text and criticality.
 */
package com.qualevel.player.appshell

internal data class CheckItem(
    val label: String,
    val ok: Boolean,
    val detail: String,
    val critical: Boolean,
)
