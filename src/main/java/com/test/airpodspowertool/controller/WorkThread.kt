/*
 * Runs a loop once per second that shows or hides the home-screen widget depending on how recently
 * a device was seen, and also receives scan results from BtScanController. A result that differs
 * from the last one rebuilds the shared RemoteViews in updateWidget. showWidget and hideWidget
 * push a clone of it with a visibility setting, and all three are synchronized on this object, so
 * a rebuild and a push never interleave. The loop runs only while
 * PermissionUtils.checkAllPermissions returns 0, and it ends early when
 * PowerWatcherService.stopWorkThread is set, which onScanError does. Changes in ear detection can
 * also send play or pause media-button broadcasts.
 */
package com.test.airpodspowertool.controller

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.RemoteViews

import com.test.airpodspowertool.PowerWatcherService
import com.test.airpodspowertool.R
import com.test.airpodspowertool.data.AirPodsInfo
import com.test.airpodspowertool.data.DeviceInfo
import com.test.airpodspowertool.util.DisplayUtil
import com.test.airpodspowertool.util.LogUtil
import com.test.airpodspowertool.util.PermissionUtils
import com.test.airpodspowertool.util.ToastUtil
import com.test.airpodspowertool.view.customView.CircleProgressView

/**
 * Background loop that keeps the home-screen widget in step with scan results. It is also the scan
 * listener: each changed result is written into a new RemoteViews, and the loop pushes a copy of it
 * with the widget's visibility, under one lock.
 */
