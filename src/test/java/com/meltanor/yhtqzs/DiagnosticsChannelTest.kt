/*
 * Robolectric tests of the device-diagnostics channel. They cover the flashlight, vibration and
 * tone tests and their window-focus gate; the permission and notification reports; the full-screen
 * screen test; the settings shortcuts; battery, storage and hardware figures; and how unknown
 * methods and failures are answered. Every test here installs a shadow AudioTrack that accepts
 * 16-bit writes.
 */
package com.meltanor.yhtqzs

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioTrack
import android.os.BatteryManager
import android.os.Looper
import android.os.VibratorManager
import android.provider.Settings
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

import org.robolectric.shadows.ShadowStatFs
import java.time.Duration

/** Robolectric's AudioTrack drops 16-bit writes; this one takes them, as the phone's does. */
@Implements(AudioTrack::class)
class WritableAudioTrack : ShadowAudioTrack() {
    /**
     * Reporting the full size as written lets the tone test's writes succeed.
     */
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int = size
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WritableAudioTrack::class])
class DiagnosticsChannelTest {
    /**
     * Returns only the success value, so an error or not-implemented reply shows up as null.
     */
    private fun MainActivity.diagnose(method: String, arguments: Map<String, Any?>? = null) = call(DIAGNOSTICS, method, arguments).value

    @Test
    fun torchTestLightsForTwoSeconds() {
        val activity = launch().get()
        val cameras = addFlashCamera(activity)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // torchStatus adds to the torch capabilities whether the camera permission is held.
        assertEquals(mapOf("available" to true, "supportsLevel" to false, "maxLevel" to 1, "camera" to true), activity.diagnose("torchStatus"))
        assertEquals(true, activity.diagnose("startTorchTest"))
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        // Advancing the main looper by two seconds runs the posted switch-off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(shadowOf(cameras).getTorchMode("0"))

        assertEquals(true, activity.diagnose("startTorchTest"))
        // Stopping the test switches the torch off before its timer does.
        assertEquals(true, activity.diagnose("stopTorchTest"))
        assertFalse(shadowOf(cameras).getTorchMode("0"))
    }

    @Test
    fun vibrationPlaysTheSingleOrDoublePattern() {
        val activity = launch().get()
        val vibrator = shadowOf(activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        assertEquals(true, activity.diagnose("hasVibrator"))
        assertEquals(true, activity.diagnose("vibrate", mapOf("double" to true)))
        // The double pattern is no delay, 110 ms on, 120 ms off and 110 ms on; the default single
        // pattern is one 160 ms buzz.
        assertEquals(listOf(0L, 110L, 120L, 110L), vibrator.pattern.toList())
        assertEquals(true, activity.diagnose("vibrate"))
        assertEquals(listOf(0L, 160L), vibrator.pattern.toList())
    }

    @Test
    fun toneTestPlaysOnAChosenChannel() {
        val activity = launch().get()
        assertEquals(true, activity.diagnose("playTone", mapOf("channel" to "left")))
        // An unknown channel name, or no channel at all, is refused with false.
        assertEquals(false, activity.diagnose("playTone", mapOf("channel" to "center")))
        assertEquals(false, activity.diagnose("playTone"))
        // stopTests is answered exactly once.
        assertEquals(1, activity.call(DIAGNOSTICS, "stopTests").count)
    }

    @Test
    fun deviceTestsAreRefusedWithoutWindowFocus() {
        // Without window focus every device test answers false, even with the camera and its
        // permission in place.
        val activity = launch(focus = false).get()
        addFlashCamera(activity)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(false, activity.diagnose("startTorchTest"))
        assertEquals(false, activity.diagnose("vibrate"))
        assertEquals(false, activity.diagnose("playTone", mapOf("channel" to "both")))
    }

    @Test
    fun permissionsReportCameraAndNotifications() {
        val activity = launch().get()
        // On a fresh launch the camera permission is missing and notifications are enabled.
        assertEquals(mapOf("camera" to false, "notifications" to true), activity.diagnose("permissions"))
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals(mapOf("camera" to true, "notifications" to false), activity.diagnose("permissions"))
    }

    @Test
    fun screenTestHidesAndRestoresTheSystemBars() {
        val activity = launch().get()
        val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        val behavior = bars.systemBarsBehavior
        activity.diagnose("setScreenTestFullscreen", mapOf("enabled" to true))
        // Full screen makes the bars show briefly on swipe; leaving it restores the behavior seen
        // before.
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.systemBarsBehavior)
        activity.diagnose("setScreenTestFullscreen", mapOf("enabled" to false))
        assertEquals(behavior, bars.systemBarsBehavior)
    }

