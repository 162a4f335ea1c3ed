/*
 * Draws a layered 3D wallpaper preview with OpenGL ES 2.0. Up to three textured quads for the
 * back, middle and front layers are drawn in that order. Each quad is set at its own depth, then
 * tilted or slid by orientation angles and moved by a sine-driven animation; an optional looping
 * video comes in through an external SurfaceTexture. The item and asset name must be set before
 * the surface exists: onSurfaceCreated sets blend and cull state and runs initGl, which builds the
 * shader programs, the shared quad buffer, the depth curves, the textures and the video player,
 * and sets ready only if all of them succeed. onSurfaceChanged reloads the settings, builds the
 * projection and view, retries initGl if it failed, and tells the listener. Each frame reuses
 * modelMatrix and mvpMatrix for every layer, and frameReady passes between the SurfaceTexture
 * callback and the GL thread under lock.
 */
package mirilor.com.grubl.live.wallpapers3d.glpreview

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES20.*
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix
import android.os.ParcelFileDescriptor
import android.view.Surface

import com.google.gson.Gson

import androidx.preference.PreferenceManager

import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.custom.ErrorReporter
import mirilor.com.grubl.live.wallpapers3d.custom.Shaders
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.data.ItemSettings
import mirilor.com.grubl.live.wallpapers3d.sensors.OrientationAngles
import mirilor.com.grubl.live.wallpapers3d.sensors.OrientationProvider

import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Locale

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.tan

/**
 * The helpers that issue GL calls need the render thread's current context, so they are reached
 * through the Renderer callbacks and releaseGLMemory; loading reads item and assetName, so those
 * must be set first.
 */
class PreviewRenderer(ctx: Context) : GLSurfaceView.Renderer {

    // ── Animation mode IDs ────────────────────────────────────────────
    private val driftAnim = R.id.fx_drift
    /**
     * These resource ids are also the stored preference values: applySettings compares anim_type
     * and item settings against them and turns any other value into floatingAnim.
     */
    private val floatingAnim = R.id.fx_floating
    private val zoomAnim = R.id.fx_zoom
    private val noneAnim = R.id.fx_none

    // ── Playback state ────────────────────────────────────────────────
    private var surfaceTexture: SurfaceTexture? = null
    private var videoSurface: Surface? = null
    /**
     * preparePlayer builds a new player each time; deInit releases it but leaves the reference in
     * place.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set to true by the SurfaceTexture frame listener and back to false by drawVideo once
     * updateTexImage has run, always under lock.
     */
    private var frameReady = false
    private var videoPrepared = false
    private val lock = Any()
    /**
     * Chosen by setupLoopVideo or setupEffectVideo and then opened by preparePlayer.
     */
    private var videoFile: File? = null

    // ── Transform / rotation state ────────────────────────────────────
    private var cameraDistance = 3.25f
    /**
     * Extra shrink used only in the loop-video branch of updateMatrices.
     */
    private var scaleFactor = 0.85f
    /**
     * onVideoPrepared sets these for loop videos: a landscape clip is turned 90 degrees and its Y
     * scale becomes height/width, so 1920x1080 gives 90 degrees and scaleY 0.5625.
     */
    private var videoRotation = 0f
    private var videoScaleX = 1f
    private var videoScaleY = 1f
    /**
     * applySettings overwrites this with timeStep * 0.00012 * strength; the default strength of
     * 100 gives 0.012, and energy mode doubles that.
     */
    private var parallaxStrength = 0.012f
    /**
     * rotX and rotY are recomputed for each layer; lastRotX and lastRotY keep the values of the
     * layer just built, which drawDepth feeds to its shader.
     */
    private var rotX = 0f
    private var rotY = 0f
    private var lastRotX = 0f
    private var lastRotY = 0f
    /**
     * updateAnimation sets these to 20 * animStrength * sine degrees; they are added to the sensor
     * angles only in floating mode.
     */
    private var offsetX = 0f
    private var offsetY = 0f
    /**
     * Sine amplitude animStrength * 0.5; onDrawFrame passes it (or its negation) to the draw calls
     * as animVal.
     */
    private var drift = 0f
    /**
     * Z bob with amplitude 0.12 * animStrength; updateMatrices multiplies it by layer + 1, so
     * nearer layers bob more.
     */
    private var bob = 0f
    /**
     * Animation phases in degrees; angleB starts 145 degrees ahead, so the X and Y offsets are out
     * of step.
     */
    private var angleA = 0f
    private var angleB = 145f
    private var animEnabled = true
    private var animType: Int = floatingAnim
    private var animStrength = 0f

    // ── GL handles ────────────────────────────────────────────────────
    private var colorTextures = IntArray(3)
    private var maskTextures = IntArray(3)
    private var textureIds = IntArray(1)
    /**
     * These stay 0 when createProgram fails to compile or link.
     */
    private var simpleProgram = 0
    private var depthProgram = 0
    private var vidProgram = 0
    // Simple program handles
    private var positionHandle = 0
    private var texCoordHandle = 0
    private var mvpHandle = 0
    private var textureHandle = 0
    // Depth program handles
    private var positionHandleDepth = 0
    private var texCoordHandleDepth = 0
    private var mvpHandleDepth = 0
    private var textureHandleDepth = 0
    private var maskHandleDepth = 0
    private var gyroHandle = 0
    // Video program handles
    private var positionHandleVid = 0
    private var texCoordHandleVid = 0
    private var mvpHandleVid = 0
    private var textureHandleVid = 0

    // ── Matrices ──────────────────────────────────────────────────────
    private val projection = FloatArray(16)
    private val viewMatrix  = FloatArray(16)
    private val mvpMatrix   = FloatArray(16)
    private val modelMatrix = FloatArray(16)

