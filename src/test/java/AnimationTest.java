import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Sprite2 playing the shipped animation files through IdSet, one update per game frame: the hero's
 * walk (anim/0.txt action 3: two frames of 4 updates, looping) and the hit spark (anim/160.txt
 * action 0: four frames of 3 updates, held at the end).
 */
public class AnimationTest {
    private static IdSet set;

    @BeforeClass
    public static void emulatorAndSet() throws Exception {
        MidpTestSupport.start(MidpTestSupport.EmptyMidlet.class);
        set = new IdSet();
        set.update(2, new short[] {0, 160});
    }

    private static Sprite2 sprite(int typeId, int action) {
        Sprite2 sprite = new Sprite2((short) typeId);
        sprite.setModel(set);
        sprite.setAction(action);
        return sprite;
    }

    private static void update(Sprite2 sprite, int times) {
        for (int i = 0; i < times; i++) {
            sprite.update();
        }
    }

    @Test
    public void aLoopingActionAdvancesItsFramesAndStartsOver() {
        Sprite2 hero = sprite(0, 3);
        assertEquals(2, hero.frameCount);
        update(hero, 3);
        assertEquals(0, hero.frameIndex);
        update(hero, 1);
        assertEquals(1, hero.frameIndex);
        update(hero, 4);
        assertEquals(0, hero.frameIndex);
    }

    @Test
    public void aNonLoopingActionHoldsItsLastFrame() {
        Sprite2 spark = sprite(160, 0);
        update(spark, 6);
        assertEquals(2, spark.frameIndex);
        update(spark, 30);
        assertEquals(3, spark.frameIndex);
        assertEquals(2, spark.state);
    }

    @Test
    public void anActionTheFileLacksPlaysActionZero() {
        Sprite2 spark = sprite(160, 9);
        assertEquals(4, spark.frameCount);
        update(spark, 3);
        assertEquals(1, spark.frameIndex);
    }
}
