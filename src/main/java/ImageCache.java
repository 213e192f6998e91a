import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reference-counted image cache with deferred loading. acquire(name) hands out a handle, an index
 * into images, and queues the load of "/" + name + ".png"; the image arrives when loadPending,
 * loadPendingAt or loadImage runs. A slot stays null until loaded, and again after flushUnused
 * has dropped an image nobody holds. A handle keeps its name until reset(), so a stale handle
 * never points at another image.
 */
public final class ImageCache {
    public static Image[] images = new Image[64];
    // Number of queued loads. loadPendingAt(pendingCount), one past the last, empties the queue.
    public static int pendingCount;

    private static String[] names = new String[64];
    private static int[] refCounts = new int[64];
    private static boolean[] queued = new boolean[64];
    private static int slotCount;
    private static Vector queue = new Vector();

    /**
     * Registers the name, or finds it already registered, and takes one reference. The load is
     * queued when the image is not in memory and not queued yet.
     */
    public static int acquire(String name) {
        int handle;
        for (handle = slotCount - 1; handle >= 0; handle--) {
            if (name.equals(names[handle])) {
                break;
            }
        }
        if (handle < 0) {
            if (slotCount == names.length) {
                grow();
            }
            handle = slotCount++;
            names[handle] = name;
        }
        refCounts[handle]++;
        if (images[handle] == null && !queued[handle]) {
            queued[handle] = true;
            queue.addElement(new Integer(handle));
            pendingCount = queue.size();
        }
        return handle;
    }

    /**
     * Drops one reference. -1 (no image) is accepted and ignored. The image stays in memory until
     * flushUnused.
     */
    public static void release(int handle) {
        if (handle < 0 || handle >= slotCount) {
            return;
        }
        if (refCounts[handle] > 0) {
            refCounts[handle]--;
        }
    }

    /**
     * Frees every loaded image that no one holds any more.
     */
    public static void flushUnused() {
        for (int i = slotCount - 1; i >= 0; i--) {
            if (refCounts[i] <= 0) {
                images[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Drops every reference at once; the images go at the next flushUnused.
     */
    public static void releaseAll() {
        for (int i = slotCount - 1; i >= 0; i--) {
            refCounts[i] = 0;
        }
    }

    /**
     * Forgets every name, reference, image and queued load. The arrays keep their length, so an
     * old handle reads a null image instead of failing.
     */
    public static void reset() {
        for (int i = slotCount - 1; i >= 0; i--) {
            images[i] = null;
            names[i] = null;
            refCounts[i] = 0;
            queued[i] = false;
        }
        slotCount = 0;
        clearQueue();
        System.gc();
    }

    /**
     * Loads every queued image now and empties the queue.
     */
    public final void loadPending() {
        for (int i = 0; i < queue.size(); i++) {
            loadQueued(i);
        }
        clearQueue();
    }

    /**
     * Loads the index-th queued image, so a loading screen can load one per frame. The queue keeps
     * its order until index reaches pendingCount, which empties it.
     */
    public final void loadPendingAt(int index) {
        if (index < 0) {
            return;
        }
        if (index < queue.size()) {
            loadQueued(index);
        } else {
            clearQueue();
        }
    }

    /**
     * Loads one handle now, queued or not. A missing resource leaves its slot null.
     */
    public final void loadImage(int handle) {
        if (handle < 0 || handle >= slotCount || images[handle] != null) {
            return;
        }
        try {
            images[handle] = Image.createImage("/" + names[handle] + ".png");
        } catch (IOException e) {
            System.out.println("ImageCache: no image /" + names[handle] + ".png");
        }
    }

    // An image released before its turn is not loaded.
    private void loadQueued(int index) {
        int handle = ((Integer) queue.elementAt(index)).intValue();
        if (refCounts[handle] > 0) {
            loadImage(handle);
        }
    }

    private static void clearQueue() {
        for (int i = queue.size() - 1; i >= 0; i--) {
            queued[((Integer) queue.elementAt(i)).intValue()] = false;
        }
        queue.removeAllElements();
        pendingCount = 0;
    }

    private static void grow() {
        int size = names.length + 32;
        Image[] newImages = new Image[size];
        System.arraycopy(images, 0, newImages, 0, images.length);
        String[] newNames = new String[size];
        System.arraycopy(names, 0, newNames, 0, names.length);
        int[] newCounts = new int[size];
        System.arraycopy(refCounts, 0, newCounts, 0, refCounts.length);
        boolean[] newQueued = new boolean[size];
        System.arraycopy(queued, 0, newQueued, 0, queued.length);
        images = newImages;
        names = newNames;
        refCounts = newCounts;
        queued = newQueued;
    }
}
