/*
 * Runs a low-latency BLE scan for manufacturer data carrying the 0x0719 prefix and keeps the last
 * ten seconds of matching advertisements. It reports the strongest nearby one as hex, wrapped in
 * AirPodsInfo, to the ScanResultListener. requestStartBtScan and requestStopBtScan guard the
 * scanner with isScannerWorking, which onScanFailed also clears. startScan arms a 30-second
 * stopCmd on the main-thread handler; each reported result cancels it and records
 * PowerWatcherService.lastSeenConnected. recentBeacons is shared between the scan callbacks and
 * the clear posted on stop.
 */
package com.test.airpodspowertool.controller

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import com.test.airpodspowertool.PowerWatcherService
import com.test.airpodspowertool.data.AirPodsInfo
import com.test.airpodspowertool.data.DeviceInfo
import com.test.airpodspowertool.util.BtUtil
import com.test.airpodspowertool.util.LogUtil
import com.test.airpodspowertool.util.PermissionUtils

class BtScanController(val ctx: Context) {
    /**
     * Holds advertisements with a 27-byte payload, pruned to those younger than ten seconds on
     * each new result.
     */
    internal val recentBeacons = ArrayList<ScanResult>()
    internal val handler by lazy {
        Handler(Looper.getMainLooper())
    }

    private val btAdapter by lazy {
        val btManager =
            ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        btManager.adapter
    }

    private val btScanner by lazy {
        btAdapter.bluetoothLeScanner
    }

    private val btScanCallback by lazy {
        object : ScanCallback() {
            /**
             * A nonzero report delay makes the scanner deliver batches; each entry goes through
             * the single-result path with callbackType -1.
             */
            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                results?.forEach {
                    onScanResult(-1, it)
                }
                super.onBatchScanResults(results)
            }

            override fun onScanResult(callbackType: Int, scanResult: ScanResult?) {
                try {
                    // 76 is the same company id as the filter's 0x004c, and the 27-byte check
                    // matches the filter's data length.
                    val parseValue = scanResult?.scanRecord?.getManufacturerSpecificData(76)

                    // filter invalid data
                    if (parseValue == null || parseValue.size != 27) {
                        LogUtil.e("Scan result illegal")
                        return
                    }

                    recentBeacons.add(scanResult!!)

                    LogUtil.d("${scanResult.rssi}db")

                    // choose highest rssi ad
                    var maxRssiDevice: ScanResult? = null
                    var i = 0

                    while (i < recentBeacons.size) {
                        // Ages compare elapsed-realtime nanoseconds, and 10000000000 ns is 10 s. A
                        // beacon seen 12 s ago is dropped, and i is stepped back so the shifted
                        // next entry is not skipped.
                        val beaconAge = SystemClock.elapsedRealtimeNanos() - recentBeacons[i].timestampNanos
                        if (beaconAge > 10000000000L) {
                            recentBeacons.removeAt(i)
                            i--
                        } else {
                            if (maxRssiDevice == null || maxRssiDevice.rssi < recentBeacons[i].rssi) {
                                maxRssiDevice = recentBeacons[i]
                            }
                        }
                        i++
                    }

                    //only process the highest RSSI device
                    val target = if (maxRssiDevice == null || maxRssiDevice.device.address != scanResult.device.address) {
                        maxRssiDevice
                    } else {
                        scanResult
                    }

                    // Anything weaker than -60 dBm, e.g. -72, is ignored, leaving the stop timer
                    // running.
                    if (target != null && target.rssi < -60) {
                        return
                    }

                    val data = target?.scanRecord?.getManufacturerSpecificData(76)
                    val hex = decodeHex(data)
                    if (TextUtils.isEmpty(hex)) {
                        return
                    }


                    LogUtil.d(hex)

                    // A valid result cancels the pending stop, and the stop is not posted again
                    // until the next startScan.
                    handler.removeCallbacks(stopCmd)
                    callback?.onScanResult(AirPodsInfo().apply {
                        setData(hex)
                    })
                    PowerWatcherService.lastSeenConnected = System.currentTimeMillis()
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

            override fun onScanFailed(errorCode: Int) {
                super.onScanFailed(errorCode)
                callback?.onScanError(errorCode)
                LogUtil.e("Scan failed cause $errorCode")
                // Clearing the flag lets a later requestStartBtScan start the scanner again.
                isScannerWorking = false
            }
        }
    }

    internal val stopCmd by lazy {
        Runnable {
            // Only sets the service flag; stopScan is not called here.
            PowerWatcherService.stopWorkThread = true
        }
    }

    var callback: ScanResultListener? = null

    interface ScanResultListener {
        fun onScanResult(info: DeviceInfo)
        fun onScanError(errCode: Int)
    }

    init {
        // Once the headset proxy connects, BtUtil.checkUUID is called for each connected headset
        // device and the proxy is closed right away; other profiles are ignored.
        btAdapter.getProfileProxy(ctx, object : BluetoothProfile.ServiceListener {
            override fun onServiceDisconnected(profile: Int) {
            }

            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
                if (profile == BluetoothProfile.HEADSET) {
                    val devices = (proxy as BluetoothHeadset).connectedDevices
                    devices.forEach {
                        BtUtil.checkUUID(it)
                    }
                    btAdapter.closeProfileProxy(profile, proxy)
                }
            }
        }, BluetoothProfile.HEADSET)
    }

