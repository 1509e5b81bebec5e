/*
 * Robolectric tests of MainActivity's start and lifecycle. They check which Flutter plugins are
 * registered with and without privacy consent, the analytics preparation call, and the volume-key
 * and sensor event channels. They also check that pause and destroy stop running tests, restore
 * the screen, and detach the channels and the download receiver.
 */
package com.meltanor.yhtqzs

import analytics.AnalyticsSdk
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.VibratorManager
import android.view.KeyEvent
import androidx.core.view.WindowCompat
import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Plugins expected on every start, whether or not consent is stored.
     */
    private val jniPlugins = listOf(JniPlugin::class.java, JniFlutterPlugin::class.java, o2.i0_2::class.java, t1.d0_2::class.java, p2.bb::class.java)
    /**
     * Plugins expected only once privacy consent is stored.
     */
    private val umengPlugins = listOf(k1.f_2::class.java, r1.a_2::class.java, s1.a_2::class.java, UmengCommonSdkPlugin::class.java)

    /**
     * One flag per plugin class, in list order, telling whether the engine has it registered.
     */
    private fun MainActivity.registered(plugins: List<Class<out FlutterPlugin>>) = plugins.map { flutterEngine!!.plugins.has(it) }

    @Before
    fun forgetAnalytics() {
        // preparedFor outlives a single test, so it is cleared to keep one test's preparation from
        // showing up in the next.
        AnalyticsSdk.preparedFor = null
    }

    @Test
    fun startRegistersJniPluginsAndAnswersOnEveryChannel() {
        val activity = launch().get()
        assertEquals("月虹提权助手", activity.title)
        // The title comes from the app_name string resource.
        assertEquals(activity.getString(R.string.app_name), activity.title)
        assertEquals(listOf(true, true, true, true, true), activity.registered(jniPlugins))
        assertEquals(listOf(false, false, false, false), activity.registered(umengPlugins))
        // The build number is answered as a string.
        assertEquals("171", activity.call(APP_CONTROL, "getAppBuildNumber").value)
        assertTrue((activity.call(DIAGNOSTICS, "storageStatus").value as Map<*, *>).containsKey("totalBytes"))
        assertTrue(activity.call(APP_CONTROL, "nothingLikeThis").notImplemented)
        // The volume-key event channel has a handler as soon as the activity starts.
        assertTrue(activity.listen("com.meltanor.yhtqzs/volume_key_diagnostics") != null)
    }

    @Test
    fun analyticsWaitForPrivacyConsent() {
        val activity = launch().get()
        val refused = activity.call(APP_CONTROL, "prepareUmengAnalyticsInitialization")
        // Without consent the call answers with an error, and neither the plugins nor the
        // analytics SDK are touched.
        assertEquals("privacy_not_agreed", refused.errorCode)
        assertEquals(listOf(false, false, false, false), activity.registered(umengPlugins))
        assertNull(AnalyticsSdk.preparedFor)
    }

    @Test
    fun analyticsArePreparedOnceConsentIsStored() {
        val activity = launch(consent = true).get()
        // Consent stored before the start registers the Umeng-side plugins at once.
        assertEquals(listOf(true, true, true, true), activity.registered(umengPlugins))
        // Preparing twice answers each call exactly once without error; the SDK ends up prepared
        // for the app's package name.
        repeat(2) {
            val answer = activity.call(APP_CONTROL, "prepareUmengAnalyticsInitialization")
            assertEquals(1, answer.count)
            assertNull(answer.errorCode)
        }
        assertEquals(listOf(true, true, true, true), activity.registered(umengPlugins))
        assertEquals("com.meltanor.yhtqzs", AnalyticsSdk.preparedFor)
    }

    @Test
    fun volumeKeysReachTheListenerOnceAPressWhileFocused() {
        val controller = launch(focus = false)
        val activity = controller.get()
        val events = activity.listen("com.meltanor.yhtqzs/volume_key_diagnostics")!!
        // The press before focus is dropped. After focus, the repeated press and the key release
        // are dropped too, so only the first up press and the down press reach Dart.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        controller.windowFocusChanged(true)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP), 0L, 1))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(listOf("up", "down"), events.received)
    }

    @Test
    fun sensorsReportCapabilitiesAndReadingsAndPauseStopsThemAndTheTests() {
        val controller = launch()
        val activity = controller.get()
        val sensorManager = activity.getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensorManager).addSensor(accelerometer)

        // Only the added accelerometer is present, so the gyroscope reports false.
        val capabilities = activity.call(DIAGNOSTICS, "sensorCapabilities").value as Map<*, *>
        assertEquals(true, capabilities["accelerometer"])
        assertEquals(false, capabilities["gyroscope"])

        val events = activity.listen("com.meltanor.yhtqzs/sensor_diagnostics")!!
        val reading = SensorEventBuilder.newBuilder()
            .setSensor(accelerometer).setValues(floatArrayOf(1f, 2f, 9.5f)).build()
        // The float values arrive as doubles under the sensor's name.
        shadowOf(sensorManager).sendSensorEventToListeners(reading)
        assertEquals(listOf(mapOf("sensor" to "accelerometer", "values" to listOf(1.0, 2.0, 9.5))), events.received)

        activity.call(DIAGNOSTICS, "vibrate")
        // Pausing unregisters every sensor listener and cancels the vibration started just before.
        controller.pause()
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
        assertTrue(shadowOf(activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator).isCancelled)
    }

    @Test
    fun destroyLeavesFullScreenAndDetachesChannelsAndDownloadReceiver() {
        val controller = launch()
        val activity = controller.get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        val behavior = bars.systemBarsBehavior
        activity.call(DIAGNOSTICS, "setScreenTestFullscreen", mapOf("enabled" to true))
        activity.call(APP_CONTROL, "downloadUpdatePackage", mapOf("url" to "http://localhost/update.apk"))
        assertEquals(1, activity.downloadReceivers().size)

        // After destroy the bars behave as before, the download receiver is gone, and neither
        // event channel has a handler.
        controller.pause().stop().destroy()
        assertEquals(behavior, bars.systemBarsBehavior)
        assertEquals(0, activity.downloadReceivers().size)
        assertFalse(messenger.listen("com.meltanor.yhtqzs/volume_key_diagnostics", null, Events()))
        assertFalse(messenger.listen("com.meltanor.yhtqzs/sensor_diagnostics", null, Events()))
    }
}
