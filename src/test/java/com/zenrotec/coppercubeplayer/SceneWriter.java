/*
 * Builds scene files byte by byte in a buffer that doubles as it fills. begin() writes a tag
 * header with a zero length and pushes the payload's start offset; end() pops it and patches the
 * length, so tags nest, and toBytes() refuses output while any tag is open. add() copies another
 * writer's finished bytes, which is how separately built payloads, materials and children are
 * placed inside node and scene tags. bounds() reads vertex positions back out of a vertex writer
 * to fill mesh bounds.
 */
package com.zenrotec.coppercubeplayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import javax.imageio.ImageIO;

/**
 * Test helper that writes scene files in the layout SceneLoader reads: three header ints, then
 * tags made of a 2-byte type, a 4-byte length (the payload size after this 6-byte header) and
 * the payload. Everything is little-endian; floats are their int bits, bools one byte, strings
 * an int byte count and UTF-8. Writers append and return this; begin/end (or tag) wrap what is
 * written in between in a tag and fill in its length. The helpers below write the common tags;
 * type-specific fields go in as raw writes in the loader's read order, e.g.
 * {@code w.action(0, new SceneWriter().i(0, 5).b(true).i(0))}. main() rebuilds
 * src/main/assets/def.ccb. Uses the JDK only, so it compiles without the main code.
 */
public final class SceneWriter {
	/** material() flags: slot 0's short (lighting), the third bool (zWrite), the bool after the byte (enabled). */
	public static final int MAT_LIGHTING = 1, MAT_ZWRITE = 2, MAT_ENABLED = 4;

	/**
	 * Starts at 256 bytes; u8 is the only writer, so it is the only place that grows it.
	 */
	private byte[] buf = new byte[256];
	private int size;
	/**
	 * Payload start offset of each open tag; at most 64 tags can be open at once.
	 */
	private int[] open = new int[64];
	private int depth;

	// ---- primitives ----

	public SceneWriter u8(int v) {
		// Doubling keeps appends amortised constant; buf is never empty, so the new length is
		// always larger.
		if (size == buf.length) buf = Arrays.copyOf(buf, size * 2);
		buf[size++] = (byte) v;
		return this;
	}

	/**
	 * Low byte first; bits above 16 are dropped.
	 */
	public SceneWriter sh(int v) { return u8(v).u8(v >> 8); }

	/**
	 * Each int is two shorts, low half first: 0x01020304 becomes bytes 04 03 02 01.
	 */
	public SceneWriter i(int... vs) { for (int v : vs) sh(v).sh(v >> 16); return this; }

	/**
	 * The int bit pattern, so NaN and -0 keep their exact bits.
	 */
	public SceneWriter f(float... vs) { for (float v : vs) i(Float.floatToIntBits(v)); return this; }

	public SceneWriter b(boolean... vs) { for (boolean v : vs) u8(v ? 1 : 0); return this; }

	public SceneWriter s(String... vs) {
		for (String v : vs) {
			// The count is UTF-8 bytes, not characters: "é" writes length 2.
			byte[] d = v.getBytes(StandardCharsets.UTF_8);
			i(d.length).raw(d);
		}
		return this;
	}

	public SceneWriter raw(byte[] d) { for (byte x : d) u8(x); return this; }

	/**
	 * toBytes() of w throws while w has an open tag; null adds nothing, which lets helpers take
	 * optional parts.
	 */
	public SceneWriter add(SceneWriter w) { return w == null ? this : raw(w.toBytes()); }

	public SceneWriter v2(float x, float y) { return f(x, y); }

	public SceneWriter v3(float x, float y, float z) { return f(x, y, z); }

	public SceneWriter color(float red, float green, float blue, float alpha) { return f(red, green, blue, alpha); }

	/** One vertex of the 36-byte layout (tag 17): position, normal, ARGB colour, texture coordinate. */
	public SceneWriter vertex(float x, float y, float z, float nx, float ny, float nz, int argb, float u, float v) {
		// Nine 4-byte values, 36 bytes, the stride bounds() walks.
		return f(x, y, z, nx, ny, nz).i(argb).f(u, v);
	}

