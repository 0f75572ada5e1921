/*
 * Builds a JSON snapshot of device state: battery level and charging, internet reachability, free
 * internal storage and seconds since creation. It also adds the optional tracker's last
 * coordinates and speed when they exist. isOnline is reused both by the snapshot and by
 * connectionLabel.
 */
package com.qualevel.player.telemetry

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Environment
import android.os.StatFs

import org.json.JSONObject

/**
 * Telemetria do aparelho: bateria, rede, armazenamento e, se houver, GPS.
 */
class TelemetryManager(
    private val context: Context,
    private val location: LocationTracker? = null,
) {

    /**
     * Creation time in epoch seconds, used as the base for app_uptime.
     */
    private val startedAt = System.currentTimeMillis() / 1000

    /**
     * A missing service, active network or capability set each yields false.
     */
    fun isOnline(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun connectionLabel(): String = if (isOnline()) "online" else "offline"

    fun snapshot(): JSONObject {
        // Passing a null receiver only reads the sticky battery broadcast, without leaving a
        // listener registered.
        val bat = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = bat?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = bat?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val plugged = bat?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0

        val stat = StatFs(Environment.getDataDirectory().path)
        // Free bytes are divided by 1 MiB with integer math, so 500000 blocks of 4096 bytes give
        // 1953.
        val storageMb = stat.availableBlocksLong * stat.blockSizeLong / (1024 * 1024)

        return JSONObject().apply {
            put("ts", System.currentTimeMillis() / 1000)
            put("online", isOnline())
            put("app_uptime", System.currentTimeMillis() / 1000 - startedAt)
            // Converts the level to a percentage, so level 45 on scale 50 gives 90; without a
            // battery intent the value is -1.
            put("battery", if (scale > 0) level * 100 / scale else level)
            put("charging", plugged != 0)
            put("storage_free_mb", storageMb)
            put("app_version", "0.1.51")
            // GPS junto da telemetria, quando houver fix.
            location?.lastLat?.let { put("lat", it) }
            location?.lastLon?.let { put("lon", it) }
            location?.lastSpeedKmh?.let { put("speed_kmh", it) }
        }
    }

}
