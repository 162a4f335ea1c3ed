/*
 * Handles the depth seek bar for Photo3DPreview. The percentage label follows every progress
 * change, while the depth is sent to the renderer only when the user releases the bar.
 */
package mirilor.com.grubl.live.wallpapers3d.photo3DPreview

import android.widget.SeekBar
import android.widget.TextView
import mirilor.com.grubl.live.wallpapers3d.ViewIds

class SeekBarListener(private val preview: Photo3DPreview) : SeekBar.OnSeekBarChangeListener {
    // Seek bar progress scaled to 0..1
    var element = 0.0f;

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Runs for every change, including ones not made by the user, because fromUser is not
        // checked.
        preview.findViewById<TextView>(ViewIds.depthPercentText).text  ="$progress%"

    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {


    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        seekBar?.let {
            // Progress is scaled by 0.01, so a progress of 75 becomes 0.75.
            element = seekBar.progress * 0.01F

            // If the renderer is null, element is still stored but is not applied.
            preview.renderer?.apply{
                setDepthLevel(element, preview.applicationContext)
            }
        }
    }

}
