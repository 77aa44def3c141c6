package com.test.airpodspowertool.controller

import android.Manifest
import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.test.airpodspowertool.PowerWatcherService
import com.test.airpodspowertool.ProviderUpdateRecordingAppWidgetManager
import com.test.airpodspowertool.R
import com.test.airpodspowertool.app
import com.test.airpodspowertool.awaitThat
import com.test.airpodspowertool.beacon
import com.test.airpodspowertool.grantAll
import com.test.airpodspowertool.scanner
import com.test.airpodspowertool.startWatcher
import com.test.airpodspowertool.stopWorkThreads
import com.test.airpodspowertool.view.customView.CircleProgressView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.os.Looper
import android.os.Parcel
import android.widget.RemoteViews
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ProviderUpdateRecordingAppWidgetManager::class])
class BeaconToWidgetTest {
    // Pro (nibble 7 = E), left 80 %, right 90 %, case 100 %, nothing charging.
    private val pro = "0719010E202B988A" + "0".repeat(38)
    private val lower = "0719010E202B548A" + "0".repeat(38)

    private val received get() = Shadow.extract<ProviderUpdateRecordingAppWidgetManager>(AppWidgetManager.getInstance(app)).received

    @Before
    fun grantAllAndStartWatcher() {
        grantAll()
        startWatcher()
    }

    @After
    fun tearDown() = stopWorkThreads()

    // The widget as the latest update that the system received shows it.
    private fun widget(id: Int) = received.lastOrNull()?.apply(app, null)?.findViewById<View>(id)
    private fun ring(id: Int) = ((widget(id) as ImageView).drawable as BitmapDrawable).bitmap

    @Test
    fun beaconShowsPodsAndRingsOnTheWidgetUntilThirtySecondsPass() {
        beacon(pro)
        awaitThat("the widget shows the pods") { widget(R.id.podsLayout)?.visibility == View.VISIBLE && (widget(R.id.firstProgress) as ImageView).drawable != null }
        assertEquals(R.drawable.podpro, shadowOf((widget(R.id.firstImg) as ImageView).drawable).createdFromResId)
        assertEquals(R.drawable.podpro, shadowOf((widget(R.id.secondImg) as ImageView).drawable).createdFromResId)
        val left = ring(R.id.firstProgress)
        assertFalse(left.sameAs(ring(R.id.secondProgress)))

        beacon(lower)
        awaitThat("the rings are redrawn") { !ring(R.id.firstProgress).sameAs(left) }

        PowerWatcherService.lastSeenConnected = System.currentTimeMillis() - 31_000
        awaitThat("the widget hides") { widget(R.id.podsLayout)?.visibility == View.INVISIBLE }
        received.clear()
        awaitThat("two more updates") { received.size >= 2 }
        val updates = received.take(2)
        assertTrue("a hidden widget stays hidden", updates.all { it.apply(app, null).findViewById<View>(R.id.podsLayout).visibility == View.INVISIBLE })
        fun size(views: RemoteViews) = Parcel.obtain().run { views.writeToParcel(this, 0); dataSize().also { recycle() } }
        assertEquals("updates do not grow", size(updates[0]), size(updates[1]))
    }

    @Test
    fun revokedPermissionEndsTheWatchWithItsToast() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        awaitThat("the loop ends") { PowerWatcherService.stopWorkThread }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.permission_exit)))
        assertTrue(shadowOf(scanner).scanCallbacks.isEmpty())
    }

    @Test
    fun scanFailureEndsTheWatchWithItsToastAndCode() {
        shadowOf(scanner).scanCallbacks.single().onScanFailed(2)
        assertTrue(PowerWatcherService.stopWorkThread)
        assertEquals(app.getString(R.string.scan_error_exit) + 2, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noValidBeaconForThirtySecondsStopsTheWatch() {
        beacon(pro, rssi = -61)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertFalse(PowerWatcherService.stopWorkThread)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(PowerWatcherService.stopWorkThread)
    }

    @Test
    fun ringShowsItsLevelAndWhetherItCharges() {
        val view = CircleProgressView(app).apply { layout(0, 0, 110, 80) }
        fun draw(progress: Int, charge: Boolean) = Bitmap.createBitmap(110, 80, Bitmap.Config.ARGB_8888).also {
            view.setProgress(progress)
            view.setCharge(charge)
            view.draw(Canvas(it))
        }
        assertFalse(draw(100, false).sameAs(draw(0, false)))
        assertFalse(draw(50, true).sameAs(draw(50, false)))
    }
}
