// Stand-in for the analytics SDK that UmengInitializer prepares; the real SDK is not served by any
// registry reachable here. It only records that it was prepared and for which app.
package analytics

import android.content.Context

object AnalyticsSdk {
    var preparedFor: String? = null

    fun preInit(context: Context) {
        preparedFor = context.packageName
    }
}
