package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

import mirilor.com.grubl.live.wallpapers3d.custom.OnDialogActionListener

/**
 * Does nothing, so choosing No leaves the wallpaper and storage untouched.
 */
class SetPromptCancelListener : OnDialogActionListener {
    override fun onAction() {

    }
}
