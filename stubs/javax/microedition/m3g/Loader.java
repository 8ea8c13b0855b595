// Plain stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves:
// only the members HSpeed calls. It draws nothing; this Loader reads the M3G file
// format for the object types that HSpeed's models hold.
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Vector;
import java.util.zip.Adler32;

/**
 * Reads the uncompressed sections of an M3G byte array into scene objects and returns those that
 * no later object references. Unlike the real Loader, which also accepts zlib-compressed sections
 * (scheme 1) and builds every M3G object type, this stub throws IOException on any compressed
 * section and on any type other than the seven handled in readObject.
 */
public class Loader {
    private static final byte[] IDENTIFIER = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};

    private byte[] data;
    private int pos;
    private Vector objects = new Vector();  // by object index: 0 is null, 1 the header
    private Vector roots = new Vector();    // the objects read so far that none references

    private Loader(byte[] data, int offset) {
        this.data = data;
        this.pos = offset;
    }

    public static Object3D[] load(byte[] data, int offset) throws IOException {
        Loader loader = new Loader(data, offset);
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (data[offset + i] != IDENTIFIER[i]) {
                throw new IOException("not an M3G file identifier");
            }
        }
        loader.pos += IDENTIFIER.length;
        loader.objects.addElement(null);
        while (loader.pos < data.length) {
            loader.readSection();
        }
        Object3D[] result = new Object3D[loader.roots.size()];
        loader.roots.copyInto(result);
        return result;
    }

    private void readSection() throws IOException {
        int start = pos;
        int compression = readByte();
        int end = start + readInt() - 4;
        readInt();
        if (compression != 0) {
            throw new IOException("compressed section, scheme " + compression);
        }
        while (pos < end) {
            readObject();
        }
        Adler32 checksum = new Adler32();
        checksum.update(data, start, end - start);
        if (readInt() != (int) checksum.getValue()) {
            throw new IOException("wrong section checksum");
        }
    }

    private void readObject() throws IOException {
        int type = readByte();
        int length = readInt();
        int end = pos + length;
        Object3D object;
        if (type == 0) {
            pos = end;
            objects.addElement(null);
            return;
        } else if (type == 3) {
            Appearance appearance = new Appearance();
            appearance.userID = readObject3D();
            appearance.setLayer((byte) readByte());
            appearance.setCompositingMode((CompositingMode) reference());
            // The fog reference is read and dropped, and so is the material reference two lines
            // down, so the Appearance never gets either, unlike the real Loader, which sets both.
            reference();
            appearance.setPolygonMode((PolygonMode) reference());
            reference();
            for (int i = 0, n = readInt(); i < n; i++) {
                appearance.setTexture(i, (Texture2D) reference());
            }
            object = appearance;
        } else if (type == 9) {
            object = readGroup(new Group());
        } else if (type == 11) {
            int userID = readObject3D();
            int encoding = readByte();
            int[] indices = readInts(encoding < 128 ? 1 : readInt(), encoding & 0x7f);
            int[] stripLengths = readInts(readInt(), 0);
            if (encoding < 128) {
                int start = indices[0];
                int count = 0;
                for (int i = 0; i < stripLengths.length; i++) {
                    count += stripLengths[i];
                }
                indices = new int[count];
                for (int i = 0; i < count; i++) {
                    indices[i] = start + i;
                }
            }
            object = new TriangleStripArray(indices, stripLengths);
            object.userID = userID;
        } else if (type == 14) {
            Mesh mesh = new Mesh(null, null, null);
            readNode(mesh);
            mesh.vertexBuffer = (VertexBuffer) reference();
            int count = readInt();
            mesh.submeshes = new IndexBuffer[count];
            mesh.appearances = new Appearance[count];
            for (int i = 0; i < count; i++) {
                mesh.submeshes[i] = (IndexBuffer) reference();
                mesh.appearances[i] = (Appearance) reference();
            }
            object = mesh;
        } else if (type == 20) {
            object = readVertexArray();
        } else if (type == 21) {
            VertexBuffer buffer = new VertexBuffer();
            buffer.userID = readObject3D();
            buffer.setDefaultColor(readByte() << 16 | readByte() << 8 | readByte() | readByte() << 24);
            VertexArray positions = (VertexArray) reference();
            float[] bias = readVector();
            buffer.setPositions(positions, readFloat(), bias);
            // The normals and colors references are read and dropped, so the buffer never gets
            // normals or colors from the file, unlike the real Loader.
            reference();
            reference();
            for (int i = 0, n = readInt(); i < n; i++) {
                VertexArray texCoords = (VertexArray) reference();
                bias = readVector();
                buffer.setTexCoords(i, texCoords, readFloat(), bias);
            }
            object = buffer;
        } else if (type == 22) {
            World world = (World) readGroup(new World());
            world.setActiveCamera((Camera) reference());
            world.setBackground((Background) reference());
            object = world;
        } else {
            throw new IOException("unsupported object type " + type);
        }
        if (pos != end) {
            throw new IOException("wrong length of object type " + type);
        }
        objects.addElement(object);
        roots.addElement(object);
    }

    // Returns the user ID; the animation tracks and parameters are skipped.
    private int readObject3D() {
        int userID = readInt();
        for (int i = 0, n = readInt(); i < n; i++) {
            reference();
        }
        for (int i = 0, n = readInt(); i < n; i++) {
            readInt();
            pos += readInt();
        }
        return userID;
    }

    private void readNode(Node node) {
        node.userID = readObject3D();
        if (readByte() != 0) {
            float[] translation = readVector();
            float[] scale = readVector();
            node.setTranslation(translation[0], translation[1], translation[2]);
            node.setScale(scale[0], scale[1], scale[2]);
            float angle = readFloat();
            float[] axis = readVector();
            node.setOrientation(angle, axis[0], axis[1], axis[2]);
        }
        if (readByte() != 0) {
            Transform transform = new Transform();
            for (int i = 0; i < 16; i++) {
                transform.matrix[i] = readFloat();
            }
            node.setTransform(transform);
        }
        node.setRenderingEnable(readByte() != 0);
        pos += 6;  // enablePicking, alphaFactor, scope
        if (readByte() != 0) {
            pos += 2;
            reference();
            reference();
        }
    }

    private Group readGroup(Group group) {
        readNode(group);
        for (int i = 0, n = readInt(); i < n; i++) {
            group.addChild((Node) reference());
        }
        return group;
    }

    private VertexArray readVertexArray() {
        int userID = readObject3D();
        int size = readByte();
        int components = readByte();
        int encoding = readByte();
        int vertices = readShort();
        byte[] bytes = new byte[vertices * components];
        short[] shorts = new short[vertices * components];
        for (int i = 0; i < shorts.length; i++) {
            int value = size == 1 ? (byte) readByte() : (short) readShort();
            if (encoding == 1 && i >= components) {
                value += shorts[i - components];
            }
            shorts[i] = (short) value;
            bytes[i] = (byte) value;
        }
        VertexArray array = new VertexArray(vertices, components, size);
        if (size == 1) {
            array.set(0, vertices, bytes);
        } else {
            array.set(0, vertices, shorts);
        }
        array.userID = userID;
        return array;
    }

    // count values of UInt32 (encoding 0), Byte (1) or UInt16 (2)
    private int[] readInts(int count, int encoding) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = encoding == 0 ? readInt() : encoding == 1 ? readByte() : readShort();
        }
        return values;
    }

    private Object3D reference() {
        Object3D object = (Object3D) objects.elementAt(readInt());
        roots.removeElement(object);
        return object;
    }

    private float[] readVector() {
        return new float[] {readFloat(), readFloat(), readFloat()};
    }

    private float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    private int readInt() {
        return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
    }

    private int readShort() {
        return readByte() | readByte() << 8;
    }

    private int readByte() {
        return data[pos++] & 0xff;
    }
}
