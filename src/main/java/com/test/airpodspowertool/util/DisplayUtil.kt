/*
 * Converts density-independent pixel values to physical pixels, rounding with the screen density
 * of a context.
 */
package com.test.airpodspowertool.util

import android.content.Context

class DisplayUtil {
    companion object {
        fun dp2px(ctx: Context, dpValue: Float): Int {
            val scale: Float = ctx.resources.displayMetrics.density
            return (dpValue * scale + 0.5f).toInt()
        }
    }
}
