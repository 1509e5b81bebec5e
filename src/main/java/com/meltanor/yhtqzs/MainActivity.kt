/*
 * Hosts the Flutter UI and answers its platform calls for flashlight control, volume-key events,
 * interstitial ads, analytics set-up and in-app update downloads. configureFlutterEngine registers
 * plugins and channels, and handleAppControlCall sends each fanhua/app_control method to the
 * matching private helper. Torch helpers share the cached cameraId and the torchStrength chosen by
 * setTorchLevel. An update flows through startUpdateDownload, then the download-complete receiver,
 * then openInstalledUpdate, and onResume retries the install once install permission is granted.
 * Lifecycle overrides stop diagnostics, detach the volume stream and unregister the receiver.
 */
package com.meltanor.yhtqzs

import android.Manifest
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.KeyEvent
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.Locale

import kotlin.math.roundToInt

import p2.bb

import t1.d0_2

import app.diagnostics.AppStrings
import app.diagnostics.DiagnosticsChannelHandler
import app.diagnostics.InterstitialAdManager
import app.diagnostics.UmengInitializer

class MainActivity : FlutterActivity() {
    /**
     * The torch helpers are passed as function references, so the diagnostics channel drives the
     * same camera and permission logic as fanhua/app_control.
     */
    private val diagnosticsHandler = DiagnosticsChannelHandler(this, ::getTorchCapabilities, ::setTorchEnabled)
    /**
     * Set only while Dart listens to the volume stream; dispatchKeyEvent sends nothing while it is
     * null.
     */
    private var eventSink: EventChannel.EventSink? = null
    private var volumeChannel: EventChannel? = null
    private var interstitialAdManager: InterstitialAdManager? = null

    private var updateFile: File? = null
    /**
     * Id of the latest enqueued update download, or -1 before any download starts; the receiver
     * ignores completions for any other id.
     */
    private var downloadId: Long = -1L
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Set when the install is deferred to the unknown-sources settings screen, so that onResume
     * can retry the install.
     */
    private var installAwaitingPermission = false

    /**
     * Guards against adding the Umeng plugins twice, because both engine set-up and the prepare
     * call can trigger registration.
     */
    private var umengPluginsRegistered = false
    private val cameraRequestCode = 8307
    /**
     * Holds at most one Dart call that is waiting for the camera permission dialog; it is answered
     * in onRequestPermissionsResult.
     */
    private var pendingPermissionResult: MethodChannel.Result? = null
    private var cameraId: String? = null
    /**
     * Strength level used when the torch is switched on with levels; it stays 1 until
     * setTorchLevel computes a new value.
     */
    private var torchStrength: Int = 1

