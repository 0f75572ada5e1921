/*
 * Tests PlaybackController against a saved manifest: image playback with its QR and proof-of-play
 * records, player errors recorded as failures, and sleeping on prolonged power loss with waking
 * when power returns or the tablet is moved. The @Before method writes a 4×4 PNG and a
 * manifest.json that points at it, with a 5 s duration, a qr_url, and an unknown extra key that
 * the parser must ignore. Each controller here is built after that file exists, so it starts on
 * the c1 image.
 */
package com.qualevel.player

import android.Manifest
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.media3.common.PlaybackException
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.qualevel.player.appshell.Frame
import com.qualevel.player.appshell.PlaybackController
import com.qualevel.player.appshell.PlayerEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PlaybackTest {
    @Before fun manifest() {
        val png = file("a.png").apply { outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        file("manifest.json").writeText("""{"playlist_id":"p","version":7,"extra":true,"campaigns":[{"campaign_id":"c1",
            "creative_id":"k1","type":"image","file_url":"file://$png","duration_seconds":5,"qr_url":"https://vl.example/c1"}]}""")
    }

    @Test fun savedManifestPlaysImageWithQrAndWritesCompletedProofOfPlay() {
        val c = PlaybackController(app)
        // The first frame is available right after construction, and it carries a QR because the
        // campaign has a qr_url.
        val frame = c.frame.value as Frame.Image
        assertEquals("c1", frame.campaign.campaign_id)
        assertNotNull(frame.qr)
        // Advancing by the 5 s duration completes the showing. This writes a completed event
        // carrying manifest version 7 and the controller's device id.
        idle(5_000)
        val e = jsonLines("proof_of_play.jsonl").first()
        assertEquals("completed", e.getString("status"))
        assertEquals("k1", e.getString("creative_id"))
        assertEquals(5, e.getInt("duration_expected"))
        assertEquals(7, e.getInt("playlist_version"))
        assertEquals(c.deviceId(), e.getString("device_id"))
        idle(2_000)
        c.restartPlaylist() // a exibição interrompida também fica registrada
        idle()
        // The completed entry plus the interrupted one make two lines.
        assertEquals(2, jsonLines("proof_of_play.jsonl").size)
    }

    @Test fun playerErrorEndsShowingAsFailed() {
        val c = PlaybackController(app)
        val shown = mutableListOf<Frame>()
        // The Unconfined collector records every emitted frame, so a Neutral frame is seen even if
        // a later frame replaces it.
        CoroutineScope(Dispatchers.Unconfined).launch { c.frame.collect { shown += it } }
        PlayerEventListener(c).onPlayerError(PlaybackException("decoder quebrado", null, PlaybackException.ERROR_CODE_DECODING_FAILED))
        // The error shows a Neutral frame with reason falha de video that still carries a QR, and
        // fail_reason is the exception message.
        assertTrue(shown.any { it is Frame.Neutral && it.reason == "falha de video" && it.qr != null })
        val e = jsonLines("proof_of_play.jsonl").first()
        assertEquals("failed", e.getString("status"))
        assertEquals("decoder quebrado", e.getString("fail_reason"))
    }

    @Test fun unpluggedPastSleepAfterSleepsAndPowerBackWakes() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        power(true)
        val c = PlaybackController(app)
        power(false)
        // The sleep threshold lies between 119 s and 121 s of being unplugged.
        idle(119_000)
        assertTrue(!c.sleeping.value)
        idle(2_000)
        assertTrue(c.sleeping.value)
        assertEquals("hibernando", (c.frame.value as Frame.Neutral).reason)
        // Power coming back wakes the controller at once, and playback resumes on an image.
        power(true)
        idle()
        assertTrue(!c.sleeping.value)
        assertTrue(c.frame.value is Frame.Image)
        val types = jsonLines("incidents.jsonl").map { it.getString("type") }
        assertTrue(types.toString(), types.containsAll(listOf("sleep_enter", "sleep_wake")))
        // dormindo, o tablet é levado para longe de onde parou
        fun at(lat: Double) = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = -38.42; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        // The tablet sleeps again at one latitude. A new position 0.01° away within 41 s wakes it
        // with the TABLET ATLAS RASTREADO screen.
        at(-12.13); power(false); idle(121_000)
        assertTrue(c.sleeping.value)
        at(-12.14); idle(41_000)
        assertEquals("TABLET ATLAS RASTREADO", (c.frame.value as Frame.Neutral).reason)
        assertTrue(!c.sleeping.value)
    }
}
