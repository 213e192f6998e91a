import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A level: its tile layers, its collision grid and its list of map entries. load(name) reads the
 * resource "/level/" + name + ".txt", plain ASCII text, one statement per line; '#' starts a
 * comment and blank lines are skipped. Words are separated by spaces.
 *
 *   size W H          the map is W by H tiles (GameLevel.mapWidth, mapHeight)
 *   tile TW TH        tile width and height in pixels (GameLevel.tileWidth, tileHeight); default 16 16
 *   layers N          number of draw layers (GameLevel.layerCount, sizes layerDepths); at least 1
 *   tileset KEY       ImageCache key of the tile pictures: TW x TH cells, numbered from 1 left to
 *                     right, then top to bottom
 *   map L             the next H lines give draw layer L, one character per tile: '.' or '0' is no
 *                     picture, '1'..'9' pictures 1..9, 'a'..'z' pictures 10..35 (size and layers
 *                     must come first)
 *   solid             the next H lines give the collision grid, one character per tile, read the
 *                     same way: 0 free, 2 passable in mode 1 (GameLevel.clipMove), anything else solid
 *   obj T X Y [K V]...  one map entry of type T at pixel (X, Y): 180 path node, 181 trigger, 182
 *                     player start, 183 script, 184 timer setting, 185 shop setting, otherwise a
 *                     sprite typeId. Each K V pair is an attribute: K is the attribute id GameLevel
 *                     switches on (for example -31871), V its value, kept in shortValues, intValues
 *                     and longValues alike, so GameLevel reads it whichever way the id needs.
 *
 * Outside the map every tile counts as solid.
 */
public final class TileMap {
    public int width;
    public int height;
    public int tileWidth = 16;
    public int tileHeight = 16;
    public int layerCount = 1;
    public ActorPhysics physics;

    public int count;
    public short[] types;
    public short[] xs;
    public short[] ys;
    public byte[] attrCounts;
    public short[][] attrIds;
    public short[][] shortValues;
    public int[][] intValues;
    public int[][] longValues;

    private int screenWidth;
    private int screenHeight;
    private byte[][] pictures;
    private byte[] solid;
    private boolean[] visible;
    private String tilesetKey;
    private int tilesetHandle = -1;

    public TileMap(int screenW, int screenH) {
        this.screenWidth = screenW;
        this.screenHeight = screenH;
    }

    /**
     * Reads the level file. A missing file leaves an empty 1 x 1 map with no entries.
     */
    public final void load(String levelName) {
        release();
        this.width = 1;
        this.height = 1;
        this.tileWidth = 16;
        this.tileHeight = 16;
        this.layerCount = 1;
        String[][] lines = readTable("/level/" + levelName + ".txt");
        if (lines == null) {
            System.out.println("Level " + levelName + " not found.");
            lines = new String[0][];
        }
        Vector entries = new Vector();
        int row = 0;
        while (row < lines.length) {
            String[] words = lines[row++];
            String word = words[0];
            if (word.equals("size")) {
                this.width = Integer.parseInt(words[1]);
                this.height = Integer.parseInt(words[2]);
            } else if (word.equals("tile")) {
                this.tileWidth = Integer.parseInt(words[1]);
                this.tileHeight = Integer.parseInt(words[2]);
            } else if (word.equals("layers")) {
                this.layerCount = Integer.parseInt(words[1]);
            } else if (word.equals("tileset")) {
                this.tilesetKey = words[1];
            } else if (word.equals("map") || word.equals("solid")) {
                byte[] grid = new byte[this.width * this.height];
                for (int y = 0; y < this.height && row < lines.length; y++) {
                    String cells = lines[row++][0];
                    for (int x = 0; x < this.width && x < cells.length(); x++) {
                        grid[y * this.width + x] = cellValue(cells.charAt(x));
                    }
                }
                if (word.equals("solid")) {
                    this.solid = grid;
                } else {
                    if (this.pictures == null) {
                        this.pictures = new byte[this.layerCount][];
                    }
                    this.pictures[Integer.parseInt(words[1])] = grid;
                }
            } else if (word.equals("obj")) {
                entries.addElement(words);
            }
        }
        if (this.solid == null) {
            this.solid = new byte[this.width * this.height];
        }
        if (this.pictures == null) {
            this.pictures = new byte[this.layerCount][];
        }
        this.visible = new boolean[this.layerCount];

        this.count = entries.size();
        this.types = new short[this.count];
        this.xs = new short[this.count];
        this.ys = new short[this.count];
        this.attrCounts = new byte[this.count];
        this.attrIds = new short[this.count][];
        this.shortValues = new short[this.count][];
        this.intValues = new int[this.count][];
        this.longValues = new int[this.count][];
        for (int k = 0; k < this.count; k++) {
            String[] words = (String[]) entries.elementAt(k);
            this.types[k] = (short) Integer.parseInt(words[1]);
            this.xs[k] = (short) Integer.parseInt(words[2]);
            this.ys[k] = (short) Integer.parseInt(words[3]);
            int n = (words.length - 4) / 2;
            this.attrCounts[k] = (byte) n;
            this.attrIds[k] = new short[n];
            this.shortValues[k] = new short[n];
            this.intValues[k] = new int[n];
            this.longValues[k] = new int[n];
            for (int a = 0; a < n; a++) {
                int value = Integer.parseInt(words[5 + 2 * a]);
                this.attrIds[k][a] = (short) Integer.parseInt(words[4 + 2 * a]);
                this.shortValues[k][a] = (short) value;
                this.intValues[k][a] = value;
                this.longValues[k][a] = value;
            }
        }
    }

