import static org.junit.Assert.assertEquals;

/**
 * Helpers for the tests that play in the world (WorldJobsTest, FightJobsTest): frames, held keys,
 * the world's sprites, and the way through the first stage to the town.
 */
public final class WorldSupport {
    private WorldSupport() {}

    public static GameScreen world() {
        return GameCanvas.gameWorld;
    }

    public static GameLevel level() {
        return GameCanvas.gameWorld.world;
    }

    public static Sprite2 player() {
        return level().sprites[level().playerIndex];
    }

    public static int state() {
        return GameCanvas.gameWorld.gameState;
    }

    /** Waits until the canvas has run n more frames (keys are handled at the start of a frame). */
    public static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            final int seen = GameCanvas.frameCount;
            MidpTestSupport.waitFor(() -> GameCanvas.frameCount != seen, 5000);
        }
    }

    /** Presses and releases a key between frames and lets the game handle it. */
    public static void key(int code) throws InterruptedException {
        frames(1);
        MidpTestSupport.press(code);
        frames(3);
    }

    /** Dismisses every notice on screen (a key press only dismisses a notice while one shows). */
    public static void clearNotices() throws InterruptedException {
        for (int i = 0; i < 20 && Notifier.isShowing(); i++) {
            key('0');
        }
    }

    /** Dismisses the notices, then holds a key down for n frames. */
    public static void hold(int code, int n) throws InterruptedException {
        clearNotices();
        frames(1);
        MidpTestSupport.display().keyPressed(code);
        try {
            frames(n);
        } finally {
            MidpTestSupport.display().keyReleased(code);
            frames(2);
        }
    }

    public static void waitState(int state) throws InterruptedException {
        GameDriver.waitForState(state, 20000);
    }

    /** The first enemy of the level that is neither gone nor falling, or -1. */
    public static int liveEnemy() {
        GameLevel l = level();
        for (int i = 0; i < l.spriteCount; i++) {
            if (l.sprites[i].kind == 2 && l.sprites[i].state != 0 && l.sprites[i].hp > 0) {
                return i;
            }
        }
        return -1;
    }

    /** The first such enemy with room to its left, away from the gates at the map's ends, or -1. */
    public static int liveEnemyInTheField() {
        GameLevel l = level();
        for (int i = 0; i < l.spriteCount; i++) {
            if (l.sprites[i].kind == 2 && l.sprites[i].state != 0 && l.sprites[i].hp > 0 && l.sprites[i].x > 100
                    && l.sprites[i].x < l.mapWidth * 16 - 100) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the player 20 px left of the sprite, facing it, as a player who walked there would stand
     * (the set-up of a fight; the blow itself goes through the keys).
     */
    public static void standBeside(int target) throws InterruptedException {
        Sprite2 p = player();
        Sprite2 e = level().sprites[target];
        p.x = e.x - 20;
        p.y = e.y;
        p.facing = 1;
        frames(1);
    }

    /** Strikes the enemy with key 5 until it is down (its life is first cut to one blow). */
    public static void knockDown(int target) throws InterruptedException {
        Sprite2 e = level().sprites[target];
        for (int i = 0; i < 20 && e.state != 0 && e.state != 6 && e.state != 11; i++) {
            if (e.hp > 1) {
                e.hp = 1;
            }
            standBeside(target);
            key(GameDriver.FIRE);
            frames(4);
        }
    }

    /** Knocks every enemy of the level down with key 5. */
    public static void clearEnemies() throws InterruptedException {
        for (int n = 0; n < 40; n++) {
            int e = liveEnemy();
            if (e < 0) {
                return;
            }
            knockDown(e);
            for (int i = 0; i < 60 && level().sprites[e].state != 0; i++) {
                frames(1);
            }
        }
    }

    /**
     * From the first frame of a new game in the first stage: the tutorial question, the fight,
     * the results and the hero's words, up to play in the town.
     */
    public static void firstStageToTown() throws Exception {
        MidpTestSupport.waitFor(() -> state() == 47 || state() == 41, 20000);
        if (state() == 47) {
            key(GameDriver.FIRE);
        }
        waitState(41);
        clearEnemies();
        for (int i = 0; i < 200 && !(GameScreen.battleMode == 0 && state() == 41); i++) {
            if (state() == 50 || state() == 45 || state() == 47) {
                key(GameDriver.FIRE);
            } else {
                frames(3);
            }
        }
        waitState(41);
        assertEquals(0, GameScreen.battleMode);
    }

    /** From play in the town: the west gate, then play in stage 2. */
    public static void townToStageTwo() throws InterruptedException {
        Sprite2 p = player();
        p.x = 60;
        p.y = 190;
        hold(GameDriver.LEFT, 20);
        MidpTestSupport.waitFor(() -> GameScreen.battleMode == 2, 10000);
        waitState(41);
    }
}
