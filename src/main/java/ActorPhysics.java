/**
 * Per-type values of the actors, the player's stats and the dialogue scripts.
 *
 * initPhysics gives a new actor the values of its type from STATS (the player's come from
 * GameState); the map attributes GameLevel reads afterwards may override them. create() is called
 * once per level load and fixes the level's difficulty scale for enemy life and attack.
 */
public final class ActorPhysics {
    /**
     * Dialogue scripts: scriptTable[dialogueId][line] = {portrait, index into
     * GameStrings.dialogLines}. Portrait 100 is the hero, 101 the companion, 5 none, any other
     * value a portrait image. dialogueId comes from DialogTable.findDialogId.
     */
    public static short[][][] scriptTable = {
        // 0: the elder gives the hero the first task (city, townsperson 255 with stateParam 7).
        { { 2, 20 }, { 100, 21 }, { 2, 22 }, { 100, 23 } },
        // 1: the elder once main quest 24 is done.
        { { 2, 24 }, { 100, 25 } },
        // 2: arriving in a stage.
        { { 100, 26 }, { 5, 27 } },
        // 3: stage 1 cleared.
        { { 100, 28 } },
        // 4: stage 2 cleared (script -8 of level "2").
        { { 100, 29 }, { 5, 30 } },
        // 5: the guard in stage 14 (townsperson 255 with stateParam 10).
        { { 3, 31 }, { 100, 32 } },
        // 6: villagers in the city (stateParam 8).
        { { 5, 33 }, { 5, 34 }, { 5, 35 } },
        // 7: the old man in the city (stateParam 9).
        { { 4, 36 } },
        // 8: the heroine in the city (stateParam 11).
        { { 3, 37 }, { 3, 38 }, { 3, 39 } }
    };

    private static ActorPhysics current = new ActorPhysics();

    /** Percent applied to the life and attack of enemies and their shots in this level. */
    private int scale = 100;

