import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The game's strings and image paths, read once from /strings.txt ("id=value" lines, UTF-8,
 * decimal ids; lines starting with # are comments). lookup(id) loads the image whose path is
 * stored under id and keeps it.
 */
public final class StringTable {
    private static Hashtable strings;
    private static Hashtable images = new Hashtable();

    static String get(int id) {
        if (strings == null) {
            strings = new Hashtable();
            Vector lines = Resources.lines("/strings.txt");
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.elementAt(i);
                int eq = line.indexOf('=');
                if (eq > 0 && line.charAt(0) != '#') {
                    strings.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1));
                }
            }
        }
        return (String) strings.get(new Integer(id));
    }

    static Image lookup(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            try {
                image = Image.createImage(get(id));
            } catch (IOException e) {
                throw new RuntimeException("missing image " + get(id));
            }
            images.put(key, image);
        }
        return image;
    }
}
