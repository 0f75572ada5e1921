package com.qualevel.player.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import com.qualevel.player.appshell.MainActivity

/**
 * Recebe o status (e o callback de confirmacao do usuario) de uma instalacao via
 * PackageInstaller.
 *
 * Estados tratados:
 *  - [PackageInstaller.STATUS_SUCCESS] — OTA instalada. Reseta o exit-guard e relanca a
 *    MainActivity em foreground.
 *  - [PackageInstaller.STATUS_PENDING_USER_ACTION] — o callback carrega um Intent pra tela
 *    do sistema perguntando "instalar?". Disparamos via startActivity.
 *  - Demais status — registrados em log com a mensagem do instalador.
 */
class UpdateResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // -1 is the value of STATUS_PENDING_USER_ACTION, so an intent without EXTRA_STATUS takes
        // the confirmation branch, not the else branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "OTA instalada com sucesso")
                try {
                    // Reset do exit-guard antes de relancar a MainActivity em foreground.
                    MainActivity.exitAllowedUntilMs = 0L
                    // A receiver context is not an Activity, so NEW_TASK is needed to start one;
                    // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking
                    // a new one.
                    val relaunch = Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    context.startActivity(relaunch)
                } catch (e: Exception) {
                    Log.w(TAG, "relaunch pos-OTA: ${e.message}")
                }
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // O instalador do sistema pede confirmacao do usuario: a Activity dele vem
                // em EXTRA_INTENT e precisa ser disparada a partir do nosso contexto.
                val userConfirm: Intent? = intent.getParcelableExtra(Intent.EXTRA_INTENT)
                // NEW_TASK for the same reason as the relaunch: this starts from the receiver
                // context.
                userConfirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(userConfirm)
                } catch (e: Exception) {
                    Log.w(TAG, "OTA pendente de ação do usuário: ${e.message}")
                }
            }
            else -> {
                // The message extra may be absent; the log then shows null.
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Log.w(TAG, "OTA status=$status: $message")
            }
        }
    }

    companion object {
        private const val TAG = "UpdateResultReceiver"
    }
}