    // ── Frustum ───────────────────────────────────────────────────────
    private var frustumNearHalf = 0f
    private var frustumBottom = 0f
    private var frustumRight = 0f
    private var frustumTop = 0f

    // Parallax effect IDs
    private val effectRotate = R.id.fx_rotate
    private var parallaxEffect = effectRotate
    private val effectTranslate = R.id.fx_translate

    // ── Quad geometry (shared) ────────────────────────────────────────
    private val quadVertices = floatArrayOf(
        // X,    Y,    Z,   U,   V
        -1.0f,  1.0f,  0f, 0f, 0f,
        -1.0f, -1.0f,  0f, 0f, 1f,
        1.0f,   1.0f,  0f, 1f, 0f,
        -1.0f, -1.0f,  0f, 0f, 1f,
        1.0f,  -1.0f,  0f, 1f, 1f,
        1.0f,   1.0f,  0f, 1f, 0f
    )
    /**
     * Direct buffer in native byte order created in initGl; onDrawFrame draws nothing while it is
     * null.
     */
    private var vertexBuffer: FloatBuffer? = null
    private val floatSize  = 4
    /**
     * Five floats per vertex gives 20 bytes.
     */
    private val vertexStride = floatSize * 5
    private val vertexOffset = 0
    /**
     * FloatBuffer.position counts floats, so this means skipping 3 floats (12 bytes) to reach U,V.
     */
    private val texOffset    = 3

    // ── Per-layer depth scale curves ──────────────────────────────────
    private val depthCurve = floatArrayOf(2.28f, 1.85f, 1.42f)
    private val depthOffset = floatArrayOf(-2f, -1f, 0.00f)

    /**
     * Per-layer XY scale; loadThemeTextures replaces every entry from translateCurve, so these
     * starting values are never used after that.
     */
    private var scaleCurve = floatArrayOf(2.28f, 1.85f, 1.30f)
    /**
     * Per-layer z translation; loadThemeTextures recomputes it as themeOffset * -5.
     */
    private var translateCurve = floatArrayOf(-1f * 2f, -1f * 2f * 0.50f, 1f * 2f * 0.125f)

    /**
     * Per-layer gains from the item's l1g..l3g; drawDepth uses their absolute value to size the
     * mask offset.
     */
    private var themeScale = floatArrayOf(0.30f, 0.15f, 0.05f)
    /**
     * Per-layer slide factor for the X/Y parallax translation in updateMatrices.
     */
    private var themeOffset = floatArrayOf(0.00f, 0.00f, 0.00f)


    /**
     * Supplies the layer codes l1..l3, the gains, the type and the mb/fm flags; several paths use
     * !! on it, so it must be set before the surface is created.
     */
    private var item: CategoryItem? = null

    // ── Layer texture loading ─────────────────────────────────────────
    private fun loadThemeTextures() {
        // Deletes the previous names and generates new ones, so a repeated initGl does not keep
        // stale textures.
        allocateColorTextures(3)
        allocateMaskTextures(3)

        // Worked example with l1g = 0.3: translateCurve[0] = -1.5 and scaleCurve[0] = (3.25 + 1.5)
        // / 3.25 * 1.35 ≈ 1.97, so a layer pushed further back is scaled up to still fill the
        // view.
        themeScale = floatArrayOf(item!!.l1g.toFloat(), item!!.l2g.toFloat(), item!!.l3g.toFloat())
        themeOffset = themeScale.clone()
        translateCurve = floatArrayOf(themeOffset[0] * -5f, themeOffset[1] * -5f, themeOffset[2] * -5f)

        scaleCurve = scaleCurve.mapIndexed { index, _ ->
            val rs = cameraDistance - translateCurve[index]
            ( rs / cameraDistance) * 1.35f
        }.toFloatArray()

        // l1 == 4 means the whole scene is video, so no image textures are loaded, but the curves
        // above are still needed by the video branch.
        if (item?.l1 == 4) return


        val layerNames = intArrayOf(colorTextures[0], colorTextures[1], colorTextures[2])

        var prefix = themePrefix
        // Codes 1 and 2 load a color image, and code 2 also loads a mask below. A missing or
        // unreadable file leaves that texture name without an image, because readAssetBytes
        // returns null and uploadTexture swallows the failure.
        if (item?.l1 in arrayOf(1, 2)) uploadTexture(GL_TEXTURE0, layerNames[0], readAssetBytes(item!!, context,  "${prefix}_back.webp" ))

        prefix = themePrefix
        if (item?.l2 in arrayOf(1, 2)) uploadTexture(GL_TEXTURE0, layerNames[1], readAssetBytes(item!!, context, "${prefix}_middle.webp" ))

        prefix = themePrefix
        if (item?.l3 in arrayOf(1, 2)) uploadTexture(GL_TEXTURE0, layerNames[2], readAssetBytes(item!!, context,"${prefix}_front.webp"))


        // Masks are uploaded on unit 1, which matches the sampler unit that drawDepth binds.
        val maskLayers = intArrayOf(maskTextures[0], maskTextures[1], maskTextures[2])

        prefix = themePrefix
        if (item?.l1 == 2) uploadTexture(GL_TEXTURE1, maskLayers[0], readAssetBytes(item!!, context, "${prefix}_backMsk.webp"))

        prefix = themePrefix
        if (item?.l2 == 2) uploadTexture(GL_TEXTURE1, maskLayers[1], readAssetBytes(item!!, context, "${prefix}_middleMsk.webp"))

        prefix = themePrefix
        if (item?.l3 == 2) uploadTexture(GL_TEXTURE1, maskLayers[2], readAssetBytes(item!!, context, "${prefix}_frontMsk.webp"))

    }

    // ── Utility ───────────────────────────────────────────────────────
    private val themePrefix get() =
        item?.theme_name?.lowercase(Locale.US)?.replace(" ", "_")