	// ---- tags ----

	public SceneWriter begin(int type) {
		// The zero is a placeholder length that end() overwrites; the recorded offset is just past
		// the 6-byte header.
		sh(type).i(0);
		open[depth++] = size;
		return this;
	}

	public SceneWriter end() {
		int start = open[--depth];
		// The length sits in the 4 bytes before the payload; a tag with one int gets length 4.
		put(start - 4, size - start);
		return this;
	}

	public SceneWriter tag(int type, SceneWriter body) { return begin(type).add(body).end(); }

	public int size() { return size; }

	public byte[] toBytes() {
		// An unmatched begin() would leave a zero length in the output, so it is refused.
		if (depth != 0) throw new IllegalStateException(depth + " tag(s) not ended");
		return Arrays.copyOf(buf, size);
	}

	private void put(int at, int v) {
		// Little-endian overwrite in place, used for tag lengths and the file size.
		for (int k = 0; k < 4; k++) buf[at + k] = (byte) (v >> (8 * k));
	}

	private int get(int at) {
		return (buf[at] & 255) | (buf[at + 1] & 255) << 8 | (buf[at + 2] & 255) << 16 | (buf[at + 3] & 255) << 24;
	}

	/** A node kind id as the loader compares it: the four characters little-endian, kind("fcam") == 1835098982. */
	public static int kind(String four) {
		// One byte per character; only the first four characters count.
		byte[] c = four.getBytes(StandardCharsets.ISO_8859_1);
		return (c[0] & 255) | (c[1] & 255) << 8 | (c[2] & 255) << 16 | (c[3] & 255) << 24;
	}

	// ---- file and document ----

	/** A whole file: header ints 0, 1 and the file length (not checked), tag 1 with the document, tag 12 with the embedded files (left out when null). */
	public static byte[] file(SceneWriter document, SceneWriter embeddedFiles) {
		SceneWriter w = new SceneWriter().i(0, 1, 0).tag(1, document);
		if (embeddedFiles != null) w.tag(12, embeddedFiles);
		// Offset 8 is the third header int, filled after all tags so it counts the whole file.
		w.put(8, w.size);
		return w.toBytes();
	}

	/**
	 * Tag 20: an unused int and the title; tag 37: flags (bit 0 show FPS, bit 1 set when
	 * progressMessage is non-null, then the background colour and message follow), an unused int;
	 * tag 38: flags (bit 0 vsync off), redraw mode, 1 for debug (portrait), two unused ints and
	 * three unused strings.
	 */
	public SceneWriter globalSettings(String title, boolean showFps, int backgroundColor, String progressMessage,
			int redrawMode, boolean debug, boolean vsyncOff) {
		// Tag 20 stays open until the last end() so tags 37 and 38 nest inside it; backgroundColor
		// is written only when a message is given.
		begin(20).i(0).s(title).begin(37).i((showFps ? 1 : 0) | (progressMessage != null ? 2 : 0), 0);
		if (progressMessage != null) i(backgroundColor).s(progressMessage);
		return end().begin(38).i(vsyncOff ? 1 : 0, redrawMode, debug ? 1 : 0, 0, 0).s("", "", "").end().end();
	}

	/** Tag 1004: the index of the scene shown first. */
	public SceneWriter sceneIndex(int index) { return begin(1004).i(index).end(); }

	/** Tag 2, type 0: tag 26 (name, id), tag 8 holding graph (see root), and tag 1007 (min, max corner) when min is non-null. */
	public SceneWriter free3dScene(String name, int id, SceneWriter graph, float[] min, float[] max) {
		// Tag 2 is closed only after the optional 1007, so the box lands inside the scene tag; max
		// must be given whenever min is.
		begin(2).i(0).begin(26).s(name).i(id).end().tag(8, graph);
		if (min != null) begin(1007).f(min).f(max).end();
		return end();
	}

