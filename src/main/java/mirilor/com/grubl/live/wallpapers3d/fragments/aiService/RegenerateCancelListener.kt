package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

import mirilor.com.grubl.live.wallpapers3d.custom.OnDialogActionListener

/**
 * Does nothing, so declining sends no regenerate request.
 */
class RegenerateCancelListener : OnDialogActionListener {
    override fun onAction() {
    }
}
