/*
 * Robolectric tests for device-level behaviour driven by broadcasts, system counters and sensors
 * rather than by the UI: QR provisioning and device-owner policies, mobile data accounting, the
 * footer fetch, and GPS telemetry. Each test sets up the shadowed system service it needs and
 * triggers the app code. It then advances the main looper with idle, so that queued work and
 * delayed timers run before it asserts on AppConfig, the incident log or returned snapshots.
 */
package com.qualevel.player

import android.Manifest
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.PersistableBundle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.qualevel.player.appshell.PlaybackController
import com.qualevel.player.core.AppConfig
import com.qualevel.player.net.DataUsageTracker
import com.qualevel.player.player.FooterFetcher
import com.qualevel.player.telemetry.LocationTracker
import com.qualevel.player.telemetry.TelemetryManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrafficStats

@RunWith(AndroidJUnit4::class)
class DeviceTest {
    /**
     * Sends ACTION_PROFILE_PROVISIONING_COMPLETE to the admin receiver with each pair as a string
     * extra in the admin extras bundle, then idles so the receiver has run before the caller
     * asserts.
     */
    private fun provisioningComplete(vararg extras: Pair<String, String>) {
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE).setComponent(admin)
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                PersistableBundle().apply { extras.forEach { putString(it.first, it.second) } }))
        idle()
    }

    @Test fun qrProvisioningSavesExtrasAndAppliesOwnerPolicies() {
        // Ownership comes first: the next test shows that the lock-task and permission policies
        // are applied only when the app owns the device.
        deviceOwner()
        provisioningComplete("backend_url" to "https://api.vitrine.test", "provisioning_secret" to "s3", "device_group" to "feira",
            "diagnostics_pin" to "1357")
        // A diagnostics_pin extra replaces the built-in PIN.
        assertEquals("1357", AppConfig.diagnosticsPin(app))
        assertEquals("https://api.vitrine.test", AppConfig.backendUrl(app))
        assertEquals("s3", AppConfig.provisioningSecret(app))
        assertEquals("feira", AppConfig.deviceGroup(app))
        // Lock task is permitted for the app's own package alone, and fine location is granted by
        // policy without a prompt.
        assertArrayEquals(arrayOf(app.packageName), dpm().getLockTaskPackages(admin))
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            dpm().getPermissionGrantState(admin, app.packageName, Manifest.permission.ACCESS_FINE_LOCATION))
    }

    @Test fun provisioningWithoutSecretSavesNothingAndWithoutOwnerAppliesNoPolicy() {
        // With no provisioning_secret, none of the extras are stored: backendUrl stays null and
        // the group falls back to its default.
        provisioningComplete("backend_url" to "https://api.vitrine.test")
        assertNull(AppConfig.backendUrl(app))
        assertEquals("alagoinhas-pilot", AppConfig.deviceGroup(app))
        // Even a later admin-enabled event grants no lock-task permission while the app is not
        // device owner.
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
        idle()
        assertFalse(dpm().isLockTaskPermitted(app.packageName))
    }

    @Test fun dataUsageCountsByDeltasSurvivesCounterResetAndTurnsOverByMonth() {
        ShadowTrafficStats.setMobileTxBytes(0)
        // 10 shl 20 is 10 MiB. The sample taken when the controller starts counts from zero and
        // adds 10 MB; the six-hour sample then adds the 3 MB delta, which gives 13.
        ShadowTrafficStats.setMobileRxBytes(10 shl 20)
        PlaybackController(app) // amostra ao iniciar e a cada 6 h, como incidente
        ShadowTrafficStats.setMobileRxBytes(13 shl 20)
        // Advancing the looper six hours fires the periodic sample, so there are two data_usage
        // incidents: one at start and one here.
        idle(6 * 3_600_000L)
        assertEquals(13, DataUsageTracker.mesMovelMb(app))
        val usage = jsonLines("incidents.jsonl").filter { it.getString("type") == "data_usage" }
        assertEquals(2, usage.size)
        assertTrue(usage.last().toString(), usage.last().getString("app_state").contains("chip=13MB"))
        // The counter falling from 13 MB to 2 MB is taken as a reset, so the whole 2 MB is added
        // (13 + 2 = 15) instead of a negative delta.
        ShadowTrafficStats.setMobileRxBytes(2 shl 20) // reboot zerou o contador
        DataUsageTracker.sample(app)
        assertEquals(15, DataUsageTracker.mesMovelMb(app))
        // Writing an older month into du_mes makes the next sample see a month change.
        app.getSharedPreferences("atlas_player_prefs", 0).edit().putString("du_mes", "2026-01").commit()
        ShadowTrafficStats.setMobileRxBytes(3 shl 20) // o mês novo conta só o que veio depois da última amostra
        DataUsageTracker.sample(app)
        // The new month starts from zero and adds only the 3 − 2 = 1 MB since the last sample, and
        // the reference month moves off the forced value.
        assertEquals(1, DataUsageTracker.mesMovelMb(app))
        assertFalse(DataUsageTracker.mesReferencia(app) == "2026-01")
    }

    @Test fun footerFetchReadsFlagsAndKeepsLastSnapshotWhenFetchFails() {
        val b = Backend().provision()
        // The flags object turns off only clima. hora and noticias are missing from it and still
        // come out true, so an absent flag counts as on.
        b.on("GET /rodape/grupo-teste", """{"flags":{"clima":false},"noticias":["a","b"],"clima":{"icon":"☀","temp":30,"desc":"sol"}}""")
        runBlocking { FooterFetcher.refresh(app) }
        val first = FooterFetcher.last!!
        assertEquals(listOf("a", "b"), first.noticias)
        assertTrue(first.hora && first.mostraNoticias && !first.mostraClima)
        // climaTxt is the icon, the temperature with a degree sign, two spaces, then the
        // description.
        assertEquals("☀ 30°  sol", first.climaTxt)
        assertNull(first.patrocinio)
        // A 500 reply makes refresh return a failed Result, and last keeps the very same object
        // from the earlier success.
        b.on("GET /rodape/grupo-teste", "erro", 500)
        assertTrue(runBlocking { FooterFetcher.refresh(app) }.isFailure)
        assertSame(first, FooterFetcher.last)
    }

    @Test fun telemetryReportsGpsFixAndMoving() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = LocationTracker(app).apply { start() }
        // Before any location arrives, isMoving is false.
        assertFalse(gps.isMoving())
        // speed is in m/s, so 5 × 3.6 = 18 km/h, which the snapshot reports as speed_kmh.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -12.13; longitude = -38.42; speed = 5f; time = System.currentTimeMillis()
        })
        idle()
        assertTrue(gps.isMoving())
        val snap = TelemetryManager(app, gps).snapshot()
        assertEquals(-12.13, snap.getDouble("lat"), 1e-9)
        assertEquals(-38.42, snap.getDouble("lon"), 1e-9)
        assertEquals(18.0, snap.getDouble("speed_kmh"), 1e-6)
    }
}
