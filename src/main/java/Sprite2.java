import javax.microedition.lcdui.Graphics;

/**
 * An actor of a level: the player, the companion, enemies, NPCs, map objects, shots, pickups and
 * effects, and the intro actor of the start-up animation. The AI and the combat rules live in
 * GameScreen; this class keeps the actor's data, plays its animation through the IdSet given to
 * setModel, moves shots and pickups, and answers the box and facing queries.
 *
 * Directions are 0 up, 1 right, 2 down, 3 left. Actions come in pairs: an odd action faces right
 * and the next even one faces left, so callers add getFacing() to the odd base.
 */
public final class Sprite2 {
    // Set by GameScreen's weapon specials and skills.
    public static int actionType;
    public static boolean specialActive;
    public static long skillTime;
    public static int scrollTargetX;
    public static boolean scrollRequested;
    public static boolean scrollActive;

    public short typeId;
    // Category from GameLevel.getSpriteCategory: 0 player, 1 companion, 2 enemy, 3 NPC, 4, 5
    // breakable, 6 and 7 shots and effects, 9 other, 10 map object.
    public byte kind;
    // 0 means the slot is free.
    public byte state;

    // Position of the origin (the feet) in map pixels, and the position before this update.
    public int x;
    public int y;
    public int prevX;
    public int prevY;
    public int startX;
    public int startY;
    public int homeX;
    public int homeY;
    public int targetX;
    public int targetY;
    // Drawn this many pixels above y.
    public int yOffset;
    public int bobOffset;
    public int moveX;
    public int moveY;

    // Map attributes (GameLevel.readAttribute).
    public int stateParam;
    // The state the sprite starts in and respawns in: standing (2) unless set otherwise.
    public int spawnState = 2;
    public int active;
    // Draw layer (indexes GameLevel.layerDepths) and order inside it.
    public int layer;
    public int layerIndex;
    public int facing = 1;
    // The last facing that was right (1) or left (3); getFacing() reads it.
    public int sideFacing = 1;
    public int dir;
    public int variant;
    public int phase;
    public int counter;
    public int linkIndex;
    public int pathIndex = -1;
    public int lifetime;
    public short[] scratch = new short[6];
    // The sprite's trigger: run by GameScreen.runScriptCommand on contact, on death or at an hp
    // percentage.
    public SpriteFrameData script = new SpriteFrameData();
    // 1 while the sprite takes part in the level (scripts and challenge mode switch it).
    public int enabled;
    // Body rect {x, y, w, h} in map pixels; w and h come from ActorPhysics or the map, x and y
    // follow the origin (getBox(50)).
    public int[] box = new int[4];

    public int speed;
    public int baseSpeed;
    public int moveSpeed;
    public int velocity;
    public int accel;
    public int collisionMode;

    // Current action and the position in it.
    public int actionId;
    public int frameIndex;
    public int frameCount;
    public int subStep;
    public int loopCount;
    public int[][] attackActions;
    public int attackState;
    public int animStep;
    public boolean visible;
    public int moveDir;
    public int moveStep;
    public int waitTimer;
    public int thinkTimer;
    public int holdTimer;
    // Counts down each update; a shot or pickup ends when it runs out.
    public int pause;
    // Counts down each update; the sprite ends when it runs out.
    public int lifeTimer;

    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public int level;
    // Experience and coins given for the kill.
    public int exp;
    // The timed transformation of the player (18..21), 0 when none.
    public int pose;
    public int tier;
    public int rank;
    public int titleIndex = -1;
    public int team;
    public int relation = -1;
    public int hitRate;
    public int range;
    public int retreatChance;
    public int attackTimer;
    public int attackCooldown;
    public int hitCooldown;
    public int hurtTimer;
    public int hurtDuration;
    public boolean hitFlag;
    public int hitPartner = -1;
    public int hitLock;
    public boolean invulnerable;
    public boolean frozen;
    public boolean locked;
    public int drawFlag;
    public int leaderFlag;
    public int lootFlag;
    // Pairs of drop code and chance (GameScreen.buildWeightedPool).
    public int[] dropTable;
    public int respawnCount;
    public int targetIndex = -1;
    public int targetB = -1;
    public int ownerIndex = -1;
    public int ownerRef = -1;
    public int effectLevel;
    public int spriteMode;
    public int skillPhase;

