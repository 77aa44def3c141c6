/*
 * Base type for decoded device status: subclasses fill it from a string through setData and return
 * to their initial state with reset, and deviceModel holds one of the MODEL_ names.
 */
package com.test.airpodspowertool.data

abstract class DeviceInfo {
    val createTime = System.currentTimeMillis()

    /**
     * Model has source retention only, so nothing checks at runtime that the value is one of the
     * constants.
     */
    @Model
    var deviceModel = MODEL_NONE

    abstract fun reset()

    abstract fun setData(s: String)

    open fun isInitStatus() = false

    /**
     * True for any DeviceInfo, so subclasses that call super.equals get only a type check, and
     * null is never equal.
     */
    override fun equals(other: Any?): Boolean {
        return other === this || other is DeviceInfo
    }

    companion object {
        const val MODEL_AIRPODS_NORMAL = "airpods"
        const val MODEL_AIRPODS_PRO = "airpodspro"
        const val MODEL_NONE = "none"

        @Retention(AnnotationRetention.SOURCE)
        @Target(
            AnnotationTarget.VALUE_PARAMETER,
            AnnotationTarget.FIELD,
            AnnotationTarget.FUNCTION
        )
        annotation class Model
    }
}
