/*
 * Pre-initializes the analytics SDK with the application context rather than the activity.
 */
package app.diagnostics

import analytics.AnalyticsSdk
import android.content.Context

/** Readies the analytics SDK before the Dart side starts it; called only after privacy consent. */
object UmengInitializer {
    fun prepare(context: Context) {
        AnalyticsSdk.preInit(context.applicationContext)
    }
}