    // Boss skills of states 7, 8 and 9: an id of 7000..8400 fires shot id / 100 every interval
    // frames from start to end, a positive speed dashes, -1 dashes at the player, a negative id
    // heals. Guard frames ignore hits.
    public int skill1Id;
    public int skill1Start;
    public int skill1End;
    public int skill1Interval;
    public int skill1Speed;
    public int skill1GuardStart;
    public int skill1GuardEnd;
    public int skill2Id;
    public int skill2Start;
    public int skill2End;
    public int skill2Interval;
    public int skill2Speed;
    public int skill2GuardStart;
    public int skill2GuardEnd;
    public int skill3Id;
    public int skill3Start;
    public int skill3End;
    public int skill3Interval;
    public int skill3Speed;
    public int skill3GuardStart;
    public int skill3GuardEnd;

    private IdSet model;
    private int anim = -1;
    private int sequence = -1;
    private short tick;
    private int[] attackBox51 = new int[4];
    private int[] attackBox52 = new int[4];

    public Sprite2(short typeId) {
        this.typeId = typeId;
    }

    /**
     * Binds the animation set. A typed sprite is placed at its start and enters its start state;
     * a free slot (typeId -1) keeps its position.
     */
    public final void setModel(IdSet set) {
        this.model = set;
        if (this.typeId >= 0) {
            this.x = this.startX;
            this.y = this.startY;
            this.state = (byte) this.spawnState;
        }
        this.prevX = this.x;
        this.prevY = this.y;
        this.anim = set.findAnimation(this.typeId);
        setAction(this.state == 3 ? 3 + getFacing() : this.state != 0 ? 1 + getFacing() : 0);
    }

    /**
     * Map objects have no model: they only return to their start.
     */
    public final void reset() {
        this.x = this.startX;
        this.y = this.startY;
        this.prevX = this.x;
        this.prevY = this.y;
        this.state = (byte) this.spawnState;
        getBox(50);
    }

    /**
     * Reuses a free slot for another type (GameScreen.spawnBullet), starting its action 0;
     * ActorPhysics.initPhysics then gives it the type's values.
     */
    public final void setType(short type) {
        this.typeId = type;
        this.anim = this.model != null ? this.model.findAnimation(type) : -1;
        this.sequence = -1;
        this.velocity = 0;
        this.yOffset = 0;
        this.pause = 0;
        this.lifeTimer = 0;
        this.attackTimer = 0;
        this.hitCooldown = 0;
        this.hurtTimer = 0;
        this.hitPartner = -1;
        this.subStep = 0;
        this.script = new SpriteFrameData();
        setAction(0);
    }

    public final void setAction(int action) {
        this.actionId = action;
        this.tick = 0;
        this.frameIndex = 0;
        if (this.model == null || this.anim < 0) {
            this.sequence = -1;
            this.frameCount = 0;
            return;
        }
        this.sequence = this.model.getSequence(this.anim, action);
        this.frameCount = this.model.getSequenceLength(this.anim, this.sequence);
    }

    /**
     * 0 when the sprite faces right, 1 when it faces left. Facing up or down keeps the last side.
     */
    public final int getFacing() {
        if (this.facing == 1 || this.facing == 3) {
            this.sideFacing = this.facing;
        }
        return this.sideFacing == 3 ? 1 : 0;
    }

    /**
     * boxKind 50: the body rect, which is also kept in box; 51 and 52: the attack boxes of the
     * current frame in map pixels, or null when the frame has none.
     */
    public final int[] getBox(int boxKind) {
        if (boxKind == 50) {
            this.box[0] = this.x - this.box[2] / 2;
            this.box[1] = this.y - this.box[3];
            return this.box;
        }
        if (this.model == null) {
            return null;
        }
        short[] rel = this.model.getAttackBox(this.anim, this.sequence, this.frameIndex, boxKind == 51 ? 0 : 1);
        if (rel == null) {
            return null;
        }
        int[] rect = boxKind == 51 ? this.attackBox51 : this.attackBox52;
        rect[0] = this.x + rel[0];
        rect[1] = this.y + rel[1];
        rect[2] = rel[2];
        rect[3] = rel[3];
        return rect;
    }

