/*
 * Draws a fixed-height bottom bar for the video screen: a left block with a large clock and
 * optional weather text, a thin divider, and a scrolling ticker of news plus a sponsor line. Data
 * comes from FooterFetcher.last, which a coroutine refreshes every 15 minutes by calling
 * FooterFetcher.refresh(ctx) and then reading last again. The bar disappears when there is no data
 * or every section is turned off. Two more independent loops run while it is shown: one reformats
 * the clock every 10 seconds, and one makes the clock/weather block visible for 10 seconds out of
 * each 60.
 */
package com.qualevel.player.player

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.MarqueeSpacing
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay

private const val BLOCO_CICLO_S = 60   // a cada MINUTO:
/**
 * One cycle is 10 s visible followed by 60 - 10 = 50 s hidden.
 */
private const val BLOCO_VISIVEL_S = 10 //   hora+clima aparecem por 10s e somem por 50s
private val FooterBg = Color(0xFF0D111A)
private val Teal = Color(0xFF00A3A3)
private val TxtDim = Color(0xFFB8C4DA)
private val NoticiaFg = Color(0xFFEDF2FA)
private val Divisor = Color(0xFF1E2636)

// Altura fixa para o player de vídeo centralizar/encaixar sem pular quando o
// footer muda.
private val ALTURA_COM_BLOCO: Dp = 86.dp
private val ALTURA_SO_NOTICIA: Dp = 54.dp

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FooterBar(ctx: Context) {
    // Starts from the last stored value, so earlier data shows right away, before the first
    // refresh finishes.
    val state = remember { mutableStateOf(FooterFetcher.last) }
    // Carrega e tenta de novo a cada 15 min, lendo o último valor do
    // FooterFetcher.
    LaunchedEffect(Unit) {
        while (true) {
            // Runs before last is read, so whatever refresh stores is published in the same pass.
            FooterFetcher.refresh(ctx)
            state.value = FooterFetcher.last
            delay(15 * 60 * 1000L)
        }
    }
    // This return comes before the later remember and LaunchedEffect calls, so the clock and blink
    // loops run only while the bar is shown. Each time the bar reappears they start over, with the
    // block visible first.
    val data = state.value
    // Nada ligado e nem último sucesso → some (o vídeo ocupa a tela inteira).
    if (data == null || (!data.hora && !data.mostraNoticias &&
                         !data.mostraClima && data.patrocinio == null)) return

    // Relógio: posta a hora a cada 10s.
    val horaTxt = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        val fmt = SimpleDateFormat("HH:mm", Locale("pt", "BR"))
        // Uses a fixed zone rather than the device's zone, so the time shown does not depend on
        // how the device is configured.
        fmt.timeZone = TimeZone.getTimeZone("America/Bahia")
        while (true) {
            horaTxt.value = fmt.format(Date())
            // With a 10 s tick, a minute change can appear up to 10 s late.
            delay(10_000)
        }
    }
    // Hora+clima: aparecem por 10s e somem por 50s, ciclando a cada minuto.
    val blocoVisivel = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        while (true) {
            blocoVisivel.value = true
            delay(BLOCO_VISIVEL_S * 1000L)
            blocoVisivel.value = false
            delay((BLOCO_CICLO_S - BLOCO_VISIVEL_S) * 1000L)
        }
    }

    // Rebuilt only when data changes. With news off and patrocinio null, the result is an empty
    // string and the ticker area stays blank.
    val marquee = remember(data) {
        val itens = mutableListOf<String>()
        if (data.mostraNoticias) itens += data.noticias
        data.patrocinio?.let { itens += "📣 $it" }
        itens.joinToString("      •      ")
    }
    val clima = if (data.mostraClima) data.climaTxt else null
    // Example: hora true but blocoVisivel false gives false, so the block is hidden and only the
    // 18 dp left spacer remains.
    val temBloco = (data.hora || clima != null) && blocoVisivel.value

    // The height stays at ALTURA_COM_BLOCO whether or not the block is visible, so the video above
    // keeps its size.
    Row(
        Modifier.fillMaxWidth().height(ALTURA_COM_BLOCO)
            .background(FooterBg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (temBloco) {
            // Bloco da hora: fixo à esquerda, com fonte grande para ser legível
            // de longe. Ao sumir, o marquee da notícia toma a área sozinho.
            Column(
                Modifier.fillMaxHeight().padding(start = 18.dp, end = 16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                if (data.hora) {
                    Text(
                        horaTxt.value,
                        color = Teal,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
                clima?.let {
                    Text(
                        it,
                        color = Teal,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
            }
            // The 16 dp vertical padding is applied before background, so the 1 dp divider line is
            // shorter than the bar.
            Box(
                Modifier.width(1.dp).fillMaxHeight().padding(vertical = 16.dp)
                    .background(Divisor),
            )
            Spacer(Modifier.width(16.dp))
        } else {
            Spacer(Modifier.width(18.dp))
        }

        // Marquee da notícia+patrocínio (rola da direita para a esquerda).
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (marquee.isNotBlank()) {
                // Int.MAX_VALUE iterations keeps the scroll looping. The text moves only when it
                // is wider than the weighted Box.
                Text(
                    marquee,
                    modifier = Modifier.basicMarquee(
                        iterations = Int.MAX_VALUE,
                        initialDelayMillis = 600,
                        spacing = MarqueeSpacing(140.dp),
                    ),
                    color = NoticiaFg,
                    fontSize = 29.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }
        // Matches the 18 dp left margin, so the ticker has equal space on both sides.
        Spacer(Modifier.width(18.dp))
    }
}
