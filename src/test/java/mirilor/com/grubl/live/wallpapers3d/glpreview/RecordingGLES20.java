/*
 * Takes the place of GLES20's static calls through Robolectric's @Implements, for tests that list
 * it in @Config(shadows). A renderer's setup can then run on the JVM, and the programs it uses and
 * deletes can be read back.
 */
package mirilor.com.grubl.live.wallpapers3d.glpreview;

import android.opengl.GLES20;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** GLES20 for the JVM: shaders compile, programs link under ids of their own, and each glUseProgram and glDeleteProgram is recorded. */
@Implements(GLES20.class)
public class RecordingGLES20 {
    /**
     * Shaders and programs share this counter, and it is only ever incremented. No two ids it
     * hands out are equal, and none is 0.
     */
    private static int count;
    /**
     * These lists are static and nothing here clears them. Each test empties them before the calls
     * it checks.
     */
    static final List<Integer> used = new ArrayList<>();
    static final List<Integer> deleted = new ArrayList<>();

    @Implementation
    protected static int glCreateShader(int type) {
        return ++count;
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        // Every pname answers 1, so a compile status check always passes.
        params[offset] = 1;
    }

    @Implementation
    protected static int glCreateProgram() {
        return ++count;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        // Every pname answers GL_TRUE, so link status checks pass too.
        params[offset] = GLES20.GL_TRUE;
    }

    @Implementation
    protected static void glUseProgram(int program) {
        used.add(program);
    }

    @Implementation
    protected static void glDeleteProgram(int program) {
        deleted.add(program);
    }
}
