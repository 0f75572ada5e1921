/*
 * Draws one Frame full-screen on a dark background and keeps a shared ExoPlayer in step with it.
 * An effect keyed on the frame starts looping playback for video frames and stops and clears the
 * player for any other kind. A TextureView bound to the player stays in the layout for every
 * frame, with image or neutral content drawn on top of it and an optional QR code pinned to the
 * bottom-right corner.
 */
package com.qualevel.player.player

import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.qualevel.player.appshell.Frame

private val AtlasBlue = Color(0xFF0D111A)

/** Renderiza o frame atual: vídeo (ExoPlayer), imagem (Bitmap) ou placeholder. */
@Composable
fun PlayerSurface(frame: Frame, exoPlayer: ExoPlayer) {
    // Aciona reprodução conforme o tipo de frame
    LaunchedEffect(frame) {
        // The effect reruns only when the frame value changes, so recomposing with an equal frame
        // does not restart playback.
        if (frame is Frame.Video) {
            // Any exception thrown while setting the item or preparing is discarded, so a failing
            // URI does not crash composition.
            runCatching {
                exoPlayer.setMediaItem(MediaItem.fromUri(frame.assetUri))
                // Repeat-one mode loops the single video until a different frame arrives.
                exoPlayer.repeatMode = Player.REPEAT_MODE_ONE
                exoPlayer.prepare()
                exoPlayer.playWhenReady = true
            }
        } else {
            // Stopping and clearing here means each later Video frame starts fresh with
            // setMediaItem and prepare.
            exoPlayer.playWhenReady = false
            exoPlayer.stop()
            exoPlayer.clearMediaItems()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(AtlasBlue)) {
        // Camada de vídeo (sempre presente; os demais frames são desenhados por cima)
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).also { view ->
                    exoPlayer.setVideoTextureView(view)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // A Video frame draws nothing, so the TextureView shows through. An Image frame is painted
        // over an opaque background, which hides the video layer and fills the letterbox bars left
        // by Fit scaling.
        when (frame) {
            is Frame.Video -> {
                // O vídeo já é exibido pelo TextureView acima.
            }
            is Frame.Image -> Image(
                bitmap = frame.bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().background(AtlasBlue),
                contentScale = ContentScale.Fit,
            )
            is Frame.Neutral -> NeutralCard(frame.reason)
        }

        // QR sobreposto, fixo no canto inferior direito
        frame.qr?.let { qr ->
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(24.dp)
                    .background(Color.White)
                    .padding(8.dp),
            ) {
                // The white 8dp border around the 180dp code keeps it readable against any content
                // behind it.
                Image(
                    bitmap = qr.asImageBitmap(),
                    contentDescription = "QR",
                    modifier = Modifier.size(180.dp),
                )
            }
        }
    }
}

/**
 * Fills the whole screen opaquely and shows a fixed title above the given reason text, centred.
 */
@Composable
private fun NeutralCard(reason: String) {
    Box(
        modifier = Modifier.fillMaxSize().background(AtlasBlue),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "Vitrine Local",
                color = Color.White,
                fontSize = 54.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = reason,
                color = Color(0xFFB8C4DA),
                fontSize = 22.sp,
            )
        }
    }
}
