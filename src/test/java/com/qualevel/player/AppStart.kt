/*
 * Drives MainActivity under Robolectric for a set number of wall-clock seconds as a provisioned
 * tablet would run it, and asserts nothing. The run method prepares the host side in order: device
 * owner, an internet-capable network, a charger, then the provisioning-complete broadcast carrying
 * backend, secret and group from the start.backend, start.secret and start.group system
 * properties. It builds the activity only after the main looper has been idled, so the receiver
 * has stored those values first. It then polls every 100 ms and prints the screen's texts whenever
 * they change, and at the end renders the decor view to target/screen.png.
 */
package com.qualevel.player

import android.app.Application
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.os.PersistableBundle
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.qualevel.player.appshell.MainActivity
import com.qualevel.player.kiosk.AtlasDeviceAdminReceiver
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The START, not a test (`bash start.sh`; the README's test command skips it): runs MainActivity under
 * Robolectric against the backend stand-in for start.seconds. It only does the host's part, as QR
 * provisioning and the tablet would: device owner + provisioning extras, an online network, a charger,
 * the main looper at real pace. It prints the screen's texts when they change, the app's log, and
 * writes target/screen.png at the end.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land")
class AppStart {
    @Test fun run() {
        // Sends android.util.Log output to stdout, so the app's log interleaves with the [tela]
        // lines.
        ShadowLog.stream = System.out
        val app = ApplicationProvider.getApplicationContext<Application>()
        val admin = ComponentName(app, AtlasDeviceAdminReceiver::class.java)
        // Ownership is set before the provisioning broadcast; DeviceTest shows that without an
        // owner no lock-task policy is applied.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(admin)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Both the sticky ACTION_BATTERY_CHANGED intent (AC, level 80 of scale 100) and the
        // BatteryManager charging flag are set, so either way of reading power state sees a
        // charger.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIsCharging(true)
        // If a start.* property is absent, getProperty returns null and that null is stored in the
        // bundle; DeviceTest shows that provisioning without a secret saves nothing.
        val extras = PersistableBundle().apply {
            putString("backend_url", System.getProperty("start.backend"))
            putString("provisioning_secret", System.getProperty("start.secret"))
            putString("device_group", System.getProperty("start.group"))
        }
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE).setComponent(admin)
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras))
        // Runs the queued broadcast delivery, so the extras are saved before MainActivity reads
        // its configuration.
        shadowOf(Looper.getMainLooper()).idle()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // start.seconds defaults to 60, so without the property the loop runs for 60 000 ms of
        // wall time.
        val end = System.currentTimeMillis() + System.getProperty("start.seconds", "60").toLong() * 1000
        var shown = ""
        while (System.currentTimeMillis() < end) {
            // Sleeping on the real clock and then advancing the paused main looper by the same 100
            // ms keeps looper time roughly in step with wall time, so delayed messages fire at
            // about a device's pace.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val now = texts(activity.window.decorView).joinToString(" | ")
            // Printing only on change keeps a 60 s run from emitting around 600 identical lines.
            if (now != shown) { shown = now; println("[tela] $now") }
        }
        val root = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from rejecting a 0 width or height if the decor view
        // was never laid out.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[tela] imagem em target/screen.png")
    }

    /**
     * Walks the view tree depth-first. At a Compose root (ViewRootForTest) it switches to that
     * root's unmerged semantics tree and collects every Text value in order, because Compose text
     * does not appear as child Views.
     */
    private fun texts(v: View): List<String> {
        fun node(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::node)
        if (v is ViewRootForTest) return node(v.semanticsOwner.unmergedRootSemanticsNode)
        return if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()
    }
}
