/*
 * Draws the cube through GLSurfaceView's three callbacks, which arrive in order. onSurfaceCreated
 * builds the CubeModel, and onSurfaceChanged sets the viewport and computes the combined matrix
 * for the new size. onDrawFrame clears the screen to gray and draws the cube's triangles.
 */
package app.chat;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class CubeRenderer implements GLSurfaceView.Renderer {

    /**
     * The cube holds this same array by reference, so any value written here is what it draws
     * with.
     */
    public final float[] mvpMatrix = new float[16];
    public final float[] viewMatrix = new float[16];
    public final float[] projectionMatrix = new float[16];
    public final float[] modelMatrix = new float[16];

    public CubeModel cube;

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
        cube = new CubeModel();
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);

        // model matrix
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.rotateM(modelMatrix, 0, 0f, 0, 0, 1.0f);

        // projection matrix
        float ratio = (float) width / height;
        // width is cast before dividing to avoid integer division; 1080 by 1920 gives 0.5625. The
        // eye sits at z 1.5, and the cube spans z -0.5 to 0.5, so it lies 1 to 2 units away,
        // inside near 1 and far 10.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1, 1, 1f, 10);

        // view matrix
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 1.5f, 0f, 0f, -5.0f, 0f, 1f,
                0.0f);

        // The result is projection × view × model, and the order of the factors matters.
        // The result array must not also be a factor, so view × model goes to its own array first.
        float[] viewModelMatrix = new float[16];
        Matrix.multiplyMM(viewModelMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewModelMatrix, 0);
        // Relies on onSurfaceCreated having already built the cube.
        cube.mvpMatrix = mvpMatrix;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(cube.program);

        // These names must match the ones in CubeModel's shader strings.
        cube.mvpHandle = GLES20.glGetUniformLocation(cube.program,
                "u_MVPMatrix");
        cube.positionHandle = GLES20.glGetAttribLocation(cube.program,
                "vPosition");

        GLES20.glEnableVertexAttribArray(cube.positionHandle);

        GLES20.glUniformMatrix4fv(cube.mvpHandle, 1, false, cube.mvpMatrix, 0);

        // Stride 12 is three floats of four bytes, matching the vertex layout.
        GLES20.glVertexAttribPointer(cube.positionHandle, 3,
                GLES20.GL_FLOAT, false, 12, cube.vertexBuffer);

        int colorHandle = GLES20.glGetUniformLocation(cube.program, "vColor");
        GLES20.glUniform4fv(colorHandle, 1, cube.color, 0);

        // 36 indices read as unsigned bytes, matching the byte index array.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, cube.cubeIndices.length,
                GLES20.GL_UNSIGNED_BYTE, cube.indexBuffer);
        GLES20.glDisableVertexAttribArray(cube.positionHandle);
    }
}
