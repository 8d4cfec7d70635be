/*
 * Creates an OpenGL ES 2.0 view drawn by CubeRenderer that redraws only on request; the client
 * version must be set before the renderer.
 */
package app.chat;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Minimal GLSurfaceView wrapper so Skydog can host a standard OpenGL canvas.
 */
public final class GameSurfaceView extends GLSurfaceView {

	public GameSurfaceView(Context context) {

		super(context);

		this.setEGLContextClientVersion(2);
		this.setRenderer(new CubeRenderer());
		this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
}
