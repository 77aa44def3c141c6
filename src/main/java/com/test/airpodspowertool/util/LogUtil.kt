/*
 * Writes debug and error messages to the Android log under one shared tag.
 */
package com.test.airpodspowertool.util

import android.util.Log

object LogUtil {
    const val TAG = "AirPods"
    fun d(msg: String){
        Log.d(TAG, msg)
    }
    fun e(msg: String){
        Log.e(TAG, msg)
    }
}
