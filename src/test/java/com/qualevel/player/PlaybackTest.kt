package com.qualevel.player

import android.graphics.Bitmap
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

@RunWith(AndroidJUnit4::class)
class PlaybackTest {
    @Before fun manifest() {
        val png = file("a.png").apply { outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        file("manifest.json").writeText("""{"playlist_id":"p","version":7,"extra":true,"campaigns":[{"campaign_id":"c1",
            "creative_id":"k1","type":"image","file_url":"file://$png","duration_seconds":5,"qr_url":"https://vl.example/c1"}]}""")
    }

    @Test fun savedManifestPlaysImageWithQrAndWritesCompletedProofOfPlay() {
        val c = PlaybackController(app)
        val frame = c.frame.value as Frame.Image
        assertEquals("c1", frame.campaign.campaign_id)
        assertNotNull(frame.qr)
        idle(5_000)
        val e = jsonLines("proof_of_play.jsonl").first()
        assertEquals("completed", e.getString("status"))
        assertEquals("k1", e.getString("creative_id"))
        assertEquals(5, e.getInt("duration_expected"))
        assertEquals(7, e.getInt("playlist_version"))
        assertEquals(c.deviceId(), e.getString("device_id"))
    }

    @Test fun playerErrorEndsShowingAsFailed() {
        val c = PlaybackController(app)
        val shown = mutableListOf<Frame>()
        CoroutineScope(Dispatchers.Unconfined).launch { c.frame.collect { shown += it } }
        PlayerEventListener(c).onPlayerError(PlaybackException("decoder quebrado", null, PlaybackException.ERROR_CODE_DECODING_FAILED))
        assertTrue(shown.any { it is Frame.Neutral && it.reason == "falha de video" && it.qr != null })
        val e = jsonLines("proof_of_play.jsonl").first()
        assertEquals("failed", e.getString("status"))
        assertEquals("decoder quebrado", e.getString("fail_reason"))
    }

    @Test fun unpluggedPastSleepAfterSleepsAndPowerBackWakes() {
        power(true)
        val c = PlaybackController(app)
        power(false)
        idle(119_000)
        assertTrue(!c.sleeping.value)
        idle(2_000)
        assertTrue(c.sleeping.value)
        assertEquals("hibernando", (c.frame.value as Frame.Neutral).reason)
        power(true)
        idle()
        assertTrue(!c.sleeping.value)
        assertTrue(c.frame.value is Frame.Image)
        val types = jsonLines("incidents.jsonl").map { it.getString("type") }
        assertTrue(types.toString(), types.containsAll(listOf("sleep_enter", "sleep_wake")))
    }
}
