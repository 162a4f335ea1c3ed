/*
 * Negative-button callback for the set-wallpaper prompt; its onClick runs no code.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

import mirilor.com.grubl.live.wallpapers3d.custom.DialogCallback

class SetPromptCancelListener : DialogCallback {
    override fun onClick() {

    }
}
