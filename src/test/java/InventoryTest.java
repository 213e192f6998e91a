/*
 * Each test starts from an empty inventory, adds ActionEntry items through GameState.addItem, then
 * checks the id order, stack counts, the worn item's index and RenderUtil.binarySearch lookups,
 * with consumeItem and consumeItemAt removing entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The inventory as shops, drops, quest rewards and scripts fill it: GameState.addItem keeps the
 * entries in descending ActionEntry.compare order so RenderUtil.binarySearch finds an item's stack,
 * and consumeItem takes from that stack.
 */
public class InventoryTest {
    /**
     * Starts an empty MIDlet in the emulator once for the class, before any test touches
     * GameState.
     */
    @BeforeClass
    public static void emulator() throws Exception {
        MidpTestSupport.start(MidpTestSupport.EmptyMidlet.class);
    }

    @Before
    public void newGame() {
        // A null items array with itemCount 0 is the empty inventory, the same state the last test
        // expects once every stack is consumed.
        GameState.reset();
        GameState.items = null;
        GameState.itemCount = 0;
    }

    /**
     * Reads the whole array, so the string comparisons also prove the array holds exactly
     * itemCount entries with no spare slots.
     */
    private static int[] ids() {
        int[] ids = new int[GameState.items.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = GameState.items[i].itemId;
        }
        return ids;
    }

    /**
     * The probe has count 1, yet it finds stacks of 7 or 99, so the search matches on item id; an
     * absent id gives -1.
     */
    private static int find(int itemId) {
        return RenderUtil.binarySearch(GameState.items, new ActionEntry((byte) itemId, 1));
    }

    @Test
    public void equalItemsStackAndEntriesStayInDescendingOrder() {
        GameState.addItem(new ActionEntry((byte) 3, 2));
        GameState.addItem(new ActionEntry((byte) 10, 1));
        GameState.addItem(new ActionEntry((byte) 0, 1));
        GameState.addItem(new ActionEntry((byte) 21, 4));
        GameState.addItem(new ActionEntry((byte) 3, 5));
        assertEquals("[21, 10, 3, 0]", java.util.Arrays.toString(ids()));
        assertEquals(4, GameState.itemCount);
        // 2 + 5 merge into the existing stack of item 3, so itemCount stays 4.
        assertEquals(7, GameState.items[find(3)].count);
        assertEquals(0, find(21));
        assertEquals(3, find(0));
        assertEquals(-1, find(5));
        // A stack stops at 99.
        GameState.addItem(new ActionEntry((byte) 3, 95));
        // 7 + 95 = 102 is capped at 99.
        assertEquals(99, GameState.items[find(3)].count);
    }

    @Test
    public void weaponsNeverStackAndTheWornOneIsFollowed() {
        ActionEntry worn = new ActionEntry((byte) 26, 1);
        worn.inUse = 1;
        GameState.addItem(worn);
        GameState.addItem(new ActionEntry((byte) 3, 1));
        GameState.addItem(new ActionEntry((byte) 30, 1));
        GameState.addItem(new ActionEntry((byte) 26, 1));
        // The two 26 entries stay separate, and the 30 sorts ahead, pushing the worn 26 to index
        // 1.
        assertEquals("[30, 26, 26, 3]", java.util.Arrays.toString(ids()));
        assertEquals(1, GameState.activeItemIndex);
        // Removing the 30 at index 0 shifts the worn entry to 0, and it keeps inUse.
        GameState.consumeItemAt(0, 1);
        assertEquals(0, GameState.activeItemIndex);
        assertEquals(1, GameState.items[0].inUse);
        // Taken by reference, an entry before the worn one moves it too.
        GameState.addItem(new ActionEntry((byte) 30, 1));
        assertEquals(1, GameState.activeItemIndex);
        assertTrue(GameState.consumeItem(new ActionEntry((byte) 30, 1), 1));
        assertEquals(0, GameState.activeItemIndex);
    }

    @Test
    public void consumingTakesFromTheStackAndRemovesItWhenEmpty() {
        GameState.addItem(new ActionEntry((byte) 10, 1));
        GameState.addItem(new ActionEntry((byte) 7, 3));
        GameState.addItem(new ActionEntry((byte) 2, 1));
        // Taking 2 of 3 returns false because the stack is not emptied; emptying it returns true.
        assertFalse(GameState.consumeItem(new ActionEntry((byte) 7, 1), 2));
        assertEquals(1, GameState.items[find(7)].count);
        assertTrue(GameState.consumeItem(new ActionEntry((byte) 7, 1), 1));
        assertEquals("[10, 2]", java.util.Arrays.toString(ids()));
        assertEquals(2, GameState.itemCount);
        assertEquals(-1, find(7));
        assertEquals(1, find(2));
        assertFalse(GameState.consumeItem(new ActionEntry((byte) 7, 1), 1));
        assertTrue(GameState.consumeItem(new ActionEntry((byte) 10, 1), 1));
        // Asking 5 of a stack of 1 still empties and removes it.
        assertTrue(GameState.consumeItem(new ActionEntry((byte) 2, 1), 5));
        assertNull(GameState.items);
        assertEquals(0, GameState.itemCount);
    }
}
