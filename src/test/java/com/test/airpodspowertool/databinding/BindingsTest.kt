package com.test.airpodspowertool.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import com.test.airpodspowertool.R
import com.test.airpodspowertool.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    private val inflater get() = LayoutInflater.from(app)

    private fun assertMissing(name: String, bind: () -> Unit) {
        val error = runCatching(bind).exceptionOrNull()
        assertEquals("Missing required view with ID: com.test.airpodspowertool:id/$name", error?.message)
    }

    @Test
    fun mainBindingBindsItsLayoutAndNamesTheFirstMissingView() {
        val binding = ActivityMainBinding.inflate(inflater)
        assertSame(binding.root, binding.permissionLayout.parent)
        assertSame(binding.permissionLayout, binding.permissionBattery.parent)
        assertEquals(listOf(R.id.checkPermission, R.id.ckbx, R.id.permissionBackground, R.id.permissionLocation, R.id.startBtn),
            listOf(binding.checkPermission, binding.ckbx, binding.permissionBackground, binding.permissionLocation, binding.startBtn).map { it.id })
        binding.root.removeView(binding.startBtn)
        assertMissing("startBtn") { ActivityMainBinding.bind(binding.root) }
    }

    @Test
    fun widgetBindingBindsItsLayoutAndNamesTheFirstMissingView() {
        val binding = AirPodsBatteryBinding.inflate(inflater)
        assertSame(binding.root, binding.podsLayout.parent)
        assertSame(binding.firstLayout, binding.firstImg.parent)
        assertSame(binding.firstLayout, binding.firstProgress.parent)
        assertSame(binding.secondLayout, binding.secondImg.parent)
        assertSame(binding.secondLayout, binding.secondProgress.parent)
        (binding.firstProgress.parent as ViewGroup).removeView(binding.firstProgress)
        assertMissing("firstProgress") { AirPodsBatteryBinding.bind(binding.root) }
    }
}
