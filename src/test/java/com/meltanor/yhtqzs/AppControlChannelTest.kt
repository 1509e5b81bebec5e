/*
 * Robolectric tests of the app-control method channel, driven through the same binary messenger
 * the Dart side uses. They cover interstitial ad loading, showing, cancelling and consent checks;
 * the flashlight and its camera permission; moving the task back and opening links; and
 * downloading an update package through DownloadManager, up to opening the installer.
 */
package com.meltanor.yhtqzs

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppControlChannelTest {
    /**
     * Every call in a test uses the request id "splash", so load, readiness, show and cancel all
     * address the same ad.
     */
    private fun ad(requestId: String = "splash", codeId: String = "980001") =
        mapOf("requestId" to requestId, "codeId" to codeId, "useMediation" to true)

    private fun MainActivity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

    @Test
    fun interstitialAdLoadsShowsOnceAndIsNoLongerReady() {
        val activity = launch(consent = true).get()
        val load = activity.call(APP_CONTROL, "loadInterstitialAd", ad())
        // The load is not answered until the main looper runs, so the result arrives after the
        // call returns.
        assertEquals(0, load.count)
        idleMainLooper()
        assertEquals(mapOf("status" to "loaded"), load.value)
        assertEquals(true, activity.call(APP_CONTROL, "isInterstitialAdReady", ad()).value)

        val show = activity.call(APP_CONTROL, "showInterstitialAd", ad())
        idleMainLooper()
        assertEquals(mapOf("status" to "shown", "shown" to true), show.value)
        assertEquals(false, activity.call(APP_CONTROL, "isInterstitialAdReady", ad()).value)
        // The ad was taken out when it was shown, so a second show answers with shown false.
        assertEquals(false, (activity.call(APP_CONTROL, "showInterstitialAd", ad()).value as Map<*, *>)["shown"])
    }

    @Test
    fun interstitialAdIsRefusedWithoutConsentOrCodeId() {
        // Without stored consent the ad SDK is never reached. With consent, an empty code id is
        // refused before any load starts, so nothing becomes ready.
        val refused = launch().get().call(APP_CONTROL, "loadInterstitialAd", ad())
        assertEquals(mapOf("status" to "privacy_not_agreed"), refused.value)
        val activity = launch(consent = true).get()
        assertEquals(mapOf("status" to "invalid_request"), activity.call(APP_CONTROL, "loadInterstitialAd", ad(codeId = "")).value)
        idleMainLooper()
        assertEquals(false, activity.call(APP_CONTROL, "isInterstitialAdReady", ad()).value)
    }

    @Test
    fun cancelledLoadIsAnsweredOnceAndItsAdDropped() {
        val activity = launch(consent = true).get()
        val load = activity.call(APP_CONTROL, "loadInterstitialAd", ad())
        // Cancelling before the looper runs answers the load with "cancelled". When the loaded ad
        // then arrives it is dropped, so the load is answered only once.
        activity.call(APP_CONTROL, "cancelInterstitialAd", ad())
        idleMainLooper()
        assertEquals(1, load.count)
        assertEquals(mapOf("status" to "cancelled"), load.value)
        assertEquals(false, activity.call(APP_CONTROL, "isInterstitialAdReady", ad()).value)
    }

    @Test
    fun flashlightAsksForCameraThenSwitchesAndDims() {
        val activity = launch().get()
        val cameras = addFlashCamera(activity)
        // A camera with a flash but no level control reports a maximum level of 1.
        assertEquals(mapOf("available" to true, "supportsLevel" to false, "maxLevel" to 1), activity.call(APP_CONTROL, "getTorchCapabilities").value)
        // Switching the torch on fails while the camera permission is not held.
        assertEquals(false, activity.call(APP_CONTROL, "setTorchEnabled", mapOf("enabled" to true)).value)

        val request = activity.call(APP_CONTROL, "requestTorchPermission")
        assertEquals(0, request.count)
        // The permission request stays unanswered until the activity gets the permission result; a
        // denial answers false.
        activity.onRequestPermissionsResult(8307, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(false, request.value)

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Once the permission is held, the request answers true at once.
        assertEquals(true, activity.call(APP_CONTROL, "requestTorchPermission").value)
        assertEquals(true, activity.call(APP_CONTROL, "setTorchEnabled", mapOf("enabled" to true)).value)
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        assertEquals(true, activity.call(APP_CONTROL, "setTorchEnabled", mapOf("enabled" to false)).value)
        // Setting a level turns the torch back on, even though this camera reports no level
        // support.
        assertEquals(true, activity.call(APP_CONTROL, "setTorchLevel", mapOf("level" to 0.5)).value)
        assertTrue(shadowOf(cameras).getTorchMode("0"))

        // Opens the app's details page in system settings.
        assertEquals(true, activity.call(APP_CONTROL, "openTorchPermissionSettings").value)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, activity.nextStarted()?.action)
    }

    @Test
    fun homeScreenAndExternalLinks() {
        val activity = launch().get()
        assertEquals(true, activity.call(APP_CONTROL, "moveTaskToBackground").value)
        // The URL is trimmed before it is opened. A blank URL is refused and starts no activity.
        assertEquals(true, activity.call(APP_CONTROL, "openExternalUrl", mapOf("url" to " https://example.org/help ")).value)
        val view = activity.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW to "https://example.org/help", view.action to view.dataString)
        assertEquals(false, activity.call(APP_CONTROL, "openExternalUrl", mapOf("url" to "  ")).value)
        assertNull(activity.nextStarted())
    }

    /** Starts an update download and completes it with [status], the package saved when successful. */
    private fun MainActivity.completeUpdate(status: Int) {
        assertEquals(true, call(APP_CONTROL, "downloadUpdatePackage", mapOf("url" to "http://localhost/app-release.apk")).value)
        val downloads = shadowOf(getSystemService(DownloadManager::class.java))
        // The test takes the id of the newest enqueued request to be one less than the request
        // count.
        val id = downloads.requestCount - 1L
        val request = shadowOf(downloads.getRequest(id))
        request.status = status
        // Only a successful download gets a file written at its destination, so the completion
        // handler finds a package there.
        if (status == DownloadManager.STATUS_SUCCESSFUL) File(request.destination.path!!).writeText("apk")
        // The completion broadcast carries the download id, and idling the looper lets the
        // receiver handle it.
        sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idleMainLooper()
    }

    @Test
    fun downloadedUpdateOpensTheInstallerOnceUnknownSourcesAreAllowed() {
        val controller = launch()
        val activity = controller.get()
        // With installs from unknown sources not allowed, a finished download opens that settings
        // page instead of the installer.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        activity.completeUpdate(DownloadManager.STATUS_SUCCESSFUL)
        val receiver = activity.downloadReceivers().single()
        // The download receiver is registered with the exported flag set.
        assertEquals(Context.RECEIVER_EXPORTED, receiver.flags and Context.RECEIVER_EXPORTED)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, activity.nextStarted()?.action)

        controller.pause().resume()
        // Resuming while installs are still disallowed starts no activity.
        assertNull(activity.nextStarted())
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        // Once installs are allowed, the next resume opens the installer for the saved package.
        val install = activity.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // Dropping the last two path segments of the content URI leaves the update file provider's
        // authority.
        assertEquals("content://com.meltanor.yhtqzs.update.fileprovider", install.dataString!!.substringBeforeLast('/').substringBeforeLast('/'))
    }

    @Test
    fun updateReportsAFailedDownload() {
        val activity = launch().get()
        activity.completeUpdate(DownloadManager.STATUS_FAILED)
        // A failed download shows this toast and opens nothing.
        assertEquals("更新包下载失败，请稍后重试", ShadowToast.getTextOfLatestToast())
        assertNull(activity.nextStarted())
    }

    @Test
    fun updateRefusesBlankAndNonHttpUrls() {
        val activity = launch().get()
        for (url in listOf(" ", "ftp://localhost/app.apk")) {
            assertEquals(false, activity.call(APP_CONTROL, "downloadUpdatePackage", mapOf("url" to url)).value)
        }
        // Neither the blank URL nor the ftp URL reaches DownloadManager.
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount)
    }
}