	/** Tag 2, type 1: tag 26 (name, id), tag 8 (graph), 1002 (columns, rows), 1005 (offsets, tiled), 1006 (texture name). */
	public SceneWriter panoramaScene(String name, int id, SceneWriter graph, int columns, int rows,
			int offsetX, int offsetY, boolean tiled, String texture) {
		return begin(2).i(1).begin(26).s(name).i(id).end().tag(8, graph).begin(1002).i(columns, rows).end()
				.begin(1005).i(offsetX, offsetY).b(tiled).end().begin(1006).s(texture).end().end();
	}

	// ---- nodes ----

	/**
	 * The level-0 tag 9, whose name, visible and layer go to the scene root: kind "root" (any
	 * unknown kind), id -1, a tag 10 with the ambient colour (read red, green, blue, alpha), then
	 * children: node tags (read as level 1) and animator tags (these go to the scene root).
	 */
	public SceneWriter root(String name, float red, float green, float blue, float alpha, SceneWriter children) {
		// "root" matches no node kind, and the children go in after tag 10 at the same level.
		return node(kind("root"), -1, name, new SceneWriter().color(red, green, blue, alpha), children);
	}

	/**
	 * Tag 9: kind (selects the tag 10 reader), id, name, translation, rotation, scale, visible,
	 * layer; then tag 10 with payload (left out when null); then more: child node tags, animator
	 * tags (25) and material tags (11, the n-th goes to material slot n), in any order.
	 */
	public SceneWriter node(int kind, int id, String name, float[] translation, float[] rotation, float[] scale,
			boolean visible, int layer, SceneWriter payload, SceneWriter more) {
		// The arrays are written at whatever length they have; the loader reads three floats for
		// each.
		begin(9).i(kind, id).s(name).f(translation).f(rotation).f(scale).b(visible).i(layer);
		if (payload != null) tag(10, payload);
		return add(more).end();
	}

	/** node() at the origin, unrotated, scale 1, visible, layer 0. */
	public SceneWriter node(int kind, int id, String name, SceneWriter payload, SceneWriter more) {
		return node(kind, id, name, new float[3], new float[3], new float[] {1, 1, 1}, true, 0, payload, more);
	}

	/** Payload of a 'fcam' node: zero bounds, look-at target, up vector, field of view (radians), aspect (0 = from the view), near, far, enabled. */
	public SceneWriter camera(float[] target, float[] up, float fov, float aspect, float near, float far, boolean enabled) {
		// The first six floats are the zero bounds.
		return f(new float[6]).f(target).f(up).f(fov, aspect, near, far).b(enabled);
	}

	/**
	 * Payload of a 'fmsh' node with one part: bounds of the vertices, four bools (the third is
	 * looping, written false), tag 14 (the same bounds, then meshBuffer).
	 */
	public SceneWriter mesh(SceneWriter material, int[] indices, SceneWriter vertices) {
		// The same vertex bounds are written twice, once for the node and once at the head of tag
		// 14.
		return f(bounds(vertices)).b(false, false, false, false).begin(14).f(bounds(vertices))
				.meshBuffer(material, indices, vertices).end();
	}

	/** Tag 15, one mesh part: bounds of the vertices, material (a material() tag or null), tag 16 (indices, 2 bytes each), tag 17 (vertex() data). */
	public SceneWriter meshBuffer(SceneWriter material, int[] indices, SceneWriter vertices) {
		begin(15).f(bounds(vertices)).add(material).begin(16);
		// Each index is written as 2 bytes, so values above 65535 lose their high bits.
		for (int x : indices) sh(x);
		return end().tag(17, vertices).end();
	}

