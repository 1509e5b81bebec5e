/*
 * Shared helpers for the channel tests. They start MainActivity under Robolectric and send method
 * calls and event-channel listens through its Flutter engine's binary messenger. Each reply is
 * recorded in an Answer or Events object that the tests then inspect.
 */
package com.meltanor.yhtqzs

import android.app.DownloadManager
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics

const val DIAGNOSTICS = "com.meltanor.yhtqzs/device_diagnostics"
const val APP_CONTROL = "fanhua/app_control"

/** Starts MainActivity as the launcher does, with privacy consent stored first when asked. */
fun launch(consent: Boolean = false, focus: Boolean = true): ActivityController<MainActivity> {
    if (consent) {
        // The flag goes into the preferences file that Flutter's shared_preferences plugin uses,
        // under its "flutter." prefix. It is committed before the activity is built, so the
        // activity's start already sees consent.
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .edit().putBoolean("flutter.privacy_consent_agreed", true).commit()
    }
    // Window focus is given by default because the device tests are refused without it.
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { if (focus) it.windowFocusChanged(true) }
}

/**
 * Runs every task already posted to the main looper, which is how asynchronous answers get
 * delivered.
 */
fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/** Gives the phone camera "0" with a flash; returns the camera manager that reads its torch. */
fun addFlashCamera(context: Context): CameraManager {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    // Camera "0" gets the flash-available flag that the torch checks read.
    shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
    val manager = context.getSystemService(CameraManager::class.java)!!
    shadowOf(manager).addCamera("0", characteristics)
    return manager
}

/** What the Dart side gets back from one method call. */
class Answer : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var notImplemented = false
    /**
     * count totals replies of every kind, so tests can check that a call was answered exactly
     * once; value keeps only the last success.
     */
    var count = 0

    override fun success(result: Any?) {
        value = result
        count++
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        count++
    }

    override fun notImplemented() {
        notImplemented = true
        count++
    }
}

/** Events that reach a Dart listener. */
class Events : EventChannel.EventSink {
    /**
     * Events are appended in arrival order, and the tests compare them as a list.
     */
    val received = mutableListOf<Any?>()

    override fun success(event: Any?) {
        received += event
    }
}

/** The receivers registered for finished downloads. */
fun MainActivity.downloadReceivers() =
    shadowOf(application).registeredReceivers.filter { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }

/** Sends a method call to [channel] as the Dart side of the app does. */
fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any?>? = null): Answer =
    Answer().also { flutterEngine!!.dartExecutor.binaryMessenger.invokeMethod(channel, method, arguments, it) }

/** Listens to the event channel [channel] as the Dart side does; null when nothing handles it. */
fun MainActivity.listen(channel: String): Events? =
    Events().takeIf { flutterEngine!!.dartExecutor.binaryMessenger.listen(channel, null, it) }
