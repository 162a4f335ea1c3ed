/*
 * Reads whether a MediaPlayer is playing, treating a read in an illegal state as not playing.
 */
package mirilor.com.grubl.live.wallpapers3d.utils

import android.media.MediaPlayer

object MediaPlayerUtils {
    /** False, not a throw, for a player that is already released or not yet set up. */
    fun isPlaying(player: MediaPlayer): Boolean = try {
        player.isPlaying
    } catch (e: IllegalStateException) {
        false
    }
}
