/*
 * Drives the OpenGL ES 2.0 pipeline with one shader program that serves both lit scene meshes and
 * screen-space quads, using up to four point lights and two texture units. init must run in every
 * new GL context. It increments generation so that mesh buffers from a lost context are rebuilt on
 * their next draw, resets texture names, and uploads the bitmaps kept by createTexture again.
 * Within a frame, begin clears the lights, addLight and setAmbientLight fill the lighting
 * uniforms, setMaterial chooses blending and textures, and drawPart uploads stale vertex data
 * before drawing with projection x view x world. Images embedded in the scene file stay undecoded
 * until their first bind.
 */
package com.zenrotec.coppercubeplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * OpenGL ES 2.0 drawing for the scene and the 2D elements. Matrices are column-major and
 * MVP = projection x view x world. 2D coordinates are view pixels with the origin at the top
 * left. Colours are ARGB. GL calls must come from the GL thread, except handleResize and
 * onSurfaceDestroyed.
 */
public class RenderContext {
	/**
	 * Surface size in pixels, written by handleResize or by a subclass when the surface changes;
	 * drawQuad divides by these to map pixels to clip space, so they must be non-zero before any
	 * 2D drawing.
	 */
	public int width;
	public int height;

	/**
	 * Lighting is computed per vertex. Each light adds colour x max(n . l, 0) x 1/(1 + attenuation
	 * x distance), and when its radius is above zero that is also scaled down linearly to 0 at the
	 * radius. For example, radius 10, attenuation 0.1 and distance 5 give 1/1.5 x 0.5 ≈ 0.33. The
	 * sum is clamped to 1 per channel and multiplies the vertex colour, so slots with zero colour
	 * add nothing.
	 */
	private static final String VERTEX_SHADER =
		"uniform mat4 u_mvp;\n" +
		"uniform mat4 u_world;\n" +
		"uniform float u_lit;\n" +
		"uniform vec3 u_ambient;\n" +
		"uniform vec3 u_lightPos[4];\n" +
		"uniform vec3 u_lightColor[4];\n" +
		"uniform vec2 u_lightAtt[4];\n" +
		"attribute vec4 a_pos;\n" +
		"attribute vec3 a_normal;\n" +
		"attribute vec4 a_color;\n" +
		"attribute vec2 a_uv;\n" +
		"attribute vec2 a_uv2;\n" +
		"varying vec4 v_color;\n" +
		"varying vec2 v_uv;\n" +
		"varying vec2 v_uv2;\n" +
		"void main() {\n" +
		"  gl_Position = u_mvp * a_pos;\n" +
		"  v_color = a_color;\n" +
		"  v_uv = a_uv;\n" +
		"  v_uv2 = a_uv2;\n" +
		"  if (u_lit > 0.5) {\n" +
		"    vec3 p = (u_world * a_pos).xyz;\n" +
		"    vec3 n = normalize(mat3(u_world[0].xyz, u_world[1].xyz, u_world[2].xyz) * a_normal);\n" +
		"    vec3 light = u_ambient;\n" +
		"    for (int i = 0; i < 4; i++) {\n" +
		"      vec3 l = u_lightPos[i] - p;\n" +
		"      float d = length(l);\n" +
		"      float f = 1.0 / (1.0 + u_lightAtt[i].y * d);\n" +
		"      if (u_lightAtt[i].x > 0.0) f *= clamp(1.0 - d / u_lightAtt[i].x, 0.0, 1.0);\n" +
		"      light += u_lightColor[i] * max(dot(n, l / max(d, 0.0001)), 0.0) * f;\n" +
		"    }\n" +
		"    v_color.rgb *= min(light, vec3(1.0));\n" +
		"  }\n" +
		"}\n";

