package com.test.airpodspowertool

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ComponentName
import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import android.widget.RemoteViews
import com.test.airpodspowertool.controller.WorkThread
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import android.appwidget.AppWidgetManager
import java.util.Collections

/** Helpers that play the parts of the device: granted permissions, Bluetooth, beacons. */
val app: Application get() = RuntimeEnvironment.getApplication()

fun grantAll() {
    // BLUETOOTH is granted at install on a device.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
    shadowOf(adapter).setEnabled(true)
}

private val adapter: BluetoothAdapter
    get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

val scanner: BluetoothLeScanner get() = adapter.bluetoothLeScanner

/** Reports a beacon with this manufacturer data (hex) to the scans whose filters it passes, as the stack does. */
fun beacon(hex: String, rssi: Int = -50, address: String = "00:11:22:33:44:55") {
    val data = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    val record = byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), 0x4C, 0x00) + data
    val device = adapter.getRemoteDevice(address)
    val result = ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos())
    shadowOf(scanner).activeScans.filter { scan -> scan.scanFilters().any { it.matches(result) } }
        .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
}

/** Starts the watcher as Android would and waits until its work thread scans. */
fun startWatcher(): ServiceController<PowerWatcherService> =
    Robolectric.buildService(PowerWatcherService::class.java).create().startCommand(0, 1).also {
        awaitThat("the work thread starts scanning") { shadowOf(scanner).scanCallbacks.isNotEmpty() }
    }

fun awaitThat(what: String, condition: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000L
    while (!condition() && System.nanoTime() < end) Thread.sleep(20)
    assertTrue(what, condition())
}

/** Ends every WorkThread a test left running, so none outlives it. */
fun stopWorkThreads() {
    PowerWatcherService.stopWorkThread = true
    Thread.getAllStackTraces().keys.filterIsInstance<WorkThread>().forEach { it.interrupt(); it.join(5000) }
}

/** Robolectric's AppWidgetManager drops updates addressed by provider: keep a copy of each as the system receives it. */
@Implements(AppWidgetManager::class)
class ProviderUpdateRecordingAppWidgetManager : ShadowAppWidgetManager() {
    val received: MutableList<RemoteViews> = Collections.synchronizedList(mutableListOf())

    @Implementation
    fun updateAppWidget(provider: ComponentName, views: RemoteViews) {
        received += RemoteViews(views)
    }
}
