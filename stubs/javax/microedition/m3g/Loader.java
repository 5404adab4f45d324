// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Adler32;

import javax.microedition.lcdui.Image;

/**
 * Loads a resource: a PNG gives one Image2D; a JSR-184 (.m3g) file gives its root objects, read from
 * uncompressed sections, for the types Header, Appearance, Background, Camera, CompositingMode,
 * PolygonMode, Group, Image2D, TriangleStripArray, Material (defaults), Mesh, Texture2D, VertexArray,
 * VertexBuffer and World. Animation tracks and user parameters are skipped.
 */
public class Loader {
	private static final byte[] M3G = { (byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, 13, 10, 26, 10 };
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 };

	private byte[] d;
	private int p;
	private final Vector objects = new Vector();
	private final Hashtable referenced = new Hashtable();

	private Loader() {}

	public static Object3D[] load(String name) throws IOException {
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null) {
			try { // resources of a MIDlet jar loaded from a JAD
				in = org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			} catch (RuntimeException e) {
			}
		}
		if (in == null) throw new IOException("no resource " + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		in.close();
		Loader l = new Loader();
		l.d = out.toByteArray();
		try {
			if (l.starts(PNG)) return new Object3D[] { l.png() };
			if (l.starts(M3G)) return l.m3g();
		} catch (RuntimeException e) {
			throw new IOException("bad file " + name + ": " + e);
		}
		throw new IOException("not PNG or M3G: " + name);
	}

	private boolean starts(byte[] magic) {
		for (int i = 0; i < magic.length; i++) if (i >= d.length || d[i] != magic[i]) return false;
		p = magic.length;
		return true;
	}

	/** Image2D format from the PNG colour type, RGBA/LUMINANCE_ALPHA where it has alpha or a tRNS chunk. */
	private Image2D png() throws IOException {
		int type = d[25];
		boolean alpha = type == 4 || type == 6;
		for (int q = 8; q + 8 <= d.length && !alpha; ) {
			int len = (d[q] & 255) << 24 | (d[q + 1] & 255) << 16 | (d[q + 2] & 255) << 8 | d[q + 3] & 255;
			String chunk = new String(d, q + 4, 4);
			if (chunk.equals("IDAT")) break;
			alpha = chunk.equals("tRNS");
			q += len + 12;
		}
		boolean grey = type == 0 || type == 4;
		int format = grey ? (alpha ? Image2D.LUMINANCE_ALPHA : Image2D.LUMINANCE) : alpha ? Image2D.RGBA : Image2D.RGB;
		return new Image2D(format, Image.createImage(new ByteArrayInputStream(d)));
	}

	private Object3D[] m3g() throws IOException {
		objects.addElement(null); // index 0 is null
		while (p < d.length) {
			int start = p, scheme = u8(), total = u32(), size = u32(), end = p + size;
			// A compressed section ends the load, whereas JSR-184 inflates zlib-compressed
			// sections.
			if (scheme != 0) throw new IOException("compressed section");
			if (size != total - 13 || start + total > d.length) throw new IOException("bad section length");
			Adler32 sum = new Adler32();
			sum.update(d, start, total - 4);
			p = end;
			if ((int) sum.getValue() != u32()) throw new IOException("bad checksum");
			for (p = start + 9; p < end; ) {
				int type = u8(), len = u32(), next = p + len;
				objects.addElement(object(type));
				if (p > next) throw new IOException("object overrun");
				p = next;
			}
			p = end + 4;
		}
		Vector roots = new Vector();
		for (int i = 2; i < objects.size(); i++) {
			Object o = objects.elementAt(i);
			if (o != null && !referenced.containsKey(o)) roots.addElement(o);
		}
		Object3D[] r = new Object3D[roots.size()];
		roots.copyInto(r);
		return r;
	}