	private static float[] bounds(SceneWriter v) {
		float[] b = new float[6];
		// Walks whole 36-byte records and reads their first three floats, the position; an empty
		// writer leaves all six at 0.
		for (int at = 0; at + 36 <= v.size; at += 36) {
			for (int k = 0; k < 3; k++) {
				float c = Float.intBitsToFloat(v.get(at + 4 * k));
				// The first record seeds both min and max; later ones widen them.
				b[k] = at == 0 ? c : Math.min(b[k], c);
				b[k + 3] = at == 0 ? c : Math.max(b[k + 3], c);
			}
		}
		return b;
	}

	/**
	 * Tag 11, a material: type, seven unused 4-byte fields, nine one-byte fields (MAT_ZWRITE the
	 * third, MAT_ENABLED the sixth), then four texture slots (name, three bools, a short;
	 * MAT_LIGHTING sets slot 0's short). texture and secondTexture fill slots 0 and 1 (null = "").
	 */
	public SceneWriter material(int type, String texture, String secondTexture, int flags) {
		// Type and seven 4-byte fields (four ints, a float, two ints), then nine bytes: four
		// bools, a byte, four bools.
		begin(11).i(type, 0, 0, 0, 0).f(0).i(0, 0).b(false, false, (flags & MAT_ZWRITE) != 0, false).u8(0)
				.b((flags & MAT_ENABLED) != 0, false, false, false);
		String[] slots = {texture, secondTexture, "", ""};
		for (int k = 0; k < 4; k++) {
			// Unused slots get "" and every slot's three bools are false; only slot 0's short can
			// be 1.
			s(slots[k] == null ? "" : slots[k]).b(false, false, false).sh(k == 0 && (flags & MAT_LIGHTING) != 0 ? 1 : 0);
		}
		return end();
	}

	// ---- actions and animators ----

	/** An action list where the loader reads keyframes: null writes int 0 (no list), otherwise int 1 and tag 29 holding list (action tags). */
	public SceneWriter actions(SceneWriter list) { return list == null ? i(0) : i(1).tag(29, list); }

	/** Tag 30, one action: its type, then fields (raw writes in the loader's order). */
	public SceneWriter action(int type, SceneWriter fields) { return begin(30).i(type).add(fields).end(); }

	/** Tag 25, one animator: its id (100-116), then fields (raw writes, with actions() where keyframes are read). */
	public SceneWriter animator(int id, SceneWriter fields) { return begin(25).i(id).add(fields).end(); }

	// ---- embedded files (inside tag 12) ----

	/** Tag 13: flags (1 texture, 2 sound, 4 skinned mesh), name, data length, data. */
	public SceneWriter embeddedFile(int flags, String name, byte[] data) {
		// The data length is written explicitly, in addition to the tag length.
		return begin(13).i(flags).s(name).i(data.length).raw(data).end();
	}

	public SceneWriter texture(String name, byte[] image) { return embeddedFile(1, name, image); }

	public SceneWriter sound(String name, byte[] data) { return embeddedFile(2, name, data); }

	/**
	 * A skinned mesh file: an unused int, the time offset, then tags (bone 33, meshBuffer 15,
	 * track 34). The loader reads it only when a node (kind 'fanm') registered the name before.
	 */
	public SceneWriter skinnedMesh(String name, float timeOffset, SceneWriter tags) {
		// The mesh is built in its own writer and stored as file data, so its tags are not part of
		// this writer's open stack.
		return embeddedFile(4, name, new SceneWriter().i(0).f(timeOffset).add(tags).toBytes());
	}

	/**
	 * Tag 33, a bone: name, bind pose and pose (16 floats each), parent index (-1 none), joint
	 * count and indices, then keys: raw writes of position keys (count; time, x, y, z each), scale
	 * keys (the same), rotation keys (count; time, w, x, y, z each) and weights (count; weight()
	 * each). null keys writes four zero counts.
	 */
	public SceneWriter bone(String name, float[] bindPose, float[] pose, int parent, int[] joints, SceneWriter keys) {
		begin(33).s(name).f(bindPose).f(pose).i(parent).i(joints.length).i(joints);
		// The four zero counts stand for no position, scale or rotation keys and no weights.
		return (keys == null ? i(0, 0, 0, 0) : add(keys)).end();
	}

