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
            data = parse(readText("/sprite" + id + ".txt"));
            cache.put(key, data);
        }
        return data;
    }

    private static int[][] parse(String text) {
        Vector rows = new Vector();
        int pos = 0;
        int n = text.length();
        while (pos < n) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = n;
            }
            String line = text.substring(pos, end).trim();
            pos = end + 1;
            if (line.length() == 0) {
                continue;
            }
            int[] row = new int[5];
            int p = 0;
            for (int i = 0; i < 5; i++) {
                while (line.charAt(p) == ' ') {
                    p++;
                }
                int q = line.indexOf(' ', p);
                if (q < 0) {
                    q = line.length();
                }
                row[i] = Integer.parseInt(line.substring(p, q), i == 4 ? 16 : 10);
                p = q;
            }
            rows.addElement(row);
        }
        int[][] data = new int[rows.size()][];
        rows.copyInto(data);
        return data;
    }

    /**
     * The whole file at path in the jar, decoded as UTF-8 (also used by StringTable).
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
