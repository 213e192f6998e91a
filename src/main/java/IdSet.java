import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The animation data of the sprite types a level uses. update(count, typeIds) reads, for each type
 * not yet held, the resource "/anim/" + typeId + ".txt" and queues its images in ImageCache; the
 * images arrive with ImageCache.loadPending / loadPendingAt.
 *
 * An animation file is plain ASCII text, one statement per line ('#' starts a comment):
 *
 *   img KEY             an image (ImageCache key); the images are numbered 0, 1, ... in file order
 *   f I SX SY W H OX OY [AX AY AW AH [BX BY BW BH]]
 *                       a frame, numbered 0, 1, ... in file order: the W x H region at (SX, SY) of
 *                       image I, drawn with its top-left corner at (OX, OY) from the sprite's origin
 *                       (its feet). AX..AH is attack box 51 and BX..BH attack box 52 of the frame,
 *                       relative to the origin (Sprite2.getBox); a width of 0 means no box.
 *   a N L F T [F T]...  action N: frame F shown for T updates, then the next pair. L 1 loops the
 *                       action, L 0 holds its last frame.
 *
 * An animation handle is the type's position in the set, a sequence handle is the action number.
 * An action the file does not list plays action 0 instead.
 */
public final class IdSet {
    private short[] typeIds = new short[0];
    private int[][] imageHandles = new int[0][];
    // [anim][frame] = {image, sx, sy, w, h, ox, oy, ax, ay, aw, ah, bx, by, bw, bh}
    private short[][][] frames = new short[0][][];
    // [anim][action] = {loop, frame, ticks, frame, ticks, ...}, or null
    private short[][][] actions = new short[0][][];

    public IdSet() {
    }

    /**
     * Makes the set exactly the first count ids of typeIds. Types already held keep their data;
     * the images of types that leave the set are released after the new ones are queued, so an
     * image both use stays in memory.
     */
    public final void update(int count, short[] typeIds) {
        short[] newIds = new short[count];
        int[][] newImages = new int[count][];
        short[][][] newFrames = new short[count][][];
        short[][][] newActions = new short[count][][];
        boolean[] kept = new boolean[this.typeIds.length];
        for (int i = 0; i < count; i++) {
            newIds[i] = typeIds[i];
            int old = indexOf(typeIds[i]);
            if (old >= 0) {
                kept[old] = true;
                newImages[i] = this.imageHandles[old];
                newFrames[i] = this.frames[old];
                newActions[i] = this.actions[old];
            } else {
                load(typeIds[i], i, newImages, newFrames, newActions);
            }
        }
        for (int old = 0; old < kept.length; old++) {
            if (!kept[old]) {
                releaseImages(this.imageHandles[old]);
            }
        }
        this.typeIds = newIds;
        this.imageHandles = newImages;
        this.frames = newFrames;
        this.actions = newActions;
    }

    /**
     * Empties the set and releases every image it holds.
     */
    public final void clear() {
        for (int i = 0; i < this.imageHandles.length; i++) {
            releaseImages(this.imageHandles[i]);
        }
        this.typeIds = new short[0];
        this.imageHandles = new int[0][];
        this.frames = new short[0][][];
        this.actions = new short[0][][];
    }