    var isScannerWorking = false
        private set

    fun requestStartBtScan() {
        val hasPermission = PermissionUtils.checkAllPermissions(ctx) == PackageManager.PERMISSION_GRANTED
        // A scan starts only with all permissions granted, the adapter enabled and no scan
        // running; with Bluetooth off, the method returns without logging.
        if (hasPermission && btAdapter.isEnabled && !isScannerWorking) {
            isScannerWorking = true
            startScan()
        } else if (!hasPermission) {
            LogUtil.e("permission is disable")
        } else if (isScannerWorking) {
            LogUtil.e("scanner is working")
        }
    }

    fun requestStopBtScan() {
        if (isScannerWorking) {
            LogUtil.e("Stop Scanner")
            btScanner.stopScan(btScanCallback)
            isScannerWorking = false
            // Clearing stops old beacons from winning the RSSI pick in the next scan. It runs on the
            // main thread, where scan results walk the list.
            handler.post { recentBeacons.clear() }
        } else {
            LogUtil.d("Scanner is not scanning")
        }
    }

    fun startScan() { // Start new Scanner
        val filters = getScanFilters()

        // Uses low-latency mode with a 2 ms report delay, so results arrive through
        // onBatchScanResults.
        val settings = ScanSettings
            .Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(2)
            .build()

        LogUtil.e("Start scanner")
        btScanner.startScan(filters, settings, btScanCallback)
        // After 30 s this sets PowerWatcherService.stopWorkThread unless a valid result removes it
        // first. A stop left from an earlier scan is removed, so only this scan's timer runs.
        handler.removeCallbacks(stopCmd)
        handler.postDelayed(stopCmd, 30000)
    }

    private fun getScanFilters(): List<ScanFilter> {
        val identifier = 0x004c

        // 0x0719 prefix
        val pl = 27 // manufacturer data length

        val data = ByteArray(pl) // Manufacturer data +  payload should be this size or exactly same as the size of mask
        val mask = ByteArray(pl) // Mask for the specific bits in manufacturer data; Set bits of the bytes
            // to be filtered to 1

        data[0] = 0x07
        data[1] = 0x19

        // -0x0001 is byte 0xFF, so every bit of bytes 0 and 1 must match; the remaining zero mask
        // bytes accept any value.
        mask[0] = -0x0001
        mask[1] = -0x0001

        val sf1 = ScanFilter.Builder()
        sf1.setManufacturerData(identifier, data, mask) //0x004c is Apple Inc. company identifier

        val filtersFinal: MutableList<ScanFilter> = mutableListOf()

        filtersFinal.add(sf1.build())
        return filtersFinal
    }

    /**
     * Each byte becomes two uppercase hex digits, e.g. -1 gives FF, so a 27-byte payload yields 54
     * characters; null yields an empty string.
     */
    @Suppress("SameParameterValue")
    internal fun decodeHex(arr: ByteArray?): String =
        arr?.fold(StringBuilder()) { sb, it ->
            sb.append(String.format("%02X", it))
        }?.toString() ?: ""

}