	/**
	 * Texture 0 multiplies the whole colour including alpha; texture 1 only scales RGB and is
	 * sampled with the second coordinate set.
	 */
	private static final String FRAGMENT_SHADER =
		"precision mediump float;\n" +
		"uniform sampler2D u_tex0;\n" +
		"uniform sampler2D u_tex1;\n" +
		"uniform float u_useTex0;\n" +
		"uniform float u_useTex1;\n" +
		"varying vec4 v_color;\n" +
		"varying vec2 v_uv;\n" +
		"varying vec2 v_uv2;\n" +
		"void main() {\n" +
		"  vec4 c = v_color;\n" +
		"  if (u_useTex0 > 0.5) c *= texture2D(u_tex0, v_uv);\n" +
		"  if (u_useTex1 > 0.5) c.rgb *= texture2D(u_tex1, v_uv2).rgb;\n" +
		"  gl_FragColor = c;\n" +
		"}\n";

	// attribute indices, bound before linking
	private static final int A_POS = 0, A_NORMAL = 1, A_COLOR = 2, A_UV = 3, A_UV2 = 4;
	/**
	 * The order must match the U_ constants below, which index uniforms[] to get the locations
	 * that init looks up.
	 */
	private static final String[] UNIFORMS = { "u_mvp", "u_world", "u_lit", "u_ambient", "u_lightPos",
		"u_lightColor", "u_lightAtt", "u_tex0", "u_tex1", "u_useTex0", "u_useTex1" };
	private static final int U_MVP = 0, U_WORLD = 1, U_LIT = 2, U_AMBIENT = 3, U_LIGHT_POS = 4,
		U_LIGHT_COLOR = 5, U_LIGHT_ATT = 6, U_TEX0 = 7, U_TEX1 = 8, U_USE_TEX0 = 9, U_USE_TEX1 = 10;
	/**
	 * Locations filled by init; a location of -1 (a name the program does not use) makes the
	 * matching glUniform calls do nothing.
	 */
	private final int[] uniforms = new int[UNIFORMS.length];

	// position, normal, uv, uv2 as floats, then the colour as four bytes RGBA
	private static final int STRIDE = 44;

	/**
	 * Held by reference, not copied, so later changes to the caller's matrix show up in the next
	 * drawPart; while either projection or view is null, drawPart draws nothing.
	 */
	private Matrix4 projection;
	private Matrix4 view;
	/**
	 * Identity until setWorldTransform is called; also held by reference and used for both the MVP
	 * and the lighting-space transform.
	 */
	private Matrix4 world = new Matrix4();
	// The projection maps depth to 0..1; this maps it on to GL's -1..1.
	private final Matrix4 depthRange = new Matrix4();
	private int level;

	/**
	 * Slots filled this frame, 0 to 4; the shader always loops over all four, so unused slots rely
	 * on begin having zeroed their colour.
	 */
	private int lightCount;
	/**
	 * Three floats per light for position and for colour, and two for radius then attenuation,
	 * four lights each, matching the uniform arrays.
	 */
	private final float[] lightPos = new float[12];
	private final float[] lightColor = new float[12];
	private final float[] lightAtt = new float[8];

	// Textures holding a GL name, and the count of GL contexts made so far: both let a new
	// context drop the names of the lost one.
	private final ArrayList uploaded = new ArrayList();
	/**
	 * A mesh buffer whose generation differs from this value was made in a lost context; drawPart
	 * and upload then generate new GL names for it.
	 */
	private int generation;
	// Copies of the images given to createTexture, which a new context uploads again.
	private final HashMap created = new HashMap();

	/**
	 * Client-side memory for drawQuad: four vertices of x, y, u, v, 64 bytes in total, refilled on
	 * every call.
	 */
	private final FloatBuffer quad = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

	public RenderContext() {
		// Doubles z and shifts it by -1 in clip units, so depth 0 lands on -1 and depth 1 on 1
		// after the divide by w; isIdentity is cleared because the fields are set directly.
		depthRange.m22 = 2;
		depthRange.m32 = -1;
		depthRange.isIdentity = false;
	}

