/*
 * Sets up an OpenGL ES 2.0 surface with 8-bit RGBA and a 16-bit depth buffer, so the preview can
 * show through its transparent parts. It hands the item, the asset name and the tilt source to the
 * renderer before rendering starts. Tilt readings run only while the view is attached.
 */
package mirilor.com.grubl.live.wallpapers3d.glpreview

import android.app.Activity
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.sensors.OrientationProvider

/**
 * The live preview of one wallpaper: a translucent GL surface drawn by PreviewRenderer from the
 * theme's downloaded layers (assetName names its loop video, if any), moved by the device tilt
 * while the view is attached.
 */
class GLPreviewView(activity: Activity, item: CategoryItem?, assetName: String?) : GLSurfaceView(activity) {
    private val orientationProvider = OrientationProvider(activity)
    val renderer = PreviewRenderer(activity)

    init {
        setEGLContextClientVersion(2)
        // The alpha bits serve the translucent holder format set next; no stencil buffer is asked
        // for.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        holder.setFormat(PixelFormat.TRANSLUCENT)
        renderer.setItem(item)
        renderer.setAssetName(assetName)
        renderer.setOrientationProvider(orientationProvider)
        // This must come last: it starts the GL thread, and the context version and config chooser
        // above must be set before that.
        setRenderer(renderer)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        orientationProvider.start()
    }

    override fun onDetachedFromWindow() {
        orientationProvider.stop()
        // Released on the GL thread, before it ends: pausing waits until that thread has run it.
        queueEvent { renderer.releaseGLMemory() }
        onPause()
        super.onDetachedFromWindow()
    }
}