    /**
     * {typeId, maxHp, attack, defense, speed, box width, box height, exp, level, range, attack
     * cooldown, team, collisionMode, tier, rank}. Team 0 is the player's side, 1 neutral, 2 the
     * enemies. A type not listed takes the row of its category in defaultRow.
     */
    private static final short[][] STATS = {
        // companion
        { 98, 400, 20, 5, 4, 16, 32, 0, 1, 40, 20, 0, 1, 0, 0 },
        // enemies: footmen, elites, bosses
        { 6, 60, 8, 2, 2, 16, 28, 10, 1, 30, 30, 2, 1, 0, 1 },
        { 7, 90, 10, 3, 2, 16, 28, 14, 2, 30, 30, 2, 1, 0, 1 },
        { 8, 120, 12, 4, 2, 16, 28, 18, 3, 30, 28, 2, 1, 0, 1 },
        { 9, 150, 14, 5, 3, 16, 28, 22, 4, 30, 28, 2, 1, 0, 1 },
        { 10, 180, 16, 6, 3, 16, 28, 26, 5, 30, 26, 2, 1, 0, 1 },
        { 16, 300, 20, 8, 3, 20, 32, 50, 6, 36, 24, 2, 1, 1, 2 },
        { 17, 350, 22, 9, 3, 20, 32, 56, 7, 36, 24, 2, 1, 1, 2 },
        { 18, 400, 24, 10, 3, 20, 32, 62, 8, 36, 22, 2, 1, 1, 2 },
        { 19, 450, 26, 11, 3, 20, 32, 70, 9, 36, 22, 2, 1, 1, 2 },
        { 26, 1200, 30, 12, 2, 28, 40, 200, 10, 44, 30, 2, 1, 2, 3 },
        { 27, 1400, 32, 13, 2, 28, 40, 220, 11, 44, 30, 2, 1, 2, 3 },
        { 28, 1600, 34, 14, 2, 28, 40, 240, 12, 44, 28, 2, 1, 2, 3 },
        { 29, 1800, 36, 15, 2, 28, 40, 260, 13, 44, 28, 2, 1, 2, 3 },
        { 30, 2000, 40, 16, 2, 28, 40, 300, 14, 44, 26, 2, 1, 2, 3 },
        // shots of the enemies' skills and of dying enemies
        { 70, 1, 12, 0, 6, 10, 10, 0, 1, 0, 0, 2, 1, 0, 0 },
        { 71, 1, 16, 0, 6, 10, 10, 0, 1, 0, 0, 2, 1, 0, 0 },
        { 72, 1, 12, 0, 6, 10, 10, 0, 1, 0, 0, 2, 1, 0, 0 },
        { 73, 1, 20, 0, 6, 12, 12, 0, 1, 0, 0, 2, 1, 0, 0 },
        { 74, 1, 20, 0, 6, 12, 12, 0, 1, 0, 0, 2, 1, 0, 0 },
        { 75, 1, 20, 0, 6, 12, 12, 0, 1, 0, 0, 2, 1, 0, 0 },
        { 76, 1, 20, 0, 6, 12, 12, 0, 1, 0, 0, 2, 1, 0, 0 },
        { 78, 1, 20, 0, 6, 12, 12, 0, 1, 0, 0, 2, 1, 0, 0 },
        { 79, 1, 20, 0, 0, 16, 16, 0, 1, 0, 0, 2, 1, 0, 0 },
        { 80, 1, 20, 0, 0, 16, 16, 0, 1, 0, 0, 2, 1, 0, 0 },
        { 81, 1, 20, 0, 6, 12, 12, 0, 1, 0, 0, 2, 1, 0, 0 },
        { 41, 1, 10, 0, 4, 10, 10, 0, 1, 0, 0, 2, 1, 0, 0 },
        { 42, 1, 10, 0, 4, 10, 10, 0, 1, 0, 0, 2, 1, 0, 0 },
        { 43, 1, 10, 0, 4, 10, 10, 0, 1, 0, 0, 2, 1, 0, 0 },
        { 44, 1, 10, 0, 4, 10, 10, 0, 1, 0, 0, 2, 1, 0, 0 },
        // the player's shots and weapon specials
        { 91, 1, 10, 0, 8, 10, 10, 0, 1, 0, 0, 0, 1, 0, 0 },
        { 92, 1, 30, 0, 0, 60, 16, 0, 1, 0, 0, 0, 1, 0, 0 },
        { 93, 1, 20, 0, 8, 12, 12, 0, 1, 0, 0, 0, 1, 0, 0 },
        { 94, 1, 20, 0, 8, 12, 12, 0, 1, 0, 0, 0, 1, 0, 0 },
        { 95, 1, 30, 0, 8, 16, 16, 0, 1, 0, 0, 0, 1, 0, 0 },
        { 96, 1, 30, 0, 0, 24, 24, 0, 1, 0, 0, 0, 1, 0, 0 },
        { 97, 1, 40, 0, 0, 24, 24, 0, 1, 0, 0, 0, 1, 0, 0 },
        { 100, 1, 1, 0, 0, 16, 16, 0, 1, 0, 0, 0, 1, 0, 0 },
        // boss shots and the companion's bounce
        { 392, 1, 25, 0, 0, 16, 16, 0, 1, 0, 0, 2, 1, 0, 0 },
        { 393, 1, 20, 0, 0, 16, 16, 0, 1, 0, 0, 0, 1, 0, 0 },
        { 394, 1, 20, 0, 6, 12, 12, 0, 1, 0, 0, 2, 1, 0, 0 },
        { 395, 1, 25, 0, 0, 16, 16, 0, 1, 0, 0, 2, 1, 0, 0 },
        { 396, 1, 25, 0, 0, 24, 24, 0, 1, 0, 0, 2, 1, 0, 0 },
        // effects without collision: enemy entrance, level-up
        { 397, 1, 0, 0, 0, 16, 16, 0, 1, 0, 0, 1, 0, 0, 0 },
        { 417, 1, 0, 0, 0, 16, 16, 0, 1, 0, 0, 1, 0, 0, 0 },
        // NPCs of the city (255 the townspeople who only talk) and the exit post
        { 250, 1, 0, 0, 0, 16, 32, 0, 1, 0, 0, 1, 1, 0, 0 },
        { 251, 1, 0, 0, 0, 16, 32, 0, 1, 0, 0, 1, 1, 0, 0 },
        { 252, 1, 0, 0, 0, 16, 32, 0, 1, 0, 0, 1, 1, 0, 0 },
        { 253, 1, 0, 0, 0, 16, 32, 0, 1, 0, 0, 1, 1, 0, 0 },
        { 254, 1, 0, 0, 0, 16, 32, 0, 1, 0, 0, 1, 1, 0, 0 },
        { 255, 1, 0, 0, 0, 16, 32, 0, 1, 0, 0, 1, 1, 0, 0 },
        { 256, 1, 0, 0, 0, 16, 32, 0, 1, 0, 0, 1, 1, 0, 0 },
        { 165, 1, 0, 0, 0, 32, 48, 0, 1, 0, 0, 1, 1, 0, 0 }
    };

