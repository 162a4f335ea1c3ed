/*
 * Negative-button callback for the regenerate prompt; its onClick runs no code.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

import mirilor.com.grubl.live.wallpapers3d.custom.DialogCallback

class RegenerateCancelListener : DialogCallback {
    override fun onClick() {
    }
}
