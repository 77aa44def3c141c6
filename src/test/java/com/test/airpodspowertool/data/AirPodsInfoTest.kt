package com.test.airpodspowertool.data

import org.junit.Assert.assertEquals
import org.junit.Test

class AirPodsInfoTest {
    private fun decode(hex: String) = AirPodsInfo().apply { setData(hex + "0".repeat(54 - hex.length)) }

    @Test
    fun decodesLevelsChargeInEarCaseAndModel() {
        // Bit 0x02 of nibble 10 set: left level at 13, left charging 0x01, left in ear 0x02.
        val info = decode("0719010E202A975A")
        assertEquals(listOf(70, 90, 100), listOf(info.getLeftBattery(), info.getRightBattery(), info.getCaseBattery()))
        assertEquals(listOf(true, false, true), listOf(info.chargeL, info.chargeR, info.chargeCase))
        assertEquals(listOf(true, true), listOf(info.inEarL, info.inEarR))
        assertEquals(DeviceInfo.MODEL_AIRPODS_PRO, info.deviceModel)
    }

    @Test
    fun swapsSidesWhenBit2OfNibble10IsClear() {
        val info = decode("0719010F20029F2F")
        assertEquals(listOf(90, 0), listOf(info.getLeftBattery(), info.getRightBattery()))
        assertEquals(listOf(true, false), listOf(info.chargeL, info.chargeR))
        assertEquals(listOf(false, true), listOf(info.inEarL, info.inEarR))
        assertEquals(listOf(true, false, false), listOf(info.isLeftConnected(), info.isRightConnected(), info.isCaseConnected()))
        assertEquals(DeviceInfo.MODEL_AIRPODS_NORMAL, info.deviceModel)
    }
}