    /** Drops of a killed enemy: pairs of drop code and chance (GameScreen.buildWeightedPool). */
    private static final int[] DROPS = { 0, 30, 40, 20, 22, 5 };

    /**
     * Called once per level load, after the map is read: fixes the difficulty scale of the level
     * (GameCanvas.stageDifficulty 1 gives 120 %, 2 gives 150 %, as GameLevel scales the map's
     * speeds and lifetimes).
     */
    public static ActorPhysics create() {
        ActorPhysics physics = new ActorPhysics();
        if (GameCanvas.stageDifficulty == 1) {
            physics.scale = 120;
        } else if (GameCanvas.stageDifficulty == 2) {
            physics.scale = 150;
        }
        current = physics;
        return physics;
    }

    /**
     * Gives an actor the values of its type: life, attack, speed, body box, side, collision and
     * its start state. Shots also get their state here (GameScreen.spawnBullet leaves most of
     * them as they come out of this).
     */
    public static void initPhysics(Sprite2 sprite) {
        sprite.kind = GameLevel.getSpriteCategory(sprite.typeId);
        short[] row = rowOf(sprite.typeId);
        if (row == null) {
            row = defaultRow(sprite.kind);
        }
        sprite.maxHp = row[1];
        sprite.attack = row[2];
        sprite.defense = row[3];
        sprite.speed = row[4];
        sprite.baseSpeed = row[4];
        sprite.moveSpeed = row[4];
        sprite.box[2] = row[5];
        sprite.box[3] = row[6];
        sprite.exp = row[7];
        sprite.level = row[8];
        sprite.range = row[9];
        sprite.attackCooldown = row[10];
        sprite.team = row[11];
        sprite.collisionMode = row[12];
        sprite.tier = row[13];
        sprite.rank = row[14];
        if (sprite.team == 2) {
            sprite.maxHp = sprite.maxHp * current.scale / 100;
            sprite.attack = sprite.attack * current.scale / 100;
        }
        sprite.hp = sprite.maxHp;
        sprite.spawnState = 2;
        sprite.state = 2;
        sprite.enabled = 1;
        sprite.active = 1;
        sprite.holdTimer = 1;
        sprite.hurtDuration = 8;
        sprite.hitRate = 10;
        sprite.retreatChance = 20;
        sprite.titleIndex = -1;
        sprite.relation = -1;
        sprite.dropTable = null;
        sprite.lootFlag = 0;
        sprite.attackActions = null;
        sprite.drawFlag = 0;
        switch (sprite.kind) {
            case 0:
                sprite.hurtDuration = 20;
                sprite.drawFlag = 1;
                sprite.skill1GuardStart = 0;
                sprite.skill1GuardEnd = 20;
                sprite.skill2GuardStart = 0;
                sprite.skill2GuardEnd = 20;
                sprite.skill3GuardStart = 0;
                sprite.skill3GuardEnd = 20;
                restore(sprite);
                sprite.hp = sprite.maxHp;
                break;
            case 1:
                sprite.drawFlag = 1;
                // Base actions of the companion's attacks in states 23..26.
                sprite.attackActions = new int[][] { { 5 }, { 7 }, { 9 }, { 19 } };
                break;
            case 2:
                sprite.drawFlag = 1;
                sprite.dropTable = DROPS;
                sprite.lootFlag = 1;
                sprite.respawnCount = 0;
                if (sprite.tier == 2) {
                    // Bosses fire shot 72 in state 7 (skill1Speed is its damage) and dash in state 8.
                    sprite.skill1Id = 7200;
                    sprite.skill1Start = 1;
                    sprite.skill1End = 3;
                    sprite.skill1Interval = 2;
                    sprite.skill1Speed = sprite.attack / 2;
                    sprite.skill2Id = 0;
                    sprite.skill2Start = 1;
                    sprite.skill2End = 3;
                    sprite.skill2Speed = 6;
                }
                break;
            case 3:
                // An NPC talks when the player touches or faces it and presses key 5: script -18
                // on itself (baseIndex -1: the target is its stateParam), armed as repeatCount 2
                // with trigger code 5. The exit post (165) gets its script from the map and runs
                // it on contact.
                if (sprite.typeId != 165) {
                    sprite.script.kind = -18;
                    sprite.script.baseIndex = -1;
                    sprite.script.triggerCode = 5;
                    sprite.script.repeatCount = 2;
                } else {
                    // The post stands over the units (drawn after them), so GameScreen's collision
                    // pass always meets the hero first and the post's script runs on contact from
                    // any side.
                    sprite.layer = 2;
                }
                break;
        }
    }

