package com.test.airpodspowertool.controller

import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.os.ParcelUuid
import android.view.View
import com.test.airpodspowertool.PowerWatcherService
import com.test.airpodspowertool.R
import com.test.airpodspowertool.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AirPodsBatteryTest {
    private val watcher = ComponentName(app, PowerWatcherService::class.java)

    private fun send(action: String, device: BluetoothDevice? = null) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        ShadowLooper.idleMainLooper()
    }

    // The system addresses the widget's own events to its provider.
    private fun sendToWidget(action: String) {
        app.sendBroadcast(Intent(action).setComponent(ComponentName(app, AirPodsBattery::class.java)))
        ShadowLooper.idleMainLooper()
    }

    private fun device(uuid: String) = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also {
        shadowOf(it).setUuids(arrayOf(ParcelUuid.fromString(uuid)))
    }

    @Test
    fun firstWidgetStartsTheWatcherLastStopsItAndUpdateShowsThePlainLayout() {
        sendToWidget(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        assertEquals(watcher, shadowOf(app).nextStartedService.component)
        sendToWidget(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertEquals(watcher, shadowOf(app).nextStoppedService.component)

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(AirPodsBattery::class.java, R.layout.air_pods_battery)
        assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById<View>(R.id.podsLayout).visibility)
    }

    @Test
    fun aWidgetStartsTheWatcherInTheForegroundFromAndroidOOn() {
        val foreground = mutableListOf<Intent>()
        val appContext = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent) = super.startForegroundService(service).also { foreground += service }
        }
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            AirPodsBattery().onEnabled(object : ContextWrapper(app) { override fun getApplicationContext() = appContext })
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals(watcher, foreground.single().component)
    }

    @Test
    fun onlyTheWatchedEarbudsStartAndStopTheWatcher() {
        val pods = device("74ec2172-0bad-4d01-8f77-997b2be0722a")
        send(BluetoothDevice.ACTION_ACL_CONNECTED, pods)
        assertEquals(watcher, shadowOf(app).nextStartedService.component)
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, pods)
        assertEquals(watcher, shadowOf(app).nextStoppedService.component)

        send(BluetoothDevice.ACTION_ACL_CONNECTED, device("0000110b-0000-1000-8000-00805f9b34fb"))
        send(BluetoothDevice.ACTION_ACL_CONNECTED, ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"))
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStoppedService)
    }
}
