package com.qualevel.player.sync

/** Formata um byte como dois dígitos hexadecimais. */
internal object SyncHexByteFormatter : (Byte) -> CharSequence {
    /**
     * Negative bytes print unsigned, so -1 gives "ff" and 10 gives "0a".
     */
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
