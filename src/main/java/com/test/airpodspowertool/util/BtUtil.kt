package com.test.airpodspowertool.util

import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid

object BtUtil {
    /**
     * The service UUID that the watched earbuds report.
     */
    private val PODS_UUID = ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a")

    fun checkUUID(device: BluetoothDevice): Boolean {
        return device.uuids?.contains(PODS_UUID) == true
    }
}