    /**
     * Type 0 always reads from parallax. Type 1, or any other nonzero type with a masked layer
     * (code 2), reads from pixel4d; type 2 with no mask also reads from parallax. Any I/O error
     * returns null.
     */
    private fun readAssetBytes(item: CategoryItem, context: Context, name: String): ByteArray? {
        return try {
            val folder = if (item.type != 0 && (
                item.type == 1 || item.l1 == 2 ||
                item.l2 == 2 || item.l3 == 2))
                "pixel4d" else "parallax"

            val dir = File(context.filesDir, folder); dir.mkdirs()
            val file = File(dir, name)
            file.inputStream().use { it.readBytes() }
        } catch (e: Exception) { null }
    }

    /**
     * onDrawFrame draws only while this is true; initGl sets it last and releaseGLMemory clears
     * it.
     */
    private var ready = false
    private var context: Context = ctx
    private var readyListener: ReadyListener? = null
    private var orientationProvider: OrientationProvider? = null
    private var eyeX = 0f
    private var eyeY = 1f
    private var eyeZ = 0f
    private var upY = -1f
    private var centerX = 0f
    private var centerY = 0f
    /**
     * The file name inside the loops folder, or a content: URI that openDescriptor opens through
     * the content resolver.
     */
    private var assetName: String? = null

    /**
     * Stays at default angles when there is no provider or when reading it fails in
     * onSurfaceChanged.
     */
    private var sensorReading: OrientationAngles = OrientationAngles()



