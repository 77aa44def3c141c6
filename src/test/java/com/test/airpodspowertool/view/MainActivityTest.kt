package com.test.airpodspowertool.view

import android.Manifest
import android.content.ComponentName
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.test.airpodspowertool.PowerWatcherService
import com.test.airpodspowertool.R
import com.test.airpodspowertool.app
import com.test.airpodspowertool.grantAll
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val lines = mapOf(R.id.permissionBattery to "省电策略", R.id.permissionLocation to "精确定位", R.id.permissionBackground to "后台定位")

    private fun MainActivity.assertLines(failing: Set<Int>) = lines.forEach { (id, name) ->
        val line = findViewById<TextView>(id)
        val ok = id !in failing
        assertEquals(getString(R.string.permission_check_result, name, if (ok) "通过" else "不通过"), line.text.toString())
        assertEquals(getColor(if (ok) R.color.ios_green else R.color.ios_red), line.currentTextColor)
    }

    @Test
    fun opensWithEveryLineFailingWhenNothingIsGranted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.check_permission), activity.findViewById<Button>(R.id.checkPermission).text)
        assertEquals(app.getString(R.string.start_service), activity.findViewById<Button>(R.id.startBtn).text)
        assertEquals(app.getString(R.string.use_test_function), activity.findViewById<CheckBox>(R.id.ckbx).text)
        activity.assertLines(lines.keys)
    }

    @Test
    fun checkButtonShowsEachPermissionAsItStands() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        grantAll()
        activity.findViewById<Button>(R.id.checkPermission).performClick()
        activity.assertLines(emptySet())
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.findViewById<Button>(R.id.checkPermission).performClick()
        activity.assertLines(setOf(R.id.permissionLocation))
    }

    @Test
    fun startButtonRestartsTheWatcherService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.startBtn).performClick()
        val watcher = ComponentName(app, PowerWatcherService::class.java)
        assertEquals(watcher, shadowOf(app).nextStoppedService.component)
        assertEquals(watcher, shadowOf(app).nextStartedService.component)
    }

    @Test
    fun testFunctionChoiceIsKeptAcrossRestarts() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        first.get().findViewById<CheckBox>(R.id.ckbx).performClick()
        first.pause().stop().destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(again.findViewById<CheckBox>(R.id.ckbx).isChecked)
    }
}
