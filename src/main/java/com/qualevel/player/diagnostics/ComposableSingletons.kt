package com.qualevel.player.diagnostics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$DiagnosticsScreenKt` {
  val lambda_1: @Composable RowScope.() -> Unit =
      {
        Text("Silenciar alerta (admin)")
      }

  val lambda_2: @Composable RowScope.() -> Unit =
      {
        Text("Testar bip")
      }

  val lambda_3: @Composable RowScope.() -> Unit =
      {
        Text("🔓 Liberar tablet por 5 min (manutenção)")
      }

  val lambda_4: @Composable RowScope.() -> Unit =
      {
        Text("Voltar à exibição")
      }
}
