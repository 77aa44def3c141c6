/*
 * Restarts the power watcher service, shows three permission results and keeps a test-function
 * checkbox. The checkbox flag is loaded from private preferences on first access, passed to
 * PowerWatcherService at creation and on each click, and saved again in onStop. Permission results
 * arrive as a bit mask from PermissionUtils. They are refreshed on every resume and by the check
 * button, and each bit colours one status line.
 */
package com.test.airpodspowertool.view

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.test.airpodspowertool.PowerWatcherService
import com.test.airpodspowertool.R
import com.test.airpodspowertool.util.PermissionUtils

class MainActivity : AppCompatActivity() {
    private val tLocation: TextView by lazy { findViewById(R.id.permissionLocation) }
    private val tBattery: TextView by lazy { findViewById(R.id.permissionBattery) }
    private val tBackground: TextView by lazy { findViewById(R.id.permissionBackground) }
    /**
     * Lazy, so the saved flag is loaded and the click listener attached only on first access;
     * onCreate touches it so both happen before any click.
     */
    private val ckbx: CheckBox by lazy {
        (findViewById<CheckBox>(R.id.ckbx)).apply {
            isChecked = getSharedPreferences("AirPodsPwerServiceName", Context.MODE_PRIVATE)
                .getBoolean("isUseTestFunction", false)

            setOnClickListener {
                // isChecked here is already the state after the click toggled it.
                PowerWatcherService.setUseTestFunction(isChecked)
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<Button>(R.id.startBtn).run {
            setOnClickListener {
                // Stopping first makes each press a full restart, so a running service is created
                // again rather than only receiving another start command.
                stopService(Intent(this@MainActivity, PowerWatcherService::class.java))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    startForegroundService(Intent(this@MainActivity, PowerWatcherService::class.java))
                else
                    startService(Intent(this@MainActivity, PowerWatcherService::class.java))

                fixMIUIBugs()
            }
        }
        findViewById<Button>(R.id.checkPermission).setOnClickListener {
            checkPermission()
        }

        // Reading ckbx forces its lazy setup and hands the restored flag to the service at once.
        PowerWatcherService.setUseTestFunction(ckbx.isChecked)
    }

    // On MIUI (non-empty ro.miui.ui.version.code), opens the "miuiwarn" file of the app.
    private fun fixMIUIBugs() {
        try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java)
            // The static get is invoked reflectively, so the receiver argument is ignored; an
            // absent property yields an empty string, which means not MIUI.
            val miuiVersionEmpty = (get.invoke(c, "ro.miui.ui.version.code") as String).isEmpty()
            if (miuiVersionEmpty.not()) {
                applicationContext.openFileInput("miuiwarn").close()
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    // Result bits: 0x1 battery policy, 0x10 precise location, 0x100 background location; set bit means not granted.
    private fun checkPermission(){
        val permissionResult = PermissionUtils.checkAllPermissions(this@MainActivity)
        // Example: a result of 0x110 leaves battery green and turns precise and background
        // location red.
        if (permissionResult and 0x1 == 0){
            tBattery.run {
                text = getString(R.string.permission_check_result, "省电策略", "通过")
                setTextColor(getColor(R.color.ios_green))
            }
        }else{
            tBattery.run {
                text = getString(R.string.permission_check_result, "省电策略", "不通过")
                setTextColor(getColor(R.color.ios_red))
            }
        }

        if (permissionResult and 0x10 == 0){
            tLocation.run {
                text = getString(R.string.permission_check_result, "精确定位", "通过")
                setTextColor(getColor(R.color.ios_green))
            }
        }else{
            tLocation.run {
                text = getString(R.string.permission_check_result, "精确定位", "不通过")
                setTextColor(getColor(R.color.ios_red))
            }
        }

        if (permissionResult and 0x100 == 0){
            tBackground.run {
                text = getString(R.string.permission_check_result, "后台定位", "通过")
                setTextColor(getColor(R.color.ios_green))
            }
        }else{
            tBackground.run {
                text = getString(R.string.permission_check_result, "后台定位", "不通过")
                setTextColor(getColor(R.color.ios_red))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-checks on each return to the screen, so changes made in system settings show without
        // pressing the button.
        checkPermission()
    }

    override fun onStop() {
        super.onStop()
        getSharedPreferences("AirPodsPwerServiceName", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("isUseTestFunction", ckbx.isChecked)
            .apply()
    }
}