class WorkThread constructor(val ctx: Context, val btScan: BtScanController) : Thread(),
    BtScanController.ScanResultListener {
    /**
     * Pixel size of each battery ring bitmap, 55 by 40 dp passed through DisplayUtil.dp2px; the
     * ring view is also laid out to this size.
     */
    private val width: Int by lazy {
        DisplayUtil.dp2px(ctx, 55f)
    }
    private val height: Int by lazy {
        DisplayUtil.dp2px(ctx, 40f)
    }

    private val manager = AppWidgetManager.getInstance(ctx)
    private val cName = ComponentName(ctx, AirPodsBattery::class.java)
    /**
     * Current widget content: updateWidget replaces it whole, and showWidget and hideWidget only
     * read it through clones, all under the object lock.
     */
    private var rV = RemoteViews(
        ctx.packageName,
        R.layout.air_pods_battery
    )

    /**
     * One off-screen ring view is reused for both earbuds; it is measured and laid out once at the
     * bitmap size so that draw can render it without being attached to a window.
     */
    private val progressCircle: CircleProgressView by lazy {
        CircleProgressView(ctx).apply {
            measure(this@WorkThread.width, this@WorkThread.height)
            layout(0, 0, this@WorkThread.width, this@WorkThread.height)
        }
    }

    /**
     * Last result passed to updateWidget, kept so that an unchanged result does not rebuild the
     * widget; it is cleared when the loop stops, so the next start redraws.
     */
    private var lastInfo: DeviceInfo? = null

    /**
     * Gates controllMusic; while this is false, ear detection never sends media keys.
     */
    var isUseTestFunction = false

    private val audioManager: AudioManager by lazy {
        ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    override fun run() {
        // Gives this thread a Looper, which Android APIs that create a Handler on the calling
        // thread need.
        Looper.prepare()
        // Cleared before scanning starts so that a stop flag left from an earlier run does not end
        // this loop at once.
        PowerWatcherService.stopWorkThread = false
        btScan.callback = this
        btScan.requestStartBtScan()

        while (PermissionUtils.checkAllPermissions(ctx) == 0) {
            if (btScan.isScannerWorking) {
                // Example: while scanning, a device last seen 31 s ago hides the widget, and one
                // seen 29 s ago shows it.
                if (System.currentTimeMillis() - PowerWatcherService.lastSeenConnected > 30000L) {
                    hideWidget()
                } else {
                    showWidget()
                }
            } else {
                // While the scanner is not working the widget stays visible.
                showWidget()
            }
            try {
                Thread.sleep(1000)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            // Checked after the sleep, so a stop takes effect within about a second; the widget is
            // hidden and lastInfo cleared before returning, and the permission-exit steps below
            // are skipped.
            if (PowerWatcherService.stopWorkThread) {
                try {
                    hideWidget()
                    lastInfo = null
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                return
            }
        }
        // Reached only once the permission check stops returning 0: the user is told, scanning is
        // stopped and the shared stop flag is set.
        ToastUtil.show(ctx, ctx.getString(R.string.permission_exit))
        btScan.requestStopBtScan()
        PowerWatcherService.stopWorkThread = true
    }

    override fun onScanResult(info: DeviceInfo) {
        // The first result always updates the widget, since equals with null is false; in-ear
        // flags are not part of AirPodsInfo.equals, so a change in those alone does not redraw.
        if (!info.equals(lastInfo)) {
            //info有更新，先更新widget
            updateWidget(info)
            lastInfo = info
        }
        if (info is AirPodsInfo) {
            // Both in ear gives 2, neither gives 0 and exactly one gives 1; this runs on every
            // result, and controllMusic filters out unchanged states.
            controllMusic(if (info.inEarL && info.inEarR) 2 else if (!info.inEarL && !info.inEarR) 0 else 1)
        }
        LogUtil.d("$info")
    }

    override fun onScanError(errCode: Int) {
        // Only sets the stop flag; the loop sees it after its current sleep and then hides the
        // widget.
        PowerWatcherService.stopWorkThread = true
        ToastUtil.show(ctx, ctx.getString(R.string.scan_error_exit) + errCode)
    }

    @Synchronized
    private fun updateWidget(info: DeviceInfo) {
        // A fresh RemoteViews each time keeps earlier image actions from piling up; for models
        // other than the two AirPods ones, the widget keeps the plain layout.
        rV = RemoteViews(ctx.packageName, R.layout.air_pods_battery)
        when (info.deviceModel) {
            DeviceInfo.MODEL_AIRPODS_NORMAL, DeviceInfo.MODEL_AIRPODS_PRO -> {
                if (info is AirPodsInfo) updateAirPodStatus(info)
            }
        }
    }

    private fun updateAirPodStatus(info: AirPodsInfo) {
        LogUtil.d("Update data")
        // Separate bitmaps are needed because the same ring view is drawn twice, once per earbud,
        // with its progress and charge reset between the draws; a status of 7, for example, draws
        // 70.
        val bL = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val bR = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        rV.setImageViewResource(R.id.firstImg, info.getLeftRes())
        rV.setImageViewResource(R.id.secondImg, info.getRightRes())
        progressCircle.apply {
            setProgress(info.getLeftBattery())
            setCharge(info.chargeL)
            draw(Canvas(bL))
            setProgress(info.getRightBattery())
            setCharge(info.chargeR)
            draw(Canvas(bR))
        }
        rV.setImageViewBitmap(R.id.firstProgress, bL)
        rV.setImageViewBitmap(R.id.secondProgress, bR)
    }

    @Synchronized
    private fun showWidget() {
        ctx.run {
            val intent = Intent().apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            }
            sendBroadcast(intent)
        }
        // Cloned so the visibility action goes onto a copy and rV does not gain one more action on
        // every one-second tick.
        val views = rV.clone()
        views.setViewVisibility(R.id.podsLayout, View.VISIBLE)
        manager.updateAppWidget(cName, views)
    }

    /**
     * Same as showWidget, except that podsLayout is made invisible, which keeps its space in the
     * layout.
     */
    @Synchronized
    private fun hideWidget() {
        ctx.run {
            val intent = Intent().apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            }
            sendBroadcast(intent)
        }
        val views = rV.clone()
        views.setViewVisibility(R.id.podsLayout, View.INVISIBLE)
        manager.updateAppWidget(cName, views)
    }

    /**
     * inEar is 0, 1 or 2 as built in onScanResult; a change sends one media-button ACTION_DOWN
     * broadcast, PLAY for 2 and PAUSE for 0 or 1. Example: a last state of 2 and a new state of 1
     * sends PAUSE and stores 1.
     */
    private fun controllMusic(inEar: Int) {
        if (!isUseTestFunction) return
        // When no music is playing and the last state was both out, nothing is sent, so putting
        // the buds in does not start playback from silence.
        if (!audioManager.isMusicActive && PowerWatcherService.lastEarStatus == 0) return
        if (PowerWatcherService.lastEarStatus != inEar) {
            //状态改变才发广播
            ctx.run {
                val intent = Intent().apply {
                    action = Intent.ACTION_MEDIA_BUTTON
                    putExtra(
                        Intent.EXTRA_KEY_EVENT, KeyEvent(
                            KeyEvent.ACTION_DOWN,
                            if (inEar == 2) {
                                //两只都在耳朵，play
                                LogUtil.d("continue music")
                                KeyEvent.KEYCODE_MEDIA_PLAY
                            } else {
                                //只在一只或者都不在，pause
                                LogUtil.d("Pause music")
                                KeyEvent.KEYCODE_MEDIA_PAUSE
                            }
                        )
                    )
                }
                sendBroadcast(intent, null)
            }
            // Stored on PowerWatcherService, so the last ear state outlives this thread.
            PowerWatcherService.lastEarStatus = inEar
        }
    }
}