	/** One bone weight: vertex index (2-byte unsigned), joint index, weight. */
	public SceneWriter weight(int vertex, int joint, float weight) { return sh(vertex).i(joint).f(weight); }

	/** Tag 34, a named track point: name, x, y, z. */
	public SceneWriter track(String name, float x, float y, float z) { return begin(34).s(name).f(x, y, z).end(); }

	// ---- def.ccb ----

	/** Writes the player's scene (a camera looking at a textured cube) to args[0], default src/main/assets/def.ccb. */
	public static void main(String[] args) throws IOException {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				// An 8x8 image whose one-pixel border has a different colour from its inside.
				image.setRGB(x, y, x == 0 || y == 0 || x == 7 || y == 7 ? 0x804000 : 0xff8000);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);

		// Cube of edge 2 around the origin. Seen from outside each face is wound clockwise
		// (left-handed, as Camera's view matrix): bottom-left, top-left, top-right, bottom-right.
		SceneWriter vertices = new SceneWriter();
		int[] indices = new int[36];
		float[][] normals = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
		for (int k = 0; k < 6; k++) {
			// Each face centre is its normal at distance 1; the ±y faces use +z as up because +y
			// would be parallel to their normal.
			float[] n = normals[k], up = k == 2 || k == 3 ? new float[] {0, 0, 1} : new float[] {0, 1, 0};
			// right = up x (-n), the viewer's right when looking at the face
			float[] right = {up[2] * n[1] - up[1] * n[2], up[0] * n[2] - up[2] * n[0], up[1] * n[0] - up[0] * n[1]};
			for (int c = 0; c < 4; c++) {
				// Corners 0 to 3 take (sr, su) = (-1,-1), (-1,1), (1,1), (1,-1); u runs 0 to 1
				// left to right and v is 1 at the bottom, 0 at the top.
				float sr = c < 2 ? -1 : 1, su = c == 1 || c == 2 ? 1 : -1;
				vertices.vertex(n[0] + sr * right[0] + su * up[0], n[1] + sr * right[1] + su * up[1],
						n[2] + sr * right[2] + su * up[2], n[0], n[1], n[2], 0xffffffff, (sr + 1) / 2, (1 - su) / 2);
			}
			int[] quad = {0, 1, 2, 0, 2, 3};
			// Two triangles per face, offset by the face's four vertices: 24 vertices and 36
			// indices in all.
			for (int q = 0; q < 6; q++) indices[k * 6 + q] = k * 4 + quad[q];
		}

		// The camera sits at (2.5, 2, -3.5) looking at the origin; the cube node keeps node()'s
		// origin defaults.
		SceneWriter nodes = new SceneWriter()
				.node(kind("fcam"), 1, "Camera", new float[] {2.5f, 2, -3.5f}, new float[3], new float[] {1, 1, 1}, true, 0,
						new SceneWriter().camera(new float[3], new float[] {0, 1, 0}, 1.0471976f, 0, 0.1f, 1000, true), null)
				.node(kind("fmsh"), 2, "Cube",
						new SceneWriter().mesh(new SceneWriter().material(0, "cube.png", null, 0), indices, vertices), null);
		SceneWriter document = new SceneWriter()
				.globalSettings("Scene", false, 0xff000000, null, 1, false, false)
				.free3dScene("Scene", 1, new SceneWriter().root("Root", 1, 1, 1, 1, nodes), null, null)
				.sceneIndex(0);
		// The default path is relative to the working directory, and missing parent folders are
		// created.
		Path out = Paths.get(args.length > 0 ? args[0] : "src/main/assets/def.ccb");
		if (out.getParent() != null) Files.createDirectories(out.getParent());
		// The texture is embedded under "cube.png", the name the cube's material refers to.
		Files.write(out, file(document, new SceneWriter().texture("cube.png", png.toByteArray())));
	}
}
