/*
 * Robolectric tests that run sync cycles, remote commands and over-the-air updates against a local
 * HTTPS Backend, then check what the backend received and what the app left in its files
 * directory. Each test sets routes with on(), runs the code under test, and polls with waitFor,
 * because replies arrive on server threads while the app's work runs on the main looper. Every
 * cycle() builds a fresh SyncManager, so the tests seed and inspect files such as manifest.json
 * and sync_offsets.json to see what carries over between cycles.
 */
package com.qualevel.player

import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.qualevel.player.appshell.Frame
import com.qualevel.player.appshell.MainActivity
import com.qualevel.player.appshell.PlaybackController
import com.qualevel.player.remote.ApiClientImpl
import com.qualevel.player.sync.SyncManager
import com.qualevel.player.telemetry.TelemetryManager
import com.qualevel.player.update.UpdateManager
import com.qualevel.player.update.UpdateResultReceiver
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SyncTest {
    private val media = byteArrayOf(1, 2, 3, 4, 5)
    /**
     * Lowercase hex SHA-256, two characters per byte; the manifest's file_hash and the OTA version
     * route compare against this form.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Backend with heartbeat, events, an empty command list and a v4 manifest of one image. */
    private fun backend(hash: String = sha(media), latestApp: String = "0.1.51") = Backend().provision().apply {
        // The heartbeat reply advertises manifest version 4 and the latest app version, which is
        // what the manifest download and the automatic OTA check depend on.
        on("POST /devices/$deviceId/heartbeat", """{"manifest_version":4,"latest_app_version":"$latestApp"}""")
        // The asset hash goes out with a "sha256:" prefix; tests pass a different hash to make the
        // media check fail.
        on("GET /devices/$deviceId/manifest", """{"playlist_id":"p","version":4,"campaigns":[{"campaign_id":"c","creative_id":"k",
            "type":"image","file_url":"$url/m/a.png","file_hash":"sha256:$hash"}]}""")
        on("GET /m/a.png", media)
        // These routes answer with the default "{}" body and status 200.
        listOf("playback", "incidents", "telemetry").forEach { on("POST /events/$it") }
        on("GET /devices/$deviceId/commands", """{"commands":[]}""")
        on("POST /devices/$deviceId/command-result")
    }

    /**
     * Counts calls to the callback passed as SyncManager's fourth argument; the tests expect one
     * call per accepted new manifest.
     */
    private var updated = 0
    /**
     * The scope uses Dispatchers.Main, so the sync work only advances while waitFor idles the
     * Robolectric main looper.
     */
    private fun sync() = SyncManager(app, CoroutineScope(Dispatchers.Main), TelemetryManager(app), { updated++ }, { _, _ -> })
    private fun cycle() = sync().run {
        syncNow()
        // A cycle counts as finished once it records either a success timestamp or an error, so
        // failing cycles also return here instead of timing out.
        waitFor("cycle") { lastSyncTs > 0 || lastError != null }
    }

    @Test fun syncCycleRegistersUploadsEventsBeatsAndDownloadsNewerManifest() {
        file("proof_of_play.jsonl").writeText("{\"n\":1}\n{\"n\"\n{\"n\":2}\n") // a do meio ficou pela metade
        file("incidents.jsonl").writeText("{\"n\":3}\n")
        val b = backend()
        cycle()
        // "segredo" is the provisioning secret that Backend.provision saved.
        assertEquals("segredo", b.bodies("POST /devices/register").single().getString("provisioning_secret"))
        val pp = b.bodies("POST /events/playback").single()
        assertEquals("pp-$deviceId-proof_of_play.jsonl-g0-0-3", pp.getString("idempotency_key"))
        assertEquals(2, pp.getJSONArray("events").length())
        assertEquals("in-$deviceId-incidents.jsonl-g0-0-1", b.bodies("POST /events/incidents").single().getString("idempotency_key"))
        val hb = b.bodies("POST /devices/$deviceId/heartbeat").single()
        // Playlist version 0 because no manifest.json exists before this first cycle.
        assertEquals(0, hb.getInt("playlist_version"))
        assertTrue(hb.has("data_chip_mb") && hb.has("data_month"))
        assertTrue(b.bodies("POST /events/telemetry").single().getJSONArray("events").getJSONObject(0).has("battery"))
        // "tok-1" is the device token from the register reply, so the media download is
        // authenticated with the token the cycle just obtained.
        assertEquals("Bearer tok-1", b.sent("GET /m/a.png").single().headers["Authorization"])
        val saved = JSONObject(file("manifest.json").readText())
        assertEquals(4, saved.getInt("version"))
        val local = File(saved.getJSONArray("campaigns").getJSONObject(0).getString("file_url").removePrefix("file://"))
        assertArrayEquals(media, local.readBytes())
        assertEquals(1, updated)
        cycle() // nada novo: não reenvia nem baixa de novo
        assertEquals(1, b.sent("POST /events/playback").size)
        // Still one manifest fetch, because the heartbeat again advertises version 4, which is
        // already saved.
        assertEquals(1, b.sent("GET /devices/$deviceId/manifest").size)
    }

    @Test fun wrongHashOrPathEscapingAssetKeepsPreviousManifest() {
        file("manifest.json").writeText("""{"playlist_id":"old","version":1}""")
        for (hash in listOf("0".repeat(64), "../../shared_prefs/x")) {
            // Each pass builds a new Backend on a new port and provisions against it.
            backend(hash); cycle()
            // The old manifest (version 1) must stay in place after either rejection.
            assertEquals(1, JSONObject(file("manifest.json").readText()).getInt("version"))
        }
        assertEquals(0, updated)
        assertFalse(File(app.filesDir, "shared_prefs/x").exists())
    }

    @Test fun offsetPastTheEndRestartsAndRotationBumpsGenerationInKey() {
        file("sync_offsets.json").writeText("""{"proof_of_play.jsonl":9}""")
        file("proof_of_play.jsonl").writeText("{\"n\":1}\n{\"n\":2}\n")
        val b = backend()
        cycle()
        assertEquals("pp-$deviceId-proof_of_play.jsonl-g0-0-2", b.bodies("POST /events/playback").single().getString("idempotency_key"))
        file("proof_of_play.jsonl").appendText((3..2000).joinToString("") { "{\"n\":$it}\n" })
        cycle()
        assertEquals(21, b.sent("POST /events/playback").size)
        assertTrue(b.bodies("POST /events/playback")[1].getString("idempotency_key").endsWith("-g0-2-102"))
        assertEquals("", file("proof_of_play.jsonl").readText()) // rotacionado: só as não enviadas ficam
        file("proof_of_play.jsonl").appendText("{\"n\":2001}\n")
        cycle()
        // After rotation the generation goes from g0 to g1 and counting restarts at 0, so the new
        // line gets the key range 0-1.
        assertEquals("pp-$deviceId-proof_of_play.jsonl-g1-0-1", b.bodies("POST /events/playback").last().getString("idempotency_key"))
    }

    @Test fun remoteCommandsActAndAreAcknowledged() {
        MainActivity.exitAllowedUntilMs = 0
        // Device owner plus an allowed lock-task package is the state that lock_device,
        // wipe_device and the kiosk commands act on.
        deviceOwner(); dpm().setLockTaskPackages(admin, arrayOf(app.packageName))
        val b = backend()
        // Replaces the commands route with one entry per type, using command ids of the form
        // "id-<type>".
        fun commands(vararg types: String) = b.on("GET /devices/$deviceId/commands",
            JSONObject().put("commands", JSONArray(types.map { JSONObject().put("command_id", "id-$it").put("type", it) })).toString())
        commands("identify", "silence_alarm", "unlock_kiosk", "lock_device", "wipe_device")
        // Constructing the controller alone is enough for the queued commands to be fetched and
        // acknowledged.
        val c = PlaybackController(app)
        waitFor("acks") { b.sent("POST /devices/$deviceId/command-result").size >= 5 }
        assertEquals("ID: $deviceId", (c.frame.value as Frame.Neutral).reason)
        // unlock_kiosk opens an exit window of more than 1,700,000 ms (about 28 minutes) from now.
        assertTrue(MainActivity.exitAllowedUntilMs > System.currentTimeMillis() + 1_700_000)
        assertFalse(dpm().isLockTaskPermitted(app.packageName))
        assertEquals(1L, shadowOf(dpm()).wipeCalledTimes)
        commands("relock_kiosk", "reload_manifest", "restart_player")
        b.on("GET /devices/$deviceId/manifest", "", 500)
        // The second batch of commands arrives only after the looper clock has moved on by 22
        // seconds.
        idle(22_000)
        waitFor("acks") { b.sent("POST /devices/$deviceId/command-result").size >= 8 }
        assertEquals(0L, MainActivity.exitAllowedUntilMs)
        assertTrue(dpm().isLockTaskPermitted(app.packageName))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val acks = b.bodies("POST /devices/$deviceId/command-result").associate { it.getString("command_id") to it.getString("status") }
        assertEquals("failed", acks["id-reload_manifest"])
        // Eight commands in total: seven succeed and reload_manifest fails.
        assertEquals(7, acks.values.count { it == "done" })
        val types = jsonLines("incidents.jsonl").map { it.getString("type") }
        assertTrue(types.toString(), types.containsAll(listOf("remote_unlock_kiosk", "remote_lock", "remote_wipe", "remote_relock_kiosk")))
    }

    /**
     * Without deviceOwner(), lock and wipe are still acknowledged, but they neither call wipe nor
     * log remote_ incidents.
     */
    @Test fun lockAndWipeReachDevicePolicyManagerOnlyAsDeviceOwner() {
        val b = backend()
        b.on("GET /devices/$deviceId/commands", """{"commands":[{"command_id":"1","type":"lock_device"},{"command_id":"2","type":"wipe_device"}]}""")
        PlaybackController(app)
        waitFor("acks") { b.sent("POST /devices/$deviceId/command-result").size >= 2 }
        assertEquals(0L, shadowOf(dpm()).wipeCalledTimes)
        assertTrue(jsonLines("incidents.jsonl").none { it.getString("type").startsWith("remote_") })
    }

    @Test fun otaChecksChecksumInstallsThroughPackageInstallerAndRelaunches() {
        val apk = "novo apk".toByteArray()
        // The advertised checksum belongs to the media bytes, not the APK, so the first install
        // attempt must be rejected.
        val b = Backend().apply { on("GET /apk/version", """{"version":"0.1.60","sha256":"${sha(media)}"}"""); on("GET /apk/latest", apk) }
        val ota = UpdateManager(app)
        assertEquals("checksum invalido", runBlocking { ota.downloadAndInstall(ApiClientImpl(b.url)) })
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
        b.on("GET /apk/version", """{"version":"0.1.60","sha256":"${sha(apk)}"}""")
        assertEquals("", runBlocking { ota.downloadAndInstall(ApiClientImpl(b.url)) })
        val session = app.packageManager.packageInstaller.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)
        // Starting an install opens an exit window of more than 170,000 ms so the app can leave
        // kiosk mode while the installer runs.
        assertTrue(MainActivity.exitAllowedUntilMs > System.currentTimeMillis() + 170_000)
        // On STATUS_SUCCESS the receiver closes the exit window and starts MainActivity again.
        UpdateResultReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals(0L, MainActivity.exitAllowedUntilMs)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // On STATUS_PENDING_USER_ACTION the receiver starts the confirmation intent carried in
        // EXTRA_INTENT.
        UpdateResultReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")))
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
    }

    @Test fun automaticOtaOnlyForNewerVersionAndWaitsOnMeteredNetwork() {
        val b = backend(latestApp = "0.1.51")
        b.on("GET /apk/version", """{"version":"0.1.52","sha256":"${sha(media)}"}""")
        cycle()
        assertTrue(b.sent("GET /apk/version").isEmpty()) // igual: não atualiza
        val newer = backend(latestApp = "0.1.52")
        newer.on("GET /apk/version", """{"version":"0.1.52","sha256":"${sha(media)}"}""")
        cycle()
        // The version check may run after the cycle has ended, so the test polls for it.
        waitFor("ota") { newer.sent("GET /apk/version").isNotEmpty() }
        assertTrue(newer.sent("GET /apk/latest").isEmpty()) // rede tarifada: adiado
    }
}
