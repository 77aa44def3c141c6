package com.test.airpodspowertool

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.view.KeyEvent
import com.test.airpodspowertool.controller.WorkThread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PowerWatcherServiceTest {
    // Both pods in ear (nibble 11 = B), one out (2); levels, charge and case stay the same.
    private val bothIn = "0719010E202B988A" + "0".repeat(38)
    private val oneOut = "0719010E2022988A" + "0".repeat(38)

    @Before
    fun setUp() {
        grantAll()
        PowerWatcherService.lastEarStatus = 0
        shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setIsMusicActive(true)
    }

    @After
    fun tearDown() = stopWorkThreads()

    private fun mediaKeys() = shadowOf(app).broadcastIntents.filter { it.action == Intent.ACTION_MEDIA_BUTTON }
        .map { it.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)!!.keyCode }

    @Test
    fun startCommandRunsInTheForegroundWithOneWorkThreadUntilDestroyed() {
        val watcher = startWatcher()
        watcher.startCommand(0, 2)
        assertNotNull(shadowOf(watcher.get()).lastForegroundNotification)
        val threads = Thread.getAllStackTraces().keys.filterIsInstance<WorkThread>()
        assertEquals(1, threads.size)
        watcher.destroy()
        assertTrue(PowerWatcherService.stopWorkThread)
        threads.single().join(5000)
        assertTrue(shadowOf(scanner).scanCallbacks.isEmpty())
    }

    @Test
    fun inEarChangesPlayAndPauseMusicWhileTheTestFunctionIsOn() {
        PowerWatcherService.setUseTestFunction(true)
        startWatcher()
        beacon(bothIn)
        beacon(oneOut)
        beacon(bothIn)
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY), mediaKeys())
        PowerWatcherService.setUseTestFunction(false)
        beacon(oneOut)
        assertEquals(3, mediaKeys().size)
    }
}
