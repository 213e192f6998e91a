import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ImageCache as screens and levels share it: one handle per name, the load deferred to
 * loadPending, and flushUnused freeing only images that no one holds.
 */
public class ImageCacheTest {
    @BeforeClass
    public static void emulator() throws Exception {
        MidpTestSupport.start(MidpTestSupport.EmptyMidlet.class);
    }

    @Test
    public void flushFreesOnlyImagesWithoutReferences() {
        ImageCache cache = new ImageCache();
        ImageCache.reset();
        int hp = ImageCache.acquire("icon_hp");
        int mp = ImageCache.acquire("icon_mp");
        assertEquals(hp, ImageCache.acquire("icon_hp"));
        assertTrue(hp != mp);
        assertNull(ImageCache.images[hp]);
        assertEquals(2, ImageCache.pendingCount);
        cache.loadPending();
        assertEquals(0, ImageCache.pendingCount);
        assertNotNull(ImageCache.images[hp]);
        assertNotNull(ImageCache.images[mp]);

        ImageCache.release(-1);
        ImageCache.release(hp);
        ImageCache.release(mp);
        ImageCache.flushUnused();
        assertNotNull("one of two references is left", ImageCache.images[hp]);
        assertNull(ImageCache.images[mp]);
        ImageCache.release(hp);
        ImageCache.flushUnused();
        assertNull(ImageCache.images[hp]);

        // A freed image comes back under its old handle when acquired again.
        assertEquals(mp, ImageCache.acquire("icon_mp"));
        assertEquals(1, ImageCache.pendingCount);
        cache.loadPending();
        assertNotNull(ImageCache.images[mp]);
    }
}