	/** Builds the shader program in a new GL context. */
	protected final void init() {
		// Runs before any texture is re-uploaded below, because the textures need to know which
		// generation they belong to.
		generation++;
		for (int i = 0; i < uploaded.size(); ++i) {
			Texture t = (Texture) uploaded.get(i);
			// Names from the lost context are gone: embedded images return to -2 so bind decodes
			// them again, and other textures drop to 0.
			t.textureId = t.embedded ? -2 : 0;
		}
		uploaded.clear();
		// Bitmaps kept by createTexture are uploaded again with the same clamp and no-mipmap
		// settings; uploaded was cleared first because upload adds each texture back to it.
		for (Iterator i = created.keySet().iterator(); i.hasNext();) {
			Texture t = (Texture) i.next();
			upload(t, (Bitmap) created.get(t), false);
		}

		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		// Attribute locations only take effect if bound before glLinkProgram; fixing them to the
		// A_ indices lets drawPart and drawQuad use them without querying.
		GLES20.glBindAttribLocation(program, A_POS, "a_pos");
		GLES20.glBindAttribLocation(program, A_NORMAL, "a_normal");
		GLES20.glBindAttribLocation(program, A_COLOR, "a_color");
		GLES20.glBindAttribLocation(program, A_UV, "a_uv");
		GLES20.glBindAttribLocation(program, A_UV2, "a_uv2");
		GLES20.glLinkProgram(program);
		// The program stays current for the whole context, and every later glUniform call relies
		// on that.
		GLES20.glUseProgram(program);
		for (int i = 0; i < UNIFORMS.length; ++i)
			uniforms[i] = GLES20.glGetUniformLocation(program, UNIFORMS[i]);
		// Sampler u_tex0 reads unit 0 and u_tex1 reads unit 1, matching the unit argument that
		// setMaterial passes to bind.
		GLES20.glUniform1i(uniforms[U_TEX0], 0);
		GLES20.glUniform1i(uniforms[U_TEX1], 1);
		// Both faces are drawn; LEQUAL lets a surface drawn again at exactly the same depth still
		// pass the test.
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
	}

