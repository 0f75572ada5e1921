/*
 * Compose UI tests of MainActivity under Robolectric in a 960×600 landscape configuration. They
 * cover the onboarding checklist, driver binding, lock-task kiosk behaviour, the power-loss
 * banner, the PIN-guarded diagnostics area and the footer. Each test arranges preferences, device
 * ownership, network, power and backend routes, starts the activity through launch, and waits with
 * waitText, which polls the unmerged semantics tree for up to 10 s.
 * MainActivity.exitAllowedUntilMs is static and outlives a test, so every test that sets it resets
 * it to 0 at the end.
 */
package com.qualevel.player

import android.Manifest
import android.app.ActivityManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.qualevel.player.appshell.MainActivity
import com.qualevel.player.core.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h600dp-land")
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun launch(): ActivityController<MainActivity> {
        // cada teste tem um Application novo; a fábrica de AndroidViewModel guarda o primeiro num static
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // setup() drives the activity through create, start, resume and visible before the
        // controller is returned.
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun text(t: String) = rule.onNodeWithText(t)
    /**
     * Matches are counted in the unmerged tree, so text inside a merged node such as a button
     * label is still found; if the text never appears, the 10 s timeout fails the test.
     */
    private fun waitText(t: String) = rule.waitUntil(10_000) { rule.onAllNodesWithTextCount(t) > 0 }
    /**
     * Saving a protocol and a name is what isBound checks, and tests that call this reach the
     * player screen without the onboarding steps.
     */
    private fun bound() = AppConfig.saveBound(app, "VL-1", "Maria")

    @Test fun checklistBlocksContinueUntilEveryCriticalItemPasses() {
        launch()
        // Launching with no owner and no network shows red items and a disabled Continuar. The
        // conditions are set up afterwards and are picked up only through Verificar novamente.
        waitText("Resolva os itens em vermelho para continuar.")
        text("Continuar").assertIsNotEnabled()
        deviceOwner(); online()
        // An HTML body for register fails only the server item, while the network item already
        // shows Conectada.
        val b = Backend().provision().apply { on("POST /devices/register", "<html>") }
        text("Verificar novamente").performClick()
        waitText("Conectada") // resposta malformada do servidor: item em vermelho, sem derrubar o app
        text("Falhou").assertExists()
        // Registration now returns the expected device id and token tok-1. The manifest's two
        // empty campaign objects are reported as 2 peças, and Continuar becomes enabled.
        b.on("POST /devices/register", """{"device_id":"$deviceId","device_token":"tok-1"}""")
        b.on("GET /devices/$deviceId/manifest", """{"campaigns":[{},{}]}""")
        text("Verificar novamente").performClick()
        waitText("2 peças")
        text("Continuar").assertIsEnabled()
        text("Conexão com o servidor").assertExists()
    }

    @Test fun driverCodeBindsTabletAndOpensPlayer() {
        deviceOwner(); online()
        val backend = Backend().provision().apply { on("GET /devices/$deviceId/manifest", """{"campaigns":[]}""") }
        launch()
        rule.waitUntil(10_000) { runCatching { text("Continuar").assertIsEnabled() }.isSuccess }
        text("Continuar").performClick()
        // The code is typed in lowercase; the bind body checked below shows it is sent upper-cased
        // as ZZZZZ.
        rule.onNode(hasSetTextAction()).performTextInput("zzzzz")
        text("Confirmar").performClick()
        // With no bind route configured yet, confirming fails with Código não encontrado; the same
        // input is confirmed again once the route answers.
        waitText("Código não encontrado")
        backend.on("POST /devices/$deviceId/bind", """{"protocolo":"VL-9","nome":"Maria"}""")
        text("Confirmar").performClick()
        waitText("sem playlist")
        assertTrue(AppConfig.isBound(app))
        assertEquals("ZZZZZ", backend.bodies("POST /devices/$deviceId/bind").last().getString("code"))
        // The bind call sends the registration token as a Bearer header.
        assertEquals("Bearer tok-1", backend.sent("POST /devices/$deviceId/bind").last().headers["Authorization"])
    }

    @Test fun boundStartTakesLockTaskAndComesBackUnlessExitIsAllowed() {
        // 0 means no maintenance window is open, so leaving the app must bring it back.
        MainActivity.exitAllowedUntilMs = 0
        deviceOwner(); dpm().setLockTaskPackages(admin, arrayOf(app.packageName)); bound()
        val scenario = launch()
        val am = app.getSystemService(ActivityManager::class.java)!!
        // Starting bound, with the package permitted for lock task, puts the activity into
        // lock-task mode without any further step.
        assertNotEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        scenario.pause().stop()
        // Stopping while locked starts MainActivity again with REORDER_TO_FRONT, which brings the
        // existing instance forward instead of stacking a new one.
        val back = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        MainActivity.exitAllowedUntilMs = System.currentTimeMillis() + 60_000
        // With the exit window 60 s in the future, stopping starts nothing.
        scenario.restart().resume().pause().stop()
        assertNull(shadowOf(app).nextStartedActivity)
        MainActivity.exitAllowedUntilMs = 0
    }

    @Test fun unplugWhileMovingShowsAlertBannerUntilPowerIsBack() {
        bound(); power(true); shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch()
        waitText("sem playlist") // o player (e o PlaybackController) nasce na primeira composição
        val lm = app.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -12.13; longitude = -38.42; speed = 12f; time = System.currentTimeMillis()
        })
        // Unplugging while GPS reports 12 m/s (about 43 km/h) counts as moving. Within 5 s the
        // banner appears, and both power_disconnected and power_alert_started are logged.
        power(false)
        idle(5_000)
        waitText("⚠ Tablet fora da energia. Reconecte o cabo.")
        val types = jsonLines("incidents.jsonl").map { it.getString("type") }
        assertTrue(types.toString(), types.containsAll(listOf("power_disconnected", "power_alert_started")))
        power(true)
        rule.waitUntil(10_000) { rule.onAllNodesWithTextCount("⚠ Tablet fora da energia. Reconecte o cabo.") == 0 }
        // Reconnecting clears the banner and becomes the latest logged incident.
        assertEquals("power_reconnected", jsonLines("incidents.jsonl").last().getString("type"))
    }

    @Test fun pinGuardsDiagnosticsAndItsButtonsAct() {
        deviceOwner(); dpm().setLockTaskPackages(admin, arrayOf(app.packageName)); bound()
        val scenario = launch()
        val am = app.getSystemService(ActivityManager::class.java)!!
        fun pin(p: String) {
            rule.onRoot().performTouchInput { longClick() }
            waitText("Área técnica")
            rule.onNode(hasSetTextAction()).performTextReplacement(p)
            text("Entrar").performClick()
        }
        // A wrong PIN keeps the dialog open with PIN incorreto, so the correct PIN can be retyped
        // in the same field.
        pin("1111")
        waitText("PIN incorreto")
        // 2468 is the built-in PIN, which applies because no provisioning stored another.
        rule.onNode(hasSetTextAction()).performTextReplacement("2468")
        text("Entrar").performClick()
        waitText("Atlas Player — Diagnóstico")
        text("Voltar à exibição").performScrollTo().performClick()
        rule.waitUntil { rule.onAllNodesWithTextCount("Atlas Player — Diagnóstico") == 0 }
        pin("2468")
        waitText("Atlas Player — Diagnóstico")
        // The unlock sets exitAllowedUntilMs about 300 000 ms ahead and leaves lock-task mode; the
        // range allows for the time the click took.
        text("🔓 Liberar tablet por 5 min (manutenção)").performScrollTo().performClick()
        rule.waitForIdle()
        assertTrue(MainActivity.exitAllowedUntilMs - System.currentTimeMillis() in 290_000..300_000)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        idle(300_000) // fim da liberação: o app volta à frente e trava de novo
        MainActivity.exitAllowedUntilMs = System.currentTimeMillis() // o relógio de parede não anda com o looper
        // nextStartedActivity confirms that the relaunch targeted MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Resuming locks again, since the exit window has now ended.
        scenario.pause().resume()
        assertNotEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        pin("1111")
        // The first wrong attempt plus four more clicks with the same text make five misses in a
        // row. After that, even the correct PIN is refused with PIN bloqueado and diagnostics
        // stays closed.
        repeat(4) { text("Entrar").performClick() } // 5 erros seguidos bloqueiam o PIN
        rule.onNode(hasSetTextAction()).performTextReplacement("2468")
        text("Entrar").performClick()
        waitText("PIN bloqueado, aguarde")
        assertEquals(0, rule.onAllNodesWithTextCount("Atlas Player — Diagnóstico"))
        MainActivity.exitAllowedUntilMs = 0
    }

    @Test fun footerShowsWhatItsFlagsTurnOn() {
        bound()
        Backend().provision().on("GET /rodape/grupo-teste", """{"flags":{"hora":false,"noticias":true,"clima":false},
            "noticias":["Feira no sábado"],"clima":{"icon":"☀","temp":29,"desc":"sol"},"patrocinio":"Padaria Sol"}""")
        launch()
        // With hora and clima off and noticias on, the ticker shows the news joined to the sponsor
        // by a spaced bullet and a megaphone, and no weather text appears.
        waitText("Feira no sábado      •      📣 Padaria Sol")
        assertEquals(0, rule.onAllNodesWithTextCount("☀ 29°  sol"))
    }

    /**
     * Counts instead of asserting, on the unmerged tree, so callers can wait for zero matches as
     * well as for presence.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(t: String) =
        onAllNodes(androidx.compose.ui.test.hasText(t), useUnmergedTree = true).fetchSemanticsNodes().size
}
