/*
 * Loads images, raw streams and M3G scene files from classpath resources chosen by index. Each
 * loader asks pathOf for a name and prefixes basePath; pathOf reads the Resources.resourcePaths
 * table for indices below 1000 and a cached line of /boxing.txt for the rest. loadObjects is the
 * shared M3G entry point; loadWorldChildren, loadGroup and loadImage2D pick parts out of its
 * result. loadImage and loadObjects print a stack trace and return null on failure instead of
 * throwing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

/**
 * Builds resource paths by prefixing basePath to entries of Resources.resourcePaths, chosen by
 * index. Boxing ids from 1000 on take line id - 1000 of /boxing.txt instead.
 */
public final class ResourceLoader implements Resources, KeyTable, Resettable, Callback {

    private String basePath;
    /**
     * Shared by every instance; loadImage and openStream clear it before building each path.
     */
    private static StringBuffer sharedBuffer = new StringBuffer(80);

    /** The boxing game's sprite textures, by the texture index of its sprite rects. */
    public static final short[] imageIds = {1028, 1029, 1030, 1031, 1032, 1033, 1034, 1035, 1044, 1045,
        1046, 1047, 1055, 1056, 1057, 1058, 1059, 1061, 1062};

    /** The file names of /boxing.txt, one a line, read on first use. */
    private static String[] boxingPaths;

    public ResourceLoader() {
        this("");
    }

    public ResourceLoader(String basePath) {
        this.basePath = basePath;
    }

    public static final int getFixedValue(int index) {
        return Resources.resourceSizes[6];
    }

    /**
     * Any Throwable, including a bad index or a missing file, is caught and reported, and the
     * caller gets null.
     */
    public final synchronized Image loadImage(int index) {
        try {
            sharedBuffer.delete(0, sharedBuffer.length());
            sharedBuffer.append(basePath);
            sharedBuffer.append(pathOf(index));
            return Image.createImage(sharedBuffer.toString());
        } catch (Throwable e9) {
            System.out.println("Exception in loadImage: ");
            e9.printStackTrace();
            return null;
        }
    }

    /**
     * Class.getResourceAsStream gives null, not an exception, when no resource has that path.
     */
    public final synchronized InputStream openStream(int index) {
        sharedBuffer.delete(0, sharedBuffer.length());
        sharedBuffer.append(basePath);
        sharedBuffer.append(pathOf(index));
        return this.getClass().getResourceAsStream(sharedBuffer.toString());
    }

    /** Reads the stream to its end, as one read() may return only a part of it. */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 only at the end of the stream; a 0-byte read just loops again.
        for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private String pathOf(int index) {
        if (index < 1000) {
            return Resources.resourcePaths[index];
        }
        // The file is read once into a static array shared by all instances; if reading fails,
        // whatever lines were gathered are kept and the file is not read again.
        if (boxingPaths == null) {
            Vector lines = new Vector();
            try {
                InputStream in = this.getClass().getResourceAsStream("/boxing.txt");
                StringBuffer line = new StringBuffer();
                // Each byte becomes one char; lines split on '\n', and trim strips a trailing '\r'
                // and spaces. Text after the last newline, even if empty, becomes a final line.
                for (int c = in.read(); c >= 0; c = in.read()) {
                    if (c == '\n') {
                        lines.addElement(line.toString().trim());
                        line.setLength(0);
                    } else {
                        line.append((char) c);
                    }
                }
                lines.addElement(line.toString().trim());
                in.close();
            } catch (Exception e) {
            }
            String[] paths = new String[lines.size()];
            lines.copyInto(paths);
            boxingPaths = paths;
        }
        // Example: index 1003 returns the fourth line.
        return boxingPaths[index - 1000];
    }

    public final Object3D[] loadObjects(int index) {
        try {
            return Loader.load(basePath + pathOf(index));
        } catch (Throwable e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /** Loads a file and detaches the children of its root World, if it has one. */
    public final Object3D[] loadWorldChildren(int index) {
        Object3D[] worldChildren;
        // Only a file whose single root is a World is unpacked; any other result is returned as
        // loaded.
        if ((worldChildren = this.loadObjects(index)).length == 1 && worldChildren[0] instanceof World) {
            Group group;
            worldChildren = new Object3D[(group = (World) worldChildren[0]).getChildCount()];
            // All children are read before any is removed, because removeChild shifts the
            // remaining indices; detaching leaves each node without a parent so it can be added to
            // another group.
            for (int i = 0; i < worldChildren.length; ++i) {
                worldChildren[i] = group.getChild(i);
            }
            for (int j = 0; j < worldChildren.length; ++j) {
                group.removeChild((Node) worldChildren[j]);
            }
        }
        return worldChildren;
    }

    public final Group loadGroup(int index) {
        Group group = null;
        Object3D[] group2;
        if ((group2 = this.loadObjects(index)).length > 0) {
            // World is a Group subclass, so it is tested first; from a World the first Group child
            // is detached and returned, or null if there is none.
            if (group2[0] instanceof World) {
                group = (World) group2[0];
                Group group3 = null;
                for (int i = 0; i < group.getChildCount(); ++i) {
                    if (group.getChild(i) instanceof Group) {
                        group3 = (Group) group.getChild(i);
                        group.removeChild(group3);
                        break;
                    }
                }
                group = group3;
            } else {
                // A non-World root is returned only if it is a Group; otherwise, and for an empty
                // result, the method returns null.
                Group group4 = group;
                if (group2[0] instanceof Group) {
                    group4 = (Group) group2[0];
                }
                group = group4;
            }
        }
        return group;
    }

    public final Image2D loadImage2D(int i) {
        Object3D[] objects = loadObjects(i);
        // Only the first root object is checked.
        return objects[0] instanceof Image2D?(Image2D)objects[0]:null;
    }

    static boolean loadTables() {
        int[] buttonActions = {1213, 1353, 2490, 2641, 15311, 4448, 989, 1321, 2589, 1337, 1422, 1106, 1837, 1648, 1243, 1507, 6632, 2741, 3853};
        int[] buttonKeyCodes = {10, 15, 22, 66, 32, 160, 275, 21, 176, 222, 109, 66, 4, 70, 76, 12, 32, 160, 56, 11, 34, 51, 92, 36, 37, 38, 123, 13, 9, 8, 176, 23, 176, 128, 22, 105, 166, 39};
        return true;
    }
}
