import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped town (level/city.txt) loaded by GameLevel through TileMap, as GameScreen loads it for
 * battleMode 0: the player start chosen by GameScreen.pendingAction, the map objects, and the
 * collision tiles that clipMove walks against.
 */
public class LevelLoadTest {
    private GameLevel level;

    @BeforeClass
    public static void emulator() throws Exception {
        MidpTestSupport.start(MidpTestSupport.EmptyMidlet.class);
    }

    @Before
    public void town() {
        GameState.reset();
        GameScreen.battleMode = 0;
        level = new GameLevel();
        level.reset();
    }

    private int countType(int typeId) {
        int n = 0;
        for (int i = 0; i < level.spriteCount; i++) {
            n += level.sprites[i].typeId == typeId ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theTownLoadsThePlayerStartOfTheArrivalAndItsObjects() {
        GameScreen.pendingAction = -1;
        level.loadLevel("city");
        assertEquals(20, level.mapWidth);
        assertEquals(26, level.mapHeight);
        Sprite2 player = level.sprites[level.playerIndex];
        assertEquals(160, player.startX);
        assertEquals(210, player.startY);
        // The player, six service NPCs (250..254, 256), four townspeople (255) and three exits (165).
        assertEquals(14, level.spriteCount);
        assertEquals(4, countType(255));
        assertEquals(3, countType(165));
        assertEquals(1, countType(254));

        // Back from a stage (start id 1): the east gate, facing left.
        GameScreen.pendingAction = 1;
        level.reset();
        level.loadLevel("city");
        player = level.sprites[level.playerIndex];
        assertEquals(250, player.startX);
        assertEquals(260, player.startY);
        assertEquals(3, player.facing);
        assertEquals(14, level.spriteCount);
    }

    @Test
    public void aWideLevelSortsEverySpriteByXAndLinksEachToItsPath() {
        GameScreen.pendingAction = -1;
        level.loadLevel("100");
        assertTrue(level.mapWidth >= level.mapHeight);
        for (int i = 1; i < level.spriteCount; i++) {
            assertTrue("sprite " + i, level.sprites[i - 1].startX <= level.sprites[i].startX);
        }
        // The last sprite's path id 7 becomes the index of the path that carries it.
        level.reset();
        level.loadLevel("pathlink");
        Sprite2 post = level.sprites[level.spriteCount - 1];
        assertEquals(165, post.typeId);
        assertEquals(0, post.pathIndex);
    }

    @Test
    public void wallsAndTheOutsideOfTheMapStopAMoveAndFreeTilesDoNot() {
        GameScreen.pendingAction = -1;
        level.loadLevel("city");
        assertEquals(1, level.getTileAtPixel(8, 100));
        assertEquals(0, level.getTileAtPixel(40, 100));
        assertEquals(1, level.getTileAtPixel(-8, 100));
        assertEquals(1, level.getTileAtPixel(40, 26 * 16 + 8));
        // A box at x 20 moving 10 px left stops at the west wall's edge (x 16); 10 px right is free.
        int[] box = {20, 100, 8, 8};
        assertEquals(4, level.clipMove(box, 3, 10, 0));
        assertEquals(10, level.clipMove(box, 1, 10, 0));
    }
}