    /**
     * Applies GameState's current stats to the player sprite when a menu closes; its life is kept,
     * only cut to the new maximum.
     */
    public static void restore(Sprite2 player) {
        refresh();
        player.maxHp = GameState.maxHp[0];
        player.attack = GameState.attack[0];
        player.defense = GameState.defense[0];
        player.level = GameState.levels[0];
        player.speed = 4;
        player.baseSpeed = 4;
        player.moveSpeed = 4;
        player.box[2] = 16;
        player.box[3] = 32;
        player.range = 40;
        player.attackCooldown = 10;
        player.team = 0;
        player.collisionMode = 1;
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
    }

    /**
     * Recomputes the player's derived stats, slot 0, from the level, the lasting values in slot 1
     * and the acupoints trained (GameState.acupointLevels; acupoint 0 raises life, 1 attack, 3
     * defense and 4 energy by GameConfig.bonusRates percent per level).
     */
    public static void refresh() {
        int level = GameState.levels[0];
        GameState.maxHp[0] = (200 + 30 * (level - 1)) * (100 + trained(0)) / 100;
        GameState.maxMana[0] = (50 + 5 * (level - 1)) * (100 + trained(4)) / 100;
        GameState.attack[0] = (GameState.attack[1] + 3 * (level - 1)) * (100 + trained(1)) / 100;
        GameState.defense[0] = (GameState.defense[1] + 2 * (level - 1)) * (100 + trained(3)) / 100;
    }

    /**
     * Text of acupoint index on the training screen: its name, its level and what it gives.
     */
    public static String getDescription(byte index) {
        int cap = index <= 6 ? 10 : 5;
        return GameStrings.acupointNames[index] + "%n%C\u1ea5p " + GameState.acupointLevels[index] + "/" + cap
                + "%n%Hi\u1ec7u qu\u1ea3 +" + trained(index);
    }

    private static int trained(int index) {
        return GameState.acupointLevels[index] * GameConfig.bonusRates[index];
    }

    private static short[] rowOf(short typeId) {
        for (int i = STATS.length - 1; i >= 0; i--) {
            if (STATS[i][0] == typeId) {
                return STATS[i];
            }
        }
        return null;
    }

    /**
     * Values of a type not in STATS: enemies fight like the first footman, shots and effects of
     * other types pass through without colliding, everything else stands still on the neutral side.
     */
    private static short[] defaultRow(byte kind) {
        if (kind == 2) {
            return STATS[1];
        }
        return new short[] { -1, 1, 0, 0, 0, 16, 32, 0, 1, 0, 0, 1, (short) (kind == 6 || kind == 7 ? 0 : 1), 0, 0 };
    }
}
