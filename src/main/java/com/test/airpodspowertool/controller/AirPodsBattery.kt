/*
 * Home-screen widget provider that ties the lifetime of PowerWatcherService to widget and
 * Bluetooth events. The service starts when the first widget is placed or when a device passing
 * BtUtil.checkUUID connects. It stops when the last widget is removed or when such a device
 * disconnects. Widget updates only push the static layout through the top-level updateAppWidget.
 */
package com.test.airpodspowertool.controller

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import com.test.airpodspowertool.PowerWatcherService
import com.test.airpodspowertool.R
import com.test.airpodspowertool.util.BtUtil
import com.test.airpodspowertool.util.LogUtil

/**
 * Implementation of App Widget functionality.
 */
class AirPodsBattery: AppWidgetProvider() {
    lateinit var manager: AlarmManager
    /**
     * Each id gets the same layout; nothing device-specific is written here.
     */
    override fun onUpdate(ctx: Context, widgetManager: AppWidgetManager, widgetIds: IntArray) {
        for (i in widgetIds) {
            updateAppWidget(ctx, widgetManager, i)
        }
    }

    override fun onEnabled(ctx: Context) {
        startService(ctx)
    }

    override fun onDisabled(ctx: Context) {
        stopService(ctx)
    }

    private fun fixMIUIBugs(ctx: Context) {
        // Reads the ro.miui.ui.version.code system property through reflection; any failure yields
        // an empty string, so the file step below is skipped.
        val miui = try {
            val c = Class.forName("android.os.SystemProperties")
            val m = c.getMethod("get", String::class.java)
            m.invoke(c, "ro.miui.ui.version.code") as String
        } catch (e: Throwable) {
            e.printStackTrace()
            ""
        }
        if (miui.isNotEmpty()) {
            // Opening and closing miuiwarn only runs on devices reporting that property; a missing
            // file is caught and printed.
            try {
                ctx.openFileInput("miuiwarn").close()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

    }

    /**
     * super.onReceive runs first so the standard widget broadcasts still reach onUpdate, onEnabled
     * and onDisabled; only the three ACL actions are handled beyond that.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        val action = intent?.action
        context ?: return
        when (action) {
            BluetoothDevice.ACTION_ACL_CONNECTED,
            BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED,
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                // A missing device extra, or a device that BtUtil.checkUUID rejects, ends handling
                // without touching the service.
                val device = intent?.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                if (device == null) {
                    return
                } else {
                    if (!BtUtil.checkUUID(device)) {
                        return
                    }
                }
                when (action) {
                    BluetoothDevice.ACTION_ACL_CONNECTED -> {
                        LogUtil.d("target device connected")
                        startService(context)
                    }
                    else -> {
                        LogUtil.d("target device disconnected")
                        stopService(context)
                    }
                }
            }
        }
    }

    private fun startService(ctx: Context) {
        // From Android O, startForegroundService is used because background apps may not start
        // services with startService; the started service is then expected to call startForeground
        // promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.applicationContext.startForegroundService(Intent(ctx, PowerWatcherService::class.java))
        } else {
            ctx.applicationContext.startService(Intent(ctx, PowerWatcherService::class.java))
        }
        fixMIUIBugs(ctx)
    }

    private fun stopService(ctx: Context) {
        ctx.stopService(Intent(ctx, PowerWatcherService::class.java))
    }
}

fun updateAppWidget(ctx: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
    // Construct the RemoteViews object
    val views = RemoteViews(ctx.packageName, R.layout.air_pods_battery)

    // Instruct the widget manager to update the widget
    appWidgetManager.updateAppWidget(appWidgetId, views)
}