    /**
     * Queues the tile pictures in ImageCache and shows the draw layers from firstLayer up; the
     * layers below it start hidden.
     */
    public final void prepare(int firstLayer) {
        if (this.tilesetKey != null && this.tilesetHandle < 0) {
            this.tilesetHandle = ImageCache.acquire(this.tilesetKey);
        }
        for (int layer = 0; layer < this.layerCount; layer++) {
            this.visible[layer] = layer >= firstLayer;
        }
    }

    /**
     * The entry list is only read while GameLevel builds the level, so it is dropped afterwards.
     */
    public final void finishBuild() {
        this.count = 0;
        this.types = null;
        this.xs = null;
        this.ys = null;
        this.attrCounts = null;
        this.attrIds = null;
        this.shortValues = null;
        this.intValues = null;
        this.longValues = null;
    }

    /**
     * Draws the pictures of one layer, with (x, y) the map pixel shown at the screen's top-left.
     */
    public final void draw(Graphics g, int x, int y, int layer) {
        if (layer < 0 || layer >= this.layerCount || !this.visible[layer] || this.pictures[layer] == null
                || this.tilesetHandle < 0) {
            return;
        }
        Image image = ImageCache.images[this.tilesetHandle];
        if (image == null) {
            return;
        }
        int columns = image.getWidth() / this.tileWidth;
        int cells = columns * (image.getHeight() / this.tileHeight);
        byte[] grid = this.pictures[layer];
        int firstX = Math.max(0, x / this.tileWidth);
        int firstY = Math.max(0, y / this.tileHeight);
        int lastX = Math.min(this.width - 1, (x + this.screenWidth) / this.tileWidth);
        int lastY = Math.min(this.height - 1, (y + this.screenHeight) / this.tileHeight);
        for (int ty = firstY; ty <= lastY; ty++) {
            for (int tx = firstX; tx <= lastX; tx++) {
                int picture = grid[ty * this.width + tx] - 1;
                if (picture >= 0 && picture < cells) {
                    g.drawRegion(image, picture % columns * this.tileWidth, picture / columns * this.tileHeight,
                            this.tileWidth, this.tileHeight, 0, tx * this.tileWidth - x, ty * this.tileHeight - y,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public final void setLayerVisibility(int layer, boolean show) {
        if (layer >= 0 && layer < this.layerCount) {
            this.visible[layer] = show;
        }
    }

    /**
     * 0 free, 2 passable in mode 1, anything else solid. Tiles outside the map are solid (1).
     */
    public final int getTile(int tx, int ty) {
        if (tx < 0 || ty < 0 || tx >= this.width || ty >= this.height) {
            return 1;
        }
        return this.solid[ty * this.width + tx];
    }

    public final void release() {
        if (this.tilesetHandle >= 0) {
            ImageCache.release(this.tilesetHandle);
            this.tilesetHandle = -1;
        }
        this.tilesetKey = null;
        this.pictures = null;
        this.solid = null;
        this.physics = null;
        finishBuild();
    }

    private static byte cellValue(char c) {
        if (c >= '0' && c <= '9') {
            return (byte) (c - '0');
        }
        if (c >= 'a' && c <= 'z') {
            return (byte) (c - 'a' + 10);
        }
        return 0;
    }

    /**
     * Reads a text resource into lines of words, leaving out comments and blank lines. Returns
     * null when the resource does not exist. IdSet reads its animation files with it too.
     */
    static String[][] readTable(String path) {
        byte[] bytes;
        try {
            InputStream in = TileMap.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[1024];
            int length = 0;
            int n;
            while ((n = in.read(buffer, length, buffer.length - length)) > 0) {
                length += n;
                if (length == buffer.length) {
                    byte[] larger = new byte[buffer.length * 2];
                    System.arraycopy(buffer, 0, larger, 0, length);
                    buffer = larger;
                }
            }
            in.close();
            bytes = new byte[length];
            System.arraycopy(buffer, 0, bytes, 0, length);
        } catch (Exception e) {
            return null;
        }
        String text = new String(bytes);
        Vector lines = new Vector();
        Vector words = new Vector();
        int start = -1;
        boolean comment = false;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == '\n' || c == '\r') {
                if (start >= 0) {
                    words.addElement(text.substring(start, i));
                }
                start = -1;
                comment = false;
                if (words.size() > 0) {
                    String[] line = new String[words.size()];
                    words.copyInto(line);
                    lines.addElement(line);
                    words.removeAllElements();
                }
            } else if (comment) {
                continue;
            } else if (c == '#') {
                if (start >= 0) {
                    words.addElement(text.substring(start, i));
                }
                start = -1;
                comment = true;
            } else if (c == ' ' || c == '\t') {
                if (start >= 0) {
                    words.addElement(text.substring(start, i));
                }
                start = -1;
            } else if (start < 0) {
                start = i;
            }
        }
        String[][] table = new String[lines.size()][];
        lines.copyInto(table);
        return table;
    }
}