    @Test
    fun settingsScreensOpenForKnownTargetsOnly() {
        val activity = launch().get()
        val expected = mapOf(
            "notifications" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "app" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "deviceInfo" to Settings.ACTION_DEVICE_INFO_SETTINGS,
            "battery" to Settings.ACTION_BATTERY_SAVER_SETTINGS,
            "storage" to Settings.ACTION_INTERNAL_STORAGE_SETTINGS,
        )
        // Each known target opens its own settings action, while the unknown target "wifi" is
        // refused.
        for ((target, action) in expected) {
            assertEquals(true, activity.diagnose("openSettings", mapOf("target" to target)))
            assertEquals(action, shadowOf(activity).nextStartedActivity.action)
        }
        assertEquals(false, activity.diagnose("openSettings", mapOf("target" to "wifi")))
    }

    @Test
    fun batteryAndStorageFiguresAndBoth() {
        val activity = launch().get()
        // Before any battery broadcast has been sent, batteryStatus is an empty map.
        assertEquals(emptyMap<String, Any>(), activity.diagnose("batteryStatus"))
        // Storage is 100 total, 40 free and 30 available blocks of 4096 bytes.
        ShadowStatFs.registerStats(activity.filesDir, 100, 40, 30)
        activity.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 150).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_VOLTAGE, 4200),
        )
        // Level 150 of scale 200 gives 75.0 percent, and a temperature of 312 tenths of a degree
        // gives 31.2.
        val battery = mapOf("batteryPercent" to 75.0, "charging" to "charging", "powerSource" to "usb", "temperature" to 31.2, "voltageMv" to 4200)
        // 100, 40 and 30 blocks times 4096 bytes give 409600, 163840 and 122880 bytes.
        val storage = mapOf("totalBytes" to 409_600L, "freeBytes" to 163_840L, "availableBytes" to 122_880L)
        assertEquals(battery, activity.diagnose("batteryStatus"))
        assertEquals(storage, activity.diagnose("storageStatus"))
        // deviceStatus answers the storage and battery maps merged into one.
        assertEquals(storage + battery, activity.diagnose("deviceStatus"))
    }

    @Test
    fun hardwareAndNotificationStatus() {
        val activity = launch().get()
        val hardware = activity.diagnose("hardwareInfo") as Map<*, *>
        // sdk reports the API level the test runs under.
        assertEquals(35, hardware["sdk"])
        assertTrue(hardware["screenWidth"] as Int > 0)

        val notifications = activity.getSystemService(NotificationManager::class.java)!!
        notifications.createNotificationChannel(NotificationChannel("updates", "Updates", NotificationManager.IMPORTANCE_DEFAULT))
        notifications.createNotificationChannel(NotificationChannel("quiet", "Quiet", NotificationManager.IMPORTANCE_NONE))
        val status = activity.diagnose("notificationStatus") as Map<*, *>
        assertEquals(true, status["enabled"])
        // Channels are compared as a set, so their order is not fixed. The channel with importance
        // NONE reports enabled false.
        assertEquals(
            setOf(mapOf("name" to "Updates", "enabled" to true), mapOf("name" to "Quiet", "enabled" to false)),
            (status["channels"] as List<*>).toSet(),
        )
    }

    @Test
    fun unknownMethodsAndFailuresAnswerTheDartSide() {
        val activity = launch().get()
        assertTrue(activity.call(DIAGNOSTICS, "selfDestruct").notImplemented)
        val failed = activity.call(DIAGNOSTICS, "playTone", mapOf("channel" to 1))
        // A channel argument of the wrong type fails with a ClassCastException. It is answered as
        // error diagnostics_unavailable, with the exception's simple class name as the message.
        assertEquals("diagnostics_unavailable" to "ClassCastException", failed.errorCode to failed.errorMessage)
    }
}
