/*
 * Unit tests for the pure rules and the networking client: manifest time windows, per-campaign
 * validation, event spacing in PlaylistEngine, the local-only media cache, ApiClientImpl's HTTPS,
 * token and retry rules, and PowerGuard's disconnect, alert and silence logic. Time rules are
 * checked against a set instant, and PlaylistEngine gets an injected clock so that one simulated
 * hour runs instantly. The PowerGuard tests build a guard on the main dispatcher whose motion
 * check reads a field of the test, so changing that field mid-test changes what the guard sees on
 * its next check.
 */
package com.qualevel.player

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.qualevel.player.cache.CacheManager
import com.qualevel.player.incidents.IncidentLogger
import com.qualevel.player.playlist.Campaign
import com.qualevel.player.playlist.ManifestValidator
import com.qualevel.player.playlist.PlaylistEngine
import com.qualevel.player.playlist.PlaylistManifest
import com.qualevel.player.power.PowerConfig
import com.qualevel.player.power.PowerGuard
import com.qualevel.player.remote.ApiClientImpl
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.SocketEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(AndroidJUnit4::class)
class RulesTest {
    /**
     * Reference instant for every window and start_at comparison below.
     */
    private val now = Instant.parse("2026-06-01T12:00:00Z")

    @Test fun manifestOutsideItsWindowOrWithMalformedDateIsInactive() {
        fun active(from: String?, until: String?) = ManifestValidator.manifestActive(PlaylistManifest("p", 1, from, until), now)
        assertTrue(active(null, null))
        assertTrue(active("2026-01-01T00:00:00Z", "2026-12-31T00:00:00Z"))
        assertFalse(active("2026-07-01T00:00:00Z", null))
        assertFalse(active(null, "2026-05-31T00:00:00Z"))
        // An unparseable date makes the manifest inactive instead of throwing.
        assertFalse(active("1 de junho", null))
    }

    @Test fun invalidCampaignsAreDroppedOneByOneAndDurationsMadeSafe() {
        fun c(id: String, type: String = "image", url: String? = "file:///x.png", d: Int = 10, start: String? = null, status: String = "active") =
            Campaign(id, id, type, url, duration_seconds = d, start_at = start, status = status)
        // Invalid campaigns are dropped one at a time without rejecting the manifest: the gif
        // type, the null url, a bad or future start_at, paused status and an empty id all go,
        // while the event type stays.
        val valid = ManifestValidator.validCampaigns(PlaylistManifest("p", 1, campaigns = listOf(
            c("ok"), c("zero", d = 0), c("curta", d = 1), c("gif", type = "gif"), c("sem-url", url = null),
            c("data-ruim", start = "ontem"), c("futura", start = "2026-07-01T00:00:00Z"), c("pausada", status = "paused"), c(""), c("evento", type = "event"))), now)
        assertEquals(listOf("ok", "zero", "curta", "evento"), valid.map { it.creative_id })
        // Duration 0 becomes DEFAULT_DURATION_SECONDS and 1 comes out as MIN_DURATION_SECONDS;
        // valid durations stay at 10.
        assertEquals(listOf(10, ManifestValidator.DEFAULT_DURATION_SECONDS, ManifestValidator.MIN_DURATION_SECONDS, 10), valid.map { it.duration_seconds })
    }

    @Test fun eventsAreSpreadOverTheHourWithinQuotaAndNeighboursNeverRepeat() {
        // Starts exactly on an hour boundary, so offsets within the hour read directly in seconds.
        var t = 1_000 * 3_600_000L
        val engine = PlaylistEngine(listOf(Campaign("a", "a", "image"), Campaign("b", "b", "image", priority = 6),
            Campaign("ev", "ev", "image", event_mode = true, event_per_hour = 4)), agora = { t })
        val shown = mutableListOf<Pair<Long, Campaign>>()
        // Calls next every 10 s for exactly one hour, which makes 360 picks.
        while (t < 1_001 * 3_600_000L) { shown += t to engine.next(); t += 10_000 }
        val events = shown.filter { it.second.campaign_id == "ev" }
        // A quota of 4 per hour places the event at 0, 900, 1800 and 2700 s, every 15 min. Each
        // event showing uses DURACAO_EVENTO_S instead of the campaign's own duration.
        assertEquals(listOf(0L, 900L, 1800L, 2700L), events.map { (it.first - 1_000 * 3_600_000L) / 1000 })
        assertTrue(events.all { it.second.duration_seconds == PlaylistEngine.DURACAO_EVENTO_S })
        // Even with b at priority 6, no two consecutive picks share a creative.
        assertTrue(shown.zipWithNext().none { (x, y) -> x.second.creative_id == y.second.creative_id })
    }

    @Test fun cacheNeverFetchesRemoteMedia() {
        // Remote URLs return null, so nothing is downloaded at play time; a missing local file
        // also returns null. Existing file URLs and asset URLs pass through unchanged.
        assertNull(CacheManager.loadBitmap(app, "https://cdn.vitrine.test/a.png"))
        assertNull(CacheManager.videoSource(app, "https://cdn.vitrine.test/a.mp4"))
        assertNull(CacheManager.videoSource(app, "file:///nao/existe.mp4"))
        val local = file("v.mp4").apply { writeText("x") }
        assertEquals("file://$local", CacheManager.videoSource(app, "file://$local"))
        assertEquals("asset:///intro.mp4", CacheManager.videoSource(app, "asset:///intro.mp4"))
    }