    /**
     * A third of the body height: markers and effects are placed in multiples of it above the feet.
     */
    public final int getHitHeight() {
        return this.box[3] / 3;
    }

    public final void update() {
        this.prevX = this.x;
        this.prevY = this.y;
        boolean ended = false;
        if (this.model != null && this.sequence >= 0) {
            if (this.tick < Short.MAX_VALUE) {
                this.tick++;
            }
            this.frameIndex = this.model.getFrameAt(this.anim, this.sequence, this.tick);
            ended = this.tick >= this.model.getPlayTime(this.anim, this.sequence);
        }
        if (this.attackTimer > 0) {
            this.attackTimer--;
        }
        // Shots fly straight on at their speed in their direction.
        if ((this.kind == 6 || this.kind == 7) && this.speed > 0) {
            switch (this.facing) {
                case 0:
                    this.y -= this.speed;
                    break;
                case 1:
                    this.x += this.speed;
                    break;
                case 2:
                    this.y += this.speed;
                    break;
                case 3:
                    this.x -= this.speed;
                    break;
            }
        }
        // Pickups jump up and fall back to startY; a dropped shot (392) falls to it and is gone.
        if (this.velocity != 0 && (this.typeId >= 400 && this.typeId <= 416 || this.typeId == 392)) {
            this.y += this.velocity;
            if (this.typeId != 392) {
                this.velocity += 4;
            }
            if (this.velocity > 0 && this.y >= this.startY) {
                this.y = this.startY;
                this.velocity = 0;
                if (this.typeId == 392) {
                    this.state = 0;
                }
            }
        }
        // Shots, effects and pickups end when their pause runs out, or else when their action,
        // if it does not loop, has played through. Units only count the pause down.
        if (this.pause > 0) {
            this.pause--;
            if (this.pause == 0 && this.kind >= 6) {
                this.state = 0;
            }
        } else if ((this.kind == 6 || this.kind == 7) && this.lifeTimer == 0 && ended) {
            this.state = 0;
        }
        if (this.lifeTimer > 0) {
            this.lifeTimer--;
            if (this.lifeTimer == 0) {
                this.state = 0;
            }
        }
        // A unit's one-shot action that has played through: a strike, skill or hurt ends standing
        // (2), and the hero's Vo song (8) lets the world it froze (GameScreen.worldFrozen) go on; a fall
        // ends dying (6) once its life is gone, else standing; the dying one is gone (0).
        // GameScreen.updateActors drops the loot of a dying enemy before this update, so the
        // loot is dropped once and owed again when the enemy is gone (respawn).
        if (this.kind < 6) {
            if (this.state == 6) {
                this.lootFlag = 0;
            }
            if (ended) {
                switch (this.state) {
                    case 8:
                        if (this.typeId == 0) {
                            GameScreen.worldFrozen = false;
                        }
                        this.state = 2;
                        setAction(1 + getFacing());
                        break;
                    case 4: case 5: case 7: case 9: case 23: case 24: case 25: case 26: case 27:
                        this.state = 2;
                        setAction(1 + getFacing());
                        break;
                    case 11:
                        this.state = (byte) (this.hp < 1 ? 6 : 2);
                        setAction(this.hp < 1 ? 17 + getFacing() : 1 + getFacing());
                        break;
                    case 6:
                        this.state = 0;
                        this.lootFlag = this.kind == 2 ? 1 : 0;
                        break;
                }
            }
        }
        getBox(50);
    }

    /**
     * Draws the current frame, with (camX, camY) the map pixel at the screen's top-left.
     */
    public final void draw(Graphics g, int camX, int camY) {
        if (this.state == 0 || this.model == null || this.sequence < 0) {
            return;
        }
        this.model.drawFrame(g, this.x - camX, this.y - this.yOffset - camY, this.anim, this.sequence,
                (short) this.frameIndex);
    }
}
