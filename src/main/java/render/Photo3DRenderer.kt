/*
 * A GLSurfaceView that draws one wallpaper photo with a moving depth effect on OpenGL ES 2. The
 * item is parsed from JSON once. The UI thread writes the depth level through setDepthLevel, and
 * the GL thread reads it on every frame through the lambda given to PhotoRenderer. startRendering
 * must run before the view can draw. On surface creation, PhotoRenderer loads the photo and its
 * depth map into two textures. Each frame then sets an offset that moves along a sine and cosine
 * of elapsed time, and a scale that keeps the photo covering the view.
 */
package render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.os.SystemClock
import com.google.gson.Gson
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.data.Photo3D
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.cos
import kotlin.math.sin

/**
 * The 3D photo preview: the wallpaper that a depth-photo maker wrote for the item's photo (src), its
 * pixels shifted by its depth map (white near) as the point of view sways, sideways by the item's
 * rotationH and up and down by its rotationV, as far as the depth level (0..1) says. The photo
 * covers the view. objectAsString is the item with that level as its parallax, for the wallpaper.
 */
class Photo3DRenderer(context: Context, json: String?) : GLSurfaceView(context) {
    /**
     * Null when json is null. Gson fills the fields from the JSON, and every later read and write
     * goes through this one instance.
     */
    private val item: CategoryItem? = json?.let { Gson().fromJson(it, CategoryItem::class.java) }

    /**
     * The UI thread writes this in setDepthLevel and the GL thread reads it each frame, so
     * volatile makes the new value visible to the renderer.
     */
    @Volatile
    private var depthLevel = 0f

    val objectAsString: String?
        get() = item?.let { Gson().toJson(it) }

    /**
     * Writes both the field the renderer reads and the item's parallax, so objectAsString carries
     * the same level. With no item, only the preview changes.
     */
    fun setDepthLevel(level: Float, context: Context) {
        depthLevel = level
        item?.parallax = level.toDouble()
    }

    /**
     * GLSurfaceView needs the client version set before setRenderer, and the render mode set after
     * it. A second call fails, because setRenderer may only be called once per view.
     */
    fun startRendering() {
        setEGLContextClientVersion(2)
        setRenderer(PhotoRenderer(context, item) { depthLevel })
        renderMode = RENDERMODE_CONTINUOUSLY
    }

    /**
     * What draws the photo, at the depth level read on each frame; the live wallpaper draws a
     * stored 3D photo with it on its own surface, at the level the photo was set with.
     */
    class PhotoRenderer(private val context: Context, private val item: CategoryItem?, private val depthLevel: () -> Float) : Renderer {
        /**
         * textures[0] holds the photo and textures[1] holds its depth map. The draw loop binds
         * them to units 0 and 1 in that order.
         */
        private var program = 0
        private val textures = IntArray(2)
        private var imageAspect = 1f
        private var viewAspect = 1f
        /**
         * The time base for the sway, so the sway always starts at phase zero when the renderer is
         * made.
         */
        private val start = SystemClock.uptimeMillis()

        // x, y, u, v of the quad's corners, as a triangle strip
        private val quad = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(floatArrayOf(-1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f))