    /**
     * Decodes the bytes (downsampled by the quality setting), binds the name on the given unit,
     * sets linear filtering and repeat wrap, and uploads level 0. Any failure, including a null
     * bitmap, is swallowed and leaves the texture empty.
     */
    private fun uploadTexture(unit: Int, textureId: Int, bytes: ByteArray?) {
        try {
            val bmp = decodeBitmap(bytes)
            glActiveTexture(unit)
            glBindTexture(GL_TEXTURE_2D, textureId)
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR.toFloat())
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR.toFloat())
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT)
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, bmp, 0)
            // GL keeps its own copy after texImage2D, so the Java bitmap can be freed right away.
            bmp!!.recycle()
        } catch (e: Exception) { }
    }

    /**
     * Runs where no frame is drawn meanwhile: on the GL thread, whose context holds the programs
     * and textures, or once that thread has ended and taken its context with them. ready is cleared
     * first so later frames draw nothing.
     */
    fun releaseGLMemory() {
        try {
            ready = false
            // Releases the player and surfaces before the GL objects are deleted.
            deInit()
            GLES20.glDeleteProgram(simpleProgram)
            GLES20.glDeleteProgram(depthProgram)
            GLES20.glDeleteProgram(vidProgram)
            glDeleteTextures(textureIds.size, textureIds, 0)
            glDeleteTextures(colorTextures.size, colorTextures, 0)
            glDeleteTextures(maskTextures.size, maskTextures, 0)
            // clear only resets position and limit; the buffer stays non-null, so only ready stops
            // drawing.
            vertexBuffer?.clear()
        } catch (ex: Exception) {

        }
    }

    /**
     * Each release step has its own try, so a failure in one still lets the others run.
     */
    private fun deInit(){
        mediaPlayer?.let{
            try {
                if (it.isPlaying) {
                    it.stop()
                }
            }catch (ex: Exception){
            }
            try {
                it.release()
            }catch (ex: Exception){
            }
        }
        try {
            surfaceTexture?.release()
        }catch (ex: Exception){
        }
        try {
            videoSurface?.release()
        }catch (ex: Exception){
        }
    }

    /**
     * Throws so that initGl stops before ready is set if a shader lacks the named uniform.
     */
    private fun getUniformLocation(program: Int, varName: String): Int {
        val handle = GLES20.glGetUniformLocation(program, varName)
        if (handle == -1) {
            throw RuntimeException("Could not get attrib location for $varName")
        }
        return handle
    }

    private fun getAttribLocation(program: Int, varName: String): Int {
        val handle = GLES20.glGetAttribLocation(program, varName)
        if (handle == -1) {
            throw RuntimeException("Could not get attrib location for $varName")
        }
        return handle
    }

    /**
     * Called from onSurfaceCreated, and from onSurfaceChanged when ready is false. Program and
     * buffer setup run outside the try, so a missing location throws to the caller; texture and
     * video failures are logged and leave ready false.
     */
    private fun initGl() {
        // Load and link simple shader program
        simpleProgram = createProgram(Shaders.simpleVertexShader, Shaders.simpleFragmentShader)
        positionHandle = getAttribLocation(simpleProgram, "aPosition")
        texCoordHandle = getAttribLocation(simpleProgram, "aTextureCoord")
        mvpHandle = getUniformLocation(simpleProgram, "uMVPMatrix")
        textureHandle = getUniformLocation(simpleProgram, "sTexture")

        // Load and link depth shader program
        depthProgram = createProgram(Shaders.vertexShader4D, Shaders.fragmentShader4D)
        positionHandleDepth = getAttribLocation(depthProgram, "aPosition")
        texCoordHandleDepth = getAttribLocation(depthProgram, "aTextureCoord")
        mvpHandleDepth = getUniformLocation(depthProgram, "uMVPMatrix")
        textureHandleDepth = getUniformLocation(depthProgram, "sTexture")
        maskHandleDepth = getUniformLocation(depthProgram, "fTexture")
        gyroHandle = getUniformLocation(depthProgram, "mGyro")

        // Load and link video shader program
        vidProgram = createProgram(Shaders.mVertexShaderVid, Shaders.mFragmentShaderVid)
        positionHandleVid = getAttribLocation(vidProgram, "aPosition")
        texCoordHandleVid = getAttribLocation(vidProgram, "aTextureCoord")
        mvpHandleVid = getUniformLocation(vidProgram, "uMVPMatrix")
        textureHandleVid = getUniformLocation(vidProgram, "sTexture")

        // Upload vertex data
        vertexBuffer = ByteBuffer.allocateDirect(quadVertices.size * floatSize)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
        vertexBuffer?.put(quadVertices)
        vertexBuffer?.position(0)

        try{
            loadThemeTextures()
            // The video setups bind textureIds[0], so the external texture name must be generated
            // first.
            allocateTextures(1);
            // Type 2 plays the item's effect clip from the effects folder, and type 3 plays the
            // loop named by assetName.
            if (item?.type == 2) {
                setupEffectVideo(item!!.activeVFX!!)
            } else if (item?.type == 3) {
                setupLoopVideo()
            }

            ready = true;
        }catch (ex: Exception){
            // ready stays false, so frames draw nothing until a later onSurfaceChanged retries
            // initGl.
            ErrorReporter().log(ex)
        }
    }

    /**
     * Returns 0 if either shader fails to compile or the link fails; a program whose link fails is
     * deleted before that 0 is returned.
     */
    private fun createProgram(vertexShader: String, fragmentShader: String): Int {
        val vertex = compileShader(GL_VERTEX_SHADER, vertexShader)
        if (vertex == 0) return 0

        val fragment = compileShader(GL_FRAGMENT_SHADER, fragmentShader)
        if (fragment == 0) return 0

        val program = glCreateProgram()
        if (program != 0) {
            glAttachShader(program, vertex)
            glAttachShader(program, fragment)
            glLinkProgram(program)

            val linkStatus = IntArray(1)
            glGetProgramiv(program, GL_LINK_STATUS, linkStatus, 0)
            if (linkStatus[0] != GL_TRUE) {
                glDeleteProgram(program)
                return 0
            }
        }
        return program
    }

    /**
     * Returns 0 and deletes the shader when compilation fails; a 0 from glCreateShader is returned
     * unchanged.
     */
    private fun compileShader(shaderType: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(shaderType)
        if (shader != 0) {
            GLES20.glShaderSource(shader, shaderCode)
            GLES20.glCompileShader(shader)

            val compiled = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
            if (compiled[0] == 0) {
                GLES20.glDeleteShader(shader)
                return 0
            }
        }
        return shader
    }

    /**
     * Decodes twice: the first pass reads only the bounds, which sets the sample size, and the
     * second pass decodes the pixels.
     */
    private fun decodeBitmap(bytes: ByteArray?): Bitmap? {
        if (bytes == null || bytes.isEmpty()) return null
        val opts = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
            inScaled = false
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // Quality setting 0, 1 and 2 map to a 512, 1024 and 2048 pixel target; any other value
        // keeps 1024.
        val qualitySetting = sharedPref.getInt("quality", 2)
        var quality = 1024
        when (qualitySetting) {
            0 -> quality = 512
            1 -> quality = 1024
            2 -> quality = 2048
        }
        opts.inSampleSize = calculateSampleSize(opts, quality, quality)
        opts.inJustDecodeBounds = false
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }

    /**
     * Doubles the sample size while both halved sides divided by it stay at or above the target.
     * For example, 4000x3000 with a target of 1024 stops at 2, which decodes 2000x1500, so the
     * result never drops below the target.
     */
    private fun calculateSampleSize(opts: BitmapFactory.Options, reqW: Int, reqH: Int): Int {
        val h = opts.outHeight
        val w = opts.outWidth
        var size = 1
        if (h > reqH || w > reqW) {
            var hh = h / 2; var hw = w / 2
            while (hh / size >= reqH && hw / size >= reqW) size *= 2
        }
        return size
    }

    // ── Animation ─────────────────────────────────────────────────────
    private var timeStep = 0f

    /**
     * Runs once per frame. When disabled, only drift is zeroed; offsetX, offsetY and bob keep
     * their last values. With animStrength 0.25, offsetX swings ±5 degrees, bob ±0.03 and drift
     * ±0.125.
     */
    private fun updateAnimation() {
        if (!animEnabled) { drift = 0f; return }
        if (angleA >= 360f) angleA -= 360
        if (angleB >= 360f) angleB -= 360
        // drift uses the phase from before this frame's step, while the other three use the phase
        // after it.
        drift   = animStrength * 0.5f * sin(angleA * 0.017453292519943295).toFloat()
        angleA += timeStep; angleB += timeStep
        offsetX = 20f * animStrength * sin(angleA * 0.017453292519943295).toFloat()
        offsetY = -20f * animStrength * sin(angleB * 0.017453292519943295).toFloat()
        bob     = 0.12f * animStrength * sin(angleA * 0.017453292519943295).toFloat()
    }

    // ── Parallax multiplier ───────────────────────────────────────────
    private var rotScale = 12f

    // ── Matrix update ─────────────────────────────────────────────────
    private fun updateMatrices(layer: Int, animVal: Float, animType: Int, clear: Boolean) {
        // Every caller passes true, so each layer starts from identity rather than from the
        // previous layer's matrix.
        if (clear) Matrix.setIdentityM(modelMatrix, 0)
        rotScale = if (layer == 1) 4f else 10f

        // Video layer uses simplified MVP
        if (layer == 0 && item?.type == 3) {
            Matrix.rotateM(modelMatrix, 0, videoRotation, 0f, 0f, 1f)
            Matrix.scaleM(modelMatrix, 0, scaleCurve[layer] * scaleFactor * videoScaleX,
                scaleCurve[layer] * scaleFactor * videoScaleY, 1f)
            Matrix.translateM(modelMatrix, 0, 0f, 0f, translateCurve[layer])
            Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0)
            Matrix.multiplyMM(mvpMatrix, 0, projection, 0, mvpMatrix, 0)
            return
        }

        // Each call post-multiplies, so vertices are first translated, then rotated about the
        // origin, then scaled; a layer pushed further back therefore swings through a wider arc.
        if (parallaxEffect == effectRotate) {
            Matrix.scaleM(modelMatrix, 0, scaleCurve[layer], scaleCurve[layer], 1f)
            if (animType == floatingAnim) {
                // Floating: sensor tilt plus animation offset, clamped
                rotX = (sensorReading.angleX() + offsetX).coerceIn(-38f, 38f)
                rotY = (sensorReading.angleY() + offsetY).coerceIn(-38f, 38f)
                lastRotX = rotX
                lastRotY = rotY
            } else {
                rotX = sensorReading.angleX()
                rotY = sensorReading.angleY()
                lastRotX = rotX
                lastRotY = rotY
            }
            // With tilt 20, parallaxStrength 0.012 and rotScale 10, layer 0 turns 2.4 degrees;
            // layer 1, with rotScale 4, turns 0.96 degrees.
            Matrix.rotateM(modelMatrix, 0, lastRotX * parallaxStrength * rotScale, 1f, 0f, 0f)
            Matrix.rotateM(modelMatrix, 0, -lastRotY * parallaxStrength * rotScale, 0f, 1f, 0f)
            if (animType == floatingAnim) {
                // The XY slide is angle * themeOffset * parallaxStrength / 20, so 20 degrees * 0.3
                // * 0.0006 = 0.0036; floating also adds bob * (layer + 1) to z.
                Matrix.translateM(modelMatrix, 0, sensorReading.angleY() * themeOffset[layer] * (parallaxStrength / 20f),  sensorReading.angleX() * themeOffset[layer] * (parallaxStrength / 20f), translateCurve[layer] + (bob * (layer + 1)) )
            } else if (animType == zoomAnim) {
                // Zoom moves the layer along z by animVal.
                Matrix.translateM(modelMatrix, 0, sensorReading.angleY() * themeOffset[layer] * (parallaxStrength / 20f),  sensorReading.angleX() * themeOffset[layer] * (parallaxStrength / 20f), translateCurve[layer] + animVal )
            } else if (animType == driftAnim) {
                // Drift adds themeOffset * animVal to x, for example 0.3 * 0.125 = 0.0375 at the
                // peak.
                Matrix.translateM(modelMatrix, 0, (sensorReading.angleY() * themeOffset[layer] * (parallaxStrength / 20f)) + (themeOffset[layer] * animVal) ,  sensorReading.angleX() * themeOffset[layer] * (parallaxStrength / 20f), translateCurve[layer] )
            } else if (animType == noneAnim) {
                // None keeps only the sensor-driven slide.
                Matrix.translateM(modelMatrix, 0, sensorReading.angleY() * themeOffset[layer] * (parallaxStrength / 20f),  sensorReading.angleX() * themeOffset[layer] * (parallaxStrength / 20f), translateCurve[layer] )
            }
        } else {

            // The translate effect has the same scale and slide as the rotate effect but no
            // rotation.
            Matrix.scaleM(modelMatrix, 0, scaleCurve[layer], scaleCurve[layer], 1f)

            if (animType == floatingAnim) {
                // Floating: sensor tilt plus animation offset, clamped
                rotX = (sensorReading.angleX()  + offsetX).coerceIn(-38f, 38f)
                rotY = (sensorReading.angleY()  + offsetY).coerceIn(-38f, 38f)
                lastRotX = rotX
                lastRotY = rotY
            } else {
                rotX = sensorReading.angleX()
                rotY = sensorReading.angleY()
                lastRotX = rotX
                lastRotY = rotY
            }

            if (animType == floatingAnim) {
                Matrix.translateM(modelMatrix, 0, sensorReading.angleY() * themeOffset[layer] * (parallaxStrength / 20f),  sensorReading.angleX() * themeOffset[layer] * (parallaxStrength / 20f), translateCurve[layer] + (bob * (layer + 1)) )
            } else if (animType == zoomAnim) {
                Matrix.translateM(modelMatrix, 0, sensorReading.angleY() * themeOffset[layer] * (parallaxStrength / 20f),  sensorReading.angleX() * themeOffset[layer] * (parallaxStrength / 20f), translateCurve[layer] + animVal )
            } else if (animType == driftAnim) {
                Matrix.translateM(modelMatrix, 0, (sensorReading.angleY() * themeOffset[layer] * (parallaxStrength / 20f)) + (themeOffset[layer] * animVal) ,  sensorReading.angleX() * themeOffset[layer] * (parallaxStrength / 20f), translateCurve[layer] )
            } else if (animType == noneAnim) {
                Matrix.translateM(modelMatrix, 0, sensorReading.angleY() * themeOffset[layer] * (parallaxStrength / 20f),  sensorReading.angleX() * themeOffset[layer] * (parallaxStrength / 20f), translateCurve[layer] )
            }


        }
        // Gives MVP = projection * view * model.
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        Matrix.multiplyMM(mvpMatrix, 0, projection, 0, mvpMatrix, 0)
    }

    // ── Drawing ───────────────────────────────────────────────────────
    private fun drawSimple(layer: Int, depth: Int, animVal: Float, animType: Int) {
        // layer picks the texture and depth picks which curve index updateMatrices uses, so a
        // middle image can take the back layer's transform.
        GLES20.glUseProgram(simpleProgram)
        glActiveTexture(GL_TEXTURE0)
        glBindTexture(GL_TEXTURE_2D, colorTextures[layer])
        // A Buffer-based attribute pointer reads from the buffer's current position, so the
        // position is set before each pointer call.
        vertexBuffer?.position(vertexOffset)
        GLES20.glVertexAttribPointer(positionHandle, 3, GL_FLOAT, false, vertexStride, vertexBuffer)
        GLES20.glEnableVertexAttribArray(positionHandle)
        vertexBuffer?.position(texOffset)
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GL_FLOAT, false, vertexStride, vertexBuffer)
        GLES20.glEnableVertexAttribArray(texCoordHandle)
        updateMatrices(depth, animVal, animType, true)
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0)
        GLES20.glUniform1i(textureHandle, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6)
    }

    private fun drawDepth(layer: Int, depth: Int, animVal: Float, animType: Int) {
        // Color goes on unit 0 and mask on unit 1, matching the sampler values set just after each
        // bind.
        GLES20.glUseProgram(depthProgram)
        glActiveTexture(GL_TEXTURE0)
        glBindTexture(GL_TEXTURE_2D, colorTextures[layer])
        GLES20.glUniform1i(textureHandleDepth, 0)
        glActiveTexture(GL_TEXTURE1)
        glBindTexture(GL_TEXTURE_2D, maskTextures[layer])
        GLES20.glUniform1i(maskHandleDepth, 1)
        vertexBuffer?.position(vertexOffset)
        GLES20.glVertexAttribPointer(positionHandleDepth, 3, GL_FLOAT, false, vertexStride, vertexBuffer)
        GLES20.glEnableVertexAttribArray(positionHandleDepth)
        vertexBuffer?.position(texOffset)
        GLES20.glVertexAttribPointer(texCoordHandleDepth, 2, GL_FLOAT, false, vertexStride, vertexBuffer)
        GLES20.glEnableVertexAttribArray(texCoordHandleDepth)
        updateMatrices(depth, animVal, animType, true)
        GLES20.glUniformMatrix4fv(mvpHandleDepth, 1, false, mvpMatrix, 0)
        // With themeScale 0.3, dmScale is 0.15; a lastRotY of 20 then gives 20 * 0.15 * 0.012 /
        // 1.5 = 0.024 for the X component.
        val dmScale = abs(themeScale[depth]) / 2f
        GLES20.glUniform2fv(gyroHandle, 1, floatArrayOf(
            lastRotY * dmScale * parallaxStrength / 1.5f,
            -lastRotX * dmScale * parallaxStrength / 1.5f
        ), 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6)
    }

    /**
     * Here layer is the curve index for updateMatrices, not a texture slot; the texture is always
     * the external video frame on unit 2.
     */
    private fun drawVideo(layer: Int, animVal: Float, animType: Int) {
        GLES20.glUseProgram(vidProgram)
        glActiveTexture(GL_TEXTURE2)
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0])
        // Paired with the frame listener; updateTexImage latches the newest frame and must run on
        // the thread that owns the GL context.
        synchronized(lock) {
            if (frameReady) {
                surfaceTexture?.updateTexImage()
                surfaceTexture?.getTransformMatrix(modelMatrix)
                frameReady = false
            }
        }
        // GL_ONE with ONE_MINUS_SRC_COLOR lets dark video pixels leave the layers below nearly
        // untouched while bright ones add light.
        GLES20.glBlendFunc(GLES20.GL_ONE , GLES20.GL_ONE_MINUS_SRC_COLOR)

        vertexBuffer?.position(vertexOffset)
        GLES20.glVertexAttribPointer(positionHandleVid, 3, GL_FLOAT, false, vertexStride, vertexBuffer)
        GLES20.glEnableVertexAttribArray(positionHandleVid)
        vertexBuffer?.position(texOffset)
        GLES20.glVertexAttribPointer(texCoordHandleVid, 2, GL_FLOAT, false, vertexStride, vertexBuffer)
        GLES20.glEnableVertexAttribArray(texCoordHandleVid)
        updateMatrices(layer, animVal, animType, true)
        GLES20.glUniformMatrix4fv(mvpHandleVid, 1, false, mvpMatrix, 0)
        GLES20.glUniform1i(textureHandleVid, 2)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6)
        // Restores the default blend from onSurfaceCreated for the image layers that follow.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    }

    // ═════════════════════════════════════════════════════════════════
    //  VIDEO PLAYBACK
    // ═════════════════════════════════════════════════════════════════

    private fun setupLoopVideo() {
        // For a content: assetName this path is not opened; openDescriptor uses the URI instead.
        videoFile = File(File(context.filesDir, "loops"), assetName)

        textureIds[0].let { tex ->
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex)
            // The listener can fire on another thread, so it only raises the flag under lock and
            // leaves texture work to drawVideo.
            surfaceTexture = SurfaceTexture(tex).apply {
                setOnFrameAvailableListener { synchronized(lock) { frameReady = true } }
            }
        }
        preparePlayer()
    }

    private fun setupEffectVideo(videoFx: String) {
        // The effect clip comes from the effects folder under the item's activeVFX name.
        videoFile = File(File(context.filesDir, "effects"), videoFx)

        textureIds[0].let { tex ->
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex)
            surfaceTexture = SurfaceTexture(tex).apply {
                setOnFrameAvailableListener { synchronized(lock) { frameReady = true } }
            }
        }
        preparePlayer()
    }

    /**
     * Stops and releases any earlier player first, so a repeated call does not leave two decoders
     * writing to the surface.
     */
    private fun preparePlayer() {
        mediaPlayer?.let{
            try {
                if (it.isPlaying) {
                    it.stop()
                }
            }catch ( ex: Exception){ex.printStackTrace()}
            try {
                it.release()
            }catch ( ex: Exception){ex.printStackTrace()}
        }

        // The new player is stored before setup, so deInit and pauseVideo can reach it even if
        // setup throws.
        val p = MediaPlayer().also { mediaPlayer = it }
        try {
            p.setOnPreparedListener { pl -> onVideoPrepared(p, pl) }

            // A null videoFile or a failed open throws inside the try and leaves a player with no
            // source.
            val fd = openDescriptor(videoFile!!)
            p.setDataSource(fd?.fileDescriptor)
            fd?.close()

            p.isLooping = true
            videoSurface = Surface(surfaceTexture)
            p.setSurface(videoSurface)
            videoSurface?.release()
            // Preparation runs asynchronously; playback starts in onVideoPrepared.
            p.prepareAsync()
        }catch ( ex: Exception){

        }
    }

    /**
     * Both parameters are the same player here. Only loop videos (type 3) get their orientation
     * fixed; every type is started.
     */
    private fun onVideoPrepared(pl: MediaPlayer, player: MediaPlayer) {
        val degrees = 90f
        if (item?.type == 3) {
            if (player.videoWidth > player.videoHeight) {
                videoRotation = degrees
                videoScaleX = 1f
                videoScaleY = player.videoHeight.toFloat() / player.videoWidth
            } else if (player.videoWidth < player.videoHeight) {
                videoRotation = 0.0f
                videoScaleX = player.videoWidth.toFloat() / player.videoHeight
                videoScaleY = 1f
            } else {
                videoRotation = 0.0f
                videoScaleX = 1f
                videoScaleY = 1f
            }
        }
        videoPrepared = true
        pl.start()
    }

    /**
     * Pauses only if the player is playing, and logs any error.
     */
    fun pauseVideo() {
        mediaPlayer?.let{
            try{
                if (it.isPlaying){
                    mediaPlayer?.pause()
                }
            }catch (ex: Exception){
                ex.printStackTrace()
            }
        }
    }

    /**
     * Starts the existing player if it is paused. If there is no player, or if the player throws,
     * preparePlayer builds a new one from videoFile.
     */
    fun resumeVideo() {
        mediaPlayer?.let {
            try{
                if (!it.isPlaying) {
                    mediaPlayer?.start()
                }
            }catch (ex: Exception){
                ex.printStackTrace()
                preparePlayer()
            }
        } ?: preparePlayer()
    }

    // ── GLSurfaceView.Renderer callbacks ─────────────────────────────

    override fun onDrawFrame(gl: GL10?) {

        // Frames before a successful initGl, or after releaseGLMemory, draw nothing.
        if(!ready) return;
        if(vertexBuffer == null) return;

        // Polled every frame, while onSurfaceChanged resets the provider and reads it with true.
        if (orientationProvider != null) {
            sensorReading = orientationProvider!!.getAngles(false)
        }

        // The clear color is set after the clear, so it takes effect from the next frame; it is
        // the same transparent black each time.
        glClear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)
        glClearColor(0f, 0f, 0f, 0f)


        // Advancing once per frame means the animation speed follows the frame rate, not wall
        // time.
        updateAnimation()



        // Layer code 4 on the back layer draws only the video quad.
        if (item?.l1 == 4) {
            // Mixed video
            val driftA = if (animType == zoomAnim) -drift else drift
            drawVideo(0, driftA, animType)
        } else {

            // Layer 0
            val driftA0 = if (animType == zoomAnim) -drift else drift
            // Code 3 draws video, code 2 draws a masked depth layer, and any other code draws a
            // plain image.
            when (item?.l1) {
                3 -> drawVideo(0, driftA0, animType)
                2 -> drawDepth(0, 0, driftA0, animType)
                else -> drawSimple(0, 0, driftA0, animType)
            }

            // Layer 1
            if (item?.l2 in 1..3) {
                // With mb true, the middle layer takes curve 0 and, in zoom mode, -drift; with mb
                // false it takes curve 1 and gets no zoom motion.
                val neg1 = item?.mb!!
                val depth1 = if (!neg1) 1 else 0
                val driftA1 = if (animType == zoomAnim) (if (neg1) -drift else 0f) else drift
                when (item?.l2) {
                    2 -> drawDepth(1, depth1, driftA1, animType)
                    3 -> drawVideo(depth1, driftA1, animType)
                    else -> drawSimple(1, depth1, driftA1, animType)
                }
            }

            // Layer 2
            if (item?.l3 in 1..3) {
                // With fm false, the front layer takes curve 2 and always gets +drift, even in
                // zoom mode; with fm true it takes curve 1 and stays still.
                val neg2 = !item?.fm!!
                val depth2 = if (neg2) 2 else 1
                val driftA2 = if (neg2) drift else 0f
                when (item?.l3) {
                    2 -> drawDepth(2, depth2, driftA2, animType)
                    3 -> drawVideo(depth2, driftA2, animType)
                    else -> drawSimple(2, depth2, driftA2, animType)
                }
            }
        }
    }

    /**
     * Settings reload on every size change, so preference edits apply when the surface is rebuilt.
     */
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        applySettings()
        // The next updateAnimation wraps this to 0, so the motion restarts from its zero point.
        angleA = 360f

        glViewport(0, 0, width, height)
        val ratio = width.toFloat() / height
        if (ratio < 1f) {
            // Portrait baseline
            val a = 38f
            val nearPlane = 0.1f
            // Symmetric frustum (centered)
            frustumNearHalf = (tan((a * PI) / 360.0 /* half-angle */) * nearPlane).toFloat()
            frustumBottom = -frustumNearHalf
            frustumRight = frustumBottom * ratio
            frustumTop = frustumNearHalf * ratio
        }
        if (ratio >= 1f) {

            // Landscape: divide the baseline half-height by the aspect ratio
            val b = 38f
            val nearPlane = 0.1f
            // After the division the horizontal half-width stays 0.0344, so the longer screen side
            // always spans 38 degrees; with ratio 2 the top and bottom edges are ±0.0172.
            frustumNearHalf = (tan((b * PI) / 360.0) * nearPlane).toFloat() / ratio
            frustumBottom = -frustumNearHalf
            frustumRight = frustumBottom * ratio
            frustumTop = frustumNearHalf * ratio
        }
        // Near and far planes are 0.1 and 50; the layers sit around z 0 to -10, with the camera at
        // 3.25.
        Matrix.frustumM(projection, 0, frustumRight, frustumTop, frustumBottom, frustumNearHalf, 0.1f, 50f)

        eyeX = 0f
        eyeY = 1f
        eyeZ = 0f
        upY = -1f
        centerX = 0f
        centerY = 0f
        // Eye at (0, 0, cameraDistance) looking down -z with +y up; the eye fields above do not
        // feed this call.
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, cameraDistance, 0f, 0f, -1f, 0f, 1f, 0f)

        try {
            // A missing provider throws here, which falls back to default angles.
            orientationProvider?.reset()
            sensorReading = orientationProvider!!.getAngles(true)
        } catch (e: Exception) {
            sensorReading = OrientationAngles()
        }
        try {
            // Retries initGl only if the earlier attempt did not reach ready.
            if(!ready){
                initGl()
            }
        } catch (ex: Exception) {
        }

        // Called on every surface change, including when initGl failed.
        if(readyListener !== null) {
            readyListener!!.onReady()
        }
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // No depth test, so layers stack by draw order. The blend expects premultiplied colors.
        GLES20.glEnable(GLES20.GL_DITHER)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // Only the CCW quad faces survive culling.
        GLES20.glEnable(GLES20.GL_CULL_FACE)
        GLES20.glCullFace(GLES20.GL_BACK)
        GLES20.glFrontFace(GLES20.GL_CCW)

        // Runs before the first onSurfaceChanged, so the projection is built after the programs
        // exist.
        initGl()
    }

    /**
     * Per-item JSON settings, when present, override the global preferences.
     */
    fun applySettings() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val s = loadItemSettings(prefs, item)

        // Energy mode
        timeStep = if (prefs.getBoolean("energy", false)) 2f else 1f

        if (s == null) {
            parallaxEffect = prefs.getInt("parallax_effect", effectRotate)
            // anim_strength 50 gives animStrength 0.25, and parallax_strength 100 gives 0.012, or
            // 0.024 in energy mode.
            animStrength = (prefs.getInt("anim_strength", 50)) / 200f
            parallaxStrength = timeStep * 0.00012f * prefs.getInt("parallax_strength", 100)
            animType = prefs.getInt("anim_type", floatingAnim)
            animEnabled = animType != noneAnim
        } else {
            parallaxEffect = s.pEffect
            // Item settings add 1 before dividing, so an animStr of 49 also gives 0.25.
            animStrength = (s.animStr + 1) / 200f
            parallaxStrength = timeStep * 0.00012f * s.pEffectStr
            animType = s.animT
            animEnabled = animType != noneAnim
        }

        // Fall back to defaults for unknown values

        if (parallaxEffect != effectRotate && parallaxEffect != effectTranslate) parallaxEffect = effectRotate
        // noneAnim stays: updateAnimation then leaves the layers still.
        if (animType != floatingAnim && animType != driftAnim && animType != zoomAnim && animType != noneAnim) animType = floatingAnim
    }

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    fun setAssetName(name: String?){
        assetName = name
    }

    /**
     * Must be called before initGl, which reads the layer codes and type, runs.
     */
    fun setItem(item: CategoryItem?){
        this.item = item
    }


    fun setReadyListener(listener: ReadyListener?){
        readyListener = listener
    }

    fun setOrientationProvider(provider: OrientationProvider) {
        orientationProvider = provider
    }

    /**
     * onReady is called on the GL thread at the end of each onSurfaceChanged.
     */
    interface ReadyListener {
        fun onReady()
    }

    /**
     * Looks up the key <id>_item_settings. A missing key yields null, so the global preferences
     * apply; a malformed JSON string throws from fromJson.
     */
    private fun loadItemSettings(sharedPreferences: SharedPreferences, currentItem: CategoryItem?): ItemSettings? {
        val json: String? = sharedPreferences.getString("${currentItem?.id}_item_settings", "")
        if(json != "") {
            val type = SettingsTypeToken().type
            val obj: Gson = Gson()
            return obj.fromJson(json, type)
        }
        return null;
    }

    /**
     * Zero names are ignored by glDeleteTextures, so the first call, when the array holds only
     * zeros, deletes nothing.
     */
    private fun allocateColorTextures(numTextures: Int) {
        GLES20.glDeleteTextures(colorTextures.size, colorTextures, 0);
        colorTextures =  IntArray(numTextures);
        GLES20.glGenTextures(numTextures, colorTextures, 0);
    }

    private fun allocateMaskTextures(numTextures: Int) {
        GLES20.glDeleteTextures(maskTextures.size, maskTextures, 0)
        maskTextures = IntArray(numTextures);
        GLES20.glGenTextures(numTextures, maskTextures, 0);
    }



    private fun allocateTextures(numTextures : Int) {
        GLES20.glDeleteTextures(textureIds.size, textureIds, 0);
        textureIds =  IntArray(numTextures);
        GLES20.glGenTextures(numTextures, textureIds, 0);
    }

    /**
     * Returns null on FileNotFoundException; preparePlayer then passes a null descriptor to
     * setDataSource inside its try.
     */
    private fun openDescriptor(file: File): ParcelFileDescriptor? {
        return try {
            // A gallery video comes as its content URI (the live wallpaper's asset name).
            if (assetName?.startsWith("content:") == true) return context.contentResolver.openFileDescriptor(Uri.parse(assetName), "r")
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            null
        }
    }


}