    // 注册插件与各平台通道：设备诊断、音量键事件流以及 fanhua/app_control。
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        registerJniPlugins(flutterEngine)
        // Umeng plugins are added here only when consent is already stored; otherwise Dart must
        // later call prepareUmengAnalyticsInitialization.
        if (isPrivacyAgreed()) {
            registerUmengPlugins(flutterEngine)
        }
        scheduleTitleRefresh()

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.meltanor.yhtqzs/device_diagnostics"
        ).setMethodCallHandler { call, result ->
            diagnosticsHandler.onMethodCall(call, result)
        }

        diagnosticsHandler.sensorInfo.attach(flutterEngine.dartExecutor.binaryMessenger)

        val volumeEventChannel = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.meltanor.yhtqzs/volume_key_diagnostics"
        )
        // Only one listener is kept: a new onListen replaces the previous sink.
        volumeEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
        volumeChannel = volumeEventChannel

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "fanhua/app_control"
        ).setMethodCallHandler { call, result ->
            handleAppControlCall(flutterEngine, call, result)
        }
    }

    /**
     * Each branch answers result exactly once, and unknown methods get notImplemented.
     */
    private fun handleAppControlCall(
        flutterEngine: FlutterEngine,
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        when (call.method) {
            "getTorchCapabilities" -> result.success(getTorchCapabilities())
            "requestTorchPermission" -> requestCameraPermission(result)
            "setTorchEnabled" -> result.success(setTorchEnabled(call.argument<Boolean>("enabled") == true))
            "setTorchLevel" -> result.success(setTorchLevel(call.argument<Double>("level") ?: 1.0))
            "openTorchPermissionSettings" -> result.success(openAppSettings())
            "getAppBuildNumber" -> result.success("171")
            "loadInterstitialAd" -> {
                // The ad manager is created on the first load and reused afterwards, so later
                // ready, show and cancel calls see the same instance.
                val manager = interstitialAdManager ?: InterstitialAdManager(
                    activity = this,
                    isPrivacyAgreed = { isPrivacyAgreed() }
                ).also { interstitialAdManager = it }
                manager.load(
                    requestId = call.argument<String>("requestId").orEmpty(),
                    codeId = call.argument<String>("codeId").orEmpty(),
                    useMediation = call.argument<Boolean>("useMediation") ?: true,
                    result = result,
                )
            }
            "isInterstitialAdReady" -> result.success(
                interstitialAdManager?.isReady(call.argument<String>("requestId").orEmpty()) == true
            )
            "showInterstitialAd" -> {
                val requestId = call.argument<String>("requestId").orEmpty()
                val manager = interstitialAdManager
                if (manager == null) {
                    result.success(mapOf("status" to "unavailable", "shown" to false))
                } else {
                    manager.show(requestId, result)
                }
            }
            "cancelInterstitialAd" -> {
                interstitialAdManager?.cancel(call.argument<String>("requestId").orEmpty())
                result.success(null)
            }
            // 仅在用户同意隐私政策后注册 Umeng 插件并准备初始化
            "prepareUmengAnalyticsInitialization" -> {
                if (!isPrivacyAgreed()) {
                    result.error(
                        "privacy_not_agreed",
                        "Privacy consent is required before initializing Umeng.",
                        null
                    )
                } else {
                    registerUmengPlugins(flutterEngine)
                    UmengInitializer.prepare(this)
                    result.success(null)
                }
            }

            "moveTaskToBackground" -> {
                // A finishing or destroyed activity is not moved and reports false instead.
                if (!isFinishing && !isDestroyed) {
                    try {
                        result.success(moveTaskToBack(true))
                    } catch (e: Exception) {
                        result.error("move_task_failed", "返回桌面失败，请重试", null)
                    }
                } else {
                    result.success(false)
                }
            }
            "openExternalUrl" -> {
                // A blank or missing url returns false without starting an activity; a parse or
                // launch failure also returns false.
                val targetUrl = call.argument<String>("url")?.trim().orEmpty()
                if (targetUrl.isEmpty()) {
                    result.success(false)
                } else {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)))
                        result.success(true)
                    } catch (e: Exception) {
                        result.success(false)
                    }
                }
            }
            "downloadUpdatePackage" -> {
                val url = call.argument<String>("url")?.trim().orEmpty()
                if (url.isEmpty()) {
                    result.success(false)
                } else {
                    try {
                        result.success(startUpdateDownload(url))
                    } catch (error: Exception) {
                        result.error("download_update_failed", error.message, null)
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun getCameraManager(): CameraManager {
        return getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    /**
     * Returns true at once if already granted; while another request is pending, a second caller
     * gets false rather than queuing.
     */
    private fun requestCameraPermission(result: MethodChannel.Result) {
        if (hasCameraPermission()) {
            result.success(true)
            return
        }

        if (pendingPermissionResult != null) {
            result.success(false)
            return
        }

        pendingPermissionResult = result
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            cameraRequestCode,
        )
    }

    private fun startUpdateDownload(url: String): Boolean {
        val downloadUri = Uri.parse(url)
        if (
            downloadUri.scheme?.lowercase(Locale.ROOT)?.let { scheme ->
                scheme != "http" && scheme != "https"
            } != false
        ) {
            return false
        }

        // Uses app-specific external storage, so no storage permission is needed; if that storage
        // is unavailable, no download is started.
        val downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return false
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }
        // A timestamped name keeps each download in its own file, and updateFile always points at
        // the newest target.
        val target = File(downloadDir, "fanhua_update_${System.currentTimeMillis()}.apk")
        updateFile = target
        installAwaitingPermission = false

        val request = DownloadManager.Request(downloadUri)
            .setTitle("正在下载更新包")
            .setDescription("下载完成后将打开安装界面")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(Uri.fromFile(target))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadId = downloadManager.enqueue(request)
        registerDownloadReceiver()
        Toast.makeText(this, "更新包已开始下载", Toast.LENGTH_SHORT).show()
        return true
    }

    /**
     * Registered once for the activity's lifetime, and the single receiver serves every later
     * download through the shared downloadId.
     */
    private fun registerDownloadReceiver() {
        if (downloadReceiver != null) return

        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val receivedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                if (receivedId != downloadId) return
                if (isDownloadSuccessful(receivedId)) {
                    openInstalledUpdate()
                } else {
                    Toast.makeText(context, "更新包下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
                }
            }
        }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // On API 33 and above, registerReceiver needs an explicit export flag; older versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(downloadReceiver, filter)
        }
    }

    /**
     * Returns false if the id has no row or the status column is missing, so only a confirmed
     * STATUS_SUCCESSFUL leads to installation.
     */
    private fun isDownloadSuccessful(id: Long): Boolean {
        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(id)
        var successful = false
        downloadManager.query(query).use { cursor ->
            if (cursor.moveToFirst()) {
                val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                successful = statusIndex >= 0 && cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL
            }
        }
        return successful
    }

    /**
     * Called from the receiver and again from onResume; a missing file only shows a toast.
     */
    private fun openInstalledUpdate() {
        val apk = updateFile ?: return
        if (!apk.exists()) {
            Toast.makeText(this, "更新包不存在，请重新下载", Toast.LENGTH_SHORT).show()
            return
        }

        // Without the unknown-sources permission, the user is sent to its settings page, and
        // onResume resumes the install when they come back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            val settingsIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            Toast.makeText(this, "请允许安装未知来源应用后继续更新", Toast.LENGTH_LONG).show()
            installAwaitingPermission = true
            startActivity(settingsIntent)
            return
        }

        // The file is shared through a content URI with a read grant, since the installer cannot
        // read this app's private path directly.
        val uri = FileProvider.getUriForFile(this, "com.meltanor.yhtqzs.update.fileprovider", apk)
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(installIntent)
    }

    // 优先选择带闪光灯的后置摄像头，否则取第一个带闪光灯的摄像头；结果会被缓存
    private fun findTorchCameraId(): String? {
        // After a camera has been found it is reused; a null result or a thrown camera error
        // leaves the cache empty, so the next call scans again.
        cameraId?.let { return it }
        return runCatching {
            val manager = getCameraManager()
            var fallbackCameraId: String? = null

            for (identifier in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(identifier)
                val hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                if (!hasFlash) continue

                val isBackCamera = characteristics.get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_BACK
                // A back-facing camera with a flash ends the scan at once; otherwise the first
                // flash camera seen is kept as the fallback.
                if (isBackCamera) {
                    fallbackCameraId = identifier
                    break
                }

                if (fallbackCameraId == null) {
                    fallbackCameraId = identifier
                }
            }

            fallbackCameraId.also { cameraId = it }
        }.getOrNull()
    }

    /**
     * Strength levels exist only on API 33 and above; a missing value, a value below 1 or a camera
     * error all yield 1, which means on/off only.
     */
    private fun getMaxTorchLevel(id: String): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return 1
        }
        return runCatching {
            getCameraManager().getCameraCharacteristics(id)
                .get(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL)
                ?.coerceAtLeast(1)
                ?: 1
        }.getOrDefault(1)
    }

    /**
     * For example, a back camera with a maximum level of 5 on API 33 gives available true,
     * supportsLevel true and maxLevel 5; without a flash camera it gives false, false and 1.
     */
    private fun getTorchCapabilities(): Map<String, Any> {
        val id = findTorchCameraId()
        val maxLevel = id?.let { getMaxTorchLevel(it) } ?: 1
        return mapOf(
            "available" to (id != null),
            "supportsLevel" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && maxLevel > 1),
            "maxLevel" to maxLevel,
        )
    }

    @Suppress("DEPRECATION")
    private fun setTorchEnabled(enabled: Boolean): Boolean {
        val id = findTorchCameraId() ?: return false
        // Switching on needs the camera permission, but switching off is attempted without it.
        if (enabled && !hasCameraPermission()) return false

        return runCatching {
            val manager = getCameraManager()
            // On a device with levels, switching on reuses the last torchStrength instead of full
            // brightness.
            if (
                enabled &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                getMaxTorchLevel(id) > 1
            ) {
                manager.turnOnTorchWithStrengthLevel(id, torchStrength)
            } else {
                manager.setTorchMode(id, enabled)
            }
            true
        }.getOrDefault(false)
    }

    /**
     * Any camera error is caught and reported as false.
     */
    private fun setTorchLevel(level: Double): Boolean {
        val id = findTorchCameraId() ?: return false
        if (!hasCameraPermission()) return false

        return runCatching {
            val manager = getCameraManager()
            val maxLevel = getMaxTorchLevel(id)
            // The level is clamped to 0.1–1.0 and then scaled; for example, maxLevel 10 with 0.55
            // gives 5.5, which rounds to 6, and a level of 0 becomes 0.1, giving 1; with maxLevel
            // 1, a result of 0 is raised back to 1.
            torchStrength = (maxLevel * level.coerceIn(0.1, 1.0))
                .roundToInt()
                .coerceIn(1, maxLevel)

            // Setting a level also switches the torch on; devices without levels just switch it
            // on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && maxLevel > 1) {
                manager.turnOnTorchWithStrengthLevel(id, torchStrength)
            } else {
                manager.setTorchMode(id, true)
            }
            true
        }.getOrDefault(false)
    }

    // 将音量键按下事件转发到 Dart 侧的事件流
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the first down event of a press, in a focused window, is sent, so holding a key
        // emits one event; the event is still passed to super, so the system volume still changes.
        if (hasWindowFocus() && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> eventSink?.success("up")
                KeyEvent.KEYCODE_VOLUME_DOWN -> eventSink?.success("down")
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If the dialog is dismissed, grantResults is empty, firstOrNull is null and the waiting
        // call receives false.
        if (requestCode != cameraRequestCode) return

        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        pendingPermissionResult?.success(granted)
        pendingPermissionResult = null
    }

    private fun openAppSettings(): Boolean {
        return runCatching {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
            )
            true
        }.getOrDefault(false)
    }

    // 刷新窗口标题与任务列表中的标签
    private fun applyTaskTitle() {
        // Falls back to a built-in title when the string resource is blank.
        val title = getString(AppStrings.appName).trim().ifEmpty { "月虹提权助手" }
        this.title = title
        setTaskDescription(ActivityManager.TaskDescription(title))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scheduleTitleRefresh()
    }

    override fun onResume() {
        super.onResume()
        scheduleTitleRefresh()
        // Runs after the user returns from the unknown-sources settings screen; the flag is
        // cleared first, so the install runs at most once per grant.
        if (installAwaitingPermission && packageManager.canRequestPackageInstalls()) {
            installAwaitingPermission = false
            openInstalledUpdate()
        }
    }

    /**
     * Each plugin is added through registerPlugin, so one failure does not stop the rest from
     * registering.
     */
    private fun registerJniPlugins(flutterEngine: FlutterEngine) {
        registerPlugin(flutterEngine, JniPlugin())
        registerPlugin(flutterEngine, JniFlutterPlugin())
        registerPlugin(flutterEngine, o2.i0_2())
        registerPlugin(flutterEngine, d0_2())
        registerPlugin(flutterEngine, bb())
    }

    private fun registerUmengPlugins(flutterEngine: FlutterEngine) {
        if (umengPluginsRegistered) return
        registerPlugin(flutterEngine, k1.f_2())
        registerPlugin(flutterEngine, r1.a_2())
        registerPlugin(flutterEngine, s1.a_2())
        registerPlugin(flutterEngine, UmengCommonSdkPlugin())
        umengPluginsRegistered = true
    }

    private fun registerPlugin(
        flutterEngine: FlutterEngine,
        plugin: FlutterPlugin
    ) {
        // Exceptions from adding a plugin are swallowed, so engine set-up continues even when one
        // plugin fails.
        try {
            flutterEngine.plugins.add(plugin)
        } catch (e: Exception) {
            // 注册失败时忽略
        }
    }

    /**
     * Applies the title now, after the decor view's next posted message, and again at 500 ms and
     * 1500 ms, so that any title set in between is replaced.
     */
    private fun scheduleTitleRefresh() {
        applyTaskTitle()
        window.decorView.post { applyTaskTitle() }
        window.decorView.postDelayed({ applyTaskTitle() }, 500)
        window.decorView.postDelayed({ applyTaskTitle() }, 1500)
    }

    /**
     * Reads the store used by Flutter's shared_preferences plugin, which prefixes Dart keys with
     * "flutter."; a missing key counts as not agreed.
     */
    private fun isPrivacyAgreed(): Boolean {
        val sharedPreferences = getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        )
        return sharedPreferences.getBoolean("flutter.privacy_consent_agreed", false)
    }

    /**
     * Sensors and running tests are stopped on every pause, before super.onPause.
     */
    override fun onPause() {
        diagnosticsHandler.sensorInfo.pause()
        diagnosticsHandler.stopTorchTest()
        diagnosticsHandler.stopTests()
        super.onPause()
    }

    /**
     * The sink is cleared and the stream handler removed before the engine is torn down, so later
     * key events go nowhere.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        diagnosticsHandler.sensorInfo.detach()
        eventSink = null
        volumeChannel?.setStreamHandler(null)
        volumeChannel = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onDestroy() {
        diagnosticsHandler.stopTorchTest()
        diagnosticsHandler.stopTests()
        diagnosticsHandler.setScreenTestFullscreen(false)
        interstitialAdManager?.destroy()
        interstitialAdManager = null
        // Unregistering is wrapped in runCatching so that a failure there cannot stop the rest of
        // onDestroy.
        downloadReceiver?.let { receiver ->
            runCatching { unregisterReceiver(receiver) }
        }
        downloadReceiver = null
        super.onDestroy()
    }
}
