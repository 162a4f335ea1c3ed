/*
 * Shows a full-screen preview of a 3D photo, lets the user adjust its depth with a seek bar, and
 * returns the renderer's object string when Done is pressed. onCreate builds a Photo3DRenderer
 * from the "photo_preview" intent extra and starts it. It then attaches a SeekBarListener that
 * holds this activity, so the listener can update the percentage label and push depth changes
 * through the renderer property. The renderer follows the activity lifecycle through onPause and
 * onResume.
 */
package mirilor.com.grubl.live.wallpapers3d.photo3DPreview

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import render.Photo3DRenderer
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.ViewIds

class Photo3DPreview : AppCompatActivity() {
    /**
     * Public getter so SeekBarListener can reach the renderer; it is null until onCreate assigns
     * it.
     */
    var renderer: Photo3DRenderer? = null
        private set



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.fragment_photo3_dpreview)

        val photo = intent.getStringExtra("photo_preview");
        renderer = Photo3DRenderer(applicationContext, photo)



        val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        layoutParams.setMargins(0, 0, 0, 0);

        renderer?.apply { this.layoutParams = layoutParams }
        // Index 0 places the renderer below any other children of the preview container.
        findViewById<FrameLayout>(ViewIds.previewContainer).addView(renderer,0)
        renderer?.startRendering()

        val listner = SeekBarListener( this)

        // The starting depth of 0.5 is applied to the renderer below, and the label is set to 50%
        // to match.
        listner.element = 0.5f
        findViewById<SeekBar>(ViewIds.depthSeekBar).setOnSeekBarChangeListener(listner)

        renderer?.setDepthLevel(listner.element, applicationContext)
        findViewById<TextView>(ViewIds.depthPercentText).text  ="50%"
        findViewById<Button>(ViewIds.doneButton).setOnClickListener {




            // If objectAsString is null, no result is set and finish returns the default canceled
            // result. Otherwise the result code 100 carries the string under the "object" extra.
            val box   = renderer?.objectAsString
            box?.let {
                val intent = Intent();
                intent.putExtra("object", box)
                setResult(100, intent)
            }
            finish()
        }
    }

    /**
     * Pausing and resuming are forwarded so the renderer tracks the activity's lifecycle.
     */
    override fun onPause() {
        super.onPause()
        renderer?.onPause()
    }

    override fun onResume() {
        super.onResume()
        renderer?.onResume()
    }

}
