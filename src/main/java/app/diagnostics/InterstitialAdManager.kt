/*
 * Tracks interstitial ads by Dart request id in two maps: loads still waiting for the SDK
 * callback, and ads already loaded. load parks the caller's result in pendingLoads. The SDK
 * listener moves the ad into readyAds only if that same result is still parked, and answers it
 * then. show takes the ad out of readyAds, so each ad is shown at most once. cancel and destroy
 * clear both maps, answering any waiting result with "cancelled".
 */
package app.diagnostics

import adnetwork.InterstitialAd
import adnetwork.InterstitialAdLoader
import android.app.Activity
import io.flutter.plugin.common.MethodChannel

/**
 * Interstitial ads per Dart request id: a load is answered exactly once, with a map holding
 * "status"; a loaded ad stays ready until it is shown, cancelled or destroyed.
 */
class InterstitialAdManager(
    private val activity: Activity,
    private val isPrivacyAgreed: () -> Boolean,
) {
    private val loader by lazy { InterstitialAdLoader(activity) }
    /**
     * An entry is removed as soon as its result is answered, so every later callback for that load
     * finds nothing to answer.
     */
    private val pendingLoads = HashMap<String, MethodChannel.Result>()
    private val readyAds = HashMap<String, InterstitialAd>()

    fun load(requestId: String, codeId: String, useMediation: Boolean, result: MethodChannel.Result) {
        // The ad SDK is left alone until the user has agreed to the privacy policy.
        if (!isPrivacyAgreed()) return result.success(mapOf("status" to "privacy_not_agreed"))
        if (requestId.isEmpty() || codeId.isEmpty()) return result.success(mapOf("status" to "invalid_request"))
        // A new load for the same request replaces the earlier one.
        cancel(requestId)
        pendingLoads[requestId] = result
        loader.load(codeId, useMediation, object : InterstitialAdLoader.LoadListener {
            override fun onLoaded(ad: InterstitialAd) {
                // A cancelled or replaced load drops its ad when it arrives.
                if (!pendingLoads.remove(requestId, result)) return ad.destroy()
                readyAds[requestId] = ad
                result.success(mapOf("status" to "loaded"))
            }

            override fun onError(code: Int, message: String) {
                // The two-argument remove succeeds only while this exact result is still mapped,
                // so an error for a cancelled or replaced load is dropped unanswered.
                if (!pendingLoads.remove(requestId, result)) return
                result.success(mapOf("status" to "failed", "code" to code, "message" to message))
            }
        })
    }

    fun isReady(requestId: String): Boolean = requestId in readyAds

    fun show(requestId: String, result: MethodChannel.Result) {
        // Removing before showing makes isReady false at once and makes a second show for the same
        // id answer "unavailable".
        val ad = readyAds.remove(requestId)
            ?: return result.success(mapOf("status" to "unavailable", "shown" to false))
        ad.show(activity, object : InterstitialAd.ShowListener {
            override fun onShown() {
                result.success(mapOf("status" to "shown", "shown" to true))
            }

            override fun onClosed() {
                ad.destroy()
            }
        })
    }

    fun cancel(requestId: String) {
        pendingLoads.remove(requestId)?.success(mapOf("status" to "cancelled"))
        readyAds.remove(requestId)?.destroy()
    }

    /**
     * Walks a new set built from both key sets, because cancel removes entries from the maps
     * themselves.
     */
    fun destroy() {
        (pendingLoads.keys + readyAds.keys).forEach(::cancel)
    }
}