	private static int compile(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	public final int getWidth() { return width; }

	public final int getHeight() { return height; }

	/** UI thread: keeps the new size. */
	public final boolean handleResize(int w, int h) {
		width = w;
		height = h;
		return true;
	}

	/** UI thread. The GL context goes with the surface; init handles the new one. */
	public final void onSurfaceDestroyed() {
	}

	/** Starts a frame: no lights yet. */
	public final void begin() {
		// Zeroing the colours switches off all four shader slots; positions and attenuations left
		// from the last frame stay in place but contribute nothing.
		lightCount = 0;
		Arrays.fill(lightColor, 0);
		// Sends the cleared arrays right away so that a frame with no addLight call is not lit by
		// the previous frame's lights.
		uploadLights();
	}

	/** GLSurfaceView swaps the buffers after the frame. */
	public final void end() {
	}

	/** The id of the scene being drawn. */
	public final void setLevel(int id) {
		level = id;
	}

	public final void clearFrame() {
		int c = Settings.backgroundColor;
		// Depth writes must be on for glClear to clear the depth buffer, and a transparent
		// material in setMaterial may have left them off.
		GLES20.glDepthMask(true);
		// The ARGB colour is reordered into GL's RGBA with each channel in 0..1; for example
		// 0xFF336699 gives 0.2, 0.4, 0.6, 1.0.
		GLES20.glClearColor(channel(c, 16), channel(c, 8), channel(c, 0), channel(c, 24));
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	}

	/** The scene's ambient light colour; its alpha is not used. */
	public final void setAmbientLight(FloatRect ambient) {
		GLES20.glUniform3f(uniforms[U_AMBIENT], ambient.red, ambient.green, ambient.blue);
	}

	public final void setProjectionMatrix(Matrix4 m) { projection = m; }

	public final void setViewMatrix(Matrix4 m) { view = m; }

	public final Matrix4 getProjectionMatrix() { return projection; }

	public final Matrix4 getViewMatrix() { return view; }

	public final void setWorldTransform(Matrix4 m) { world = m; }

	/**
	 * A light node's light for this frame: position, colour, radius and attenuation. Lights past
	 * the fourth are left out.
	 */
	public final void addLight(KeyFrame light) {
		if (lightCount == 4)
			return;
		int i = lightCount++;
		lightPos[i * 3] = light.position.x;
		lightPos[i * 3 + 1] = light.position.y;
		lightPos[i * 3 + 2] = light.position.z;
		lightColor[i * 3] = light.color.red;
		lightColor[i * 3 + 1] = light.color.green;
		lightColor[i * 3 + 2] = light.color.blue;
		lightAtt[i * 2] = light.radius;
		lightAtt[i * 2 + 1] = light.attenuation;
		// All four slots are re-sent after every new light, since the shader reads the arrays at
		// the next draw.
		uploadLights();
	}

	private void uploadLights() {
		GLES20.glUniform3fv(uniforms[U_LIGHT_POS], 4, lightPos, 0);
		GLES20.glUniform3fv(uniforms[U_LIGHT_COLOR], 4, lightColor, 0);
		GLES20.glUniform2fv(uniforms[U_LIGHT_ATT], 4, lightAtt, 0);
	}

	/**
	 * Types 12 to 16 are blended (12 adds its colour) and do not write depth. Types 2 to 8 multiply
	 * the second texture in, with the second texture coordinates.
	 */
	public final void setMaterial(RenderState m) {
		// Whether a material blends is decided by RenderState.isTransparent; the same flag also
		// controls depth writes below.
		boolean blend = m.isTransparent();
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		// Transparent surfaces are still depth-tested against opaque ones but write no depth, so
		// surfaces behind them still draw.
		GLES20.glDepthMask(!blend);
		if (blend) {
			GLES20.glEnable(GLES20.GL_BLEND);
			// A source factor of ONE expects premultiplied colour. Type 12 uses
			// ONE_MINUS_SRC_COLOR, so black leaves the background unchanged; for example src 0.5
			// over dst 0.4 gives 0.5 + 0.4 x 0.5 = 0.7.
			GLES20.glBlendFunc(GLES20.GL_ONE, m.type == 12 ? GLES20.GL_ONE_MINUS_SRC_COLOR : GLES20.GL_ONE_MINUS_SRC_ALPHA);
		} else {
			GLES20.glDisable(GLES20.GL_BLEND);
		}
		GLES20.glUniform1f(uniforms[U_LIT], m.lighting ? 1 : 0);
		// bind returns false for a null texture or one that failed to load, which turns texturing
		// off instead of sampling whatever was last bound.
		GLES20.glUniform1f(uniforms[U_USE_TEX0], bind(m.texture, 0) ? 1 : 0);
		// Because && short-circuits, the second texture is bound, and unit 1 made active, only for
		// types 2 to 8; other types leave unit 1 untouched.
		GLES20.glUniform1f(uniforms[U_USE_TEX1], m.type >= 2 && m.type <= 8 && bind(m.secondTexture, 1) ? 1 : 0);
	}

	/** Each part with its own material. */
	public final void draw(MeshModel model) {
		if (model == null)
			return;
		for (int i = 0; i < model.parts.size(); ++i) {
			MeshPart part = (MeshPart) model.parts.get(i);
			setMaterial(part.material);
			drawMesh(part);
		}
	}

	public final void drawMesh(MeshPart part) {
		if (part.indices != null)
			drawPart(part, part.indices.length);
	}

	/** Draws the first count indices of the part with the current material. */
	public final void drawPart(MeshPart part, int count) {
		// A part without data, or a frame without both camera matrices, draws nothing.
		if (part.vertices == null || part.indices == null || projection == null || view == null)
			return;
		Shader buffer = part.buffer;
		// Buffers are rebuilt when missing, when made in an earlier context, or when the part is
		// marked changed; upload then clears both flags.
		if (buffer == null || buffer.generation != generation || part.needsUpdate || part.needsRebuild)
			buffer = upload(part);

		// Built fresh on every draw as depthRange x projection x view x world, so world is applied
		// to the vertex first.
		Matrix4 mvp = depthRange.multiply(projection).multiply(view).multiply(world);
		GLES20.glUniformMatrix4fv(uniforms[U_MVP], 1, false, mvp.toArray(), 0);
		GLES20.glUniformMatrix4fv(uniforms[U_WORLD], 1, false, world.toArray(), 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer.vertexBuffer);
		// All five arrays are enabled again here because drawQuad disables normal, colour and uv2.
		for (int a = A_POS; a <= A_UV2; ++a)
			GLES20.glEnableVertexAttribArray(a);
		GLES20.glVertexAttribPointer(A_POS, 3, GLES20.GL_FLOAT, false, STRIDE, 0);
		GLES20.glVertexAttribPointer(A_NORMAL, 3, GLES20.GL_FLOAT, false, STRIDE, 12);
		GLES20.glVertexAttribPointer(A_UV, 2, GLES20.GL_FLOAT, false, STRIDE, 24);
		GLES20.glVertexAttribPointer(A_UV2, 2, GLES20.GL_FLOAT, false, STRIDE, 32);
		// Colour is read as four normalized unsigned bytes at offset 40, so byte 255 becomes 1.0.
		GLES20.glVertexAttribPointer(A_COLOR, 4, GLES20.GL_UNSIGNED_BYTE, true, STRIDE, 40);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffer.indexBuffer);
		// The count is clamped to the index array length, so a count that is too large draws every
		// triangle and never reads past the buffer.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, Math.min(count, part.indices.length), GLES20.GL_UNSIGNED_SHORT, 0);
	}

