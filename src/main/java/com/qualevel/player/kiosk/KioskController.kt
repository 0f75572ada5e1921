package com.qualevel.player.kiosk

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.util.Log

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Modo quiosque do Atlas Player.
 *
 *  - Tela cheia imersiva (esconde status bar e navigation)
 *  - Lock task mode (impede sair do app por gestos), quando permitido
 */
object KioskController {

    /**
     * Repeated calls re-hide the bars but do not restart lock task, which starts only when no lock
     * task mode is active.
     */
    fun apply(activity: Activity, lockTask: Boolean = true) {
        // Mantém a tela acesa enquanto o app estiver em primeiro plano
        activity.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Esconde barra de status e navegação
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Bars revealed by a swipe are transient and hide again by themselves.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        if (lockTask) {
            try {
                val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                // True only when the device owner has allowlisted this package. Otherwise only
                // immersive fullscreen applies.
                if (dpm.isLockTaskPermitted(activity.packageName)) {
                    // Nenhum recurso de sistema liberado durante o lock task
                    try {
                        // FEATURE_NONE blocks home, overview, notifications and global actions
                        // during lock task. This call needs device owner, and its own catch lets
                        // lock task start even if it fails.
                        dpm.setLockTaskFeatures(ComponentName(activity, AtlasDeviceAdminReceiver::class.java), DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
                    } catch (e: Exception) {
                        Log.w("KioskController", "lockTaskFeatures: ${e.message}")
                    }
                    val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    if (am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                        activity.startLockTask()
                        Log.i("KioskController", "lock task TOTAL ativado (device owner)")
                    }
                }
            } catch (e: Exception) {
                Log.w("KioskController", "lock task indisponível: ${e.message}")
            }
        }
    }
}
