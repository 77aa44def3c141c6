package com.test.airpodspowertool.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager

object PermissionUtils {
    /**
     * Result bits: 0x1 battery policy, 0x10 precise location, 0x100 background location; a set bit
     * means not granted, so 0 means all granted.
     */
    fun checkAllPermissions(ctx: Context): Int {
        var result = 0
        val powerManager = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!powerManager.isIgnoringBatteryOptimizations(ctx.packageName)) {
            result = result or 0x1
        }
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            result = result or 0x10
        }
        // Before Q there is no separate background permission: precise location covers it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ctx.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            result = result or 0x100
        }
        return result
    }
}