	private Shader upload(MeshPart part) {
		Shader buffer = part.buffer;
		// New GL names are generated only for a new or stale buffer; an up-to-date one is refilled
		// in place by glBufferData.
		if (buffer == null || buffer.generation != generation) {
			int[] ids = new int[2];
			GLES20.glGenBuffers(2, ids, 0);
			buffer = new Shader();
			buffer.vertexBuffer = ids[0];
			buffer.indexBuffer = ids[1];
			buffer.generation = generation;
			part.buffer = buffer;
		}

		// Each vertex takes 44 bytes: position, normal, uv and uv2 as ten floats (40 bytes), then
		// four colour bytes; STRIDE and the offsets in drawPart must match this layout.
		ByteBuffer vertices = ByteBuffer.allocateDirect(part.vertices.length * STRIDE).order(ByteOrder.nativeOrder());
		for (int i = 0; i < part.vertices.length; ++i) {
			Vertex v = part.vertices[i];
			vertices.putFloat(v.position.x).putFloat(v.position.y).putFloat(v.position.z);
			vertices.putFloat(v.normal.x).putFloat(v.normal.y).putFloat(v.normal.z);
			vertices.putFloat(v.texCoord.x).putFloat(v.texCoord.y);
			vertices.putFloat(v.texCoord2.x).putFloat(v.texCoord2.y);
			// The ARGB int is written as R, G, B, A bytes; for example 0x80FF0000 becomes FF, 00,
			// 00, 80.
			vertices.put((byte) (v.color >> 16)).put((byte) (v.color >> 8)).put((byte) v.color).put((byte) (v.color >>> 24));
		}
		// flip sets the limit to the bytes written, so vertices.limit() below is the exact upload
		// size.
		vertices.flip();
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer.vertexBuffer);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.limit(), vertices, GLES20.GL_STATIC_DRAW);

		// Indices are sent as 16-bit values that GL reads as unsigned, so one part can address
		// vertices 0 to 65535 only.
		ShortBuffer indices = ByteBuffer.allocateDirect(part.indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		for (int i = 0; i < part.indices.length; ++i)
			indices.put((short) part.indices[i]);
		indices.flip();
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffer.indexBuffer);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, part.indices.length * 2, indices, GLES20.GL_STATIC_DRAW);

		part.needsUpdate = false;
		part.needsRebuild = false;
		return buffer;
	}

	/** Loads the texture if needed and binds it to texture unit 0. */
	public final void setTexture(Texture t) {
		bind(t, 0);
	}

	// false when there is no image to bind
	private boolean bind(Texture t, int unit) {
		if (t == null)
			return false;
		// The unit is made active before any load, so a texture that load generates and binds ends
		// up on this unit.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		if (t.textureId == -2)
			load(t);
		if (t.textureId <= 0)
			return false;
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t.textureId);
		return true;
	}

	// Decodes an image kept in the scene file and uploads it, scaled to powers of two so it can
	// repeat and have mipmaps.
	private void load(Texture t) {
		// Set to 0 before any step can fail, so a decode that fails or throws is not retried on
		// every later bind.
		t.textureId = 0;
		// The raw image bytes are read from the stored offset and length in the scene file; a null
		// result leaves the texture at 0.
		byte[] bytes = new SceneLoader(null, null, null, null).readRawBytes(t.fileOffset, t.dataLength);
		if (bytes == null)
			return;
		try {
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (bitmap == null)
				return;
			t.originalWidth = bitmap.getWidth();
			t.originalHeight = bitmap.getHeight();
			// Rounded up to powers of two, so for example 300 x 128 becomes 512 x 128, while
			// originalWidth and originalHeight keep 300 x 128 for getWidth.
			int w = powerOfTwo(t.originalWidth);
			int h = powerOfTwo(t.originalHeight);
			if (w != t.originalWidth || h != t.originalHeight) {
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
				bitmap.recycle();
				bitmap = scaled;
			}
			// Embedded images get repeat wrapping and mipmaps, which GLES 2.0 allows only for
			// power-of-two sizes; this is why they were scaled above.
			upload(t, bitmap, true);
			bitmap.recycle();
		} catch (OutOfMemoryError e) {
			CopperCubePlayerActivity.instance.showMemoryWarning();
		}
	}

	private static int powerOfTwo(int n) {
		// Smallest power of two not below n; for example 5 gives 8 and 8 gives 8, while 0 or a
		// negative n gives 1.
		int p = 1;
		while (p < n)
			p <<= 1;
		return p;
	}

	private void upload(Texture t, Bitmap bitmap, boolean repeat) {
		int[] id = new int[1];
		GLES20.glGenTextures(1, id, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
		// Scene textures repeat and use trilinear mipmaps; createTexture images clamp to the edge
		// and skip mipmaps, so any size works for them.
		int wrap = repeat ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
			repeat ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		if (repeat)
			GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		// Recorded in uploaded so that init can reset the name when the context is lost.
		t.textureId = id[0];
		uploaded.add(t);
	}

	/** Uploads the bitmap now and keeps a copy for a new context; the caller may recycle it afterwards. */
	public final Texture createTexture(Bitmap bitmap) {
		Texture t = new Texture();
		t.originalWidth = bitmap.getWidth();
		t.originalHeight = bitmap.getHeight();
		upload(t, bitmap, false);
		// The copy is immutable and stays here until deleteTexture; the bitmap that was passed in
		// remains the caller's.
		created.put(t, bitmap.copy(bitmap.getConfig(), false));
		return t;
	}

	/** Frees the GL texture; null and repeated calls do nothing. */
	public final void deleteTexture(Texture t) {
		// Textures at -2 (never decoded) or 0 have no GL name and are skipped.
		if (t == null || t.textureId <= 0)
			return;
		GLES20.glDeleteTextures(1, new int[] { t.textureId }, 0);
		t.textureId = 0;
		uploaded.remove(t);
		created.remove(t);
	}

	public final void fillRectangle(float x, float y, float w, float h, int argb) {
		drawQuad(x, y, w, h, null, argb, 1, 1);
	}

	/** Draws the texture from (0,0) to (u,v); an image that cannot be loaded draws nothing. */
	public final void drawImage(float x, float y, float w, float h, Texture t, Texture unused, float u, float v) {
		drawQuad(x, y, w, h, t, 0xFFFFFFFF, u, v);
	}

	public final void drawTintedImage(float x, float y, float w, float h, Texture t, int argb) {
		drawQuad(x, y, w, h, t, argb, 1, 1);
	}

	private void drawQuad(float x, float y, float w, float h, Texture t, int argb, float u, float v) {
		// A texture that is given but cannot be loaded draws nothing, while a null texture draws a
		// plain colour rectangle.
		boolean textured = bind(t, 0);
		if (t != null && !textured)
			return;
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);
		// Bitmaps are uploaded with premultiplied alpha, so the tint is premultiplied too.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// Column-major pixel-to-clip matrix: x' = 2x/width - 1 and y' = 1 - 2y/height, so (0,0) is
		// the top left; with width 800, x = 400 maps to 0.
		float[] pixels = { 2f / width, 0, 0, 0, 0, -2f / height, 0, 0, 0, 0, 1, 0, -1, 1, 0, 1 };
		GLES20.glUniformMatrix4fv(uniforms[U_MVP], 1, false, pixels, 0);
		GLES20.glUniform1f(uniforms[U_LIT], 0);
		GLES20.glUniform1f(uniforms[U_USE_TEX0], textured ? 1 : 0);
		GLES20.glUniform1f(uniforms[U_USE_TEX1], 0);
		float a = channel(argb, 24);
		// One constant colour for every vertex, because the A_COLOR array is disabled below; for
		// example 0x80FF0000 gives about (0.5, 0, 0, 0.5).
		GLES20.glVertexAttrib4f(A_COLOR, channel(argb, 16) * a, channel(argb, 8) * a, channel(argb, 0) * a, a);
		// Disabled arrays fall back to their constant attribute values; drawPart enables all of
		// them again before drawing meshes.
		GLES20.glDisableVertexAttribArray(A_NORMAL);
		GLES20.glDisableVertexAttribArray(A_COLOR);
		GLES20.glDisableVertexAttribArray(A_UV2);
		GLES20.glEnableVertexAttribArray(A_POS);
		GLES20.glEnableVertexAttribArray(A_UV);
		quad.clear();
		// A triangle fan through top left, top right, bottom right and bottom left, with texture
		// coordinates scaled to (u, v); u = 0.5 shows the left half of the image.
		quad.put(new float[] { x, y, 0, 0, x + w, y, u, 0, x + w, y + h, u, v, x, y + h, 0, v });
		// With buffer 0 bound, the pointers below refer to client memory in quad rather than
		// offsets into a GL buffer.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		// quad.position(n) starts the buffer at float n, which glVertexAttribPointer reads from; a
		// stride of 16 bytes is four floats per vertex.
		GLES20.glVertexAttribPointer(A_POS, 2, GLES20.GL_FLOAT, false, 16, quad.position(0));
		GLES20.glVertexAttribPointer(A_UV, 2, GLES20.GL_FLOAT, false, 16, quad.position(2));
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
	}

	private static float channel(int argb, int shift) {
		// The unsigned shift and the mask isolate one 8-bit channel and scale it to 0..1; a shift
		// of 24 gives alpha.
		return ((argb >>> shift) & 255) / 255f;
	}
}
