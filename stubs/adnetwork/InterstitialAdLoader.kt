// Stand-in for the ad network SDK that InterstitialAdManager drives; the real SDK is not served by
// any registry reachable here, and an ad service is not rebuilt. It makes no network request: a
// load is answered on the main looper with an ad, and a shown ad reports shown and then closed.
package adnetwork

import android.app.Activity
import android.os.Handler
import android.os.Looper

class InterstitialAdLoader(private val activity: Activity) {
    interface LoadListener {
        fun onLoaded(ad: InterstitialAd)

        fun onError(code: Int, message: String)
    }

    private val handler = Handler(Looper.getMainLooper())

    fun load(codeId: String, useMediation: Boolean, listener: LoadListener) {
        handler.post {
            if (activity.isFinishing || activity.isDestroyed) {
                listener.onError(-1, "activity is gone")
            } else {
                listener.onLoaded(InterstitialAd(handler))
            }
        }
    }
}

class InterstitialAd internal constructor(private val handler: Handler) {
    interface ShowListener {
        fun onShown()

        fun onClosed()
    }

    fun show(activity: Activity, listener: ShowListener) {
        handler.post {
            listener.onShown()
            listener.onClosed()
        }
    }

    /** Releases the ad; the stand-in holds nothing. */
    fun destroy() {}
}
