/*
 * Builds paywall defaults only through create, taking the application's package name as the
 * source.
 */
package paywall

import android.app.Application

/** What a paywall screen falls back on when its opener leaves a value out. */
class PaywallDefaults private constructor(val source: String) {
    companion object {
        fun create(application: Application) = PaywallDefaults(source = application.packageName)
    }
}
