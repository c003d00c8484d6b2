import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Cache of parsed sprite data, keyed by resource id and arg. The data of resource id is read
 * from /sprite<id>.txt, one line per animation: "frames frameMs width height rrggbb" (the
 * files hold placeholder boxes, not art). A miss is parsed on demand by get, so clear() never
 * breaks a live Sprite; load only fills the cache early.
 */
public final class Resources {
    private static Hashtable cache = new Hashtable();

    static void load(int id, int arg) {
        get(id, arg);
    }

    static void unload(int id, int arg) {
        cache.remove(id + "/" + arg);
    }

    static void clear() {
        cache.clear();
    }

    /**
     * One row per animation: frames, frameMs, width, height (px), colour 0xrrggbb. arg does not
     * change the data; it only keys the cache entry.
     */
    static int[][] get(int id, int arg) {
        String key = id + "/" + arg;
        int[][] data = (int[][]) cache.get(key);
        if (data == null) {
            data = parse(lines("/sprite" + id + ".txt"));
            cache.put(key, data);
        }
        return data;
    }

    private static int[][] parse(Vector lines) {
        int[][] data = new int[lines.size()][];
        for (int i = 0; i < data.length; i++) {
            data[i] = ints((String) lines.elementAt(i), 5, 16);
        }
        return data;
    }

    /** The non-empty lines of the file at path, trimmed (also used by StringTable and Stage). */
    static Vector lines(String path) {
        String text = readText(path);
        Vector lines = new Vector();
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(pos, end).trim();
            pos = end + 1;
            if (line.length() > 0) {
                lines.addElement(line);
            }
        }
        return lines;
    }

    /** The first count numbers of a line parted by spaces; the last one is read in lastRadix. */
    static int[] ints(String line, int count, int lastRadix) {
        int[] out = new int[count];
        int p = 0;
        for (int i = 0; i < count; i++) {
            while (line.charAt(p) == ' ') {
                p++;
            }
            int q = line.indexOf(' ', p);
            if (q < 0) {
                q = line.length();
            }
            out[i] = Integer.parseInt(line.substring(p, q), i == count - 1 ? lastRadix : 10);
            p = q;
        }
        return out;
    }

    /**
     * The whole file at path in the jar, decoded as UTF-8.
     */
    static String readText(String path) {
        InputStream in = Resources.class.getResourceAsStream(path);
        if (in == null) {
            throw new RuntimeException("missing " + path);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int k;
            while ((k = in.read(buf)) > 0) {
                out.write(buf, 0, k);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }
}
