/*
 * Holds one stage's map, objects and camera. The constructor reads the file: a header of four
 * numbers (width, height, kill-all flag, lift top), then height map rows, then one line of five
 * numbers per object. loadLayer decodes the rows into four byte-per-cell arrays in eleven slices,
 * and lookups and render read only those arrays, so every slice must be decoded first. zoneAt also
 * changes the map: it removes one-shot zones, records checkpoints and hides zones 0 to 10 on
 * kill-all stages until complete().
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One stage: the map read from /stage<n>.txt (tiles, walls, zones, items), its object list and
 * the camera. Positions are in units (1024 a tile, 32 a px) unless a method says px.
 */
public final class Stage {
    /**
     * tileAt returns these packed values: the kind in the low 8 bits and, for kinds 3 and 4, a
     * second number (10 or 25) from bit 8 up.
     */
    private static final int[] TILE_CODES = {0, 1, 2, 3 | (10 << 8), 4 | (25 << 8)};
    /**
     * Each colour table is indexed by the stored byte; entries of 0 are codes that no map
     * character produces.
     */
    private static final int[] TILE_COLORS = {0, 0x806040, 0xC0A060, 0xE06020, 0xC00000};
    private static final int[] WALL_COLORS = {0, 0x4060C0, 0x40A0C0, 0, 0, 0x6040A0, 0x803080};
    private static final int[] ZONE_COLORS = {0xFFD000, 0xFFA000, 0xFF7000, 0, 0, 0, 0, 0, 0, 0,
            0x00C000, 0x00A0A0, 0x9090FF, 0x6060FF, 0xFF60C0};
    private static final int[] ITEM_COLORS = {0xFFE000, 0x00E0FF, 0xFF8080, 0x80FF80, 0x8080FF,
            0xB0B0B0, 0, 0, 0xFF2020};

    private int width;
    private int height;
    private boolean killAll;
    private boolean opened;
    private int liftTop;
    private String[] rows;
    private byte[] tiles;
    private byte[] walls;
    private byte[] zones;
    private byte[] items;
    /**
     * Five ints per object: type, tile x, tile y, arg1, arg2.
     */
    private int[] objects;
    private int objectCount;
    /**
     * Checkpoint in px, at the bottom centre of its tile; set by zoneAt.
     */
    private int checkX;
    private int checkY;
    /**
     * Camera top-left in px, kept by clamp at 0 or more.
     */
    private int camX;
    private int camY;

    public Stage(int n) {
        Vector lines = Resources.lines("/stage" + n + ".txt");
        int[] head = Resources.ints((String) lines.elementAt(0), 4, 10);
        width = head[0];
        height = head[1];
        killAll = head[2] == 1;
        liftTop = head[3];
        rows = new String[height];
        for (int y = 0; y < height; y++) {
            rows[y] = (String) lines.elementAt(1 + y);
        }
        // Every line after the rows is an object, and empty lines were already dropped: a header,
        // 12 rows and 3 more lines give 3 objects.
        objectCount = lines.size() - 1 - height;
        objects = new int[objectCount * 5];
        for (int i = 0; i < objectCount; i++) {
            System.arraycopy(Resources.ints((String) lines.elementAt(1 + height + i), 5, 10), 0, objects, i * 5, 5);
        }
        tiles = new byte[width * height];
        walls = new byte[width * height];
        zones = new byte[width * height];
        items = new byte[width * height];
    }

