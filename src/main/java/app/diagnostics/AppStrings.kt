/*
 * Exposes the app name's string resource id to native code through one object property.
 */
package app.diagnostics

import com.meltanor.yhtqzs.R

/** Resource ids of the app's strings that the native side reads. */
object AppStrings {
    val appName = R.string.app_name
}
