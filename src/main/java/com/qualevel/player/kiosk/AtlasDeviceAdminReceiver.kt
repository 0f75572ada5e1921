/*
 * Applies kiosk policies whenever the app becomes an active device admin or finishes provisioning.
 * Provisioning first reads the admin extras bundle and stores the configuration through AppConfig.
 * It then runs the same policy setup that onEnabled runs. Each stage has its own catch, so a bad
 * bundle does not stop the policies. Policies are applied only when this package is device owner;
 * otherwise just a warning is logged.
 */
package com.qualevel.player.kiosk

import android.Manifest
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PersistableBundle
import android.util.Log

import com.qualevel.player.core.AppConfig

/**
 * Receiver de Device/Profile Owner.
 *
 * Com device owner confirmado, conseguimos lock task mode TOTAL (sem saída
 * por gesto) e outros travamentos.
 */
class AtlasDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        super.onProfileProvisioningComplete(context, intent)
        // Extrai backend_url, provisioning_secret, device_group e diagnostics_pin do bundle
        // do provisionamento QR e grava a configuração.
        try {
            val extras = intent.getParcelableExtra<PersistableBundle>(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE
            )
            val backend = extras?.getString("backend_url")
            val secret = extras?.getString("provisioning_secret")
            val group = extras?.getString("device_group") ?: "alagoinhas-pilot"
            // Configuration is saved only when both backend_url and provisioning_secret are
            // non-blank. A missing device_group falls back to the fixed default above, and a
            // missing diagnostics_pin is passed on as null.
            if (!backend.isNullOrBlank() && !secret.isNullOrBlank()) {
                AppConfig.saveProvisioning(context, backend, secret, group, extras?.getString("diagnostics_pin"))
                Log.i(TAG, "autoconfiguração via QR: backend=$backend grupo=$group")
            }
        } catch (e: Exception) {
            Log.e(TAG, "extras: ${e.message}")
        }
        // Separate try so the policies are still attempted even when reading the extras failed.
        try {
            setupDeviceOwnerPolicies(context)
        } catch (e: Exception) {
            Log.e(TAG, "policies: ${e.message}")
        }
    }

    /**
     * Runs the same setup, so the policies get applied whichever of the two callbacks arrives.
     */
    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        try {
            setupDeviceOwnerPolicies(context)
        } catch (e: Exception) {
            Log.e(TAG, "onEnabled: ${e.message}")
        }
    }

    private fun setupDeviceOwnerPolicies(context: Context) {
        try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val admin = ComponentName(context, AtlasDeviceAdminReceiver::class.java)
            if (dpm.isDeviceOwnerApp(context.packageName)) {
                // Allowlisting its own package is what lets KioskController's isLockTaskPermitted
                // check pass and startLockTask enter full lock task. This call and the next one
                // sit outside the per-policy try blocks, so if either throws, every later policy
                // is skipped and only the outer catch logs it.
                dpm.setLockTaskPackages(admin, arrayOf(context.packageName))
                // Tela sempre ligada enquanto conectado à energia (AC | USB).
                dpm.setGlobalSetting(admin, android.provider.Settings.Global.STAY_ON_WHILE_PLUGGED_IN, "3")

                // Cada política isolada: a falha de uma não impede as demais
                try { dpm.setStatusBarDisabled(admin, true) } catch (e: Exception) { Log.w(TAG, "statusbar: ${e.message}") }
                try { dpm.setKeyguardDisabled(admin, true) } catch (e: Exception) { Log.w(TAG, "keyguard: ${e.message}") }

                // Grants fine location without a runtime prompt to the user.
                try { dpm.setPermissionGrantState(admin, context.packageName, Manifest.permission.ACCESS_FINE_LOCATION, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) } catch (e: Exception) { Log.w(TAG, "grant GPS: ${e.message}") }

                try {
                    val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                        addCategory(Intent.CATEGORY_HOME)
                        addCategory(Intent.CATEGORY_DEFAULT)
                    }
                    // The activity is named by a string, so renaming that class would not be
                    // caught at compile time. It becomes the persistent handler for HOME intents.
                    val activity = ComponentName(context, "com.qualevel.player.appshell.MainActivity")
                    dpm.addPersistentPreferredActivity(admin, filter, activity)
                    Log.i(TAG, "Atlas definido como HOME persistente")
                } catch (e: Exception) { Log.w(TAG, "persistent home: ${e.message}") }

                Log.i(TAG, "políticas de device owner aplicadas (lock task + stay on + GPS + home)")
            } else {
                Log.w(TAG, "app não é device owner — kiosk fraco (dívida técnica)")
            }
        } catch (e: Exception) {
            Log.e(TAG, "falha ao aplicar políticas: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "AtlasDeviceAdmin"
    }
}
