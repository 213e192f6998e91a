/**
 * Integer helpers for camera pans, angles, distances and bar widths. Angles are in degrees, with
 * 0 pointing right and 90 pointing down the screen (y grows downward).
 */
public final class MathUtil {
    // A pan is kept as its delta and length; a handle indexes these slots, reused in turn.
    private static final int TWEEN_SLOTS = 4;
    private static int[] tweenDx = new int[TWEEN_SLOTS];
    private static int[] tweenDy = new int[TWEEN_SLOTS];
    private static int[] tweenLength = new int[TWEEN_SLOTS];
    private static int nextTween;

    /**
     * Records the straight pan from (x0, y0) to (x1, y1) and returns its handle for tweenX and
     * tweenY.
     */
    public static int createTween(int x0, int y0, int x1, int y1) {
        int id = nextTween;
        nextTween = (nextTween + 1) % TWEEN_SLOTS;
        tweenDx[id] = x1 - x0;
        tweenDy[id] = y1 - y0;
        tweenLength[id] = distance(x0, y0, x1, y1);
        return id;
    }

    /**
     * x offset from the start after dist px along the pan. At dist equal to the pan's length it is
     * exactly the whole delta; beyond it the offset overshoots, which the caller clamps.
     */
    public static int tweenX(int id, int dist) {
        return scale(dist, tweenDx[id], tweenLength[id]);
    }

    public static int tweenY(int id, int dist) {
        return scale(dist, tweenDy[id], tweenLength[id]);
    }

    /** r * cos(angle), rounded to the nearest integer. */
    public static int cosScaled(int angle, int r) {
        return round(r * Math.cos(Math.toRadians(angle)));
    }

    /** r * sin(angle), rounded to the nearest integer. */
    public static int sinScaled(int angle, int r) {
        return round(r * Math.sin(Math.toRadians(angle)));
    }

    /** Euclidean distance, truncated to an int. */
    public static int distance(int x1, int y1, int x2, int y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * v * max / full, for bar widths: scale(30, 100, 60) is 50. A full of 0 gives 0.
     */
    public static int scale(int v, int max, int full) {
        if (full == 0) {
            return 0;
        }
        return (int) ((long) v * max / full);
    }

    private static int round(double value) {
        return (int) Math.floor(value + 0.5);
    }
}
