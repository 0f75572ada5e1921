/*
 * Shared Robolectric helpers for the player tests: shortcuts to the application, its files and the
 * device policy manager, looper-driving waits, and fakes for connectivity, device owner and
 * battery state. Backend wraps a MockWebServer over HTTPS whose certificate the companion installs
 * as trusted for HttpsURLConnection. Each Backend records every request, and tests query the
 * recorded requests by "METHOD /path" routes.
 */
package com.qualevel.player

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.qualevel.player.core.AppConfig
import com.qualevel.player.core.DeviceProvisioning
import com.qualevel.player.kiosk.AtlasDeviceAdminReceiver
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

val app: Application get() = ApplicationProvider.getApplicationContext()
/**
 * The admin component that deviceOwner() registers and that lock-task packages are set for.
 */
val admin get() = ComponentName(app, AtlasDeviceAdminReceiver::class.java)
fun dpm() = app.getSystemService(DevicePolicyManager::class.java)!!
/** The id the app asks for at registration (the test backends grant it). */
val deviceId get() = DeviceProvisioning.deviceId(app)
/**
 * Resolves a name inside the app's files directory, where the sync files and the manifest live.
 */
fun file(name: String) = File(app.filesDir, name)

/** Runs the main looper, advancing its clock by [ms]. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper until [cond] holds (network calls answer on other threads). */
fun waitFor(what: String, cond: () -> Boolean) {
    // Ten-second deadline, expressed in nanoseconds.
    val end = System.nanoTime() + 10_000_000_000
    // idle() runs the queued main-looper tasks, and the 10 ms sleep gives server and network
    // threads time to answer before the next check.
    while (System.nanoTime() < end) { idle(); if (cond()) return; Thread.sleep(10) }
    fail("timeout: $what")
}

/**
 * The fake network gets only NET_CAPABILITY_INTERNET. Without NET_CAPABILITY_NOT_METERED, Android
 * treats it as metered.
 */
fun online() {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

fun deviceOwner() { shadowOf(dpm()).setDeviceOwner(admin) }

/**
 * A sticky broadcast, so later registrations for ACTION_BATTERY_CHANGED get it at once. The level
 * is fixed at 55 of 100, and 0 for EXTRA_PLUGGED means unplugged.
 */
fun power(plugged: Boolean) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
    .putExtra(BatteryManager.EXTRA_PLUGGED, if (plugged) BatteryManager.BATTERY_PLUGGED_AC else 0)
    .putExtra(BatteryManager.EXTRA_LEVEL, 55).putExtra(BatteryManager.EXTRA_SCALE, 100))

/**
 * A missing file gives an empty list; otherwise each line is parsed as one JSON object.
 */
fun jsonLines(name: String) = file(name).takeIf { it.exists() }?.readLines()?.map(::JSONObject).orEmpty()

/** HTTPS backend for a test: answers "METHOD /path" routes and keeps what it received. */
class Backend : Dispatcher() {
    private val server = MockWebServer()
    // Keyed by "METHOD /encodedPath". A concurrent map because tests replace routes while server
    // threads read them.
    val routes = ConcurrentHashMap<String, MockResponse>()
    // Server threads append to this list while the test thread reads it.
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val url: String

    init {
        server.useHttps(serverCerts.sslSocketFactory())
        server.dispatcher = this
        server.start()
        url = "https://localhost:${server.port}"
        // Every Backend answers registration with the current deviceId and the token "tok-1".
        on("POST /devices/register", """{"device_id":"$deviceId","device_token":"tok-1"}""")
    }

    // A later call for the same route replaces the earlier response.
    fun on(route: String, body: String = "{}", code: Int = 200) { routes[route] = MockResponse.Builder().code(code).body(body).build() }
    fun on(route: String, bytes: ByteArray) {
        routes[route] = MockResponse.Builder().body(okio.Buffer().write(bytes)).build()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        // Recorded before lookup, so requests to unknown routes still appear in sent().
        requests += request
        // The query string is not part of the key. Unknown routes get a 404.
        return routes["${request.method} ${request.url.encodedPath}"] ?: MockResponse.Builder().code(404).build()
    }

    fun sent(route: String) = requests.filter { "${it.method} ${it.url.encodedPath}" == route }
    // Parses each recorded body of that route as UTF-8 JSON.
    fun bodies(route: String) = sent(route).map { JSONObject(it.body!!.utf8()) }

    /** The app provisioned against this backend (what AtlasDeviceAdminReceiver saves). */
    fun provision() = apply { AppConfig.saveProvisioning(app, url, "segredo", "grupo-teste") }

    companion object {
        /**
         * One certificate is shared by every Backend, valid for both localhost and 127.0.0.1.
         */
        private val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build()
        private val serverCerts = HandshakeCertificates.Builder().heldCertificate(cert).build()

        init {
            // Runs when the companion object is first initialized, which happens while the first
            // Backend is constructed. It sets a process-wide default so HttpsURLConnection trusts
            // the test certificate.
            HttpsURLConnection.setDefaultSSLSocketFactory(
                HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build().sslSocketFactory())
        }
    }
}