    @Test fun apiClientUsesHttpsOnlyAndSendsTokenOnlyToItsHost() {
        // A non-HTTPS base URL is rejected at construction.
        assertThrows(IllegalArgumentException::class.java) { ApiClientImpl("http://api.vitrine.test") }
        val b = Backend().apply { on("GET /m", "midia") }
        val api = ApiClientImpl(b.url)
        runBlocking {
            // An absolute plain-http URL is refused without any request being sent, since only two
            // requests reach the server.
            assertFalse(api.downloadFile("http://localhost/m", file("x"), "tok"))
            assertTrue(api.downloadFile("/m", file("x"), "tok"))
            assertTrue(api.downloadFile(b.url.replace("localhost", "127.0.0.1") + "/m", file("y"), "tok"))
        }
        // The token goes with the relative path only. The same server reached by IP instead of
        // host name still downloads, but without an Authorization header.
        assertEquals(listOf("Bearer tok", null), b.requests.map { it.headers["Authorization"] })
        assertEquals("midia", file("y").readText())
    }

    @Test fun downloadIsTriedThreeTimesThenGivesUp() {
        val b = Backend().apply { on("GET /m", "falhou", 503) }
        assertFalse(runBlocking { ApiClientImpl(b.url).downloadFile("/m", file("x")) })
        // A 503 is retried until three requests in total have been made, and then false is
        // returned.
        assertEquals(3, b.requests.size)
        // conexão cai no meio do corpo: o arquivo anterior fica como estava
        b.routes["GET /m"] = MockResponse.Builder().chunkedBody("midia nova", 4).onResponseBody(SocketEffect.CloseSocket()).build()
        file("x").writeText("midia antiga")
        // When the connection is cut mid-body the download fails and the earlier content of the
        // target file survives.
        assertFalse(runBlocking { ApiClientImpl(b.url).downloadFile("/m", file("x")) })
        assertEquals("midia antiga", file("x").readText())
    }

    /**
     * Each guard reads this field through a lambda, so tests can change motion after start.
     */
    private var moving = false
    private fun guard(moving: Boolean): PowerGuard {
        this.moving = moving
        // The app state is a constant string and the scope is the main dispatcher, so idle drives
        // the guard's timers.
        return PowerGuard(app, PowerConfig.DEFAULT, "tab", IncidentLogger(app),
            CoroutineScope(Dispatchers.Main), { "PLAYING_IMAGE" }, { this.moving }).apply { start() }
    }
    private fun incidents() = jsonLines("incidents.jsonl").map { it.getString("type") }

    @Test fun parkedDisconnectIsLoggedOnceWithoutAlertThenMarkedLong() {
        power(true)
        val g = guard(moving = false)
        power(false); power(false) // intents repetidos não contam duas vezes
        idle(5_000)
        // While parked there is no alert after 5 s, and the single incident records alert_active
        // false.
        assertFalse(g.status.value.alerting)
        assertEquals(listOf("power_disconnected"), incidents())
        assertFalse(jsonLines("incidents.jsonl").single().getBoolean("alert_active"))
        // Another 60 s still unplugged adds power_disconnect_long.
        idle(60_000)
        assertEquals(listOf("power_disconnected", "power_disconnect_long"), incidents())
        moving = true // o carro anda ainda sem energia: o alerta começa
        // Once moving, the alert starts within 5 s.
        idle(5_000)
        assertTrue(g.status.value.alerting)
        assertEquals("power_alert_started", incidents().last())
    }

    @Test fun reconnectWithinGraceRaisesNoAlert() {
        power(true)
        val g = guard(moving = true)
        // Unplugged for only 3 s while moving, with power back before the alert: only the
        // reconnect is logged, not the disconnect.
        power(false); idle(3_000); power(true); idle(5_000)
        assertFalse(g.status.value.alerting)
        assertEquals(listOf("power_reconnected"), incidents())
    }

    @Test fun activeAlertBeepsAgainAfterMaintenanceAndAdminSilencesIt() {
        power(true)
        val g = guard(moving = true)
        power(false); idle(5_000)
        assertTrue(g.status.value.alerting)
        g.setMaintenanceMode(true); g.setMaintenanceMode(false) // a manutenção acabou: o bipe volta
        val tones = ShadowToneGenerator.getPlayedTones().size
        idle(3_000)
        // More tones after 3 s show that the beeping resumed.
        assertTrue(ShadowToneGenerator.getPlayedTones().size > tones)
        // silenceByAdmin ends alerting, sets silenced, and logs power_alert_silenced with
        // manual_silenced true.
        g.silenceByAdmin()
        assertTrue(!g.status.value.alerting && g.status.value.silenced)
        val last = jsonLines("incidents.jsonl").last()
        assertEquals("power_alert_silenced", last.getString("type"))
        assertTrue(last.getBoolean("manual_silenced"))
    }
}
