package com.qualevel.player.net

import android.content.Context
import android.content.SharedPreferences
import android.net.TrafficStats
import android.os.Process

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Consumo de dados mensal, amostrado por TrafficStats com persistência
 * mensal e acumulação por delta: TrafficStats zera no reboot — o consumo
 * sai da variação entre leituras consecutivas, nunca da leitura bruta.
 *
 * - Canal MÓVEL: TrafficStats.getMobileRx/TxBytes() — bytes que passaram
 *   pelo chip.
 * - Canal TOTAL do app: TrafficStats.getUidRx/TxBytes(uid) — tudo do uid,
 *   em qualquer interface.
 *
 * Leituras indisponíveis (-1) não são acumuladas.
 */
object DataUsageTracker {

    private const val PREFS = "atlas_player_prefs"
    private const val K_MES = "du_mes"
    private const val K_ACC_MOBILE = "du_acc_mobile"
    private const val K_ACC_APP = "du_acc_app"
    private const val K_LAST_MOBILE = "du_last_mobile"
    private const val K_LAST_APP = "du_last_app"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The month key uses a fixed zone, so rollover does not follow device timezone changes.
     */
    private fun mesAtual(): String =
        SimpleDateFormat("yyyy-MM", Locale("pt", "BR")).apply {
            timeZone = TimeZone.getTimeZone("America/Bahia")
        }.format(Date())

    /** Total do canal móvel desde o boot (rx+tx); -1 se indisponível. */
    private fun lerMovel(): Long {
        val rx = TrafficStats.getMobileRxBytes()
        val tx = TrafficStats.getMobileTxBytes()
        if (rx < 0 || tx < 0) return -1L
        return rx + tx
    }

    /** Total do uid do app desde o boot (tudo que ele emitiu/recebeu); -1 se indisponível. */
    private fun lerApp(): Long {
        val uid = Process.myUid()
        val rx = TrafficStats.getUidRxBytes(uid)
        val tx = TrafficStats.getUidTxBytes(uid)
        if (rx < 0 || tx < 0) return -1L
        return rx + tx
    }

    /**
     * Acumula o delta desde a última amostra no mês corrente.
     */
    @Synchronized
    fun sample(ctx: Context) {
        val p = prefs(ctx)
        val mes = mesAtual()
        // A missing key counts as a new month, so the first sample also initializes it.
        if (p.getString(K_MES, null) != mes) {
            // Virada de mês: zera os acumulados; a última leitura segue como base do delta.
            p.edit()
                .putString(K_MES, mes)
                .putLong(K_ACC_MOBILE, 0).putLong(K_ACC_APP, 0)
                .apply()
        }
        // apply() updates the in-memory values at once, so the reads below already see the zeroed
        // totals.
        val movel = lerMovel()
        val app = lerApp()
        val e = p.edit()
        // An unavailable reading leaves both total and baseline untouched. The next valid reading
        // is then diffed against the older baseline.
        if (movel >= 0) {
            val last = p.getLong(K_LAST_MOBILE, -1)
            // Queda de contador = reboot do aparelho: a nova leitura já é
            // tudo que veio depois dele (baseline zero natural).
            val delta = if (last < 0 || movel < last) movel.coerceAtLeast(0) else movel - last
            e.putLong(K_ACC_MOBILE, p.getLong(K_ACC_MOBILE, 0) + delta)
                .putLong(K_LAST_MOBILE, movel)
        }
        if (app >= 0) {
            val last = p.getLong(K_LAST_APP, -1)
            val delta = if (last < 0 || app < last) app.coerceAtLeast(0) else app - last
            e.putLong(K_ACC_APP, p.getLong(K_ACC_APP, 0) + delta)
                .putLong(K_LAST_APP, app)
        }
        // One apply writes both channels together.
        e.apply()
    }

    /**
     * Integer division truncates: 5,767,168 bytes (5.5 MB) reports 5.
     */
    fun mesMovelMb(ctx: Context): Int = (prefs(ctx).getLong(K_ACC_MOBILE, 0) / (1024 * 1024)).toInt()
    fun mesAppMb(ctx: Context): Int = (prefs(ctx).getLong(K_ACC_APP, 0) / (1024 * 1024)).toInt()

    /** Mês de referência dos acumulados ("yyyy-MM"). */
    fun mesReferencia(ctx: Context): String = prefs(ctx).getString(K_MES, mesAtual()) ?: mesAtual()

    /** Resumo em uma linha. */
    fun resumo(ctx: Context): String =
        "${mesReferencia(ctx)} chip=${mesMovelMb(ctx)}MB app=${mesAppMb(ctx)}MB"
}
