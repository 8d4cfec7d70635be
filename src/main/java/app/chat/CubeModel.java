/*
 * Holds a cube's geometry and a GL program that draws it in one flat color. The constructor halves
 * the corner coordinates, copies them and the triangle indices into direct native-order buffers,
 * and compiles and links two shaders. CubeRenderer later binds these buffers, the color and
 * mvpMatrix for each frame.
 */
package app.chat;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class CubeModel {
    public final FloatBuffer vertexBuffer;
    public final ByteBuffer indexBuffer;

    public final int program;
    public int mvpHandle;
    public int positionHandle;
    public float[] mvpMatrix;

    /**
     * Eight corners of three floats each, at ±1 until the constructor halves them into a cube of
     * side 1.
     */
    public final float cubeVertices[] = { -1.0f, -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, -1.0f, 1.0f, 1.0f, -1.0f, 1.0f, 1.0f, 1.0f, 1.0f, -1.0f, 1.0f, 1.0f };

    public final float color[] = { 0.63671875f, 0.76953125f, 0.22265625f, 1.0f };
    
    /**
     * 36 indices: three per triangle and two triangles for each of the six faces. Each value picks
     * one of the eight corners, so it fits an unsigned byte.
     */
    public final byte cubeIndices[] = { 0, 4, 5, 0, 5, 1, 1,
            5, 6, 1, 6, 2, 2, 6, 7, 2, 7, 3, 3, 7, 4, 3, 4, 0, 4, 7, 6, 4, 6, 5, 3, 0, 1, 3, 1, 2};

    public CubeModel() {
        // Each instance halves its own array, once, before the copy below.
        for (int i = 0; i < cubeVertices.length; i++) {
            cubeVertices[i] /= 2;
        }
        
        // Four bytes per float, in a direct buffer with native byte order so GL reads the values
        // as Java wrote them.
        ByteBuffer bb = ByteBuffer.allocateDirect(cubeVertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(cubeVertices);
        vertexBuffer.position(0);
        
        bb = ByteBuffer.allocateDirect(color.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer colorBuffer = bb.asFloatBuffer();
        colorBuffer.put(color);
        colorBuffer.position(0);
        
        indexBuffer = ByteBuffer.allocateDirect(cubeIndices.length);
        indexBuffer.put(cubeIndices);
        indexBuffer.position(0);

        final String vertexShaderCode = "uniform mat4 u_MVPMatrix;"
                + "attribute vec4 vPosition;" + "void main() {"
                + "  gl_Position = u_MVPMatrix * vPosition;" + "}";

        final String fragmentShaderCode = "precision mediump float;"
                + "uniform vec4 vColor;" + "void main() {"
                + "  gl_FragColor = vColor;" + "}";

        // GL calls need a current context, so the constructor must run on the GL thread, as it
        // does in onSurfaceCreated.
        int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vertexShader, vertexShaderCode);
        GLES20.glCompileShader(vertexShader);
        int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fragmentShader, fragmentShaderCode);
        GLES20.glCompileShader(fragmentShader);

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
    }
}
