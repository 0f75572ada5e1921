/*
 * Renders a full-screen, scrollable, read-only panel from one DiagnosticsInfo snapshot, turning
 * each numeric or boolean value into text for a label/value pair. The screen also offers four
 * buttons, and every button's action is handed to a callback supplied by the caller. Apart from
 * the scroll position the composable keeps no state, so new values appear only when the caller
 * recomposes it with a new info object.
 */
package com.qualevel.player.diagnostics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Diagnóstico: tela simples mostrando versão da app,
 * device_id, versão da playlist, estado da conexão, quantidade de
 * eventos do proof-of-play, o último evento de reprodução e o
 * estado do Power Guard.
 */
@Composable
fun DiagnosticsScreen(
    info: DiagnosticsInfo,
    onSilenceAlert: () -> Unit,
    onTestBeep: () -> Unit,
    onAllowExit: () -> Unit = {},
    onClose: () -> Unit,
) {
    // Padding comes before verticalScroll in the chain, so the 28dp margin stays fixed while the
    // content scrolls inside it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF101418))
            .padding(28.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Atlas Player — Diagnóstico",
            color = Color.White,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
        )
        Field("app_version", info.appVersion)
        Field("device_id", info.deviceId)
        Field("playlist_version", info.playlistVersion.toString())
        Field("conexão (internet)", info.connection)
        Field("eventos proof-of-play", info.eventCount.toString())
        Field("último evento", info.lastEvent)
        Field("proof-of-play", info.proofPath)

        Text(
            text = "— Power Guard —",
            modifier = Modifier.padding(top = 10.dp),
            color = Color(0xFF8AA0C0),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        // The alert suffix is added only while alerting is true, so the same power state shows
        // either alone or followed by the warning text.
        Field(
            "energia",
            info.powerState + if (info.alerting) "  ⚠ ALERTA ATIVO" else "",
        )
        // The battery value is shown as given with a percent sign added and is not clamped, so 87
        // shows as "87%".
        Field("bateria", "${info.battery}%")
        Field("último evento de energia", info.lastPowerEvent)
        // Seconds are shown raw rather than converted, so 125 shows as "125s".
        Field("tempo desconectado (atual)", "${info.disconnectedSeconds}s")
        Field("incidentes registrados", info.incidentCount.toString())

        Row(
            modifier = Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(onClick = onSilenceAlert) { Text("Silenciar alerta (admin)") }
            Button(onClick = onTestBeep) { Text("Testar bip") }
        }
        // onAllowExit defaults to a no-op, so if the caller omits it this button still appears but
        // does nothing. The five-minute duration exists only in the label and is not enforced
        // here.
        Button(
            onClick = onAllowExit,
            modifier = Modifier.padding(top = 4.dp),
        ) { Text("🔓 Liberar tablet por 5 min (manutenção)") }

        Button(onClick = onClose, modifier = Modifier.padding(top = 8.dp)) {
            Text("Voltar à exibição")
        }
    }
}

/**
 * Stacks a small muted label above a larger white value, and the label color matches the Power
 * Guard heading.
 */
@Composable
private fun Field(label: String, value: String) {
    Column {
        Text(text = label, color = Color(0xFF8AA0C0), fontSize = 14.sp)
        Text(text = value, color = Color.White, fontSize = 18.sp)
    }
}