    public final int indexOf(short typeId) {
        for (int i = this.typeIds.length - 1; i >= 0; i--) {
            if (this.typeIds[i] == typeId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The animation handle of a type, or -1 when the type is not in the set.
     */
    public final int findAnimation(short typeId) {
        return indexOf(typeId);
    }

    /**
     * The sequence handle of an action: the action itself when the file lists it, else action 0,
     * else -1.
     */
    public final int getSequence(int anim, int action) {
        if (anim < 0 || anim >= this.actions.length) {
            return -1;
        }
        short[][] list = this.actions[anim];
        if (action >= 0 && action < list.length && list[action] != null) {
            return action;
        }
        if (list.length > 0 && list[0] != null) {
            return 0;
        }
        return -1;
    }

    /**
     * Number of frames in the sequence.
     */
    public final int getSequenceLength(int anim, int seq) {
        if (seq < 0) {
            return 0;
        }
        return (this.actions[anim][seq].length - 1) / 2;
    }

    /**
     * Position of the frame shown after tick updates. A looping sequence starts over after its
     * last frame; any other stays on its last frame.
     */
    public final short getFrameAt(int anim, int seq, short tick) {
        if (seq < 0) {
            return 0;
        }
        short[] sequence = this.actions[anim][seq];
        int length = (sequence.length - 1) / 2;
        int time = tick;
        if (sequence[0] == 1) {
            int total = 0;
            for (int i = 0; i < length; i++) {
                total += sequence[2 + 2 * i];
            }
            if (total > 0) {
                time %= total;
            }
        }
        for (int i = 0; i < length; i++) {
            time -= sequence[2 + 2 * i];
            if (time < 0) {
                return (short) i;
            }
        }
        return (short) (length - 1);
    }

    /**
     * Draws the frame at position frame of the sequence, with the sprite's origin at (x, y).
     */
    public final void drawFrame(Graphics g, int x, int y, int anim, int seq, short frame) {
        short[] f = frameOf(anim, seq, frame);
        if (f == null) {
            return;
        }
        Image image = ImageCache.images[this.imageHandles[anim][f[0]]];
        if (image == null || f[1] + f[3] > image.getWidth() || f[2] + f[4] > image.getHeight()) {
            return;
        }
        g.drawRegion(image, f[1], f[2], f[3], f[4], 0, x + f[5], y + f[6], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sprite2.getBox: attack box 51 (which 0) or 52 (which 1) of a frame relative to the origin as
     * {x, y, w, h}, or null when the frame has none.
     */
    final short[] getAttackBox(int anim, int seq, int frame, int which) {
        short[] f = frameOf(anim, seq, frame);
        if (f == null || f[9 + 4 * which] <= 0) {
            return null;
        }
        short[] box = new short[4];
        System.arraycopy(f, 7 + 4 * which, box, 0, 4);
        return box;
    }

    /**
     * Sprite2.update: the updates a sequence takes to play through once; a looping sequence never
     * ends (Integer.MAX_VALUE).
     */
    final int getPlayTime(int anim, int seq) {
        short[] sequence = this.actions[anim][seq];
        if (sequence[0] == 1) {
            return Integer.MAX_VALUE;
        }
        int total = 0;
        for (int i = 2; i < sequence.length; i += 2) {
            total += sequence[i];
        }
        return total;
    }

    private short[] frameOf(int anim, int seq, int frame) {
        if (anim < 0 || seq < 0 || frame < 0 || frame >= getSequenceLength(anim, seq)) {
            return null;
        }
        int index = this.actions[anim][seq][1 + 2 * frame];
        if (index < 0 || index >= this.frames[anim].length) {
            return null;
        }
        return this.frames[anim][index];
    }

    private static void load(short typeId, int slot, int[][] images, short[][][] frames, short[][][] actions) {
        String[][] lines = TileMap.readTable("/anim/" + typeId + ".txt");
        if (lines == null) {
            System.out.println("Animation " + typeId + " not found.");
            lines = new String[0][];
        }
        int imageCount = 0;
        int frameCount = 0;
        int actionCount = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i][0].equals("img")) {
                imageCount++;
            } else if (lines[i][0].equals("f")) {
                frameCount++;
            } else if (lines[i][0].equals("a")) {
                actionCount = Math.max(actionCount, Integer.parseInt(lines[i][1]) + 1);
            }
        }
        images[slot] = new int[imageCount];
        frames[slot] = new short[frameCount][];
        actions[slot] = new short[actionCount][];
        imageCount = 0;
        frameCount = 0;
        for (int i = 0; i < lines.length; i++) {
            String[] words = lines[i];
            if (words[0].equals("img")) {
                images[slot][imageCount++] = ImageCache.acquire(words[1]);
            } else if (words[0].equals("f")) {
                short[] f = new short[15];
                for (int w = 1; w < words.length && w <= 15; w++) {
                    f[w - 1] = (short) Integer.parseInt(words[w]);
                }
                frames[slot][frameCount++] = f;
            } else if (words[0].equals("a")) {
                short[] sequence = new short[words.length - 2];
                for (int w = 2; w < words.length; w++) {
                    sequence[w - 2] = (short) Integer.parseInt(words[w]);
                }
                actions[slot][Integer.parseInt(words[1])] = sequence;
            }
        }
    }

    private static void releaseImages(int[] handles) {
        for (int i = 0; i < handles.length; i++) {
            ImageCache.release(handles[i]);
        }
    }
}
