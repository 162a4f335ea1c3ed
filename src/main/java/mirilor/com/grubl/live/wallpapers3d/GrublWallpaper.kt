/*
 * Each GrublEngine owns one EngineGLView at a time and swaps it whenever showTheme finds a
 * different stored string: on creation, on becoming visible and on unlock. The surface callbacks
 * only record the surface's state in surfaceSize, because a view built later must be handed
 * surfaceCreated and surfaceChanged directly. Visibility changes start and stop the tilt sensor
 * and pause the GL thread. onDestroy unregisters the receiver and releases the view.
 */
package mirilor.com.grubl.live.wallpapers3d

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.data.ThemeHandlerSin
import mirilor.com.grubl.live.wallpapers3d.glpreview.PreviewRenderer
import mirilor.com.grubl.live.wallpapers3d.sensors.OrientationProvider
import render.Photo3DRenderer

/**
 * The app's live wallpaper. It draws the theme that Main stored (current_theme: a wallpaper's
 * CategoryItem as JSON, or a gallery video, an item whose src is the video's URI) with the
 * preview's own renderer, moved by the device tilt while it shows. In double mode (pref_mode 1)
 * the lock screen shows current_theme_2, when one was stored, and the home screen current_theme.
 * A 3D photo from the gallery (id -200) is drawn by the 3D photo preview's renderer.
 */
class GrublWallpaper : WallpaperService() {

    override fun onCreateEngine(): Engine = GrublEngine()

    inner class GrublEngine : Engine() {
        // There is one per engine; it runs only while the wallpaper is visible and is handed to
        // each new preview renderer.
        private val orientationProvider = OrientationProvider(this@GrublWallpaper)
        // Null until a theme is stored; replaced, never reused, when the theme changes.
        private var view: EngineGLView? = null
        /** The stored theme that is drawn now. */
        var theme: String? = null
            private set
        // Null with no surface, (0, 0, 0) once the surface exists but before its size is known,
        // then format, width and height.
        private var surfaceSize: Triple<Int, Int, Int>? = null

        // Unlocking the phone brings the home screen's theme.
        private val unlockReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = showTheme()
        }

        /** The renderer of the theme drawn now. */
        val renderer: GLSurfaceView.Renderer? get() = view?.renderer

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            // ACTION_USER_PRESENT comes from the system, and system broadcasts still reach a
            // receiver registered as not exported.
            ContextCompat.registerReceiver(this@GrublWallpaper, unlockReceiver, IntentFilter(Intent.ACTION_USER_PRESENT), ContextCompat.RECEIVER_NOT_EXPORTED)
            showTheme()
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            // There is no size yet: a view made now gets only surfaceCreated, since showTheme
            // skips surfaceChanged for width 0.
            surfaceSize = Triple(0, 0, 0)
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            surfaceSize = Triple(format, width, height)
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            // Cleared first, so a theme switch from here on sends the new view no surface events.
            surfaceSize = null
            super.onSurfaceDestroyed(holder)
        }

        /** Shown, the theme is read again (it may have been changed meanwhile) and drawn. */
        override fun onVisibilityChanged(visible: Boolean) {
            if (visible) {
                showTheme()
                orientationProvider.start()
                view?.onResume()
            } else {
                // The sensor and the video stop before the GL thread pauses.
                orientationProvider.stop()
                (renderer as? PreviewRenderer)?.pauseVideo()
                view?.onPause()
            }
        }

        override fun onDestroy() {
            unregisterReceiver(unlockReceiver)
            orientationProvider.stop()
            view?.release()
            view = null
            super.onDestroy()
        }

        /** The stored theme for the screen in front; a new one gets a new renderer. */
        fun showTheme() {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this@GrublWallpaper)
            val locked = (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
            // Example: with pref_mode 1 and the keyguard locked but no current_theme_2 stored,
            // this gives null, so current_theme is drawn.
            val lockTheme = if (prefs.getInt("pref_mode", 0) == 1 && locked) prefs.getString("current_theme_2", null) else null
            // When nothing is stored at all, the current view, if any, stays.
            val theme = lockTheme ?: prefs.getString("current_theme", null) ?: return
            // The same JSON or URI as now keeps the running renderer; only a changed string
            // rebuilds it.
            if (theme == this.theme) return
            this.theme = theme
            view?.release()
            // A stored string starting with a brace is a CategoryItem; anything else is a video
            // URI.
            val item = if (theme.startsWith("{")) Gson().fromJson(theme, CategoryItem::class.java) else CategoryItem(id = -100, src = theme)
            // A gallery video (id -100) plays as the renderer's loop video, read from its URI.
            if (item.id == -100) {
                item.l1 = 4
                item.type = 3
            }
            // The 3D photo renderer reads the item's parallax through the lambda each time it
            // calls it.
            val newView = if (item.id == -200) EngineGLView(Photo3DRenderer.PhotoRenderer(this@GrublWallpaper, item) { item.parallax.toFloat() })
                else EngineGLView(PreviewRenderer(this@GrublWallpaper).apply {
                    setItem(item)
                    setAssetName(if (item.id == -100) item.src else ThemeHandlerSin.loopName(item))
                    setOrientationProvider(orientationProvider)
                })
            view = newView
            // A view built while hidden is paused at once and resumed by onVisibilityChanged.
            if (!isVisible) newView.onPause()
            // The surface is there already, so the new view is told of it as the engine was.
            surfaceSize?.let { (format, width, height) ->
                newView.surfaceCreated(surfaceHolder)
                // width is 0 between onSurfaceCreated and the first onSurfaceChanged, when there
                // is no size to pass.
                if (width > 0) newView.surfaceChanged(surfaceHolder, format, width, height)
            }
        }

        /** A GL view that draws on the engine's surface, not on a window's. */
        inner class EngineGLView(val renderer: Renderer) : GLSurfaceView(this@GrublWallpaper) {
            init {
                setEGLContextClientVersion(2)
                // RGBA at 8 bits each, a 16-bit depth buffer and no stencil, on OpenGL ES 2.0.
                setEGLConfigChooser(8, 8, 8, 8, 16, 0)
                setRenderer(renderer)
            }

            /**
             * GLSurfaceView adds its callback to getHolder and draws through it, so this puts its
             * EGL surface on the wallpaper's surface.
             */
            override fun getHolder(): SurfaceHolder = this@GrublEngine.surfaceHolder

            /**
             * Its GL thread ends, and the GL context with the renderer's programs and textures; then the
             * renderer's video, drawn no more, is released. The surface is no longer its.
             */
            fun release() {
                // After this, the holder's later surface events no longer reach the old view.
                surfaceHolder.removeCallback(this)
                // The view is never attached to a window, so its detach hook is called directly to
                // end the GL thread.
                onDetachedFromWindow()
                (renderer as? PreviewRenderer)?.releaseGLMemory()
            }
        }
    }
}
