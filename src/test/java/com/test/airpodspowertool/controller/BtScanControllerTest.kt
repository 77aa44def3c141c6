package com.test.airpodspowertool.controller

import com.test.airpodspowertool.app
import com.test.airpodspowertool.beacon
import com.test.airpodspowertool.data.AirPodsInfo
import com.test.airpodspowertool.data.DeviceInfo
import com.test.airpodspowertool.grantAll
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BtScanControllerTest {
    private val levels = mutableListOf<Int>()

    @Before
    fun startScanning() {
        grantAll()
        BtScanController(app).apply {
            callback = object : BtScanController.ScanResultListener {
                override fun onScanResult(info: DeviceInfo) {
                    levels += (info as AirPodsInfo).getLeftBattery()
                }

                override fun onScanError(errCode: Int) {}
            }
            requestStartBtScan()
        }
    }

    // A beacon whose left pod reports level `left` (nibble 13).
    private fun pods(left: Int) = "0719010E202B9${left}8A" + "0".repeat(38)

    @Test
    fun weakOrMisshapenBeaconsAreIgnored() {
        beacon(pods(8), rssi = -61)
        beacon(pods(8) + "00")
        beacon(pods(8), rssi = -60)
        assertEquals(listOf(80), levels)
    }

    @Test
    fun theStrongestRecentBeaconWins() {
        beacon(pods(3), rssi = -55, address = "00:00:00:00:00:01")
        beacon(pods(7), rssi = -45, address = "00:00:00:00:00:02")
        beacon(pods(3), rssi = -55, address = "00:00:00:00:00:01")
        assertEquals(listOf(30, 70, 70), levels)
    }
}