        /**
         * Runs on the GL thread whenever a new EGL context is made. The program and both textures
         * are rebuilt here because an old context takes them with it.
         */
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX))
            GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT))
            GLES20.glLinkProgram(program)
            val photo = item?.let { Photo3D(it.src, it.theme_name) }
            // decodeFile gives null when the file can't be decoded, so a missing or unreadable
            // photo falls back to a 1x1 black bitmap.
            val image = photo?.imageFile(context)?.let { BitmapFactory.decodeFile(it.path) } ?: plain(Color.BLACK)
            // without a depth map every pixel sits at the middle depth, and the photo stays flat
            val depth = photo?.depthFile(context)?.let { BitmapFactory.decodeFile(it.path) } ?: plain(Color.GRAY)
            // With the 1x1 fallback this is 1, which the scale treats as a square photo.
            imageAspect = image.width.toFloat() / image.height
            GLES20.glGenTextures(2, textures, 0)
            upload(textures[0], image)
            upload(textures[1], depth)
        }

        /**
         * Width divided by height. The scale in onDrawFrame compares it with imageAspect to choose
         * which axis to crop.
         */
        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            GLES20.glViewport(0, 0, width, height)
            viewAspect = width.toFloat() / height
        }

        override fun onDrawFrame(gl: GL10?) {
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glUseProgram(program)
            // Time is in seconds, so sin and cos repeat every 2π seconds, about 6.3 s, with the
            // horizontal and vertical sway a quarter turn apart.
            val time = (SystemClock.uptimeMillis() - start) / 1000f
            // Example: at level 1 with rotationH 1, the x offset swings between -0.05 and +0.05.
            // The shader multiplies it by (depth - 0.5), so a white pixel moves at most 0.025 of
            // the texture width.
            val sway = depthLevel() * 0.05f
            GLES20.glUniform2f(uniform("uOffset"),
                sin(time) * (item?.rotationH ?: 0.0).toFloat() * sway,
                cos(time) * (item?.rotationV ?: 0.0).toFloat() * sway)
            // a little larger than the view, so that the shifted edges stay outside it
            val cover = 1f + sway
            // The wider ratio sets the crop. Example: a photo with aspect 2 in a view with aspect
            // 0.5 at sway 0.05 gets uScale (4.2, 1.05). The photo then spans the view's height and
            // overflows it sideways.
            if (imageAspect > viewAspect) GLES20.glUniform2f(uniform("uScale"), cover * imageAspect / viewAspect, cover)
            else GLES20.glUniform2f(uniform("uScale"), cover, cover * viewAspect / imageAspect)
            // Unit i gets textures[i], which matches uImage = 0 and uDepth = 1 below.
            for (i in 0..1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i])
            }
            GLES20.glUniform1i(uniform("uImage"), 0)
            GLES20.glUniform1i(uniform("uDepth"), 1)
            // Offsets count floats: x and y start at 0, u and v at 2. Each vertex is 4 floats,
            // which is the 16-byte stride.
            attribute("aPosition", 0)
            attribute("aTexCoord", 2)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        }

        /**
         * The location is looked up by name on every call. If the name isn't in the program, the
         * result is -1, which GL ignores when setting a uniform.
         */
        private fun uniform(name: String) = GLES20.glGetUniformLocation(program, name)

        private fun attribute(name: String, offset: Int) {
            val location = GLES20.glGetAttribLocation(program, name)
            // glVertexAttribPointer reads a client buffer from its current position. The put at
            // construction leaves that position at the end, so it is reset here before each
            // pointer.
            quad.position(offset)
            GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 4 * 4, quad)
            GLES20.glEnableVertexAttribArray(location)
        }

        /**
         * Returns the new shader's name, which is then attached to the program.
         */
        private fun shader(type: Int, source: String) = GLES20.glCreateShader(type).also {
            GLES20.glShaderSource(it, source)
            GLES20.glCompileShader(it)
        }

        /**
         * A single pixel of one colour. With clamping and linear filtering, every texture
         * coordinate reads that same colour.
         */
        private fun plain(color: Int) = Bitmap.createBitmap(intArrayOf(color), 1, 1, Bitmap.Config.ARGB_8888)

        /**
         * The textures have no mipmaps, so the min filter must be a non-mipmap filter or the
         * texture is incomplete. Clamping lets shifted coordinates outside 0..1 repeat the edge
         * pixel, and it also allows bitmaps whose sides are not powers of two.
         */
        private fun upload(texture: Int, bitmap: Bitmap) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        }
    }

    private companion object {
        /**
         * Only the positions are scaled. The texture coordinates stay at 0..1, so a uScale above 1
         * enlarges the whole photo past the view.
         */
        const val VERTEX = """
            attribute vec2 aPosition;
            attribute vec2 aTexCoord;
            uniform vec2 uScale;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = vec4(aPosition * uScale, 0.0, 1.0);
                vTexCoord = aTexCoord;
            }"""

        // a near pixel (white) moves with the offset, a far one (black) against it
        const val FRAGMENT = """
            precision mediump float;
            uniform sampler2D uImage;
            uniform sampler2D uDepth;
            uniform vec2 uOffset;
            varying vec2 vTexCoord;
            void main() {
                float depth = texture2D(uDepth, vTexCoord).r;
                gl_FragColor = texture2D(uImage, vTexCoord + uOffset * (depth - 0.5));
            }"""
    }
}
