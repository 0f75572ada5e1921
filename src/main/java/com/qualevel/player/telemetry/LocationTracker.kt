/*
 * Listens to the platform location service and keeps the latest latitude, longitude, speed and fix
 * time in volatile fields that other threads can read. start must be called first, and only with
 * fine location permission granted. It registers for updates on GPS or, failing that, the network
 * provider, and stop unregisters them. Each callback overwrites the fields, and isMoving combines
 * fix age with speed to decide motion.
 */
package com.qualevel.player.telemetry

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log

import androidx.core.content.ContextCompat

/**
 * GPS por satélite — fonte de movimento.
 * Atualiza lat/lon/velocidade; "em movimento" = fix recente com velocidade
 * acima de um limiar (padrão 10 km/h).
 */
class LocationTracker(private val context: Context) : LocationListener {

    @Volatile var lastLat: Double? = null; private set
    @Volatile var lastLon: Double? = null; private set
    @Volatile var lastSpeedKmh: Double? = null; private set
    @Volatile var lastFixMs: Long = 0; private set
    private var started = false

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    fun start() {
        // Once registered, repeated calls do nothing; without permission nothing is registered and
        // the fields stay null.
        if (started || !hasPermission()) return
        try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // If neither provider is enabled, the method returns with started still false, so a
            // later call can try again.
            val provider = when {
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                else -> return
            }
            // Updates are requested no more often than every 20 seconds or 25 metres of movement.
            lm.requestLocationUpdates(provider, 20_000L, 25f, this)
            // fix em cache: vale a hora em que foi obtido, não a de agora
            lm.getLastKnownLocation(provider)?.let { onLocationChanged(it); lastFixMs = it.time }
            // This is set only after registration succeeds, so an exception below leaves the
            // tracker unstarted.
            started = true
            Log.i(TAG, "GPS ativo ($provider)")
        } catch (e: SecurityException) {
            Log.w(TAG, "sem permissão de localização: ${e.message}")
        } catch (e: Exception) {
            Log.w(TAG, "GPS indisponível: ${e.message}")
        }
    }

    override fun onLocationChanged(loc: Location) {
        lastLat = loc.latitude
        lastLon = loc.longitude
        // Speed arrives in m/s and is converted to km/h, so 5 m/s becomes 18 km/h; a fix without
        // speed keeps the previous value.
        lastSpeedKmh = if (loc.hasSpeed()) loc.speed * 3.6 else lastSpeedKmh
        // This records the time the fix was received, not the fix's own timestamp.
        lastFixMs = System.currentTimeMillis()
    }

    fun stop() {
        if (!started) return
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        started = false
    }

    @Deprecated("compat") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    /** Em movimento? (fix recente + velocidade acima do limiar). */
    fun isMoving(thresholdKmh: Double = 10.0): Boolean {
        // A fix counts as fresh for under 60 seconds, and a lastFixMs of 0 (no fix yet) is never
        // fresh.
        val fixFresco = System.currentTimeMillis() - lastFixMs < 60_000
        // A missing speed counts as 0; for example, 12 km/h with a 30-second-old fix passes the
        // default 10 km/h threshold.
        return fixFresco && (lastSpeedKmh ?: 0.0) >= thresholdKmh
    }

    companion object { private const val TAG = "LocationTracker" }
}
