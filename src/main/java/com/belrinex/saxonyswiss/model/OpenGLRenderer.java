package com.belrinex.saxonyswiss.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;

import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a panorama as a textured cube around the viewer, turned by mAngleX (around the vertical
 * axis) and mAngleY (around the horizontal axis). The six faces come from the cache files that
 * PanoramaDetailActivity wrote (file name: md5 of the face's URL).
 */
public class OpenGLRenderer implements GLSurfaceView.Renderer {

	public float		mAngleX;
	public float		mAngleY;

	private Context		context;
	private CTPanorama	panorama;

	// face order: back, left, front, right, up, down
	private Bitmap[]	faces		= new Bitmap[6];
	private int[]		textures	= new int[6];
	private volatile boolean	texturesBound;

	private FloatBuffer	vertexBuffer;
	private FloatBuffer	textureBuffer;

	// four corners (triangle strip) per face of a cube of edge 2 around the viewer
	private static final float[]	VERTICES		= {
			// back (z = 1)
			1, -1, 1, -1, -1, 1, 1, 1, 1, -1, 1, 1,
			// left (x = -1)
			-1, -1, 1, -1, -1, -1, -1, 1, 1, -1, 1, -1,
			// front (z = -1)
			-1, -1, -1, 1, -1, -1, -1, 1, -1, 1, 1, -1,
			// right (x = 1)
			1, -1, -1, 1, -1, 1, 1, 1, -1, 1, 1, 1,
			// up (y = 1)
			-1, 1, -1, 1, 1, -1, -1, 1, 1, 1, 1, 1,
			// down (y = -1)
			-1, -1, 1, 1, -1, 1, -1, -1, -1, 1, -1, -1 };

	private static final float[]	TEXTURE_COORDS	= { 0, 1, 1, 1, 0, 0, 1, 0 };

	public OpenGLRenderer(Context context, CTPanorama panorama) {
		this.context = context;
		this.panorama = panorama;

		vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(VERTICES).position(0);

		float[] coords = new float[TEXTURE_COORDS.length * 6];
		for (int i = 0; i < 6; i++) {
			System.arraycopy(TEXTURE_COORDS, 0, coords, i * TEXTURE_COORDS.length, TEXTURE_COORDS.length);
		}
		textureBuffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		textureBuffer.put(coords).position(0);
	}

	/**
	 * Reads the six cached faces into the panorama; they become textures on the next frame.
	 */
	public void loadTextures() {
		panorama.setBmBack(readFace(panorama.getBack()));
		panorama.setBmLeft(readFace(panorama.getLeft()));
		panorama.setBmFront(readFace(panorama.getFront()));
		panorama.setBmRight(readFace(panorama.getRight()));
		panorama.setBmUp(readFace(panorama.getUp()));
		panorama.setBmDown(readFace(panorama.getDown()));

		faces = new Bitmap[] { panorama.getBmBack(), panorama.getBmLeft(), panorama.getBmFront(), panorama.getBmRight(),
				panorama.getBmUp(), panorama.getBmDown() };
		texturesBound = false;
	}

	private Bitmap readFace(String url) {
		if (url == null) {
			return null;
		}
		File file = new File(context.getCacheDir(), CommonUtils.md5(url));
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	private void bindTextures(GL10 gl) {
		gl.glGenTextures(6, textures, 0);
		for (int i = 0; i < 6; i++) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[i]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			if (faces[i] != null) {
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, faces[i], 0);
			}
		}
		texturesBound = true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0f, 0f, 0f, 1f);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		// the surface is new, so are its textures
		texturesBound = false;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, 90f, (float) width / Math.max(height, 1), 0.1f, 10f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (!texturesBound) {
			bindTextures(gl);
		}
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glLoadIdentity();
		gl.glRotatef(mAngleY, 1f, 0f, 0f);
		gl.glRotatef(mAngleX, 0f, 1f, 0f);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		for (int i = 0; i < 6; i++) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[i]);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, i * 4, 4);
		}
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
