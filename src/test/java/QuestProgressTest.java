import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A side quest of the soldier, accepted as GameCanvas's offer screen does (activeQuests[1] and
 * GameScreen.openSlot), counted by the kill check GameScreen runs when an enemy dies and drops its
 * loot (checkTaskProgress, private: reached by reflection), and read back through
 * QuestTable.isFinished as the hand-in does.
 */
public class QuestProgressTest {
    @BeforeClass
    public static void emulator() throws Exception {
        MidpTestSupport.start(MidpTestSupport.EmptyMidlet.class);
    }

    @Test
    public void aKillQuestCompletesWhenItsCounterReachesTheGoal() throws Exception {
        GameState.reset();
        QuestTable.init();
        GameScreen screen = new GameScreen(null);
        screen.world.sprites = new Sprite2[] {new Sprite2((short) 6), new Sprite2((short) 7)};
        GameCanvas.currentLevel = 1;
        GameCanvas.stageDifficulty = 0;
        // Quest 0: ten enemies of type 6 in world-map area 1.
        GameState.activeQuests[1] = 0;
        screen.openSlot(0);
        Quest quest = QuestTable.quests[1];
        int goal = quest.killGoal[1];
        assertEquals(6, quest.killGoal[0]);
        assertTrue(goal > 1);

        Method kill = GameScreen.class.getDeclaredMethod("checkTaskProgress", int.class);
        kill.setAccessible(true);
        kill.invoke(screen, 1);
        assertEquals("another type does not count", 0, quest.killGoal[2]);
        GameCanvas.currentLevel = 2;
        kill.invoke(screen, 0);
        assertEquals("another area does not count", 0, quest.killGoal[2]);
        GameCanvas.currentLevel = 1;
        for (int i = 1; i < goal; i++) {
            kill.invoke(screen, 0);
        }
        assertEquals(goal - 1, quest.killGoal[2]);
        assertFalse(QuestTable.isFinished(0));
        assertEquals(2, quest.status);
        kill.invoke(screen, 0);
        assertTrue(QuestTable.isFinished(0));
        assertEquals(3, quest.status);
        kill.invoke(screen, 0);
        assertEquals(goal, quest.killGoal[2]);
    }

    private static SpriteFrameData script(int id, int kind, int next) {
        SpriteFrameData s = new SpriteFrameData();
        s.scriptId = (short) id;
        s.kind = (byte) kind;
        s.nextScriptId = (short) next;
        s.triggerCode = 0; // quest 0, not at status 4
        ScriptScheduler.addScript(s);
        return s;
    }

    /** Quest scripts chain through ScriptScheduler; a branch (-6) whose quest is open follows nextScriptId. */
    @Test
    public void aChainThatQueuesNothingHandsBackNoScript() {
        GameState.reset();
        QuestTable.init();
        new GameScreen(null);
        script(5, -8, 7);
        script(7, -6, -1);
        ScriptScheduler.activateScript(5);
        assertNull(ScriptScheduler.takeScript(0));
    }
}
