/*
 * Holds the GLSL ES source strings that the preview renderer compiles: one vertex shader shared by
 * all three programs, and one fragment shader for each kind of preview.
 */
package mirilor.com.grubl.live.wallpapers3d.custom

/**
 * The GLSL programs of the preview renderer. All take the quad's aPosition and aTextureCoord and
 * the uMVPMatrix; the simple one samples sTexture, the 4D one shifts sTexture by its depth mask
 * fTexture times the tilt mGyro, and the video one samples the external (SurfaceTexture) sTexture.
 */
object Shaders {
    private const val vertex = """
        uniform mat4 uMVPMatrix;
        attribute vec4 aPosition;
        attribute vec2 aTextureCoord;
        varying vec2 vTextureCoord;
        void main() {
            gl_Position = uMVPMatrix * aPosition;
            vTextureCoord = aTextureCoord;
        }"""

    const val simpleVertexShader = vertex
    const val simpleFragmentShader = """
        precision mediump float;
        uniform sampler2D sTexture;
        varying vec2 vTextureCoord;
        void main() {
            gl_FragColor = texture2D(sTexture, vTextureCoord);
        }"""

    const val vertexShader4D = vertex
    const val fragmentShader4D = """
        precision mediump float;
        uniform sampler2D sTexture;
        uniform sampler2D fTexture;
        uniform vec2 mGyro;
        varying vec2 vTextureCoord;
        void main() {
            float depth = texture2D(fTexture, vTextureCoord).r;
            gl_FragColor = texture2D(sTexture, vTextureCoord + mGyro * depth);
        }"""

    const val mVertexShaderVid = vertex
    /**
     * samplerExternalOES is available only once the OES external-image extension is enabled, so
     * the #extension line comes before any shader code.
     */
    const val mFragmentShaderVid = """#extension GL_OES_EGL_image_external : require
        precision mediump float;
        uniform samplerExternalOES sTexture;
        varying vec2 vTextureCoord;
        void main() {
            gl_FragColor = texture2D(sTexture, vTextureCoord);
        }"""
}