	private Object3D object(int type) throws IOException {
		switch (type) {
		case 0: return null; // header
		case 3: {
			Appearance a = new Appearance();
			a.userID = object3D();
			u8(); // layer
			a.compositing = (CompositingMode) ref();
			ref(); // fog
			a.polygon = (PolygonMode) ref();
			a.material = (Material) ref();
			for (int i = 0, n = u32(); i < n; i++) a.textures[i] = (Texture2D) ref();
			return a;
		}
		case 4: {
			Background b = new Background();
			b.userID = object3D();
			b.color = rgb() | u8() << 24;
			b.image = (Image2D) ref();
			p += 18; // image modes and crop
			b.depthClear = bool();
			b.colorClear = bool();
			return b;
		}
		case 5: {
			Camera c = new Camera();
			node(c);
			c.type = u8();
			// A generic camera's matrix is skipped, so getProjection later builds a parallel-style
			// matrix from the default parameters, while JSR-184 keeps the stored matrix.
			if (c.type == Camera.GENERIC) p += 64;
			else c.params = new float[] { f32(), f32(), f32(), f32() };
			return c;
		}
		case 6: {
			CompositingMode c = new CompositingMode();
			c.userID = object3D();
			c.depthTest = bool();
			c.depthWrite = bool();
			// The colour and alpha write flags and the alpha threshold are dropped, while JSR-184
			// stores them on the CompositingMode.
			p += 2; // colour and alpha write
			c.blending = u8();
			u8(); // alpha threshold
			c.offsetFactor = f32();
			c.offsetUnits = f32();
			return c;
		}
		case 8: {
			PolygonMode m = new PolygonMode();
			m.userID = object3D();
			// Culling and shading are dropped, as are the later flags that the jump to the
			// object's end passes over; JSR-184 keeps them all.
			p += 2; // culling, shading
			m.winding = u8();
			return m;
		}
		case 9: return group(new Group());
		case 10: {
			int id = object3D(), format = u8();
			boolean mutable = bool();
			int w = u32(), h = u32();
			Image2D i;
			if (mutable) i = new Image2D(format, w, h);
			else {
				byte[] palette = bytes(), pixels = bytes();
				// With a palette the indexed pixels are dropped and the image stays all zero,
				// unlike JSR-184, which expands them through the palette.
				i = new Image2D(format, w, h, palette.length == 0 ? pixels : null);
			}
			i.userID = id;
			return i;
		}
		case 11: {
			int id = object3D(), enc = u8(), first = 0;
			int[] idx = null;
			if (enc < 128) first = enc == 0 ? u32() : enc == 1 ? u8() : u16();
			else {
				idx = new int[u32()];
				for (int i = 0; i < idx.length; i++) idx[i] = enc == 128 ? u32() : enc == 129 ? u8() : u16();
			}
			int[] lengths = new int[u32()];
			for (int i = 0; i < lengths.length; i++) lengths[i] = u32();
			TriangleStripArray t = idx == null ? new TriangleStripArray(first, lengths) : new TriangleStripArray(idx, lengths);
			t.userID = id;
			return t;
		}
		case 13: {
			Material m = new Material();
			m.userID = object3D();
			return m;
		}
		case 14: {
			Mesh m = new Mesh();
			node(m);
			m.vertices = (VertexBuffer) ref();
			int n = u32();
			m.submeshes = new IndexBuffer[n];
			m.appearances = new Appearance[n];
			for (int i = 0; i < n; i++) {
				m.submeshes[i] = (IndexBuffer) ref();
				m.appearances[i] = (Appearance) ref();
			}
			return m;
		}
		case 17: {
			Texture2D t = new Texture2D();
			transformable(t);
			t.image = (Image2D) ref();
			t.blendColor = rgb();
			t.blending = u8();
			t.wrapS = u8();
			t.wrapT = u8();
			t.levelFilter = u8();
			t.imageFilter = u8();
			return t;
		}
		case 20: {
			int id = object3D(), size = u8(), comps = u8(), enc = u8();
			VertexArray a = new VertexArray(u16(), comps, size);
			for (int i = 0; i < a.values.length; i++) {
				int v = size == 1 ? (byte) u8() : (short) u16();
				a.values[i] = (short) (enc == 1 && i >= comps ? a.values[i - comps] + v : v);
			}
			a.userID = id;
			return a;
		}
		case 21: {
			VertexBuffer b = new VertexBuffer();
			b.userID = object3D();
			b.defaultColor = rgb() | u8() << 24;
			b.positions = (VertexArray) ref();
			b.bias = new float[] { f32(), f32(), f32() };
			b.scale = f32();
			// Normals, colours and texture coordinates are read past and dropped; JSR-184 attaches
			// them to the vertex buffer.
			ref(); // normals
			ref(); // colours
			for (int i = 0, n = u32(); i < n; i++) {
				ref(); // texture coordinates, bias and scale
				p += 16;
			}
			return b;
		}
		case 22: {
			World w = (World) group(new World());
			w.camera = (Camera) ref();
			w.background = (Background) ref();
			return w;
		}
		}
		// Any other type, such as Fog, Light, Sprite3D, KeyframeSequence or an external reference,
		// fails the load here, where JSR-184 reads it.
		throw new IOException("object type " + type + " not supported");
	}

	/** Reads the Object3D fields and gives the user ID. */
	private int object3D() {
		int id = u32();
		for (int n = u32(); n > 0; n--) ref(); // animation tracks
		for (int n = u32(); n > 0; n--) {
			u32();
			bytes();
		}
		return id;
	}

	private void transformable(Transformable t) {
		t.userID = object3D();
		if (bool()) {
			t.tx = f32(); t.ty = f32(); t.tz = f32();
			t.sx = f32(); t.sy = f32(); t.sz = f32();
			t.angle = f32(); t.ax = f32(); t.ay = f32(); t.az = f32();
		}
		if (bool()) {
			float[] m = new float[16];
			for (int i = 0; i < 16; i++) m[i] = f32();
			t.matrix.set(m);
		}
	}

	private void node(Node n) {
		transformable(n);
		n.rendering = bool();
		p += 6; // picking, alpha factor, scope
		if (bool()) {
			p += 2;
			ref();
			ref();
		}
	}

	private Group group(Group g) {
		node(g);
		for (int n = u32(); n > 0; n--) g.addChild((Node) ref());
		return g;
	}

	private Object ref() {
		int i = u32();
		if (i >= objects.size()) throw new IllegalArgumentException("forward reference " + i);
		Object o = objects.elementAt(i);
		if (o != null) referenced.put(o, o);
		return o;
	}

	private int u8() { return d[p++] & 255; }

	private int u16() { return u8() | u8() << 8; }

	private int u32() { return u16() | u16() << 16; }

	private float f32() { return Float.intBitsToFloat(u32()); }

	private boolean bool() { return u8() != 0; }

	private int rgb() { return u8() << 16 | u8() << 8 | u8(); }

	private byte[] bytes() {
		byte[] b = new byte[u32()];
		System.arraycopy(d, p, b, 0, b.length);
		p += b.length;
		return b;
	}
}
