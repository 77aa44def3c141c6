/*
 * Holds one AirPods status decoded from a hex string: setData reads single hex digits at fixed
 * positions into status levels, charge flags and in-ear flags. The getters turn those into
 * percentages and drawable resources for the widget. A status from 0 to 10 is a level, 0xf is the
 * reset value that isInitStatus tests, and anything above 10 counts as not connected.
 */
package com.test.airpodspowertool.data

import com.test.airpodspowertool.R

class AirPodsInfo : DeviceInfo() {
    var leftStatus = 0xf
    var rightStatus = 0xf
    var caseStatus = 0xf

    var chargeL = false
    var chargeR = false
    var chargeCase = false
    var inEarL = false
    var inEarR = false

    /**
     * Connected means a status from 0 to 10; 0xf and 11 to 14 are not connected.
     */
    fun isLeftConnected() = (leftStatus <= 10)
    fun getLeftBattery(): Int {
        // 10 maps to 100 and 0 to 9 map to tens, so 7 gives 70; any other value gives 0. The 10
        // branch comes first, so the range branch only sees 0 to 9.
        return when (leftStatus) {
            10 -> 100//10
            in 0..10 -> leftStatus * 10//0~9
            else -> 0
        }
    }

    /**
     * Pro models get the pro image and others the standard one; either way, the disconnected
     * variant is used when the status is above 10.
     */
    fun getLeftRes(): Int {
        return if (deviceModel == MODEL_AIRPODS_PRO)
            if (isLeftConnected()) R.drawable.podpro else R.drawable.podpro_disconnected
        else
            if (isLeftConnected()) R.drawable.pod else R.drawable.pod_disconnected

    }

    fun isRightConnected() = (rightStatus <= 10)
    fun getRightBattery(): Int {
        return when (rightStatus) {
            10 -> 100//10
            in 0..10 -> rightStatus * 10//0~9
            else -> 0
        }
    }

    fun getRightRes() = if (deviceModel == MODEL_AIRPODS_PRO)
        if (isRightConnected()) R.drawable.podpro else R.drawable.podpro_disconnected
    else {
        if (isRightConnected()) R.drawable.pod else R.drawable.pod_disconnected
    }

    fun isCaseConnected() = (caseStatus <= 10)
    fun getCaseBattery(): Int {
        return when (caseStatus) {
            10 -> 100//10
            in 0..10 -> caseStatus * 10//0~9
            else -> 0
        }
    }

    fun getCaseRes() = if (deviceModel == MODEL_AIRPODS_PRO)
        if (isCaseConnected()) R.drawable.podpro_case else R.drawable.podpro_case_disconnected
    else {
        if (isCaseConnected()) R.drawable.pod_case else R.drawable.pod_case_disconnected
    }

    override fun isInitStatus(): Boolean {
        return leftStatus == 0xf && rightStatus == 0xf && caseStatus == 0xf
    }

    fun isPodsSameStatus(): Boolean {
        return leftStatus == rightStatus
    }

    override fun setData(s: String) {
        var flip = false
        // The string needs at least 16 characters, and each one read must be a hex digit, or this
        // throws. When bit 0x02 of the digit at index 10 is clear, flip is set, so left is read
        // from index 12 and the charge and in-ear masks are swapped.
        val status = s[10].toString().toInt(16) and 0x02
        if (status == 0) {
            //该位为0时左耳数据在第12位，否则左右互换
            flip = true
        }

        val chargeStatus = s[14].toString().toInt(16)

        val inEarStatus = s[11].toString().toInt(16)
        leftStatus = s[if (flip) 12 else 13].toString().toInt(16)
        rightStatus = s[if (flip) 13 else 12].toString().toInt(16)

        // Example with flip set: a digit of 6 at index 14 sets chargeL (0x02) and chargeCase
        // (0x04) but not chargeR, and a digit of 8 at index 11 sets only inEarL.
        chargeL = (chargeStatus and (if (flip) 0x02 else 0x01)) != 0
        chargeR = (chargeStatus and (if (flip) 0x01 else 0x02)) != 0

        inEarL = (inEarStatus and (if (flip) 0x08 else 0x02)) != 0
        inEarR = (inEarStatus and (if (flip) 0x02 else 0x08)) != 0

        caseStatus = s[15].toString().toInt(16)

        chargeCase = (chargeStatus and 0x04) != 0
        // An 'E' at index 7 selects the Pro model; any other character gives the normal model.
        deviceModel = if (s[7] == 'E') MODEL_AIRPODS_PRO else MODEL_AIRPODS_NORMAL
    }

    /**
     * Compares model, the three statuses and the two earbud charge flags; in-ear flags and case
     * charging are left out, so WorkThread does not redraw on changes in those alone.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other)
                && other is AirPodsInfo && (other.deviceModel == deviceModel)
                && (other.leftStatus == leftStatus)
                && (other.rightStatus == rightStatus)
                && (other.caseStatus == caseStatus)
                && (other.chargeL == chargeL)
                && (other.chargeR == chargeR)
    }

    /**
     * Only the status digits go back to 0xf, which isInitStatus tests; the flags and model are
     * kept.
     */
    override fun reset() {
        leftStatus = 0xf
        rightStatus = 0xf
        caseStatus = 0xf
    }

    /**
     * Debug text that WorkThread logs for each scan result, such as "Left:7+in".
     */
    override fun toString(): String {
        return "Left:$leftStatus${if (chargeL) "+" else ""}${if (inEarL) "in" else "out"}" +
                "\nRight:$rightStatus${if (chargeR) "+" else ""}${if (inEarR) "in" else "out"}" +
                "\nCase:$caseStatus${if (chargeCase) "+" else ""}" +
                "\nModel:$deviceModel"
    }
}
