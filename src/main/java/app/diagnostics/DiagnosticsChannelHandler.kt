/*
 * Answers Flutter method-channel calls for a device diagnostics screen by dispatching on the
 * method name to hardware tests (torch, vibration, stereo tone), a fullscreen toggle, settings
 * shortcuts and status snapshots returned as maps. The tests share mutable state (toneTrack,
 * vibrator, torchOn) and a main-looper Handler that posts delayed runnables to end each test on
 * its own. Starting a vibration or tone first calls stopTests, so only one of those runs at a
 * time. Fullscreen must be enabled before disabling can restore anything, because the saved bar
 * behaviour is what the restore reads.
 */
package app.diagnostics

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.math.PI
import kotlin.math.sin

class DiagnosticsChannelHandler(
    private val activity: Activity,
    private val getTorchCapabilities: () -> Map<String, Any?>,
    private val setTorchEnabled: (Boolean) -> Boolean,
) {
    /**
     * Public so code holding this handler can use the same sensor provider directly.
     */
    val sensorInfo = SensorInfoProvider(activity)
    /**
     * Runs the delayed stop runnables on the main thread, where the channel calls and UI work also
     * run.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var toneTrack: AudioTrack? = null
    private var vibrator: Vibrator? = null
    /**
     * Null means fullscreen is not active and there is nothing to restore.
     */
    private var systemBarsBehavior: Int? = null
    /**
     * True only after this handler switched the torch on and has not yet switched it off, so a
     * stop never sends a needless off request.
     */
    private var torchOn = false
    /**
     * Kept as fields so removeCallbacks can cancel exactly the instance that was posted.
     */
    private val stopToneRunnable = Runnable { stopTone() }
    private val stopTorchRunnable = Runnable { stopTorchTest() }

    /**
     * An unknown method name yields notImplemented, and any Exception thrown by a branch becomes
     * one error result instead of escaping to the channel.
     */
    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "torchStatus" -> result.success(
                    getTorchCapabilities() + mapOf("camera" to hasCameraPermission()),
                )
                "startTorchTest" -> result.success(startTorchTest())
                "stopTorchTest" -> result.success(stopTorchTest())
                "hasVibrator" -> {
                    // A missing vibrator service gives null, which reports as false.
                    val device = getVibrator()
                    result.success(device?.hasVibrator() == true)
                }
                "vibrate" -> result.success(vibrate(call.argument<Boolean>("double") == true))
                "playTone" -> result.success(playTone(call.argument<String>("channel")))
                "stopTests" -> {
                    stopTests()
                    result.success(null)
                }
                "sensorCapabilities" -> result.success(sensorInfo.getSensorCapabilities())
                "permissions" -> result.success(
                    mapOf(
                        "camera" to hasCameraPermission(),
                        "notifications" to activity.getSystemService(NotificationManager::class.java)
                            ?.areNotificationsEnabled(),
                    ),
                )
                "setScreenTestFullscreen" -> {
                    setScreenTestFullscreen(call.argument<Boolean>("enabled") == true)
                    result.success(null)
                }
                "openSettings" -> result.success(openSettings(call.argument<String>("target")))
                "batteryStatus" -> result.success(getBatteryStatus())
                "storageStatus" -> result.success(getStorageStatus())
                "deviceStatus" -> result.success(getDeviceStatus())
                "hardwareInfo" -> result.success(getHardwareInfo())
                "notificationStatus" -> result.success(getNotificationStatus())
                else -> result.notImplemented()
            }
        } catch (error: Exception) {
            // Only the exception's simple class name, such as "SecurityException", is sent back as
            // the message.
            result.error("diagnostics_unavailable", error.javaClass.simpleName, null)
        }
    }

    private fun hasCameraPermission(): Boolean {
        return activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    fun setScreenTestFullscreen(enabled: Boolean) {
        val window = activity.window
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        val barTypes = WindowInsetsCompat.Type.systemBars()
        if (enabled) {
            // Remember the original behaviour only once so it can be restored later
            if (systemBarsBehavior == null) systemBarsBehavior = controller.systemBarsBehavior
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(barTypes)
        } else {
            // Disabling without an earlier enable does nothing, so the bars are not shown or
            // changed.
            val behavior = systemBarsBehavior ?: return
            systemBarsBehavior = null
            controller.show(barTypes)
            controller.systemBarsBehavior = behavior
        }
    }

    /**
     * Returns false without launching anything for an unknown or null target. Otherwise it tries
     * the specific screen, then a fallback. For example "battery" with no handling activity falls
     * back to the main Settings screen, and "notifications" falls back to this app's details page.
     */
    private fun openSettings(target: String?): Boolean {
        val fallback = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.packageName, null),
        )
        val intent = when (target) {
            "notifications" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            } else {
                fallback
            }
            "app" -> fallback
            "deviceInfo" -> Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)
            "battery" -> Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
            "storage" -> Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
            else -> return false
        }
        // startActivity throws when no activity handles the intent; runCatching turns that into
        // false.
        val started = runCatching { activity.startActivity(intent) }.isSuccess
        if (started) return true
        val fallbackStarted = if (target == "notifications") {
            runCatching { activity.startActivity(fallback) }.isSuccess
        } else {
            runCatching { activity.startActivity(Intent(Settings.ACTION_SETTINGS)) }.isSuccess
        }
        return fallbackStarted
    }

    private fun startTorchTest(): Boolean {
        // The conditions short-circuit, so setTorchEnabled(true) is called only when the window
        // has focus and camera permission is granted.
        if (!activity.hasWindowFocus() || !hasCameraPermission() || !setTorchEnabled(true)) return false
        torchOn = true
        // Removing before posting means a repeated start restarts the full two-second window
        // instead of stacking several stops.
        handler.removeCallbacks(stopTorchRunnable)
        handler.postDelayed(stopTorchRunnable, 2_000L)
        return true
    }

    fun stopTorchTest(): Boolean {
        // Cancels the pending auto-stop first, so a manual stop is not followed by a second one.
        handler.removeCallbacks(stopTorchRunnable)
        // Reports success when this handler never turned the torch on.
        if (!torchOn) return true
        val off = setTorchEnabled(false)
        // If switching off fails, torchOn stays true so a later stop tries again.
        if (off) torchOn = false
        return off
    }

    private fun getVibrator(): Vibrator? {
        // Android 12 and later expose vibrators through VibratorManager.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            activity.getSystemService(Vibrator::class.java)
        }
    }

    /**
     * Pattern values alternate wait and on times in milliseconds, starting with a wait. The double
     * pattern is 110 on, 120 off, 110 on, 340 ms in total. The single pattern is one 160 ms pulse,
     * and -1 means no repeat.
     */
    private fun vibrate(double: Boolean): Boolean {
        if (!activity.hasWindowFocus()) return false
        val device = getVibrator() ?: return false
        if (!device.hasVibrator()) return false
        stopTests()
        val pattern = if (double) longArrayOf(0, 110, 120, 110) else longArrayOf(0, 160)
        // Stored so stopTests can cancel this vibration later.
        vibrator = device
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            device.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            @Suppress("DEPRECATION")
            device.vibrate(pattern, -1)
        }
        return true
    }

    private fun playTone(channel: String?): Boolean {
        // A null channel or any string other than the three listed fails here.
        if (!activity.hasWindowFocus() || channel !in setOf("left", "right", "both")) return false
        stopTests()
        val sampleRate = 44_100
        val durationMs = 700
        // 44100 × 700 / 1000 = 30870 frames.
        val frameCount = sampleRate * durationMs / 1_000
        // Interleaved stereo samples: even indices left, odd indices right
        val samples = ShortArray(frameCount * 2)
        for (index in 0 until frameCount) {
            // Short linear fade in and out to avoid clicks
            val fadeFrames = 700
            // The gain rises with distance from the nearer end, divided by 700 and capped at 1.
            // Index 0 gives 0, index 350 gives 0.5, and frames 700 through 30169 play at full
            // level.
            val envelope = minOf(1.0, minOf(index, frameCount - 1 - index).toDouble() / fadeFrames)
            // A 550 Hz sine scaled to a peak of 5000, well within the 16-bit range.
            val value = (sin(2.0 * PI * 550.0 * index / sampleRate) * envelope * 5_000).toInt().toShort()
            // "left" fills only even slots and "right" only odd ones, so the other ear keeps the
            // zeroes the array starts with.
            if (channel != "right") samples[index * 2] = value
            if (channel != "left") samples[index * 2 + 1] = value
        }
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_FRONT_LEFT or AudioFormat.CHANNEL_OUT_FRONT_RIGHT)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(samples.size * Short.SIZE_BYTES)
            .build()
        // Assigned before writing so stopTone in the failure paths below releases this track.
        toneTrack = track
        try {
            // A short write means the clip is incomplete, so the track is released and the call
            // reports false.
            if (track.write(samples, 0, samples.size) != samples.size) {
                stopTone()
                return false
            }
            track.play()
            // The stop runs 250 ms after the clip's 700 ms end, at 950 ms. No removeCallbacks is
            // needed because stopTests above already cleared earlier posts.
            handler.postDelayed(stopToneRunnable, durationMs + 250L)
            return true
        } catch (error: Exception) {
            stopTone()
            // Rethrown after cleanup so onMethodCall reports it as an error.
            throw error
        }
    }

    /**
     * The torch is not touched here; it has its own stop path.
     */
    fun stopTests() {
        stopTone()
        // Failures while cancelling are ignored so the reference is still cleared.
        runCatching { vibrator?.cancel() }
        vibrator = null
    }

    private fun stopTone() {
        handler.removeCallbacks(stopToneRunnable)
        // Returns early when no track is active, so repeated calls are harmless.
        val track = toneTrack ?: return
        toneTrack = null
        runCatching { track.stop() }
        runCatching { track.release() }
    }

    private fun getStorageStatus(): Map<String, Any> {
        // A StatFs that cannot be built yields an empty map instead of an error.
        val stats = runCatching { StatFs(activity.filesDir.absolutePath) }.getOrNull() ?: return emptyMap()
        return mapOf(
            "totalBytes" to stats.totalBytes,
            "freeBytes" to stats.freeBytes,
            "availableBytes" to stats.availableBytes,
        )
    }

    private fun getBatteryStatus(): Map<String, Any?> {
        // Registering a null receiver for this sticky broadcast returns the last battery intent
        // without subscribing. If the intent is missing or EXTRA_PRESENT is false, the result is
        // an empty map.
        val battery = activity.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.takeIf { it.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true) } ?: return emptyMap()
        val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val status = when (battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "discharging"
            BatteryManager.BATTERY_STATUS_FULL -> "full"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "notCharging"
            else -> null
        }
        val source = when (battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
            // A plugged value of 0 means no external power.
            0 -> "battery"
            BatteryManager.BATTERY_PLUGGED_AC -> "ac"
            BatteryManager.BATTERY_PLUGGED_USB -> "usb"
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
            BatteryManager.BATTERY_PLUGGED_DOCK -> "dock"
            else -> null
        }
        // Percent is level scaled to 100, so level 45 of scale 50 gives 90.0, and out-of-range
        // values give null. Temperature arrives in tenths of a degree, so 312 becomes 31.2. A zero
        // or missing voltage becomes null.
        return mapOf(
            "batteryPercent" to if (scale > 0 && level >= 0 && level <= scale) level * 100.0 / scale else null,
            "charging" to status,
            "powerSource" to source,
            "temperature" to battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                .takeIf { it != Int.MIN_VALUE }
                ?.let { it / 10.0 },
            "voltageMv" to battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0).takeIf { it > 0 },
        )
    }

    /**
     * The two maps share no keys, so nothing is overwritten in the merge.
     */
    private fun getDeviceStatus() = getStorageStatus() + getBatteryStatus()

    private fun getHardwareInfo(): Map<String, Any?> {
        // The display is null when the decor view is not attached, which makes all three screen
        // entries null.
        val mode = activity.window.decorView.display?.mode
        // getMemoryInfo fills the new MemoryInfo in place; also then returns that filled object.
        val memory = activity.getSystemService(ActivityManager::class.java)?.let { manager ->
            ActivityManager.MemoryInfo().also(manager::getMemoryInfo)
        }
        return mapOf(
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "androidRelease" to Build.VERSION.RELEASE,
            "sdk" to Build.VERSION.SDK_INT,
            "ramBytes" to memory?.totalMem?.takeIf { it > 0 },
            "screenWidth" to mode?.physicalWidth,
            "screenHeight" to mode?.physicalHeight,
            "refreshRate" to mode?.refreshRate,
        )
    }

    private fun getNotificationStatus(): Map<String, Any?> {
        val manager = activity.getSystemService(NotificationManager::class.java)
        // Channels are null below Android O or when there is no NotificationManager.
        val channels = if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel counts as disabled if its group is blocked (checked only on Android P and
            // later) or its importance is NONE.
            manager.notificationChannels.map { channel ->
                val groupBlocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                        channel.group != null && manager.getNotificationChannelGroup(channel.group)?.isBlocked == true
                mapOf(
                    "name" to channel.name.toString(),
                    "enabled" to (!groupBlocked && channel.importance != NotificationManager.IMPORTANCE_NONE),
                )
            }
        } else null
        // The app-wide switch is reported separately, so a channel can show as enabled while all
        // notifications are off.
        return mapOf("enabled" to manager?.areNotificationsEnabled(), "channels" to channels)
    }
}
