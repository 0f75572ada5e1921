package com.qualevel.player.core

import android.content.Context

/**
 * Configuração do app em SharedPreferences ("atlas_player_prefs", o mesmo arquivo do
 * DataUsageTracker). Nenhum backend, segredo ou token vem embutido: só o
 * provisionamento (AtlasDeviceAdminReceiver) e o registro gravam esses valores.
 */
object AppConfig {
    private const val PREFS = "atlas_player_prefs"
    private const val K_BACKEND = "backend_url"
    private const val K_SECRET = "provisioning_secret"
    private const val K_GROUP = "device_group"
    private const val K_DEVICE_ID = "device_id"
    private const val K_TOKEN = "device_token"
    private const val K_PROTOCOLO = "bound_protocolo"
    private const val K_NOME = "bound_nome"
    private const val K_PIN = "diagnostics_pin"
    private const val DEFAULT_GROUP = "alagoinhas-pilot"
    private const val DEFAULT_PIN = "2468"

    /**
     * Every key below shares this file with DataUsageTracker, so new key names must not clash with
     * its keys.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A null or blank pin keeps any previously saved PIN. apply() writes asynchronously, but reads
     * in the same process see the new values at once.
     */
    fun saveProvisioning(ctx: Context, backendUrl: String, secret: String, group: String, pin: String? = null) {
        val e = prefs(ctx).edit().putString(K_BACKEND, backendUrl).putString(K_SECRET, secret)
            .putString(K_GROUP, group)
        if (!pin.isNullOrBlank()) e.putString(K_PIN, pin)
        e.apply()
    }

    /** PIN da área técnica: o do provisionamento, senão o padrão. */
    fun diagnosticsPin(ctx: Context): String = prefs(ctx).getString(K_PIN, null) ?: DEFAULT_PIN

    fun backendUrl(ctx: Context): String? = prefs(ctx).getString(K_BACKEND, null)
    fun provisioningSecret(ctx: Context): String? = prefs(ctx).getString(K_SECRET, null)
    /**
     * With no provisioned group the default group is returned. Tests rely on this after
     * provisioning is rejected.
     */
    fun deviceGroup(ctx: Context): String = prefs(ctx).getString(K_GROUP, null) ?: DEFAULT_GROUP

    fun saveRegistration(ctx: Context, deviceId: String, token: String) {
        prefs(ctx).edit().putString(K_DEVICE_ID, deviceId).putString(K_TOKEN, token).apply()
    }

    /**
     * Registration is judged by the token alone. A stored device id without a token counts as
     * unregistered.
     */
    fun isRegistered(ctx: Context): Boolean = deviceToken(ctx) != null
    fun deviceToken(ctx: Context): String? = prefs(ctx).getString(K_TOKEN, null)
    internal fun registeredDeviceId(ctx: Context): String? = prefs(ctx).getString(K_DEVICE_ID, null)

    /** Vínculo do tablet com o condutor (etapa 2 do onboarding). */
    fun saveBound(ctx: Context, protocolo: String, nome: String) {
        prefs(ctx).edit().putString(K_PROTOCOLO, protocolo).putString(K_NOME, nome).apply()
    }

    /**
     * Only the protocolo decides the binding. The nome is never checked.
     */
    fun isBound(ctx: Context): Boolean = prefs(ctx).getString(K_PROTOCOLO, null) != null
}