    /** Decodes map rows k*height/11 .. (k+1)*height/11 - 1. */
    public void loadLayer(int k) {
        for (int y = k * height / 11; y < (k + 1) * height / 11; y++) {
            String row = rows[y];
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                // A row shorter than the width counts as '.', which matches no case and leaves the
                // cell empty.
                char c = x < row.length() ? row.charAt(x) : '.';
                int t = 0;
                int w = 0;
                // -1 means no zone and no item; it is stored as byte -1.
                int z = -1;
                int it = -1;
                switch (c) {
                    case '#': t = 1; break;
                    case '=': t = 2; break;
                    case 'd': t = 3; break;
                    case 'D': t = 4; break;
                    case '<': w = 1; break;
                    case '>': w = 2; break;
                    case 'v': w = 5; break;
                    case 'V': w = 6; break;
                    case 'E': z = 10; break;
                    // The digits '0', '1' and '2' give zones 0, 1 and 2.
                    case '0': case '1': case '2': z = c - '0'; break;
                    case 'C': z = 11; break;
                    case 'U': z = 12; break;
                    case 'L': z = 13; break;
                    case 'S': z = 14; break;
                    case 'o': it = 0; break;
                    case '*': it = 1; break;
                    case 'a': it = 2; break;
                    case 'b': it = 3; break;
                    case 'c': it = 4; break;
                    case 'w': it = 5; break;
                    case '+': it = 8; break;
                }
                tiles[i] = (byte) t;
                walls[i] = (byte) w;
                zones[i] = (byte) z;
                items[i] = (byte) it;
            }
        }
    }

    /** The cell index of tile (tx, ty), or -1 outside the map. */
    private int cell(int tx, int ty) {
        // Callers read -1 as empty: tile 0, wall 0, zone -1, no item.
        if (tx < 0 || ty < 0 || tx >= width || ty >= height) {
            return -1;
        }
        return ty * width + tx;
    }

    public int spriteCount() {
        return objectCount;
    }

    public int spriteType(int i) {
        return objects[i * 5];
    }

    public int spriteArg1(int i) {
        return objects[i * 5 + 3];
    }

    public int spriteArg2(int i) {
        return objects[i * 5 + 4];
    }

    public int spriteX(int i) {
        // The centre of the tile column: column 3 gives (3 << 10) + 512 = 3584 units.
        return (objects[i * 5 + 1] << 10) + 512;
    }

    public int spriteY(int i) {
        // The bottom of the tile row, where the feet stand: row 2 gives 3 << 10 = 3072 units.
        return (objects[i * 5 + 2] + 1) << 10;
    }

    public int tileAt(int tx, int ty) {
        int i = cell(tx, ty);
        // Takes tile coordinates, not units, unlike wallAt.
        return i < 0 ? 0 : TILE_CODES[tiles[i]];
    }

    public int wallAt(int x, int y) {
        int i = cell(x >> 10, y >> 10);
        return i < 0 ? 0 : walls[i];
    }

    /** The zone at the body's middle (x, y - h*16), h in px; -1 none. */
    public int zoneAt(int x, int y, int h) {
        // At 32 units a px, h * 16 is half the height: h 40 px looks 640 units above the feet.
        int i = cell(x >> 10, (y - h * 16) >> 10);
        if (i < 0) {
            return -1;
        }
        int z = zones[i];
        // Zones 11 and 14 work once and are cleared on their first query. Zone 11 also sets the
        // checkpoint: with width 20, cell 45 is column 5 of row 2, giving (176, 96) px.
        if (z == 11 || z == 14) {
            zones[i] = -1;
            if (z == 11) {
                checkX = (i % width) * 32 + 16;
                checkY = (i / width + 1) * 32;
            }
        } else if (killAll && !opened && z >= 0 && z <= 10) {
            return -1;
        }
        return z;
    }

    public int getCheckpointX() {
        return checkX;
    }

    public int getCheckpointY() {
        return checkY;
    }

    public int getLiftTop() {
        return liftTop;
    }

    /** Takes the first item under the box w x h px whose bottom centre is (xpx, ypx). */
    public int collect(int xpx, int ypx, int w, int h, boolean hurt) {
        // Rows run from the box's top px down to its last px row, at 32 px a tile: ypx 100 and h
        // 40 give rows 1 to 3.
        for (int ty = (ypx - h) >> 5; ty <= (ypx - 1) >> 5; ty++) {
            for (int tx = (xpx - w / 2) >> 5; tx <= (xpx + w / 2 - 1) >> 5; tx++) {
                int i = cell(tx, ty);
                // Cells are scanned row by row and one item is taken per call; item 8 is taken
                // only when hurt is true.
                if (i >= 0 && items[i] >= 0 && (items[i] != 8 || hurt)) {
                    int item = items[i];
                    items[i] = -1;
                    return item;
                }
            }
        }
        return -1;
    }

    public boolean isKillAll() {
        return killAll;
    }

    public void complete() {
        opened = true;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The 0 check runs last, so a map smaller than the screen (max below 0) gives 0.
     */
    private static int clamp(int v, int max) {
        if (v > max) {
            v = max;
        }
        return v < 0 ? 0 : v;
    }

    /**
     * Places the point at the middle of the screen, in px.
     */
    private int targetX(int x) {
        return clamp(x / 32 - Display.width / 2, width * 32 - Display.width);
    }

    private int targetY(int y) {
        return clamp(y / 32 - Display.height / 2, height * 32 - Display.height);
    }

    public void scrollTo(int x, int y) {
        camX = targetX(x);
        camY = targetY(y);
    }

    /** Closes dt/200 of the gap to the target each call (all of it once under a step). */
    public void follow(int x, int y, int dt) {
        // Capping dt at 200 keeps a single step from passing the target.
        if (dt > 200) {
            dt = 200;
        }
        int tx = targetX(x);
        int ty = targetY(y);
        // A 100 px gap with dt 50 moves 25 px. When the step rounds to 0 (a 3 px gap with dt 50
        // gives 150 / 200 = 0), the camera jumps onto the target.
        int dx = (tx - camX) * dt / 200;
        int dy = (ty - camY) * dt / 200;
        camX = dx == 0 ? tx : camX + dx;
        camY = dy == 0 ? ty : camY + dy;
    }

    public int toScreenX(int units) {
        return units / 32 - camX;
    }

    public int toScreenY(int units) {
        return units / 32 - camY;
    }

    public void render(Graphics g) {
        g.setColor(0x80C0FF);
        g.fillRect(0, 0, Display.width, Display.height);
        // Draws from the camera's tile to the tile at the screen's far edge, stopping at the map's
        // edge.
        for (int ty = camY >> 5; ty <= (camY + Display.height) >> 5 && ty < height; ty++) {
            for (int tx = camX >> 5; tx <= (camX + Display.width) >> 5 && tx < width; tx++) {
                int i = ty * width + tx;
                int sx = tx * 32 - camX;
                int sy = ty * 32 - camY;
                if (tiles[i] != 0) {
                    g.setColor(TILE_COLORS[tiles[i]]);
                    // Tile kind 2 fills only the top 8 px of its cell.
                    g.fillRect(sx, sy, 32, tiles[i] == 2 ? 8 : 32);
                }
                if (walls[i] != 0) {
                    g.setColor(WALL_COLORS[walls[i]]);
                    g.fillRect(sx + 8, sy, 16, 32);
                }
                if (zones[i] >= 0) {
                    g.setColor(ZONE_COLORS[zones[i]]);
                    g.fillRect(sx + 4, sy + 4, 24, 24);
                }
                if (items[i] >= 0) {
                    g.setColor(ITEM_COLORS[items[i]]);
                    g.fillRect(sx + 10, sy + 10, 12, 12);
                }
            }
        }
    }

    /**
     * Use only once the stage is done with; lookups and render read these arrays.
     */
    public void releaseResources() {
        rows = null;
        tiles = null;
        walls = null;
        zones = null;
        items = null;
        objects = null;
    }
}
