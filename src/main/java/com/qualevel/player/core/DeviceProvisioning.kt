package com.qualevel.player.core

import android.content.Context
import java.util.UUID

/** Identidade do tablet junto ao backend. */
object DeviceProvisioning {
    private const val PREFS = "atlas_player_prefs"
    private const val K_LOCAL_ID = "local_device_id"

    /**
     * O device_id salvo no registro, quando houver; antes disso, um id criado uma vez
     * neste tablet e mantido (vai como requested_device_id no registro).
     */
    @Synchronized
    fun deviceId(ctx: Context): String {
        AppConfig.registeredDeviceId(ctx)?.let { return it }
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return p.getString(K_LOCAL_ID, null) ?: ("atlas-" + UUID.randomUUID().toString().take(8)).also {
            p.edit().putString(K_LOCAL_ID, it).apply()
        }
    }
}
