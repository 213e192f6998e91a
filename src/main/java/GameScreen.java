/*
 * Runs the in-game screen as a state machine over numbered states from 40 up: applyStateChange
 * enters the state in requestedState and runs its setup, update ticks the current gameState, paint
 * draws it, and onKeyPressed and onKeyReleased route keys to per-state handlers. Any request below
 * 40 is handed to GameCanvas.nextScreen after update and after key handling. In the play states
 * (41, 46, 55) each tick builds a draw-ordered list of nearby sprites in activeIndices and updates
 * them. It then moves the player from the moveDir queue, runs enemy and companion AI, and resolves
 * collisions into hits through attackUnit and applyHpChange. Sprite scripts run through
 * checkSpriteFlags and runScriptCommand. Much of the state is static and shared with other classes
 * (battleMode, overlayLevel, exitState, the HUD image handles), so it outlives any one instance
 * and must be reset explicitly by init and enterStart.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * In-game screen driven by numbered states from 40 up. requestedState holds the requested state,
 * gameState the current one, and requests below 40 are handed to GameCanvas.nextScreen.
 *
 * Holds the per-screen state and the paint, key and tick handlers for the prompt, the list, the
 * ending, the results, the region selector and the choice screens. Most counters are static and
 * shared across screens.
 *
 * Per-level play screen that owns the spare sprite slots for shots, the on-screen messages, the
 * screen flash and the falling-particle overlay. Much of its state is static and outlives any one
 * instance.
 */
public final class GameScreen {
    /**
     * Floating text panel that receives combo numbers from updateCounter and reward, quest and
     * shortage lines from claimReward, checkTaskProgress, tickResult and key 9; enterStart clears
     * its slot entries at each level start.
     */
    public FloatTextPanel floatText;
    /**
     * Combo number on display. updateCounter walks it up toward hitStreak, and once it has matched
     * hitStreak for more than 30 frames it clears both back to 0.
     */
    public int shownCombo;
    /**
     * Hits in a row landed by a typeId 0 or typeId 98 attacker. attackUnit adds one per such hit
     * and resets it to 0 whenever any other attacker hits a typeId 0 target.
     */
    public int hitStreak;
    /**
     * Pacing toggle for updateCounter: 0 means wait this frame, above 0 means step the displayed
     * combo on this frame.
     */
    public int comboStepDelay;
    /**
     * Frames the displayed combo has equalled hitStreak. Every new hit resets it, so a streak
     * stays on screen until about 30 frames pass without a hit.
     */
    public int comboHold;
    /**
     * Script slot saved by command -31 before the camera pan starts; updateOverlay hands it back
     * through ScriptScheduler.takeScript when the pan ends.
     */
    private int lastScreenId;
    /**
     * Owning canvas. Its stateCounter is shared as the dialogue page counter, the prompt page
     * index and the banner and selector scroll offset, so each of those screens resets it when
     * entered.
     */
    public GameCanvas game;
    /**
     * Level model holding the sprite array, path nodes, the 20 effect slots, the camera and the
     * tile map. release() sets it to null, and nearly every tick and paint method here reads it.
     */
    public GameLevel world;
    /**
     * Script runner bound to this screen; scripts reach back through runScriptCommand. release()
     * clears the static script tables before dropping this reference.
     */
    public ScriptScheduler scheduler;
    /**
     * -1 outside the tutorial. While it is 0 to 21, updateActors skips every non-player sprite;
     * renderWorld shows key hints at phases 10, 14, 18 and 22, and handlePromptKey moves it on
     * from 0.
     */
    public static byte tutorialPhase = -1;
    public static int[] startPoints = new int[4];
    /**
     * Set by attackUnit to the last non-player sprite hit and by the skill-3 heal to the healed
     * sprite; updateFrame puts it back to -1 when enemyBarTimer reaches 0.
     */
    public static short enemyBarIndex;
    /**
     * Frames left before the enemy bar disappears. Each hit or heal sets it to 30 and updateFrame
     * counts it down, so the bar stays for 30 play ticks after the last hit.
     */
    public static short enemyBarTimer;
    /**
     * Recently lost hit points of the enemy with the bar, drawn as the pale trailing part of it.
     * attackUnit adds to it while the same target keeps being hit and starts it over for a new
     * target; drawBars shrinks it each frame.
     */
    public static short enemyLostHp;
    /**
     * Damage the player has taken that is still shown as a trailing segment; attackUnit adds the
     * damage actually removed from the player's health, and a vertical drawBars call drains it.
     */
    public static short playerLostHp;
    /**
     * Bonus levels by index: 0 adds 10 percentage points of damage reduction per level when the
     * player is hit, 1 raises the mana gained from hitting and being hit, and 2 is the percent of
     * dealt damage returned to the attacking player as health.
     */
    public static byte[] bonusLevels;
    /**
     * Damage summed from player hits in skill states 7 and 8 and from shots of types 91 to 100.
     * enterStart clears it, as does the first live type 91 or 94 shot that leaves the area.
     */
    public static int damageDealt;
    /**
     * Stays 0 until the first live type 91 or 94 shot leaves the area, then becomes 1; after that,
     * such shots only reset shakeTimer.
     */
    public static int hitCount;
    /**
     * Percent cut of damage taken by the player, added to bonusLevels[0] * 10 in attackUnit;
     * cleared together with upgradeCount when bonusExpiryTimer runs out.
     */
    public static byte damageReduction;
    public static byte upgradeCount;
    /**
     * Frames until damageReduction and upgradeCount expire, counted down in updateActiveSprites; 0
     * means no timed bonus is running.
     */
    public static short bonusExpiryTimer;
    /**
     * Sprite built by init at screen position (210, 288), using world.idSet as its model.
     */
    public static Sprite2 cornerSprite;
    /**
     * Only index 0 is read here: while it is 0 or less, updateFrame and updateBattle clamp the
     * camera to the map bounds each tick.
     */
    public static int[] tripleValues;
    /**
     * waveIndex is added to the player's speed both as the step distance and as the moveSprite
     * limit.
     */
    public static byte waveIndex;
    /**
     * Per-region values for the selector screen; a value above 9 draws that region in the second
     * legend colour unless it is the current waveIndex.
     */
    public static byte[] regionLevels;
    /**
     * Enemies still to be spawned in the current wave, index 0 normal and index 1 elite. Any
     * positive entry keeps updateIdleState from declaring the wave cleared.
     */
    public static byte[] spawnsOwed;
    /**
     * Top of the 80-pixel band in which wave enemies appear; with the default 160 they spawn at y
     * 160 to 239.
     */
    public static int spawnBaseY;
    /**
     * True once no spawns are owed and no other fighter is holding or pausing. Type-161 sprites
     * are drawn only while it is true.
     */
    public static boolean waveCleared;
    /**
     * Turns on endless waves. Loading runs spawnWaveMonsters, updateIdleState spawns each next
     * wave, the HUD number shows levelIndex + 1, and the post-level transition opens the stats
     * screen (53) instead of the choices (44).
     */
    public static boolean waveMode;
    /**
     * Type ids for wave spawns. Only the first normalTypeCount, eliteTypeCount and bossTypeCount
     * entries of each array are picked from.
     */
    public static byte[] normalTypes;
    public static byte normalTypeCount;
    public static byte[] eliteTypes;
    public static byte eliteTypeCount;
    public static byte[] bossTypes;
    public static byte bossTypeCount;
    /**
     * Wave number in wave mode. It sizes each wave in spawnWaveMonsters and is shown one higher on
     * the stats screen and HUD.
     */
    public static byte levelIndex;
    /**
     * Level time limit in 20-frame units; -1 turns it off. When updateFrame counts it down to 0,
     * the player's health is set to 0 and action 11 starts.
     */
    public static short timeLeft;
    /**
     * Count of 20-frame periods played, capped at 10000.
     */
    public static short elapsedTicks;
    /**
     * Enemy deaths while the player is alive, counted in applyHpChange for typeId 6 and above.
     */
    public static short killCount;
    /**
     * The part of killCount with typeId 16 or more, or level above 1. Commands -26 and -27 compare
     * it with a threshold.
     */
    public static short eliteKillCount;
    /**
     * Experience earned this level from kills, before any bonus is applied.
     */
    public static int expGained;
    public static byte defaultTypeId;
    /**
     * Highest combo stage reachable by chaining key 5. When comboStep equals it, the player's
     * box-51 hits knock back.
     */
    public static byte comboMax;
    /**
     * Stage of the player's strike chain: 1 after the opening strike, up to comboMax; casting a
     * skill resets it to 0.
     */
    public static byte comboStep;
    /**
     * Set to 1 when a player strike lands. A key 5 press in state 4 chains only while it is
     * positive, and the chain clears it again.
     */
    public static byte chainReady;
    /**
     * Input mode set by command -32. 0 is normal play; 1 and 2 block most keys; 3 and 4 accept
     * only key 7 or key 9 and drop to -1 once used; 5 keeps dying sprites drawn every frame. Any
     * positive value sends keys to handleAction outside dialogue.
     */
    public static int overlayLevel;
    /**
     * Besides limiting moveSprite for typeId 0, value 1 also stops updateBattle from clamping the
     * camera to the map.
     */
    private int playerMoveLocked = 0;
    /**
     * Whether type-215 sprites are drawn. enterStart sets it from battleMode, and commands -33 and
     * -34 switch it on and off.
     */
    private int type215Visible = 0;
    /**
     * Set from command -40. Value 1 makes updateBattle run updateTurn even when overlayLevel is 0.
     */
    private int forceTurnUpdate = 0;
    /**
     * Armed by command -38 together with linkCategory and linkTarget. updateBattle disarms it and
     * activates script linkTarget once an active sprite whose stateParam equals linkCategory
     * reaches state 0.
     */
    private int linkWatchOn = 0;
    private int linkCategory = -1;
    private int linkTarget = -1;
    /**
     * Image handles from ImageCache. -1 means none is held; release() gives each one back and
     * stores -1.
     */
    public static int buffImageId;
    public static int headImageId;
    /**
     * Skill icons. Index 13 is the fixed HUD icon, and the active item's sockets[0] selects the
     * second icon drawn.
     */
    public static int[] skillIconIds;
    public static int portraitImage;
    /**
     * Enemy-type icons loaded as ui_type0 to ui_type9; drawHud picks one by the titleIndex of the
     * sprite with the bar.
     */
    public static int[] typeIconIds;
    /**
     * Handles released and reset after each dialogue; the array length follows
     * GameConfig.portraitKeys.
     */
    public static int[] inventorySlots;
    public static int number3ImageId;
    public static int number4ImageId;
    public static int enemyBarImageId;
    public static int comboNumberImageId;
    public static int shadowImageId;
    public static int heroBannerImageId;
    public static int npcBannerImageId;
    public static int bossBannerImageId;
    public static int bannerBarImageId;
    public static int hudPanelImageId;
    public static int extraHpMenuGraphics;
    public static int number2ImageId;
    public static int framePacketHp;
    public static int frameHeroHp;
    public static int framClouds;
    public static int panelIcon;
    public static int bannerIcon;
    public static int hudIcon;
    public static int loadingImageId;
    public static int framCountdown;
    public static int[] effectImages;
    /**
     * State whose update, paint and key handlers run. init sets it to -1, applyStateChange moves
     * it to requestedState, and showTextBox forces 55.
     */
    public int gameState;
    /**
     * State requested by handlers and scripts. applyStateChange switches to it; a value below 40
     * is passed to GameCanvas.nextScreen instead and then set back to gameState.
     */
    public int requestedState;
    /**
     * State left by the last switch. finishDialogue, updateOverlay and handlePromptKey return to
     * it, and command -3 stores 40 here while an unlock notice holds state 55.
     */
    public int prevState;
    /**
     * State entered after loading: 46 if ScriptScheduler.checkEndScript() was true at the last
     * load step, otherwise 41.
     */
    private int afterLoadState;
    /**
     * battleMode of the level last loaded. Dialogue lookups and faction relations key on it.
     */
    public static short lastBattleMode;
    /**
     * Level to load. battleMode 0 loads the map named city, and command -3 writes new values, with
     * -100, -1 and -3 handled as special exits. Mode 1 skips skill mana costs and mode 2 refuses
     * key 10.
     */
    public static short battleMode;
    /**
     * Reset to -1 on several exits; command -3 stores the command's baseIndex here.
     */
    public static int pendingAction;
    /**
     * Number of valid entries at the front of activeIndices.
     */
    private int activeCount;
    /**
     * Sprite indices near the camera in draw order, rebuilt by collectVisibleSprites. Allocated at
     * load with spriteCount + GameConfig.extraSprites entries.
     */
    private int[] activeIndices;
    /**
     * Move queue, newest direction at index 0, empty slots -1.
     * moveDir[0] is -1 for no input, 0 for up, 1 for right, 2 for down and 3 for left. The same
     * codes are used for facing.
     */
    public static byte[] moveDir;
    /**
     * Row of ActorPhysics.scriptTable for the dialogue in progress.
     */
    private int dialogId;
    private int dialogLine;
    /**
     * Script slot resumed when dialogue ends; -1 means none, and only values 0 to 19 are taken
     * back.
     */
    private int scriptSlot;
    /**
     * Dialogue panel layout; init derives panelWidth from panelMargin.
     */
    private int panelMargin;
    private int panelWidth;
    private int panelHeight;
    /**
     * Next load step for advanceStartSequence; paintLoading also scales the progress bar from it.
     */
    public int loadStep;
    /**
     * Talk options from DialogTable.lookupOptions. Entry 0 is the row count of the talk list and
     * entries from 1 on are quest ids.
     */
    public int[] dialogOptions;
    public int optionCursor;
    public int talkerIndex;
    /**
     * Id of the sprite being talked to, taken from the command's baseIndex or from the actor's
     * stateParam.
     */
    public short scriptTarget;
    /**
     * Quest id under the talk-list cursor, or -1 when the cursor is on the talk row.
     */
    public int selectedQuestId;
    public int listX;
    /**
     * 1 when the talker has typeId 181. Such lists get no talk row at the top, and the cursor maps
     * to quest ids differently.
     */
    public byte talkRowLast;
    /**
     * Frames of screen shake left. While it is positive, the play tick recomputes shakeOffset.
     */
    public static int shakeTimer;
    /**
     * Shake added to the camera when drawing: the full value on x and half of it on y for sprites,
     * and for the map the value itself on y only when positive.
     */
    public int shakeOffset;
    /**
     * 1 enables device vibration on heavy hits and in command -25.
     */
    public static byte vibrationOn;
    /**
     * Width of the black bar drawn on each side when the map is narrower than the screen.
     */
    public int listTop;
    /**
     * Height of the black bar drawn at the bottom when the map is shorter than
     * CameraController.viewHeight.
     */
    public int listSelection;
    /**
     * Level category set by prepareStage. 2 enables the stage-clear check, the quest hit limits
     * and leader deaths, and 1 marks other levels. Respawns run only while bit 2 is clear, so they
     * stop in category 2.
     */
    public static byte menuTab;
    public static short fadeTimer;
    /**
     * Fade phase switched by command -19: going from 1 to 2 fades out to colour dialogArg, and
     * going from 2 to 1 fades back in. At 2 with dialogDelta 0, the play screen is one solid
     * colour.
     */
    public byte dialogPhase;
    /**
     * Colour of the fade, used both for fillAlphaRect and for the solid fill.
     */
    public int dialogArg;
    /**
     * Fade amount passed to fillAlphaRect: 7 when fading out, -7 when fading in, 0 for none.
     */
    public int dialogDelta;
    /**
     * Set by keys 5 and 7 and cleared after the turn in updateFrame, so a press is seen by a
     * single turn. Interactions and trigger codes with bit 4 need it.
     */
    public static boolean attackQueued;
    /**
     * Frames the play tick pauses before player input and the turn; handleAction ignores keys
     * while it is nonzero. It is 1 after loading and 14 after a stage clear with no default
     * script.
     */
    public byte cooldown;
    /**
     * 1 after the stage-clear check has fired, so it fires once per level; trigger code -1 tests
     * it.
     */
    public static byte exitState;
    /**
     * update moves pendingCount one step toward 0 on each tick.
     */
    public int pendingValue;
    public int pendingCount;
    /**
     * Deaths left before deathScriptId is activated; 0 means disarmed.
     */
    public int deathCountdown;
    public int deathScriptId;
    /**
     * Five on-screen message lines, with per-slot timers that count frames down to removal.
     */
    private String[] messageTexts;
    private byte[] messageTimers;
    /**
     * Text for the narration box, set by commands -10 and -29 and shown by initBanner.
     */
    private String pendingText;
    /**
     * Enables the companion AI in updateBossAi.
     */
    public static boolean autoRepeat;
    public byte effectType;
    public static byte pendingIndex;
    public int effectTimer;
    /**
     * Damage being applied by the current attackUnit call.
     */
    private short damageValue;
    /**
     * Collision box of the sprite moveSprite is moving, handed to world.clipMove.
     */
    private int[] moveBox;
    /**
     * Per-axis share of the step in moveSprite; for a negative step they hold the relative move
     * instead.
     */
    private int stepX;
    private int stepY;
    /**
     * Column layout and cell buffer for the talk list; the same cell array is refilled for each
     * row added.
     */
    private int[] columnWidths;
    private String[] cellTexts;
    /**
     * When true, loading resets kind to 0 on type-98 sprites.
     */
    public static boolean clearKindOnStart;
    public int[] signImageIds = new int[2];
    /**
     * battleMode before command -3 replaced it; the end-of-level titles are chosen from it.
     */
    public int savedBattleMode = 0;
    /**
     * Kills with loot in challenge mode. Reaching min(endlessFloor * 10, 100) enables the
     * remaining enemies.
     */
    public int bonusCount = 0;
    /**
     * Set to 1 once challenge mode has enabled a type-215 sprite after every team-2 enemy fell; in
     * shared mode, scripts wait for it.
     */
    public byte autoMode = 0;
    /**
     * Start time of a timed level in ms; the result screen measures elapsedTime from it.
     */
    public long lastTime = 0L;
    /**
     * SpriteFrame records of destroyed type-290 sprites. On a later load of the same battleMode, a
     * type-290 sprite at the same start position is set to state 0.
     */
    public Vector destroyedObjects = new Vector();
    public String dialogText;
    /**
     * True once a paid revive has gone through; the revive screen then shows the success line.
     */
    public static boolean reviving;
    /**
     * While true, the player loses one health point per play tick.
     */
    public boolean hpDraining = false;
    /**
     * Last regeneration time in ms for acupoint bonus 10 (health) and acupoint bonus 11 (mana).
     */
    public long[] lastTimes = new long[2];
    /**
     * Set when a chained strike starts. The next updateFrame moves the player 3 px, left when
     * getFacing() is 1 and right when it is 0, then clears it.
     */
    public boolean nudgePending = false;
    /**
     * Item index used by the skill in progress, copied from GameState.activeItemIndex on key 9.
     */
    public static byte castItemIndex;
    /**
     * Target list for the homing skill, filled by key 9 and read by fireHoming. Entering state 41
     * sets every slot to -1.
     */
    public static int[] homingTargets;
    /**
     * Set by command -25; makes updateBattle also run updateEntities.
     */
    public static boolean bonusMode;
    /**
     * 0 hides the yes/no row of the narration box; 1 or 2 marks the highlighted answer.
     */
    public byte promptChoice = 0;
    /**
     * Counts up to 2 while the help screen (state 43) runs.
     */
    public int slotCount = 0;
    /**
     * Image handles released when the stats screen closes.
     */
    public int[] equipSlots = {-1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Level scores: [0] hits the player dodged, [1] best hit streak, [2] points from
     * challenge-mode kills by rank. The result screen turns them into stars and a score.
     */
    public static int[] battleStats;
    public int font6ImageId = -1;
    public int title1ImageId = -1;
    /**
     * Result screen tick counter, capped at 30. Rows, the score and the prompt appear at fixed
     * ticks.
     */
    public int resultTick = 0;
    /**
     * Milliseconds from lastTime to the result screen; command -3 compares it with 180000.
     */
    public int elapsedTime = 0;
    /**
     * Region boxes {x, y, width, height} for the selector, drawn 30 px lower on screen.
     */
    public short[][] regionRects;
    public short[][] legendRects;
    /**
     * Cursor into choiceLabels, wrapping at both ends.
     */
    public int choiceCursor = 0;
    public int[] choiceLabels;
    /**
     * Loop variable of the companion's target search, kept as a field.
     */
    public int currentTarget = 0;
    /**
     * True while the player touches and faces a kind-3 sprite; key 5 then does not start a strike.
     */
    public boolean blockFlag;
    /**
     * Actor index kept while the forum client shows its result for battleMode 14.
     */
    public int destX;
    /**
     * Raises the critical multiplier in attackUnit from 150 to 190 percent.
     */
    public static boolean doubleDamageMode;
    public static boolean forceEncounter;
    public int debugLevel;
    /**
     * Banner animation frame. -1 hides it; drawBanner counts up from 0 and stores -2 when the
     * banner has finished.
     */
    public byte bannerPhase = -1;
    /**
     * Banner art: 0 the hero image, 1 the npc image, 2 the boss image. The boss banner holds 8
     * frames longer.
     */
    public byte bannerType = 0;
    /**
     * Even values black out the screen and hide some sprites while worldFrozen is set; key 9
     * resets it.
     */
    public static byte blinkCounter;
    /**
     * Set when a sprite enters state 8. While true, only typeId 0 sprites update, the AI and the
     * combo counter stop, and flakes stand still; entering state 46 clears it.
     */
    public static boolean worldFrozen;
    /**
     * Flash frame, -1 when idle; drawFlash advances it once per drawn frame.
     */
    public int flashFrame = -1;
    /**
     * Flash length in frames. Above 31, updateBattle skips every other tick while a flash runs.
     */
    public int flashLength = 100;
    /**
     * Colours chosen by drawFlash's 0/1 pattern.
     */
    public int[] flashColors = {16711680, 16777215};
    /**
     * Next homingTargets slot for fireHoming.
     */
    public static int homingIndex;
    /**
     * True once the socket-9 skill has fired; key 9 is refused until a new level start clears it.
     */
    public static boolean laserFired;
    /**
     * Next offset row in GameConfig.fireOffsets; wraps to 0 after six shots.
     */
    public static short missileIndex;
    public static boolean autoFire;
    public static boolean fastMode;
    /**
     * Facing captured at key 9 and used for the state-8 skill animation.
     */
    public static byte skillFacing;
    /**
     * Frames until drawStarfield picks a new wind; counted down only while the world is not
     * frozen.
     */
    public static int windTimer;
    public static int windInterval;
    public static int flakeColor;
    /**
     * Turns drawStarfield on.
     */
    public static boolean weatherOn;
    /**
     * False until drawStarfield first builds the flake arrays.
     */
    public static boolean flakesReady;
    public static boolean flakesMoving;
    /**
     * The flake arrays are sized to flakeCapacity, but only the first flakeCount flakes move and
     * draw.
     */
    public static int flakeCapacity;
    public static int flakeCount;
    public static int windDrift;
    public static int fallSpeed;
    public static int[] flakeX;
    public static int[] flakeY;
    public static int[] flakeDrift;
    public static byte[] flakeShapes;
    /**
     * 5 or more draws one-pixel flakes; below 5, only shape-0 flakes are drawn, as sparkles.
     */
    public static int flakeStyle;

    static {
        byte[] slotDefaults = {-1, -1, -1, -1, -1, -1};
        // Bars start hidden, with no trailing damage.
        enemyBarIndex = -1;
        enemyBarTimer = -1;
        enemyLostHp = -1;
        playerLostHp = -1;
        bonusLevels = new byte[5];
        damageDealt = 0;
        hitCount = 0;
        damageReduction = 0;
        upgradeCount = 0;
        bonusExpiryTimer = 0;
        tripleValues = new int[3];
        waveIndex = 0;
        regionLevels = new byte[8];
        spawnsOwed = new byte[10];
        spawnBaseY = 160;
        waveCleared = true;
        waveMode = false;
        normalTypeCount = 2;
        eliteTypeCount = 2;
        bossTypeCount = 1;
        timeLeft = -1;
        elapsedTicks = 0;
        killCount = 0;
        eliteKillCount = 0;
        expGained = 0;
        defaultTypeId = 0;
        comboMax = 4;
        overlayLevel = 0;
        buffImageId = -1;
        headImageId = -1;
        skillIconIds = new int[14];
        portraitImage = -1;
        typeIconIds = new int[10];
        inventorySlots = new int[GameConfig.portraitKeys.length];
        number3ImageId = -1;
        number4ImageId = -1;
        enemyBarImageId = -1;
        comboNumberImageId = -1;
        shadowImageId = -1;
        heroBannerImageId = -1;
        npcBannerImageId = -1;
        bossBannerImageId = -1;
        bannerBarImageId = -1;
        hudPanelImageId = -1;
        extraHpMenuGraphics = -1;
        number2ImageId = -1;
        framePacketHp = -1;
        frameHeroHp = -1;
        framClouds = -1;
        panelIcon = -1;
        bannerIcon = -1;
        hudIcon = -1;
        loadingImageId = -1;
        framCountdown = -1;
        effectImages = new int[1];
        vibrationOn = 0;
        clearKindOnStart = true;
        castItemIndex = 0;
        homingTargets = new int[100];
        byte[] slotFlags = new byte[17];
        slotFlags[1] = 1;
        slotFlags[2] = 1;
        slotFlags[3] = 1;
        slotFlags[4] = 1;
        slotFlags[5] = 1;
        slotFlags[6] = 1;
        slotFlags[7] = 1;
        slotFlags[8] = 1;
        slotFlags[9] = 1;
        slotFlags[10] = 1;
        slotFlags[11] = 1;
        slotFlags[12] = 1;
        slotFlags[13] = 1;
        slotFlags[14] = 1;
        slotFlags[15] = 1;
        slotFlags[16] = 1;
        int[] slotIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        bonusMode = false;
        battleStats = new int[3];
        doubleDamageMode = false;
        forceEncounter = true;
        blinkCounter = 0;
        windInterval = 20;
        flakeColor = 16777215;
        weatherOn = true;
        flakesMoving = true;
        flakeCapacity = 60;
        flakeCount = 30;
        flakeStyle = 5;
    }

    /**
     * signImageIds holds the cache handles for "sign1" and "sign2", one per array entry.
     */
    public GameScreen(GameCanvas parent) {
        game = parent;
        // Each screen builds its own level and script scheduler; init() resets the level before
        // play.
        world = new GameLevel();
        scheduler = new ScriptScheduler(this);
        floatText = new FloatTextPanel();
        // The font image is shared through GameCanvas; finishDialogue acquires it again after
        // flushing the cache.
        GameCanvas.font1ImageId = ImageCache.acquire("ui_font1");
        for (int i = 0; i < signImageIds.length; i++) {
            signImageIds[i] = ImageCache.acquire("sign" + (i + 1));
        }
        // The HUD portrait, the banner portraits and the enemy-type icons are held with the world.
        headImageId = ImageCache.acquire("ui_head");
        heroBannerImageId = ImageCache.acquire("banner_hero");
        npcBannerImageId = ImageCache.acquire("banner_npc");
        bossBannerImageId = ImageCache.acquire("banner_boss");
        // typeIconIds has 10 entries, so titleIndex values 0 to 9 have icons next to the enemy
        // bar.
        for (int i = 0; i < typeIconIds.length; i++) {
            typeIconIds[i] = ImageCache.acquire("ui_type" + i);
        }
    }

    /**
     * Prepares the screen for a session. gameState -1 with requestedState 40 makes the next
     * applyStateChange run enterStart, which starts loading.
     */
    public final void init() {
        prevState = -1;
        gameState = -1;
        requestedState = 40;
        // moveDir is created here, so every key and movement handler needs init to have run first.
        moveDir = new byte[4];
        for (int i = 3; i >= 0; i--) {
            moveDir[i] = -1;
        }
        shakeTimer = 0;
        shakeOffset = 0;
        dialogId = 0;
        dialogLine = 0;
        scriptSlot = 0;
        panelMargin = 20;
        // With margin 20 the dialogue panel is 240 - 40 = 200 px wide.
        panelWidth = 240 - (panelMargin << 1);
        panelHeight = 50;
        listTop = 0;
        listSelection = 0;
        activeIndices = null;
        activeCount = 0;
        loadStep = 0;
        messageTexts = new String[5];
        messageTimers = new byte[5];
        pendingText = null;
        autoRepeat = false;
        dialogOptions = null;
        optionCursor = 0;
        talkerIndex = 0;
        scriptTarget = 0;
        selectedQuestId = 0;
        listX = 0;
        // Clears the level before the first load; the stages are activated later by the load
        // steps.
        world.reset();
        cornerSprite = new Sprite2((short) -1);
        cornerSprite.x = 210;
        cornerSprite.y = 288;
        cornerSprite.setModel(world.idSet);
        lastBattleMode = -1;
        // pendingAction is cleared only when resuming from a save.
        if (GameCanvas.restoreFromSave) {
            pendingAction = -1;
        }
        GameCanvas.transitionTimer = -4;
        // The final load step overwrites this with 41 or 46.
        afterLoadState = 40;
        // Every inventory slot starts empty at -1. The array is sized from GameConfig.portraitKeys at
        // class load.
        for (int i = 0; i < inventorySlots.length; i++) {
            inventorySlots[i] = -1;
        }
    }

    /**
     * Gives back every image handle held in static fields and clears each one, flushes the cache,
     * then releases the level and the script tables. handleChoiceKey calls it when quitting to the
     * menu.
     */
    public final void release() {
        ImageCache.release(buffImageId);
        buffImageId = -1;
        ImageCache.release(headImageId);
        headImageId = -1;
        for (int i = 0; i < skillIconIds.length; i++) {
            ImageCache.release(skillIconIds[i]);
            skillIconIds[i] = -1;
        }
        for (int i = 0; i < typeIconIds.length; i++) {
            ImageCache.release(typeIconIds[i]);
            typeIconIds[i] = -1;
        }
        ImageCache.release(number3ImageId);
        number3ImageId = -1;
        ImageCache.release(number4ImageId);
        number4ImageId = -1;
        ImageCache.release(enemyBarImageId);
        enemyBarImageId = -1;
        ImageCache.release(comboNumberImageId);
        comboNumberImageId = -1;
        ImageCache.release(shadowImageId);
        shadowImageId = -1;
        ImageCache.release(heroBannerImageId);
        heroBannerImageId = -1;
        ImageCache.release(npcBannerImageId);
        npcBannerImageId = -1;
        ImageCache.release(bossBannerImageId);
        bossBannerImageId = -1;
        ImageCache.release(bannerBarImageId);
        bannerBarImageId = -1;
        ImageCache.release(hudPanelImageId);
        hudPanelImageId = -1;
        ImageCache.release(extraHpMenuGraphics);
        extraHpMenuGraphics = -1;
        ImageCache.release(number2ImageId);
        number2ImageId = -1;
        ImageCache.release(bannerIcon);
        bannerIcon = -1;
        ImageCache.release(hudIcon);
        hudIcon = -1;
        ImageCache.release(framePacketHp);
        framePacketHp = -1;
        ImageCache.release(frameHeroHp);
        frameHeroHp = -1;
        ImageCache.release(framClouds);
        framClouds = -1;
        ImageCache.release(panelIcon);
        panelIcon = -1;
        // The flush runs after all releases, so one pass drops the freed images together.
        ImageCache.flushUnused();
        // The null checks let release run a second time without failing on world or scheduler.
        if (world != null) {
            world.release();
            world = null;
        }
        if (scheduler != null) {
            ScriptScheduler.clearScripts();
            scheduler = null;
        }
    }

    /** Switches to the requested state (requestedState) and runs its setup. */
    public final void applyStateChange() {
        // Asking again for the current state does nothing, so each setup runs once per switch.
        if (requestedState == gameState) {
            return;
        }
        System.out.println("gameStateNew = " + requestedState);
        // Held directions are cleared on every switch, so movement does not carry into the new
        // state.
        for (int i = 3; i >= 0; i--) {
            moveDir[i] = -1;
        }
        // frameCount restarts so that blink and every-20-frame logic start in step with the new
        // state.
        GameCanvas.frameCount = 0;
        // States without a case here, such as 49 and 51 to 58, switch with no setup.
        switch (requestedState) {
            case 40:
                enterStart();
                break;
            case 41:
                clearTargetSlots();
                break;
            case 42:
                startLoading();
                break;
            case 43:
                initHelpText();
                break;
            case 44:
                initChoices();
                break;
            case 45:
                initDialogue();
                break;
            case 46:
                unfreezeWorld();
                break;
            case 47:
                initBanner();
                break;
            case 48:
                loadItemList();
                break;
            case 50:
                loadResultData();
                break;
            case 59:
                showMessageBox((byte) 0);
                break;
            case 60:
                showMessageBox((byte) 1);
                break;
            case 61:
                showMessageBox((byte) 2);
                break;
            default:
                break;
        }
        // prevState records the state being left so that dialogue and prompts can return to it.
        prevState = gameState;
        gameState = requestedState;
    }

    /**
     * Fills the shared dialog for the modal screens: type 0 the level-cap offer (state 59), type 1
     * the revive offer (state 60), type 2 the score line built from battleStats[2] (state 61).
     */
    private void showMessageBox(byte type) {
        switch (type) {
            case 0:
                dialogText = "Nhân vật đạt cấp 30 sẽ không nhận được điểm kinh nghiệm. Tiêu hao 50000 vàng để mở hạn mức LV cao nhất 99, chức năng này cũng có thể được kích hoạt trong vật phẩm đặc hiệu trong cửa hàng.";
                break;
            case 1:
                dialogText = "Nhân vật đã sức tàn lực kiệt, bạn có muốn giúp nhân vật thoát khỏi tình cảnh khó khăn?";
                break;
            case 2:
                dialogText = String.valueOf(GameStrings.scoreText[0]) + battleStats[2] + GameStrings.scoreText[1];
                break;
            default:
                break;
        }
        // The dialog is created on first use and reused afterwards.
        if (GameCanvas.dialog == null) {
            GameCanvas.dialog = new DialogBox();
        }
        GameCanvas.dialog.setSize(200, 160);
        GameCanvas.dialog.textColor = 16777215;
        GameCanvas.dialog.setText(dialogText);
    }

    /**
     * Tick for the current state, called once per frame. States 44, 47, 52 and 53 have no tick and
     * only respond to keys.
     */
    public final void update() {
        // pendingCount moves one step toward 0 each tick from either side.
        if (pendingCount > 0) {
            pendingCount--;
        } else if (pendingCount < 0) {
            pendingCount++;
        }
        // The combo counter runs in every state, including loading, where it clears the display.
        updateCounter();
        System.out.println("gameState=" + gameState);
        switch (gameState) {
            case 40:
                updateStart();
                break;
            case 41:
                updateFrame();
                break;
            case 42:
                updateTransition();
                break;
            case 43:
                bumpCounter();
                break;
            case 45:
                advanceDialogue();
                break;
            case 46:
            // States 46 and 55 share the battle tick; in 55 it skips ScriptScheduler.tick().
            case 55:
                updateBattle();
                break;
            case 48:
                refreshView();
                break;
            case 50:
                tickResult();
                break;
            case 54:
                updateOverlay();
                break;
            default:
                break;
        }
        // states below 40 are handed over to the canvas
        if (requestedState < 40) {
            GameCanvas.nextScreen = requestedState;
            requestedState = gameState;
        }
    }

    /**
     * Tick for state 54, the camera pan started by command -31. Sprites update and type-393
     * sprites bounce, but no AI or input runs.
     */
    private void updateOverlay() {
        // stepPan returning true means the pan finished, so the paused script slot and the
        // previous state resume.
        if (GameCanvas.cameraPanning && world.camera.stepPan()) {
            GameCanvas.cameraPanning = false;
            ScriptScheduler.takeScript(lastScreenId);
            requestedState = prevState;
        }
        collectVisibleSprites();
        updateActiveSprites();
        for (int i = world.spriteCount - 1; i >= 0; i--) {
            int idx = activeIndices[i];
            if (world.sprites[idx].typeId == 393) {
                animateBounce(idx);
            }
        }
    }

    /** Counts the displayed combo up towards the current hit streak. */
    private void updateCounter() {
        if (worldFrozen) {
            return;
        }
        // battleStats[1] keeps the best streak of the level for the result screen.
        if (hitStreak != 0 && battleStats[1] < hitStreak) {
            battleStats[1] = hitStreak;
        }
        // Loading always starts with an empty combo display.
        if (gameState == 40) {
            shownCombo = 0;
            comboHold = 0;
        }
        // Once caught up, comboHold counts frames; on the 31st such frame the streak is forgotten.
        if (shownCombo == hitStreak) {
            if (comboHold > 30) {
                comboHold = 0;
                shownCombo = 0;
                hitStreak = 0;
                return;
            }
            comboHold++;
        } else if (shownCombo < hitStreak) {
            // The counter climbs one step every second frame: comboStepDelay goes 0 to 1 on one frame
            // and back to 0 on the step. At value 2 it steps again at once without waiting.
            if (comboStepDelay > 0 || shownCombo == 2) {
                shownCombo++;
                // Posting starts at 3, or at 1 while more than 10 hits remain to count. After the
                // step: hitStreak 25 with shownCombo 1 gives (25 - 1) / 10 = 2, threshold 1, so 1
                // is posted; hitStreak 5 with shownCombo 2 gives 0, threshold 3, so posting waits
                // until 3.
                if (shownCombo >= (((hitStreak - shownCombo) / 10) > 0 ? 1 : 3)) {
                    floatText.addNumber(shownCombo);
                }
                comboStepDelay = 0;
            } else {
                comboStepDelay++;
            }
        } else {
            // The display runs above the streak after hitStreak is reset by a hit on the player;
            // it is cleared at once.
            shownCombo = 0;
            comboHold = 0;
        }
    }

    /**
     * Draws the current gameState. States 49, 51 and 56 to 58 have no case and draw nothing here.
     */
    public final void paint(Graphics g) {
        System.out.println("ll------- =" + debugLevel);
        switch (gameState) {
            case 40:
                paintLoading(g);
                break;
            case 41:
                paintEnding(g);
                break;
            case 42:
                paintFade(g);
                break;
            case 43:
                paintPrompt(g);
                break;
            case 44:
                paintChoices(g);
                break;
            case 45:
                // A RuntimeException while painting the dialogue skips the rest of that frame's
                // dialogue drawing.
                try {
                    paintDialogue(g);
                } catch (RuntimeException e) {
                }
                break;
            case 46:
            case 55:
                paintScreen(g);
                break;
            case 47:
                paintBanner(g);
                break;
            case 48:
                paintList(g);
                break;
            case 50:
                paintResult(g);
                break;
            case 52:
                paintSelector(g);
                break;
            case 53:
                paintStats(g);
                break;
            case 54:
                renderScene(g);
                break;
            case 59:
            case 60:
            case 61:
                renderRevive(g);
                break;
            default:
                break;
        }
    }

    /**
     * Modal screen for states 59 to 61: the dialog text, or a fixed success line after a revive,
     * on black with side buttons.
     */
    private static void renderRevive(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        if (reviving) {
            g.setColor(0xffffff);
            g.drawString("hồi sinh thành công", 60, 60, 0x14);
        } else {
            GameCanvas.dialog.paint(g, 20, 60, 0x14, -1, true);
        }
        // Button 1 is always drawn; button 2 only before a revive has gone through.
        GameCanvas.drawSideButton(g, 0, 216, 318, (byte) 1);
        if (!reviving) {
            GameCanvas.drawSideButton(g, 0, 216, 318, (byte) 2);
        }
    }

    private void renderScene(Graphics g) {
        renderWorld(g);
    }

    /**
     * Keys for the modal screens: 5 or 10 confirms, and 11 backs out.
     */
    private void handleDialogKey(int key) {
        switch (key) {
            case 5:
            case 10:
                if (gameState == 60) {
                    // reviving is true once the revive has gone through. Confirming then refills
                    // player health to maxHp[0], sets mana[0] to maxMana[0], and returns to
                    // state 41.
                    if (reviving) {
                        requestedState = 41;
                        GameCanvas.gameWorld.world.sprites[GameCanvas.gameWorld.world.playerIndex].hp = GameState.maxHp[0];
                        GameState.mana[0] = GameState.maxMana[0];
                        setUnitAction(world.playerIndex, (byte) 2);
                        reviving = false;
                        return;
                    }
                    // With billing enabled, the revive request goes through the forum client with
                    // request type 2; without billing, confirming does nothing.
                    if (GameConfig.billingEnabled == 1) {
                        GameCanvas.requestType = 2;
                        GameCanvas.forumClient.showResult(GameCanvas.requestType, game);
                        return;
                    }
                    break;
                }
                if (gameState == 59) {
                    // The level-cap unlock costs 50000 gold: with 60000 the player keeps 10000,
                    // gets the notice and returns to play.
                    if (GameState.gold >= 50000) {
                        GameState.gold -= 50000;
                        Notifier.show("Kích hoạt cấp đạt mức");
                        requestedState = 41;
                        GameConfig.levelCapUnlocked = 1;
                        return;
                    }
                    if (GameConfig.billingEnabled == 1) {
                        GameCanvas.requestType = 1;
                        GameCanvas.forumClient.showResult(GameCanvas.requestType, game);
                        return;
                    }
                    // Without the gold and without billing, only a shortage notice is shown and
                    // the screen stays.
                    Notifier.show(String.valueOf(GameStrings.itemNames[40]) + "Không đủ");
                    return;
                }
                if (gameState == 61) {
                    String[] titles = {"Bảng xếp hạng"};
                    // State 61 submits battleStats[2] through checkRanking with table 0.
                    GameCanvas.forumClient.setRanking(titles);
                    GameCanvas.forumClient.checkRanking(0, battleStats[2]);
                    return;
                }
                break;
            case 11:
                // Key 11 is ignored after a revive; from 60 or 61 it goes to the transition state
                // 42, and from 59 it goes back to play.
                if (!reviving) {
                    if (gameState != 60 && gameState != 61) {
                        if (gameState == 59) {
                            requestedState = 41;
                        }
                        break;
                    }
                    requestedState = 42;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes a key press by state. Any request below 40 made by a handler is passed to
     * GameCanvas.nextScreen before returning.
     */
    public final void onKeyPressed(int key) {
        // Outside dialogue, a positive overlayLevel sends the key to handleAction before the
        // per-state dispatch below.
        if (overlayLevel > 0 && gameState != 45) {
            handleAction(key);
        } else if (key == 11 && GameConfig.exitPending == 1 && gameState != 40) {
            GameCanvas.transitionTimer = -7;
            GameCanvas.inGame = false;
            GameCanvas.nextScreen = -6;
            GameConfig.exitPending = 0;
        }
        switch (gameState) {
            case 41:
                handleAction(key);
                break;
            case 43:
                handleEndingKey(key);
                break;
            case 44:
                handleChoiceKey(key);
                break;
            case 45:
                handleDialogueKey(key);
                break;
            case 47:
                handlePromptKey(key);
                break;
            case 48:
                handleListKey(key);
                break;
            case 50:
                // Any key on the result screen tries to finish it; finishResult ignores keys
                // before tick 30.
                finishResult();
                break;
            case 52:
                handleSelectorKey(key);
                break;
            case 53:
                handleResultKey(key);
                break;
            case 59:
            case 60:
            case 61:
                handleDialogKey(key);
                break;
            default:
                break;
        }
        if (requestedState < 40) {
            GameCanvas.nextScreen = requestedState;
            requestedState = gameState;
        }
    }

    /** Removes the released direction from the held-direction queue. */
    public final void onKeyReleased(int key) {
        int dir = -1;
        // Directions are released only in play (41) or at overlay level 1.
        if (gameState == 41 || overlayLevel == 1) {
            switch (key) {
                case 2:
                    dir = 0;
                    break;
                case 4:
                    dir = 3;
                    break;
                case 6:
                    dir = 1;
                    break;
                case 8:
                    dir = 2;
                    break;
                default:
                    break;
            }
            if (dir != -1) {
                // Example: with queue {1, 0, -1, -1}, releasing up (0) finds it at slot 1, shifts
                // the tail left and leaves {1, -1, -1, -1}. A direction not in the queue leaves i
                // at 4, and only slot 3 is cleared.
                int i = 0;
                while (i < 4 && moveDir[i] != dir) {
                    i++;
                }
                while (i < 3) {
                    moveDir[i] = moveDir[i + 1];
                    i++;
                }
                moveDir[3] = -1;
                return;
            }
        }
    }

    /**
     * Setup for state 40. It takes the loading images, resets per-level counters, streaks and drop
     * slots, and shows a random tip; updateStart then counts transitionTimer from 7 down to 0
     * before loading.
     */
    private void enterStart() {
        GameCanvas.transitionTimer = 7;
        loadStep = 0;
        playerMoveLocked = 0;
        GameCanvas.buttonImageId = ImageCache.acquire("ui_button");
        GameCanvas.misc3ImageId = ImageCache.acquire("ui_misc3");
        GameCanvas.imageCache.loadPending();
        // battleMode 1 clears type215Visible and queues an ActionEntry of type 38. Every other mode
        // sets type215Visible to 1.
        if (battleMode != 1) {
            type215Visible = 1;
        } else {
            type215Visible = 0;
            // The type-38 entry is added with inUse 1.
            ActionEntry entry = new ActionEntry((byte) 38, 1);
            entry.inUse = 1;
            GameState.addItem(entry);
        }
        pendingIndex = 0;
        // sprites is null before the first load, so the pose reset waits for a loaded level.
        if (world.sprites != null) {
            world.sprites[world.playerIndex].pose = 0;
        }
        damageDealt = 0;
        hitCount = 0;
        // A new level has not been cleared yet.
        exitState = 0;
        deathCountdown = 0;
        bonusExpiryTimer = 0;
        damageReduction = 0;
        upgradeCount = 0;
        enemyBarTimer = -1;
        enemyBarIndex = -1;
        // No spawns are owed at the start; spawnWaveMonsters fills the counts later.
        for (int i = 0; i < spawnsOwed.length; i++) {
            spawnsOwed[i] = 0;
        }
        // The loading image is acquired once here and released when the fade after loading ends.
        if (loadingImageId == -1) {
            loadingImageId = ImageCache.acquire("loading");
            GameCanvas.imageCache.loadPending();
        }
        shownCombo = 0;
        hitStreak = 0;
        comboStepDelay = 0;
        comboHold = 0;
        floatText.removeSlotEntries();
        // Only learned regeneration bonuses (acupoints 10 and 11) start their one-second clocks
        // now.
        for (int i = 0; i < lastTimes.length; i++) {
            if (GameState.acupointLevels[10 + i] > 0) {
                lastTimes[i] = System.currentTimeMillis();
            }
        }
        GameCanvas.dialog.setFont(GameCanvas.font);
        GameCanvas.dialog.setSize(220, 110);
        GameCanvas.dialog.textColor = 16777215;
        game.stateCounter = 0;
        GameCanvas.dialog.setText(GameStrings.tips[RenderUtil.randomBelow(GameStrings.tips.length)]);
    }

    /**
     * Tick for state 40. A positive transitionTimer counts down; at 0 each tick runs one load
     * step; negative values count up toward -1, the fade into the level.
     */
    private void updateStart() {
        if (GameCanvas.transitionTimer > 0) {
            GameCanvas.transitionTimer--;
            return;
        }
        // The timer stays at 0 during loading, so each call runs the next step until the last step
        // sets the timer to -7 or switches state directly.
        if (GameCanvas.transitionTimer == 0) {
            shakeTimer = 0;
            shakeOffset = 0;
            cooldown = 1;
            pendingValue = 0;
            pendingCount = 0;
            advanceStartSequence();
            return;
        }
        if (GameCanvas.transitionTimer < 0) {
            GameCanvas.transitionTimer++;
            // Starting from -7, the timer reaches -1 on the sixth tick.
            if (GameCanvas.transitionTimer == -1) {
                requestedState = afterLoadState;
                ImageCache.release(loadingImageId);
                loadingImageId = -1;
                ImageCache.flushUnused();
                laserFired = false;
                // Timed levels start their clock here: mode 1 and nonzero multiples of 10 below
                // 90.
                if (battleMode == 1 || battleMode % 10 == 0 && battleMode < 90 && battleMode != 0) {
                    lastTime = System.currentTimeMillis();
                }
                // battleMode 0 unlocks keys, plays track 0 and saves, except right after loading
                // from a save, which only clears that flag.
                if (battleMode == 0) {
                    GameCanvas.keyLock = 0;
                    if (GameCanvas.midiPlayer.loadTrack(GameCanvas.musicChannel, 0)) {
                        GameCanvas.musicState = 2;
                    }
                    GameCanvas.controlMusic((byte) 1);
                    if (GameCanvas.loadedFromSave == 0) {
                        GameState.saveGame();
                    } else {
                        GameCanvas.loadedFromSave = 0;
                    }
                } else {
                    // area index 1..3 for regular stages, 6 otherwise
                    int area = 6;
                    if (battleMode < 200) {
                        // Example: battleMode 46 gives 46 / 10 % 3 + 1 = 2; modes of 200 and above
                        // use track 6.
                        area = battleMode / 10 % 3 + 1;
                    }
                    if (GameCanvas.midiPlayer.loadTrack(GameCanvas.musicChannel, area)) {
                        GameCanvas.musicState = 2;
                    }
                    GameCanvas.controlMusic((byte) 1);
                }
                shownCombo = 0;
                hitStreak = 0;
                // This pass covers every non-null slot of sprites, including the spare slots past
                // spriteCount.
                for (int i = 0; i < world.sprites.length; i++) {
                    if (world.sprites[i] != null) {
                        if (world.sprites[i].typeId == 215 && GameConfig.resetEffects) {
                            world.sprites[i].effectLevel = 0;
                        }
                        if (clearKindOnStart && world.sprites[i].typeId == 98) {
                            world.sprites[i].kind = 0;
                        }
                        if (world.sprites[i].typeId == 0) {
                            // The typeId 0 sprite becomes the player, whatever playerIndex held
                            // before.
                            world.playerIndex = i;
                        }
                        // Every sprite's owner is set to its own slot before spawnBullet reads it
                        // on the next line.
                        world.sprites[i].ownerIndex = i;
                        if (world.sprites[i].spriteMode == 2 && i != world.playerIndex) {
                            spawnBullet(world.sprites[i].ownerIndex, (short) 397, world.sprites[i].x, world.sprites[i].y, (short) 0, 1);
                        }
                    }
                }
                return;
            }
        }
    }

    // Loads the level one step per call; loadStep tracks the current step.
    private void advanceStartSequence() {
        // Step order for finalStage 2: 0 scripts and map, 1 to 3 stages 0 to 2, 4 the hero, 5
        // camera and side bars, 6 the sprite list and waves, 7 the finish. One step runs per tick.
        if (loadStep == 0) {
            ScriptScheduler.init();
            applyState();
            loadStep++;
            return;
        }

        // Steps 1 to finalStage + 1 activate stages 0 to finalStage, one per call.
        if (loadStep <= world.finalStage + 1) {
            world.activateStage(loadStep - 1);

            loadStep++;
            return;
        }

        if (loadStep == world.finalStage + 2) {
            // Sized for every sprite plus GameConfig.extraSprites. updateBattle reads the first
            // spriteCount entries.
            activeIndices = new int[world.spriteCount + GameConfig.extraSprites];
            // Hero setup runs only while GameState.playerSprite is null. Later loads keep the existing
            // hero and only clear its invulnerability.
            if (GameState.playerSprite == null) {
                // On the first load, this level's hero sprite becomes GameState.playerSprite, a
                // save is applied when resuming, and health and mana are filled.
                GameState.playerSprite = world.sprites[world.playerIndex];

                if (GameCanvas.restoreFromSave) {
                    GameState.loadGame();
                }

                world.sprites[world.playerIndex].hp = world.sprites[world.playerIndex].maxHp;

                GameState.mana[0] = GameState.maxMana[0];
            }
            world.sprites[world.playerIndex].invulnerable = false;

            loadStep++;
            return;
        }

        if (loadStep == world.finalStage + 3) {
            world.camera.resetFocus();

            // Shift binds tighter than the comparison, so this tests the map's pixel width. A
            // narrower map is centred: 10 tiles at shift 4 are 160 px, which gives listTop (240 -
            // 160) / 2 = 40.
            if (world.mapWidth << world.tileShiftX < 240) {
                listTop = (240 - (world.mapWidth << world.tileShiftX)) >> 1;
            } else {
                listTop = 0;
            }

            // Example: view height 300 and a map of 16 rows at shift 4 (256 px) leave a bottom bar
            // of (300 - 256) >> 1 = 22 px.
            if (world.mapHeight << world.tileShiftY < CameraController.viewHeight) {
                listSelection = (CameraController.viewHeight - (world.mapHeight << world.tileShiftY)) >> 1;
            } else {
                listSelection = 0;
            }

            loadStep++;
            return;
        }

        if (loadStep == world.finalStage + 4) {
            // Builds the first draw list, sets relation arrows and, in wave mode, spawns the first
            // wave.
            collectVisibleSprites();

            refreshRelations();

            if (waveMode) {
                spawnWaveMonsters();
            }

            loadStep++;
            return;
        }

        // This is the last step and it does not advance loadStep. afterLoadState is the state
        // entered after loading: 46 when ScriptScheduler.checkEndScript() reports true, otherwise 41.
        if (loadStep == world.finalStage + 5) {
            if (ScriptScheduler.checkEndScript()) {
                afterLoadState = 46;
            } else {
                afterLoadState = 41;
            }

            // dialogPhase 2 means the screen is already faded to a colour, so the fade-in is
            // skipped and the state switches at once.
            if (dialogPhase == 2) {
                dialogDelta = 0;
                requestedState = afterLoadState;
            } else {
                GameCanvas.transitionTimer = -7;
            }

            // lastBattleMode now records the level that has just finished loading.
            lastBattleMode = battleMode;
            System.out.println(new StringBuffer().append("currentLevel:").append(lastBattleMode).toString());

            if (GameConfig.cheatMode) {
                bonusCount = 0;
                autoMode = 0;

                for (int i3 = 0; i3 < world.spriteCount; i3++) {
                    // Scaling applies only to type 8 and to types 272 to 294.
                    if (world.sprites[i3].typeId != 8) {
                        if (world.sprites[i3].typeId < 272 || world.sprites[i3].typeId > 294) {
                            continue;
                        }
                    }

                    int val = 10;
                    // Tier 3 sprites grow 20 percent per floor above 1 instead of 10.
                    if (world.sprites[i3].tier == 3) {
                        val = 20;
                    }

                    // Integer math multiplies before dividing, so small stats still grow. At
                    // endlessFloor 3 and val 10, maxHp 1000 becomes 1000 + 1000 * 2 * 10 / 100 =
                    // 1200. Stage 1 leaves stats unchanged.
                    world.sprites[i3].maxHp += world.sprites[i3].maxHp * (GameState.endlessFloor - 1) * val / 100;
                    world.sprites[i3].defense += world.sprites[i3].defense * (GameState.endlessFloor - 1) * val / 100;
                    world.sprites[i3].speed += world.sprites[i3].speed * (GameState.endlessFloor - 1) * val / 100;

                    // Health is capped at 99999, defense at 255 and speed at 50000, and health is
                    // refilled to the scaled maximum.
                    if (world.sprites[i3].maxHp > 99999) {
                        world.sprites[i3].maxHp = 99999;
                    }

                    world.sprites[i3].hp = world.sprites[i3].maxHp;
                    if (world.sprites[i3].defense > 255) {
                        world.sprites[i3].defense = 255;
                    }
                    if (world.sprites[i3].speed > 50000) {
                        world.sprites[i3].speed = 50000;
                    }
                }

                // Cheat mode returns here, so the destroyed-object check below does not run.
                return;
            }

            // A type 290 sprite is put into state 0 when destroyedObjects holds a SpriteFrame with
            // the same type, start position and battleMode.
            label177:
            for (int i2 = 0; i2 < world.spriteCount; i2++) {
                // Each type-290 sprite is matched against every recorded SpriteFrame; one match is
                // enough.
                if (world.sprites[i2].typeId == 290) {
                    Enumeration entries = destroyedObjects.elements();

                    SpriteFrame frame;
                    do {
                        if (!entries.hasMoreElements()) {
                            continue label177;
                        }

                        frame = (SpriteFrame) entries.nextElement();
                    } while (frame.typeId != world.sprites[i2].typeId || world.sprites[i2].startX != frame.x || world.sprites[i2].startY != frame.y || battleMode != frame.battleMode);

                    world.sprites[i2].state = 0;
                }
            }
            return;
        }

    }

    /**
     * Loading screen while transitionTimer is 0 or more: black background, red progress bar,
     * loading image and tip text. During the negative fade it draws the level under a black
     * overlay.
     */
    private void paintLoading(Graphics g) {
        if (GameCanvas.transitionTimer >= 0) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);

            g.setColor(0xff0000);
            // The bar width is scaled from loadStep against world.finalStage, so it grows as the
            // loader advances.
            g.fillRect(125 - ImageCache.images[loadingImageId].getWidth() / 2, 166, MathUtil.scale(loadStep, 145, world.finalStage), (ImageCache.images[loadingImageId].getHeight() / 2) + 1);

            g.setClip(120 - ImageCache.images[loadingImageId].getWidth() / 2, 160, ImageCache.images[loadingImageId].getWidth(), ImageCache.images[loadingImageId].getHeight());
            g.drawImage(ImageCache.images[loadingImageId], 120, 160, 17);
            g.setClip(0, 0, 240, 320);

            GameCanvas.dialog.paint(g, 10, 180, 0x11, 0, true);
        } else if (GameCanvas.transitionTimer < 0) {
            renderWorld(g);
            RenderUtil.fillAlphaRect(g, 0, 0, 240, 320, 0, GameCanvas.transitionTimer);
        }
    }

    /**
     * Runs on entering state 41. With every slot at -1, fireHoming stops at the first unused slot.
     */
    private static void clearTargetSlots() {
        for (int i = 0; i < homingTargets.length; i++) {
            homingTargets[i] = -1;
        }
    }

    /**
     * Play tick for state 41: fade timer, shake, enemy bar, level timers, the stage-clear check,
     * scripts and sprite updates. Unless cooldown is running it then adds player movement, the
     * turn, the camera clamp and regeneration.
     */
    private void updateFrame() {
        GameCanvas.controlMusic((byte) 1);

        // A positive transitionTimer counts down and at 1 switches to afterLoadState; a negative
        // one counts up. Either way nothing else runs on that tick.
        if (GameCanvas.transitionTimer > 0) {
            GameCanvas.transitionTimer--;

            if (GameCanvas.transitionTimer == 1) {
                requestedState = afterLoadState;
            }

            return;
        } else if (GameCanvas.transitionTimer < 0) {
            GameCanvas.transitionTimer++;

            return;
        }

        if (shakeTimer > 0) {
            shakeTimer--;

            if (shakeTimer > 0) {
                // frameCount % 4 gives 0 to 3, so the offset is -2, -1, 0, 1; -2 becomes 0 and
                // doubling gives the cycle 0, -2, 0, 2.
                shakeOffset = GameCanvas.frameCount % 4 - 2;

                if (shakeOffset == -2) {
                    shakeOffset = 0;
                }

                shakeOffset = shakeOffset * 2;
            } else {
                shakeOffset = 0;
            }
        }

        // The bar hides 30 play ticks after the last hit or heal.
        if (enemyBarTimer > 0) {
            enemyBarTimer--;

            if (enemyBarTimer == 0) {
                enemyBarIndex = -1;
            }
        }

        // Runs once every 20 frames. elapsedTicks stops at 10000. timeLeft ticks down here and,
        // on reaching 0, empties the player's power and sets action 11.
        if (GameCanvas.frameCount % 20 == 0) {
            if (elapsedTicks < 10000) {
                elapsedTicks++;
            }

            if (timeLeft > 0) {
                timeLeft--;

                if (timeLeft == 0) {
                    world.sprites[world.playerIndex].hp = 0;
                    setUnitAction(world.playerIndex, (byte) 11);
                }
            }
        }

        // The stage-clear check also counts cooldown down, so it must run before the cooldown test
        // below.
        checkRoundProgress();

        ScriptScheduler.tick();

        collectVisibleSprites();
        updateActiveSprites();

        // The nudge is applied once, after the sprites have updated.
        if (nudgePending) {
            moveSprite(world.playerIndex, world.sprites[world.playerIndex].x - ((world.sprites[world.playerIndex].getFacing() << 1) - 1) * 3, world.sprites[world.playerIndex].y, 3, false);
            nudgePending = false;
        }

        // During cooldown the world still animates, but the player cannot move and the turn does
        // not run.
        if (cooldown > 0) {
            return;
        }

        updateIdle();
        updateTurn();

        if (tripleValues[0] <= 0) {
            world.camera.clampToBounds();
        }

        // attackQueued lasts one tick, so a key 5 or 7 press only counts for this turn.
        attackQueued = false;

        // Example: acupoint level 3 at rate 5 restores 15 health once per second, capped at maxHp.
        if (GameState.acupointLevels[10] > 0 && System.currentTimeMillis() - lastTimes[0] >= 1000L) {
            lastTimes[0] = System.currentTimeMillis();
            world.sprites[world.playerIndex].hp += GameState.acupointLevels[10] * GameConfig.bonusRates[10];
            if (world.sprites[world.playerIndex].hp >= world.sprites[world.playerIndex].maxHp) {
                world.sprites[world.playerIndex].hp = world.sprites[world.playerIndex].maxHp;
            }
        }
        if (GameState.acupointLevels[11] > 0 && System.currentTimeMillis() - lastTimes[1] >= 1000L) {
            lastTimes[1] = System.currentTimeMillis();

            // Mana regeneration works the same way from acupoint 11, capped at maxMana[0].
            GameState.mana[0] += GameState.acupointLevels[11] * GameConfig.bonusRates[11];
            if (GameState.mana[0] >= GameState.maxMana[0]) {
                GameState.mana[0] = GameState.maxMana[0];
            }
        }

        // While hpDraining, power drops by one every frame, with no lower bound here.
        if (hpDraining) {
            world.sprites[world.playerIndex].hp--;
        }

        // pose is cleared after 25 seconds without a recorded action.
        if (world.sprites[world.playerIndex].pose != 0 && System.currentTimeMillis() - GameCanvas.poseStartTime > 25000L) {
            world.sprites[world.playerIndex].pose = 0;
            GameCanvas.poseStartTime = 0L;
        }

    }

    /**
     * Draws play state 41. Nothing is drawn on a frame where another state has been requested, and
     * during cooldown the messages and the fade are left out.
     */
    private void paintEnding(Graphics graphics) {
        if (requestedState != 41) {
            return;
        }

        renderWorld(graphics);

        if (cooldown > 0) {
            return;
        }

        if (requestedState == 41) {
            drawMessages(graphics);
        }

        if (GameCanvas.transitionTimer != 0) {
            RenderUtil.fillAlphaRect(graphics, 0, 0, 240, 320, 0, GameCanvas.transitionTimer);
        }

    }

    // Drops queued directions that repeat the newest one.
    private static void shiftSkillQueue() {
        // Example: pushing 1 onto {1, 0, -1, -1} gives {1, 1, 0, -1}; the copy at slot 1 is
        // dropped, leaving {1, 0, -1, -1}.
        for (int i2 = 3; i2 > 0; --i2) {
            if (moveDir[i2] == moveDir[0]) {
                for (int i1 = i2; i1 < 3; ++i1) {
                    moveDir[i1] = moveDir[i1 + 1];
                }
                moveDir[3] = -1;
            }
        }

    }

    private void handleAction(int key) {
        // Input is ignored outside gameState unless overlayLevel is 0 or more. It is always ignored
        // during cooldown or a fade.
        if (requestedState != gameState && overlayLevel < 0) {
            return;
        }
        if (cooldown != 0) {
            return;
        }
        if (GameCanvas.transitionTimer != 0) {
            return;
        }

        // overlayLevel 3 and 4 each force a single key (7 and 9). Any other key only shows a hint
        // line.
        if (overlayLevel == 3 && key != 7) {
            Notifier.show(GameStrings.dialogLines[14]);
            return;
        }
        if (overlayLevel == 4 && key != 9) {
            Notifier.show(GameStrings.dialogLines[18]);
            return;
        }
        // Keys 2, 4, 6 and 8 queue up, left, right and down; 5 strikes, 7 and 9 are skills, 10
        // leaves, 11 and 13 handle menus.
        switch (key) {
            case 1:
                return;
            // Direction keys queue a move only in player states 2, 3, 4, 5, 7, 8, 9 or 10, and
            // only when overlayLevel is below 2.
            case 2:
                if (overlayLevel >= 2) {
                    return;
                }

                if (world.sprites[world.playerIndex].state != 2 && world.sprites[world.playerIndex].state != 3 && world.sprites[world.playerIndex].state != 4
                        && world.sprites[world.playerIndex].state != 7 && world.sprites[world.playerIndex].state != 8 && world.sprites[world.playerIndex].state != 9
                        && world.sprites[world.playerIndex].state != 5 && world.sprites[world.playerIndex].state != 10) {
                    return;
                }

                // The new direction is pushed at slot 0 and the oldest one falls off slot 3.
                for (int i = 3; i > 0; --i) {
                    moveDir[i] = moveDir[i - 1];
                }

                moveDir[0] = 0;

                shiftSkillQueue();
                break;
            case 3:
                return;
            case 4:
                if (overlayLevel >= 2) {
                    return;
                }

                if (world.sprites[world.playerIndex].state != 2 && world.sprites[world.playerIndex].state != 3 && world.sprites[world.playerIndex].state != 4
                        && world.sprites[world.playerIndex].state != 7 && world.sprites[world.playerIndex].state != 8 && world.sprites[world.playerIndex].state != 9
                        && world.sprites[world.playerIndex].state != 5 && world.sprites[world.playerIndex].state != 10) {
                    return;
                }

                for (int i = 3; i > 0; --i) {
                    moveDir[i] = moveDir[i - 1];
                }

                moveDir[0] = 3;

                shiftSkillQueue();
                break;
            case 5:
                if (overlayLevel != 2 && overlayLevel != 0) {
                    return;
                }

                // State 2 or 3 starts a combo at action 4. In state 4, a further press chains the
                // next hit only when chainReady is positive and comboStep is below comboMax.
                if (!blockFlag && world.sprites[world.playerIndex].state != 10 && world.sprites[world.playerIndex].state != 11 && world.sprites[world.playerIndex].state != 5
                        && battleMode != 0 && world.sprites[world.playerIndex].hp > 0) {
                    if (world.sprites[world.playerIndex].state == 2 || world.sprites[world.playerIndex].state == 3) {
                        setUnitAction(world.playerIndex, (byte) 4);

                        world.sprites[world.playerIndex].waitTimer = -1;
                        comboStep = 1;
                        chainReady = 0;
                    } else if (world.sprites[world.playerIndex].state == 4 && comboStep < comboMax && chainReady > 0) {
                        chainReady = 0;
                        comboStep++;
                        // Shift binds looser than minus, so this is 5 + facing + (comboStep - 1) *
                        // 2. With comboStep 2 and facing 1 the action is 8.
                        world.sprites[world.playerIndex].setAction(5 + world.sprites[world.playerIndex].getFacing() + (comboStep - 1 << 1));
                        world.sprites[world.playerIndex].waitTimer = -1;

                        // The chained strike also nudges the player on the next tick.
                        nudgePending = true;
                    }

                }

                // attackQueued is set even when no strike starts, so key 5 also triggers
                // interactions with kind-3 sprites.
                attackQueued = true;
                break;
            case 6:
                if (overlayLevel >= 2) {
                    return;
                }

                if (world.sprites[world.playerIndex].state != 2 && world.sprites[world.playerIndex].state != 3 && world.sprites[world.playerIndex].state != 4
                        && world.sprites[world.playerIndex].state != 7 && world.sprites[world.playerIndex].state != 8 && world.sprites[world.playerIndex].state != 9
                        && world.sprites[world.playerIndex].state != 5 && world.sprites[world.playerIndex].state != 10) {
                    return;
                }

                for (int i = 3; i > 0; --i) {
                    moveDir[i] = moveDir[i - 1];
                }

                moveDir[0] = 1;

                shiftSkillQueue();
                break;
            case 7:
                // Blocks overlayLevel 1, 2 and negative values; 0 and values above 2 pass.
                if (overlayLevel <= 2 && overlayLevel != 0) {
                    return;
                }

                // Key 7 needs a living player in state 2, 3 or 4 outside battleMode 0.
                if (battleMode != 0 && world.sprites[world.playerIndex].hp > 0 && (world.sprites[world.playerIndex].state == 2 || world.sprites[world.playerIndex].state == 3
                        || world.sprites[world.playerIndex].state == 4)) {
                    // Cost is 10% of maxMana[0] plus levels[0], reduced by unlocked[2]
                    // * bonusRates[2] percent. With maxMana 500 and upgrade 5 the cost is 55; a
                    // 20% discount leaves 55 - 11 = 44.
                    int cost = GameState.maxMana[0] * 10 / 100 + GameState.levels[0];

                    if (GameState.mana[0] >= cost - cost * GameState.acupointLevels[2] * GameConfig.bonusRates[2] / 100) {
                        comboStep = 0;

                        setUnitAction(world.playerIndex, (byte) 7);

                        world.sprites[world.playerIndex].waitTimer = -1;

                        // Mode 1 performs the skill without paying the cost.
                        if (battleMode != 1) {
                            GameState.mana[0] -= cost - cost * GameState.acupointLevels[2] * GameConfig.bonusRates[2] / 100;
                        }
                    }
                }

                // Overlay level 3 waits for one key 7 press and then ends.
                if (overlayLevel == 3) {
                    overlayLevel = -1;
                }

                attackQueued = true;

                break;
            case 8:
                if (overlayLevel >= 2) {
                    return;
                }

                if (world.sprites[world.playerIndex].state != 2 && world.sprites[world.playerIndex].state != 3 && world.sprites[world.playerIndex].state != 4
                        && world.sprites[world.playerIndex].state != 7 && world.sprites[world.playerIndex].state != 8 && world.sprites[world.playerIndex].state != 9
                        && world.sprites[world.playerIndex].state != 5 && world.sprites[world.playerIndex].state != 10) {
                    return;
                }

                for (int i = 3; i > 0; --i) {
                    moveDir[i] = moveDir[i - 1];
                }

                moveDir[0] = 2;

                shiftSkillQueue();
                break;
            case 9:
                if (overlayLevel <= 2 && overlayLevel != 0) {
                    return;
                }

                // Key 9 needs a living player in state 2, 3, 4 or 7 outside battleMode 0, with no
                // socket-9 skill already fired this level.
                if (world.sprites[world.playerIndex].hp > 0 && battleMode != 0 && !laserFired && (world.sprites[world.playerIndex].state == 2 || world.sprites[world.playerIndex].state == 3
                        || world.sprites[world.playerIndex].state == 4 || world.sprites[world.playerIndex].state == 7)) {
                    castItemIndex = GameState.activeItemIndex;

                    skillFacing = (byte) world.sprites[world.playerIndex].getFacing();

                    // Returning here also skips the overlayLevel 4 reset below.
                    if (GameState.items == null || castItemIndex < 0 || GameState.items[castItemIndex].sockets == null || GameState.items[castItemIndex].sockets[0] <= -1) {
                        return;
                    }

                    int i = 0;

                    blinkCounter = 0;

                    // Socket values 9 to 12 pick the skill, costing 22, 25, 20 or 30 mana per
                    // enchant level of that socket.
                    switch (GameState.items[castItemIndex].sockets[0]) {
                        case 9:
                            if (laserFired) {
                                Sprite2.skillTime = System.currentTimeMillis();
                                return;
                            }
                            // Example: enchant level 3 in socket 9 costs 3 * 22 = 66 before the
                            // discount.
                            i = 22 * GameState.items[castItemIndex].enchantLevels[GameState.items[castItemIndex].sockets[0]];
                            break;
                        case 10: {
                            i = 25 * GameState.items[castItemIndex].enchantLevels[GameState.items[castItemIndex].sockets[0]];
                            world.sprites[world.playerIndex].skillPhase = 5;
                            int targetCount = 0;
                            // Collect visible, active enemies as skill targets.
                            for (int slot = activeCount - 1; slot >= 0; slot--) {
                                // homingTargets is filled from index 0 with no end marker. It must be
                                // at least as long as the number of matches, and slots past the
                                // matches keep their old values unless clearTargetSlots runs.
                                int index = activeIndices[slot];

                                if ((world.sprites[index].typeId >= 6 && world.sprites[index].typeId <= 35
                                        || world.sprites[index].typeId >= 272 && world.sprites[index].typeId <= 281 || world.sprites[index].typeId == 293)
                                        && RenderUtil.rectsOverlap(world.sprites[index].getBox(50), new int[]{world.camera.currentX, world.camera.currentY, 240, 320}) == 1
                                        && world.sprites[index].state != 0 && world.sprites[index].state != 1) {
                                    homingTargets[targetCount] = index;
                                    targetCount++;
                                }
                            }

                            // blinkCounter -1 marks the homing skill's target search as done.
                            blinkCounter = -1;
                            homingIndex = 0;
                            break;
                        }
                        case 11:
                            i = 20 * GameState.items[castItemIndex].enchantLevels[GameState.items[castItemIndex].sockets[0]];
                            world.sprites[world.playerIndex].skillPhase = 5;
                            break;
                        case 12:
                            i = 30 * GameState.items[castItemIndex].enchantLevels[GameState.items[castItemIndex].sockets[0]];
                            world.sprites[world.playerIndex].skillPhase = 0;
                            missileIndex = 0;
                            break;
                        default:
                            break;
                    }

                    // Example: cost 66 with a 20 percent discount takes 66 - 66 * 20 / 100 = 66 -
                    // 13 = 53 mana.
                    if (battleMode == 1 || GameState.mana[0] >= i - i * GameState.acupointLevels[2] * GameConfig.bonusRates[2] / 100) {
                        if (battleMode != 1) {
                            GameState.mana[0] -= i - i * GameState.acupointLevels[2] * GameConfig.bonusRates[2] / 100;
                        }

                        comboStep = 0;

                        setUnitAction(world.playerIndex, (byte) 8);

                        world.sprites[world.playerIndex].waitTimer = -1;
                    } else {
                        // With too little mana, a floating text appears and no skill starts.
                        floatText.addText("Không đủ khí lực");
                    }

                }

                if (overlayLevel == 4) {
                    overlayLevel = -1;
                    return;
                }
                break;
            case 10:
                // Escape is refused in battleMode 2 and when overlayLevel is 1 or 2. Otherwise it
                // clears the move queue before switching to screen 5.
                if (overlayLevel > 0 && overlayLevel <= 2 || battleMode == 2) {
                    return;
                }

                // Leaving needs a living player that is not in state 4, 7, 8, 9 or 10.
                if (world.sprites[world.playerIndex].hp > 0 && world.sprites[world.playerIndex].state != 4 && world.sprites[world.playerIndex].state != 7
                        && world.sprites[world.playerIndex].state != 8 && world.sprites[world.playerIndex].state != 9 && world.sprites[world.playerIndex].state != 10) {
                    for (int i = 0; i < moveDir.length; i++) {
                        moveDir[i] = -1;
                    }
                    setUnitAction(world.playerIndex, (byte) 2);
                    GameCanvas.nextScreen = 5;
                }
                break;
            case 11:
                if (overlayLevel == 1) {
                    return;
                }
                break;
            case 13:
                // Key 13 opens screen 56 on levels with battleMode 3 to 90 outside cheat mode,
                // unless overlayLevel is 2 or more.
                if (overlayLevel < 2) {
                    if (battleMode > 2 && battleMode <= 90 && !GameConfig.cheatMode) {
                        GameCanvas.nextScreen = 56;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void initDialogue() {
        System.out.println("InitDialogue");
        game.stateCounter = 0;
        dialogLine = 0;
        GameState.playerSprite.moveX = 0;
        GameState.playerSprite.moveY = 0;
        GameCanvas.dialog.setSize(panelWidth, panelHeight);
        // scriptTable[dialogId][line] holds a portrait code at [0] and a dialogLines index at
        // [1]. dialogLine is the current line.
        GameCanvas.dialog.setText(GameStrings.dialogLines[ActorPhysics.scriptTable[dialogId][dialogLine][1]]);
        // These images are used by paintHud and the continue arrow in paintDialogue.
        GameCanvas.misc3ImageId = ImageCache.acquire("ui_misc3");
        GameCanvas.arrowImageId = ImageCache.acquire("ui_arrow");
        GameCanvas.imageCache.loadPending();
    }

    /**
     * Bottom dialogue panel. offset is the page passed to dialog.paint, and the text starts three
     * lines plus 10 px above the screen bottom, for example at 262 for a 16-px line.
     */
    private static void paintHud(Graphics graphics, int offset) {
        RenderUtil.drawPanel(graphics, GameCanvas.misc3ImageId, 0, 250, 240, 70, 0x1F1F29);
        GameCanvas.dialog.textColor = 0xFFDC5E;
        GameCanvas.dialog.paint(graphics, 15, 320 - GameCanvas.lineHeight * 3 - 10, 0x14, offset, true);
    }

    private void advanceDialogue() {
        // Moves on as soon as stateCounter reaches the text length. After the last line, the dialogue
        // ends.
        if (game.stateCounter >= GameCanvas.dialog.pageCount()) {
            if (dialogLine < ActorPhysics.scriptTable[dialogId].length - 1) {
                dialogLine++;
                game.stateCounter = 0;
                GameCanvas.dialog.setText(GameStrings.dialogLines[ActorPhysics.scriptTable[dialogId][dialogLine][1]]);
            } else {
                finishDialogue();
            }
        }

        // Sprites keep animating under the dialogue, with no AI.
        updateActiveSprites();
    }

    private void paintDialogue(Graphics graphics) {
        renderWorld(graphics);

        graphics.setClip(0, 0, 240, 320);

        graphics.setClip(0, 0, 240, 320);
        paintHud(graphics, game.stateCounter);
        // Portrait code 100 shows portrait 0, 101 shows 2, 5 shows none, and any other code is
        // used as the portrait itself.
        int i = ActorPhysics.scriptTable[dialogId][dialogLine][0];
        int portrait = -1;
        switch (i) {
            case 100:
                portrait = 0;
                break;
            case 101:
                portrait = 2;
                break;
            default:
                if (i != 5) {
                    portrait = i;
                }
                break;
        }

        if (portrait != -1) {
            GameCanvas.paintItemBox(graphics, portrait, 0, 270);
        }

        // The continue arrow bobs over 6 frames while pages remain.
        if (game.stateCounter < GameCanvas.dialog.pageCount()) {
            graphics.setClip(220, 305 + GameCanvas.frameCount % 6, 240, ImageCache.images[GameCanvas.arrowImageId].getHeight() / 2);
            graphics.drawImage(ImageCache.images[GameCanvas.arrowImageId], 220, 305 - ImageCache.images[GameCanvas.arrowImageId].getHeight() / 2 + GameCanvas.frameCount % 6, 20);
        }

    }

    private void handleDialogueKey(int type) {
        switch (type) {
            // Key 10 skips the rest of the dialogue; key 5 steps stateCounter by one.
            case 10:
                finishDialogue();
                break;
            case 5:
                game.stateCounter++;
                break;
            default:
                break;
        }
    }

    private void finishDialogue() {
        // After an in-game dialogue, scriptSlot 0 to 19 picks a script and enters state 46; otherwise
        // the previous state resumes. Quest dialogues (prevState 48) return to 41 and may claim
        // the reward first.
        if (prevState == 46 || prevState == 41) {
            if (scriptSlot > -1 && scriptSlot < 20) {
                ScriptScheduler.takeScript(scriptSlot);
                requestedState = 46;
            } else {
                requestedState = prevState;
            }
        } else if (prevState == 48) {
            if (optionCursor != 0) {
                if (QuestTable.quests[selectedQuestId].kind == 1) {
                    if (GameStrings.questDescriptions[selectedQuestId - 1] == "") {
                        requestedState = 41;
                        claimReward(selectedQuestId);
                    } else {
                        requestedState = 41;
                    }
                } else if (QuestTable.quests[selectedQuestId].kind == 3) {
                    if (QuestTable.quests[selectedQuestId].requirement == 0 || GameStrings.questDescriptions[selectedQuestId - 1] == "") {
                        requestedState = 41;
                        claimReward(selectedQuestId);
                    } else {
                        requestedState = 41;
                    }
                }

            } else {
                requestedState = 41;
            }
        }
        // Dialogue portraits are held in inventorySlots; every one is released and the cache
        // flushed after each dialogue.
        for (int i = 0; i < inventorySlots.length; i++) {
            ImageCache.release(inventorySlots[i]);
            inventorySlots[i] = -1;
        }

        ImageCache.flushUnused();

        // The font image is acquired again after the flush so that text keeps drawing.
        GameCanvas.font1ImageId = ImageCache.acquire("ui_font1");

        GameCanvas.imageCache.loadPending();
    }

    /**
     * Entering state 46 always ends a skill freeze.
     */
    private static void unfreezeWorld() {
        worldFrozen = false;
    }

    /**
     * Tick for scripted states 46 and 55. Sprites update and follow paths, and scripts tick in 46;
     * player movement and the full turn run only when overlayLevel, forceTurnUpdate or demo mode
     * allow.
     */
    private void updateBattle() {
        if (GameCanvas.transitionTimer > 0) {
            GameCanvas.transitionTimer--;

            if (GameCanvas.transitionTimer == 1) {
                requestedState = afterLoadState;
            }

            return;
        } else if (GameCanvas.transitionTimer < 0) {
            GameCanvas.transitionTimer++;

            return;
        }

        // During a turn flash with flashLength above 31, every other frame is skipped, which halves
        // game speed.
        if (flashFrame > -1 && flashLength > 31 && GameCanvas.frameCount % 2 == 0) {
            return;
        }

        // Shake uses the same 0, -2, 0, 2 cycle as updateFrame.
        if (shakeTimer > 0) {
            shakeTimer--;

            if (shakeTimer > 0) {
                shakeOffset = GameCanvas.frameCount % 4 - 2;

                if (shakeOffset == -2) {
                    shakeOffset = 0;
                }

                shakeOffset = shakeOffset * 2;
            } else {
                shakeOffset = 0;
            }
        }

        if (gameState != 55) {
            ScriptScheduler.tick();
        }

        collectVisibleSprites();
        updateActiveSprites();

        if (bonusMode) {
            updateEntities();
        }

        for (int i2 = world.spriteCount - 1; i2 >= 0; --i2) {
            int i1 = activeIndices[i2];

            // A sprite in state 3 follows its path. When moveSprite returns false, the node's
            // script runs if checkSpriteFlags(triggerCode, 1) holds, and the sprite then moves on to the
            // node's nextScriptId.
            if (world.sprites[i1].state == 3 && world.sprites[i1].pathIndex > -1 && !moveSprite(i1, world.paths[world.sprites[i1].pathIndex].x, world.paths[world.sprites[i1].pathIndex].y, world.sprites[i1].moveSpeed, true)) {
                if (checkSpriteFlags(world.paths[world.sprites[i1].pathIndex].triggerCode, 1)) {
                    runScriptCommand(world.paths[world.sprites[i1].pathIndex], resolveSpriteIndex(world.paths[world.sprites[i1].pathIndex], i1, -1), -1);
                }

                world.sprites[i1].pathIndex = world.paths[world.sprites[i1].pathIndex].nextScriptId;
            }

            // Type-393 sprites get their bounce step each tick here as well.
            if (world.sprites[i1].typeId == 393) {
                animateBounce(i1);
            }
        }

        // The camera clamps only while tripleValues[0] is 0 or less and the player is not held
        // inside the view.
        if (tripleValues[0] <= 0 && playerMoveLocked == 0) {
            world.camera.clampToBounds();
        }

        // Player movement runs at every overlay level except 0 and 5.
        if (overlayLevel != 0 && overlayLevel != 5) {
            updateIdle();
        }

        // Every listed sprite is checked while the watch is armed, so one match activates the
        // script and disarms the watch.
        if (linkWatchOn == 1) {
            for (int i = activeCount - 1; i >= 0; --i) {
                int i2 = activeIndices[i];
                if (world.sprites[i2].stateParam == linkCategory && world.sprites[i2].state == 0) {
                    linkWatchOn = 0;
                    ScriptScheduler.activateScript(linkTarget);
                }
            }
        }

        if (overlayLevel != 0 || forceTurnUpdate == 1 || GameConfig.demoMode == 1) {
            updateTurn();
        }

    }

    /**
     * Play drawing for states 46 and 55. When fully faded (phase 2, delta 0) the screen is one
     * colour; otherwise the world, messages, colour fade and black fade are layered.
     */
    private void paintScreen(Graphics graphics) {
        if (dialogDelta == 0 && dialogPhase == 2) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(dialogArg);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            renderWorld(graphics);
            graphics.setClip(0, 0, 240, 320);
            drawMessages(graphics);

            if (dialogDelta != 0) {
                RenderUtil.fillAlphaRect(graphics, 0, 0, 240, 320, dialogArg, dialogDelta);
            }

            if (GameCanvas.transitionTimer != 0) {
                RenderUtil.fillAlphaRect(graphics, 0, 0, 240, 320, 0, GameCanvas.transitionTimer);
            }

        }
    }

    private void initBanner() {
        // The box's border image, which the menu screens release when they close.
        GameCanvas.bg3ImageId = ImageCache.acquire("ui_bg3");
        GameCanvas.imageCache.loadPending();
        game.stateCounter = 0;
        GameCanvas.dialog.setSize(192, 116);
        GameCanvas.dialog.setFont(GameCanvas.font);
        // pendingText was set by command -10 or -29 just before this state was requested.
        GameCanvas.dialog.setText(pendingText);
        GameCanvas.dialog.textColor = 0xffffff;
        // Text longer than one page starts one clip height (116) down, so it scrolls in from the
        // bottom edge. Single-page text stays at scroll offset 0.
        if(GameCanvas.dialog.pageCount() > 1)
            game.stateCounter = -116;
    }

    /**
     * Narration box over the world. The box grows by 30 px when the yes/no row is shown.
     */
    private void paintBanner(Graphics g) {
        renderWorld(g);
        g.setClip(0, 0, 240, 320);
        RenderUtil.drawTiledBorder(g, GameCanvas.bg3ImageId, 0, 86, 240, 136 + (promptChoice > 0 ? 30 : 0));
        if(promptChoice > 0)
        {
            g.setClip(0, 0, 240, 320);
            // The answer row is centred on y 237.
            int baseY = 237 - GameCanvas.lineHeight / 2;
            int charWidth = GameCanvas.defaultFont.charWidth('\u662F');
            int lineH = GameCanvas.lineHeight;
            g.setColor(0xffffff);
            // The highlight sits behind the chosen label. promptChoice 1 gives x = 65, just left of the
            // label at 70. promptChoice 2 gives x = 165, left of the label at 170.
            g.fillRect((120 + (promptChoice == 1 ? -50 : 50)) - 5, baseY - 1, charWidth + 10, lineH + 2);
            g.setColor(0);
            g.drawString("C\u00F3", 70, baseY, 20);
            g.drawString("Kh\u00F4ng", 170, baseY, 20);
        }
        g.setClip(24, 96, 192, 116);
        if(GameCanvas.dialog.pageCount() > 1)
        {
            // Scrolls 2 px per frame. Drawing at 96 - stateCounter with stateCounter = -116 puts the
            // text top at 212, the bottom of the 96..212 clip. Past textHeight + 10 it restarts
            // from below.
            game.stateCounter += 2;
            if(game.stateCounter > GameCanvas.dialog.textHeight() + 10)
                game.stateCounter = -116;
            GameCanvas.dialog.paint(g, 24, 96 - game.stateCounter);
        } else
        {
            GameCanvas.dialog.paint(g, 24, 96);
        }
        GameCanvas.drawSideButton(g, 0, 216, 320, (byte)1);
    }

    private void handlePromptKey(int key) {
        switch(key) {
        case 4: // '\004'
        case 6: // '\006'
            // Left or right only toggle between 1 and 2. promptChoice 0 means no choice row, and it is
            // left unchanged.
            if(promptChoice == 1)
                promptChoice = 2;
            else
            if(promptChoice == 2)
                promptChoice = 1;
            break;

        case 5: // '\005'
        case 10: // '\n'
            // Confirming returns to the scripted state 46 if that was the previous state,
            // otherwise to play.
            if(prevState == 46)
                requestedState = 46;
            else
                requestedState = 41;
            // tutorialPhase only moves on from 0. With promptChoice 0 the else branch picks 23.
            if(tutorialPhase == 0) {
                if(promptChoice == 1)
                    tutorialPhase = 1;
                else
                    tutorialPhase = 23;
            }
            break;
        }
    }

    /**
     * Setup for state 48: builds the talk list for the talker from dialogOptions.
     */
    private void loadItemList() {
        optionCursor = 0;
        listX = 16;
        cellTexts = new String[1];
        columnWidths = new int[1];
        columnWidths[0] = 0x40;
        // The list is sized for dialogOptions[0] + 1 rows.
        GameCanvas.scrollList.init(columnWidths[0], (1 + dialogOptions[0]) * GameCanvas.listRowHeight, GameCanvas.font, columnWidths[0], GameCanvas.listRowHeight, 0, columnWidths);
        // Type-181 talkers get no talk row and start with the first quest selected.
        if(world.sprites[talkerIndex].typeId == 181) {
            talkRowLast = 1;
            selectedQuestId = dialogOptions[1 + optionCursor];
        } else {
            talkRowLast = 0;
            selectedQuestId = -1;
            cellTexts[0] = "N\u00f3i chuy\u1ec7n";
            GameCanvas.scrollList.addItem(0, cellTexts);
        }
        for(int idx = 1; idx < dialogOptions[0]; idx++) {
            cellTexts[0] = GameStrings.questNames[dialogOptions[idx] - 1];
            // Quest names are indexed by id - 1 while QuestTable.quests is indexed by id. A name
            // is marked finished at status 3, or at status 2 when QuestTable.isFinished(id - 1)
            // holds.
            if(QuestTable.quests[dialogOptions[idx]].status == 2 && QuestTable.isFinished(dialogOptions[idx] - 1) || QuestTable.quests[dialogOptions[idx]].status == 3)
                cellTexts[0] += "(Ho\u00e0n th\u00e0nh)";
            GameCanvas.scrollList.addItem(0, cellTexts);
        }

    }

    private void refreshView() {
        updateActiveSprites();
    }

    private void paintList(Graphics g) {
        renderWorld(g);
        g.setClip(0, 0, 240, 320);
        g.setFont(GameCanvas.font);
        g.setColor(0xffffff);
        // The highlight row is at y = 48 + baseline * (1 + optionCursor), inset 2 px on each side.
        // Row 0 therefore lies one baseline below 48, matching the items drawn at j + 1.
        g.fillRect(listX + 2, (48 + GameCanvas.listRowHeight * (1 + optionCursor)) + 2, GameCanvas.scrollList.width - 4, GameCanvas.listRowHeight - 4);
        g.setColor(0);
        for(int j = 0; j < GameCanvas.scrollList.count; j++)
            ScrollList.drawItem(g, GameCanvas.scrollList.items[j].textSlots[0], listX + 4, 48 + GameCanvas.listRowHeight * (j + 1), columnWidths[0], GameCanvas.listRowHeight, 17, j == optionCursor);

        // The black fade covers the list while a transition runs.
        if(GameCanvas.transitionTimer != 0)
            RenderUtil.fillAlphaRect(g, 0, 0, 240, 320, 0, GameCanvas.transitionTimer);
    }

    private void handleListKey(int key) {
        if(GameCanvas.transitionTimer != 0)
            return;
        switch(key) {
        case 2: // '\002'
            // Up wraps: with 4 rows, row 0 moves to (0 + 3) % 4 = 3.
            optionCursor = (optionCursor + (dialogOptions[0] - 1)) % dialogOptions[0];
            // With talkRowLast 0, row 0 is the talk entry (-1) and row r is dialogOptions[r]. With
            // talkRowLast 1, the last row is -1 and the others are dialogOptions[1 + r].
            if(talkRowLast == 0) {
                if(optionCursor > 0)
                    selectedQuestId = dialogOptions[optionCursor];
                else
                    selectedQuestId = -1;
            } else
            if(talkRowLast == 1)
                if(optionCursor == dialogOptions[0] - 1)
                    selectedQuestId = -1;
                else
                    selectedQuestId = dialogOptions[1 + optionCursor];
            break;

        case 8: // '\b'
            optionCursor = (optionCursor + 1) % dialogOptions[0];
            if(talkRowLast == 0) {
                if(optionCursor > 0)
                    selectedQuestId = dialogOptions[optionCursor];
                else
                    selectedQuestId = -1;
            } else
            if(talkRowLast == 1)
                if(optionCursor == dialogOptions[0] - 1)
                    selectedQuestId = -1;
                else
                    selectedQuestId = dialogOptions[1 + optionCursor];
            break;

        case 5: // '\005'
        case 10: // '\n'
            if(talkRowLast == 0 && optionCursor == 0)
            {
                // The talk row opens this talker's dialogue with no script slot to resume.
                dialogId = DialogTable.findDialogId(lastBattleMode, scriptTarget);
                scriptSlot = -1;
                requestedState = 45;
                return;
            }
            if(talkRowLast != 1 || optionCursor != dialogOptions[0] - 1)
            {
                // Quest ids of 25 or more do nothing on confirm.
                if(selectedQuestId >= 25)
                    return;
                if(QuestTable.quests[selectedQuestId].status != 1)
                    QuestTable.quests[selectedQuestId].getClass();
                return;
            }
        // Reached by fall-through when confirming the last row of an talkRowLast 1 list, so that
        // row closes the list like key 11.
        case 11: // '\013'
            requestedState = 41;
            break;
        }
    }

    /**
     * Setup for state 42: a 28-tick transition, with the music player closed and rebuilt on track
     * 7.
     */
    private static void startLoading() {
        GameCanvas.transitionTimer = 28;
        if(GameCanvas.midiPlayer != null) {
            GameCanvas.midiPlayer.close();
            GameCanvas.midiPlayer = null;
        }
        System.gc();
        GameCanvas.midiPlayer = new MidiPlayer();
        // musicState changes only when open succeeds.
        if(GameCanvas.midiPlayer.loadTrack(1, 7))
            GameCanvas.musicState = 2;
    }

    /**
     * At tick 1 of the countdown, wave mode goes to the stats screen (53); other modes save when
     * specialMode is set and go to the choices (44).
     */
    private void updateTransition() {
        if(GameCanvas.transitionTimer > 0) {
            GameCanvas.transitionTimer--;
            if(GameCanvas.transitionTimer == 1)
                if(waveMode) {
                    requestedState = 53;
                } else
                {
                    if(GameConfig.specialMode)
                        GameState.saveGame();
                    requestedState = 44;
                    ImageCache.flushUnused();
                }
        }
    }

    private static void paintFade(Graphics g) {
        if(GameCanvas.transitionTimer != 0)
            RenderUtil.fillAlphaRect(g, 0, 0, 240, 320, 0, GameCanvas.transitionTimer);
    }

    /**
     * Setup for state 43: dialogLines[300] paged on a black screen.
     */
    private static void initHelpText() {
        GameCanvas.dialog.setSize(200, 160);
        GameCanvas.dialog.textColor = 0xffffff;
        GameCanvas.dialog.setText(GameStrings.dialogLines[300]);
    }

    /**
     * Counts up to 2 and stays there.
     */
    private void bumpCounter() {
        slotCount++;
        if(slotCount >= 2)
            slotCount = 2;
    }

    /**
     * stateCounter is the page shown; handleEndingKey advances it.
     */
    private void paintPrompt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        boolean a = GameCanvas.dialog.paint(g, 20, 60, 20, game.stateCounter, false);
        // The bottom label appears once the last line is reached, or when paint returns true.
        if(game.stateCounter >= GameCanvas.dialog.pageCount() - 1 || a)
        {
            g.setClip(0, 0, 240, 320);
            String s = "Quay l\u1ea1i";
            if(game.stateCounter < GameCanvas.dialog.pageCount() - 1)
                s = "games.example";
            g.drawString(s, 235, 315, 40);
        }
    }

    /**
     * Key 11 pages through the state-43 text. On the last page it returns to screen -7 with
     * battleMode 1 if not in game; in game it sets checkpoint 1 and opens the choices.
     */
    public final void handleEndingKey(int key) {
        switch(key) {
        case 11: // '\013'
            if(game.stateCounter >= GameCanvas.dialog.pageCount() - 1)
            {
                game.stateCounter = 0;
                if(!GameCanvas.inGame)
                {
                    GameCanvas.nextScreen = -7;
                    battleMode = 1;
                    pendingAction = -1;
                    return;
                }
                GameState.checkpoint = 1;
                requestedState = 44;
                return;
            }
            game.stateCounter++;
            break;
        }
    }

    /**
     * Wave stats: labels at x 54 and values right-aligned at x 184, rows 26 px apart.
     */
    private static void paintStats(Graphics g) {
        GameCanvas.drawTiledBand(g, 0, 320);
        g.setColor(0xffffff);
        g.drawString(GameStrings.statLabels[1], 54, 80, 20);
        // levelIndex is shown one higher than stored.
        g.drawString((new StringBuffer()).append(levelIndex + 1).toString(), 184, 80, 24);
        g.drawString(GameStrings.statLabels[2], 54, 106, 20);
        g.drawString((new StringBuffer()).append(killCount).toString(), 184, 106, 24);
        g.drawString(GameStrings.statLabels[3], 54, 132, 20);
        g.drawString((new StringBuffer()).append(eliteKillCount).toString(), 184, 132, 24);
        GameCanvas.drawSideButton(g, 0, 216, 320, (byte)1);
    }

    /**
     * Keys 5 and 10 close the stats and open the choices; other keys do nothing.
     */
    private void handleResultKey(int key) {
        switch(key) {
        case 5: // '\005'
        case 10: // '\n'
            requestedState = 44;
            for(int j = 0; j < equipSlots.length; j++) {
                ImageCache.release(equipSlots[j]);
                equipSlots[j] = -1;
            }
            ImageCache.flushUnused();
            break;

        case 2: // '\002'
        case 8: // '\b'
        case 4: // '\004'
        case 6: // '\006'
        case 7: // '\007'
        case 9: // '\t'
        default:
            break;
        }
    }

    /**
     * Setup for state 50. It measures the level time, sums the three capped stats into
     * resultScore, adds battleStats[2] to bonusPoints and loads the result images.
     */
    private void loadResultData() {
        resultTick = 0;
        GameCanvas.resultScore = 0;
        // Time since lastTime in ms; for untimed levels lastTime may be from an earlier level.
        elapsedTime = (int)(System.currentTimeMillis() - lastTime);
        for(int idx = 0; idx < GameStrings.resultLabels.length; idx++) {
            if(idx == 0) {
                // Stat 0 counts down from 100 with a floor of 0, while stats 1 and 2 are capped at
                // 100. For example, 30 gives 70, so resultScore tops out at 300.
                int score = 100 - battleStats[0] >= 0 ? 100 - battleStats[0] : 0;
                GameCanvas.resultScore += score;
            } else
            if(idx == 1) {
                int score = battleStats[1] <= 100 ? battleStats[1] : 100;
                GameCanvas.resultScore += score;
            }
            if(idx == 2) {
                int score = battleStats[2] <= 100 ? battleStats[2] : 100;
                // bonusPoints gets the uncapped stat 2 and is then clamped to 9999.
                GameState.bonusPoints += battleStats[2];
                if(GameState.bonusPoints > 9999)
                    GameState.bonusPoints = 9999;
                GameCanvas.resultScore += score;
            }
        }

        GameCanvas.numberImageId = ImageCache.acquire("ui_number2");
        font6ImageId = ImageCache.acquire("ui_font6");
        title1ImageId = ImageCache.acquire("ui_title1");
        game.starImageId = ImageCache.acquire("ui_star");
        GameCanvas.misc4ImageId = ImageCache.acquire("ui_misc4");
        GameCanvas.misc3ImageId = GameCanvas.misc3ImageId = ImageCache.acquire("ui_misc3");
        GameCanvas.imageCache.loadPending();
    }

    /**
     * Counts up once per tick and stays at 30.
     */
    private void tickResult() {
        resultTick++;
        if(resultTick > 20)
        {
            if(resultTick > 30)
                resultTick = 30;
            // Checked only on the tick where resultTick is exactly 25. Setting status 3 keeps the
            // message from being added twice.
            if(resultTick == 25 && GameState.activeQuests[1] != -1)
                if(QuestTable.isFinished(GameState.activeQuests[1]) && QuestTable.quests[1 + GameState.activeQuests[1]].status != 3)
                {
                    QuestTable.quests[1 + GameState.activeQuests[1]].status = 3;
                    floatText.addTextWithValue((new StringBuffer()).append("Nhi\u1ec7m v\u1ee5").append(GameStrings.questNames[GameState.activeQuests[1]]).toString() + "Ho\u00e0n th\u00e0nh", 15);
                }
        }
    }

    /**
     * Result panel: stage title, one row every 5 ticks with a label and stars, the score from tick
     * 25 and a blinking prompt from tick 30.
     */
    private void paintResult(Graphics g) {
        RenderUtil.drawPanel(g, GameCanvas.misc3ImageId, 10, 40, 220, 220, 0x1f1f29);
        Object o = null;
        String s;
        // Mode 1 uses the second-last title, specialMode the last one, and other modes the title
        // of GameCanvas.currentLevel.
        if(battleMode == 1) {
            s = GameStrings.stageTitles[GameStrings.stageTitles.length - 2];
        } else
        {
            s = GameStrings.stageTitles[GameCanvas.currentLevel - 1];
        }
        if(GameConfig.specialMode)
            s = GameStrings.stageTitles[GameStrings.stageTitles.length - 1];
        g.setColor(0xb8f7ff);
        g.setClip(0, 0, 240, 320);
        g.drawString(s, 120, 50, 17);
        // A row appears every 5 ticks, capped by the label count. For example, resultTick 12 shows
        // 2 rows.
        for(int idx = 0; idx < Math.min(GameStrings.resultLabels.length, resultTick / 5); idx++)
        {
            g.drawString(GameStrings.resultLabels[idx], 60, 90 + idx * 30, 17);
            g.setClip(120, 103 + idx * 30, ImageCache.images[GameCanvas.misc4ImageId].getWidth(), ImageCache.images[GameCanvas.misc4ImageId].getHeight() / 2);
            g.drawImage(ImageCache.images[GameCanvas.misc4ImageId], 120, 103 + idx * 30 - ImageCache.images[GameCanvas.misc4ImageId].getHeight() / 2, 20);
            g.setClip(0, 0, 240, 320);
            int count;
            if(idx == 0) {
                // One star per 20 points, with at least one: stat 0 of 30 gives (100 - 30) / 20 =
                // 3 stars, and a capped stat of 100 gives 5.
                count = 100 - battleStats[0] >= 0 ? (100 - battleStats[0]) / 20 : 0;
            } else
            {
                count = Math.min(battleStats[idx], 100) / 20;
            }
            int max = Math.max(count, 1);
            for(int k = 0; k < max; k++)
                g.drawImage(ImageCache.images[game.starImageId], 110 + ImageCache.images[game.starImageId].getWidth() * k, 93 + idx * 30, 20);

        }

        g.drawImage(ImageCache.images[title1ImageId], 120, 193, 17);
        g.setClip(77, 194, ImageCache.images[font6ImageId].getWidth(), ImageCache.images[font6ImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[font6ImageId], 77, 194 - ImageCache.images[font6ImageId].getHeight() / 2, 20);
        if(resultTick >= 25)
        {
            char digits[] = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
            };
            RenderUtil.drawDigitString(g, ImageCache.images[GameCanvas.numberImageId], 125, 198, 0, 1, digits, String.valueOf(GameCanvas.resultScore));
        }
        // The prompt shows on 3 of every 6 frames.
        if(resultTick >= 30 && GameCanvas.frameCount % 6 > 2)
            g.drawString("\u1ea4n ph\u00edm m\u1ec1m tr\u00e1i \u0111\u1ec3 ti\u1ebfp t\u1ee5c ", 120, 223, 17);
    }

    /**
     * Leaves the results once tick 30 is reached. Some battleMode and quest pairs start a
     * follow-up script and return to play; otherwise the city map loads (state 40, battleMode 0).
     */
    private void finishResult() {
        if(resultTick >= 30)
        {
            requestedState = 41;
            if(battleMode == 1)
                ScriptScheduler.activateScript(33);
            else
            if(battleMode == 25 && GameState.activeQuests[0] == 25 && !QuestTable.isFinished(GameState.activeQuests[0]))
                ScriptScheduler.activateScript(11);
            else
            if(battleMode == 36 && GameState.activeQuests[0] == 26 && !QuestTable.isFinished(GameState.activeQuests[0]))
                ScriptScheduler.activateScript(6);
            else
            if(battleMode == 57 && GameState.activeQuests[0] == 28 && !QuestTable.isFinished(GameState.activeQuests[0]))
                ScriptScheduler.activateScript(3);
            else
            if(battleMode == 67 && GameState.activeQuests[0] == 29 && !QuestTable.isFinished(GameState.activeQuests[0]))
                ScriptScheduler.activateScript(6);
            else
            if(battleMode == 78 && GameState.activeQuests[0] == 30 && !QuestTable.isFinished(GameState.activeQuests[0]))
                ScriptScheduler.activateScript(3);
            else
            if(battleMode == 90 && GameState.activeQuests[0] == 31 && !QuestTable.isFinished(GameState.activeQuests[0]))
                ScriptScheduler.activateScript(5);
            else
            if(battleMode == 15 && GameState.activeQuests[0] == 24 && !QuestTable.isFinished(GameState.activeQuests[0]))
                ScriptScheduler.activateScript(3);
            else
            if(battleMode == 46 && GameState.activeQuests[0] == 27 && !QuestTable.isFinished(GameState.activeQuests[0]))
                ScriptScheduler.activateScript(5);
            else
            {
                requestedState = 40;
                battleMode = 0;
                pendingAction = -1;
            }
            // The result font and title handles are dropped, and the cache flush frees them.
            font6ImageId = -1;
            title1ImageId = -1;
            ImageCache.flushUnused();
        }
    }

    /**
     * Region map: each region is a black box with a 2-px inset fill in one of three legend
     * colours, for the current region, a value above 9, or any other.
     */
    private void paintSelector(Graphics g) {
        GameCanvas.drawTiledBand(g, 0, 320);
        int idx = 0;
        for(int j = 0; j < regionRects.length; j++)
        {
            g.setColor(0);
            g.fillRect(0 + regionRects[j][0], 30 + regionRects[j][1], regionRects[j][2], regionRects[j][3]);
            if(waveIndex == j)
                g.setColor(0x8dff76);
            else
            if(regionLevels[j] > 9)
                g.setColor(0xffd654);
            else
                g.setColor(0x794b2a);
            g.fillRect(0 + 2 + regionRects[j][0], 30 + 2 + regionRects[j][1], regionRects[j][2] - 4, regionRects[j][3] - 4);
        }

        for(int j = 0; j < legendRects.length; j++)
        {
            g.setColor(0xffd654);
            g.fillRect(0 + legendRects[j][0], 30 + legendRects[j][1], legendRects[j][2], legendRects[j][3]);
        }

        int colors[] = {
            0x8dff76, 0xffd654, 0x794b2a
        };
        int j = 12;
        for(int k = 0; k < 3; k++) {
            g.setColor(colors[k]);
            g.fillRect(j, 200, 10, 10);
            g.setColor(0xffffff);
            g.drawString(GameStrings.legendLabels[k], j + 12, 205 - GameCanvas.lineHeight / 2, 20);
            // Legend items follow each other: a 10-px swatch with 2 px of gap, then the label
            // width and 5 px more.
            j += 12 + GameCanvas.defaultFont.stringWidth(GameStrings.legendLabels[k]) + 5;
        }

        RenderUtil.drawTiledBorder(g, GameCanvas.bg3ImageId, 0, 214, 240, 106);
        g.setClip(20, 224, 200, 80);
        if(GameCanvas.dialog.pageCount() > 1)
        {
            game.stateCounter += 2;
            if(game.stateCounter > GameCanvas.dialog.textHeight() + 10)
                game.stateCounter = -80;
            GameCanvas.dialog.paint(g, 20, 224 - game.stateCounter);
        } else
        {
            GameCanvas.dialog.paint(g, 20, 224);
        }
        GameCanvas.drawSideButton(g, 0, 216, 320, (byte)2);
    }

    private void handleSelectorKey(int key) {
        switch(key) {
        case 2: // '\002'
        case 8: // '\b'
            break;
        case 9: // '\t'
        // Keys 9 and 11 close the selector back to play; other keys do nothing.
        case 11: // '\013'
            requestedState = 41;
            break;
        case 4: // '\004'
            break;
        case 6: // '\006'
            break;
        }
    }

    /**
     * Setup for state 44: two choices, menu labels 6 and 7.
     */
    private void initChoices() {
        choiceLabels = (new int[] {
            6, 7
        });
    }

    private void paintChoices(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        for(int idx = 0; idx < choiceLabels.length; idx++)
            g.drawString(GameStrings.menuLabels[choiceLabels[idx]], 120, 160 - choiceLabels.length / 2 * 20 + idx * 20, 17);

        // The cursor shifts by up to 2 px over 6 frames to bob beside the chosen row.
        RenderUtil.drawShadedLines(g, 48 + GameCanvas.frameCount % 6 / 2, 160 - choiceLabels.length / 2 * 20 + choiceCursor * 20 + 8, 40 + GameCanvas.frameCount % 6 / 2, 160 - choiceLabels.length / 2 * 20 + choiceCursor * 20 - 7 + 8, 14, 0x562300, 0xffffff);
    }

    private void handleChoiceKey(int key) {
        // Ignores keys until initChoices has filled choiceLabels.
        if(choiceLabels == null)
            return;
        switch(key) {
        case 2: // '\002'
            choiceCursor = choiceCursor != 0 ? choiceCursor - 1 : choiceLabels.length - 1;
            break;

        case 8: // '\b'
            choiceCursor = choiceCursor != choiceLabels.length - 1 ? choiceCursor + 1 : 0;
            break;

        case 5: // '\005'
        case 10: // '\n'
            // Label 6 heads back to the city map with a refilled hero; label 7 releases the screen
            // and quits to screen -6.
            switch(choiceLabels[choiceCursor]) {
            case 6: // '\006'
                GameConfig.specialMode = false;
                // The hero, kept from level to level, starts again with full life and energy.
                world.sprites[world.playerIndex].hp = GameState.maxHp[0];
                GameState.mana[0] = GameState.maxMana[0];
                requestedState = 40;
                pendingAction = -1;
                battleMode = 0;
                break;

            case 7: // '\007'
                release();
                GameCanvas.transitionTimer = -7;
                GameCanvas.inGame = false;
                GameCanvas.nextScreen = -6;
                break;
            }
            break;
        }
    }

    private void applyState() {
        // The map must be loaded before its layer 0 is made visible.
        world.loadLevel(prepareStage(battleMode));
        world.setLayerVisibility(0, true);
        // A freshly loaded level starts with its wave not cleared.
        waveCleared = false;
    }

    /**
     * Sets a sprite's state and starts the matching animation. Most actions add getFacing(), so
     * each has a pair of variants, for example action 1 or 2 for state 2.
     */
    public final void setUnitAction(int idx, byte state) {
        // kind 10 sprites only take the state number, with no animation change.
        if(world.sprites[idx].kind == 10)
        {
            world.sprites[idx].state = state;
            return;
        }
        world.sprites[idx].visible = false;
        if(state == 0)
            world.sprites[idx].setAction(0);
        else
        if(state == 1)
            world.sprites[idx].setAction(0);
        else
        if(state == 2)
        {
            // Making the player stand clears the movement queue.
            if(idx == world.playerIndex)
            {
                for(int j = 0; j < moveDir.length; j++)
                    moveDir[j] = -1;

            }
            world.sprites[idx].setAction(1 + world.sprites[idx].getFacing());
        } else
        if(state == 3)
            world.sprites[idx].setAction(3 + world.sprites[idx].getFacing());
        else
        if(state == 4)
        {
            // State 4 also resets per-type attack data: velocity 20 for types 280 and 281, and
            // subStep 0 for types 272 and 277.
            if(world.sprites[idx].typeId == 281 || world.sprites[idx].typeId == 280)
                world.sprites[idx].velocity = 20;
            if(world.sprites[idx].typeId == 277 || world.sprites[idx].typeId == 272)
                world.sprites[idx].subStep = 0;
            world.sprites[idx].setAction(5 + world.sprites[idx].getFacing());
        } else
        if(state == 7)
        {
            // State 7 also requests a screen scroll, to 0 or 720 depending on the player's facing.
            if((GameCanvas.gameWorld.world.sprites[GameCanvas.gameWorld.world.playerIndex].getFacing() << 1) - 1 == -1)
                Sprite2.scrollTargetX = 0;
            else
            if((GameCanvas.gameWorld.world.sprites[GameCanvas.gameWorld.world.playerIndex].getFacing() << 1) - 1 == 1)
                Sprite2.scrollTargetX = 120 * 6;
            Sprite2.scrollRequested = true;
            Sprite2.scrollActive = true;
            world.sprites[idx].moveDir = -1;
            world.sprites[idx].setAction(19 + world.sprites[idx].getFacing());
        } else
        if(state == 8)
        {
            // State 8 stops the sprite, uses the facing captured at key 9 and freezes the world
            // until state 46 clears it.
            world.sprites[idx].moveDir = -1;
            world.sprites[idx].setAction(23 + skillFacing);
            worldFrozen = true;
        } else
        if(state == 9)
        {
            world.sprites[idx].moveDir = -1;
            world.sprites[idx].setAction(25 + world.sprites[idx].getFacing());
        } else
        if(state == 5)
        {
            // Hurt fighters turn to face the player: facing 3 when right of the player, otherwise
            // 1.
            if(world.sprites[idx].typeId <= 35 || world.sprites[idx].typeId >= 272 && world.sprites[idx].typeId <= 281)
            {
                if(idx != world.playerIndex)
                {
                    byte dir = (byte)(world.sprites[idx].x > world.sprites[world.playerIndex].x ? 1 : 0);
                    if(dir == 1)
                    {
                        world.sprites[idx].facing = 3;
                        world.sprites[idx].sideFacing = 3;
                    } else
                    {
                        world.sprites[idx].facing = 1;
                        world.sprites[idx].sideFacing = 1;
                    }
                }
                world.sprites[idx].waitTimer = 0;
            }
            world.sprites[idx].setAction(13 + world.sprites[idx].getFacing());
        } else
        if(state == 6)
        {
            if(world.sprites[idx].typeId == 280)
                world.sprites[idx].setAction(13 + world.sprites[idx].getFacing());
            else
                world.sprites[idx].setAction(17 + world.sprites[idx].getFacing());
        } else
        if(state == 27)
        {
            if(world.sprites[idx].typeId == 272)
                world.sprites[idx].setAction(29 + world.sprites[idx].getFacing());
            else
                world.sprites[idx].setAction(17 + world.sprites[idx].getFacing());
        } else
        if(state >= 23 && state <= 26)
        {
            world.sprites[idx].loopCount = 0;
            world.sprites[idx].subStep = 0;
            world.sprites[idx].attackState = 0;
            // States 23 to 26 select attackActions rows 0 to 3. Loop, step and attack counters restart
            // first.
            world.sprites[idx].setAction(world.sprites[idx].attackActions[state - 23][0] + world.sprites[idx].getFacing());
        } else
        if(state == 11) {
            world.sprites[idx].moveDir = -1;
            // Downed fighters turn toward the player the same way; the player's waitTimer is reset
            // to 0.
            if(world.sprites[idx].typeId <= 35 || world.sprites[idx].typeId >= 272 && world.sprites[idx].typeId <= 281)
            {
                if(idx != world.playerIndex)
                {
                    byte dir = (byte)(world.sprites[idx].x > world.sprites[world.playerIndex].x ? 1 : 0);
                    if(dir == 1)
                    {
                        world.sprites[idx].facing = 3;
                        world.sprites[idx].sideFacing = 3;
                    } else
                    {
                        world.sprites[idx].facing = 1;
                        world.sprites[idx].sideFacing = 1;
                    }
                }
                if(idx == world.playerIndex)
                    world.sprites[idx].waitTimer = 0;
                if(world.sprites[idx].typeId == 280)
                    world.sprites[idx].setAction(13 + world.sprites[idx].getFacing());
                else
                    world.sprites[idx].setAction(29 + world.sprites[idx].getFacing());
            } else
            if(world.sprites[idx].typeId == 293 || world.sprites[idx].typeId == 294)
                world.sprites[idx].setAction(15);
            else
            {
                // Other types in state 11 play action 19 + facing with animStep 5 and end up in
                // state 6 instead.
                world.sprites[idx].animStep = 5;
                world.sprites[idx].setAction(19 + world.sprites[idx].getFacing());
                state = 6;
            }
        }
        world.sprites[idx].state = state;
    }
    // Unit movement and enemy AI.

    private void updateIdle() {
        // A player of typeId 0 in state 0 never moves here. Only when battleMode is above 2 is
        // requestedState set, to 60, or 42 in hard mode.
        if (world.sprites[world.playerIndex].typeId == 0 && world.sprites[world.playerIndex].state == 0) {
            if (battleMode > 2) {
                if (!GameConfig.hardMode) {
                    requestedState = 60;
                    return;
                }
                requestedState = 42;
            }
            return;
        }

        // A frozen player takes no movement input.
        if (world.sprites[world.playerIndex].frozen) {
            return;
        }
        moveByDirection();
    }

    /**
     * Moves the player one step toward moveDir[0]. From standing (state 2) it first turns and
     * starts walking (state 3), and the step is speed + waveIndex. When blocked, it slides around
     * a corner if only one side is free.
     */
    private void moveByDirection() {
        if (moveDir[0] == -1) {
            // With nothing held, a walking player stops.
            if (world.sprites[world.playerIndex].state == 3) {
                setUnitAction(world.playerIndex, (byte) 2);
            }
            return;
        }
        // Only a standing player turns and starts walking here; in other states the direction
        // waits.
        boolean wasIdle = world.sprites[world.playerIndex].state == 2;
        if (moveDir[0] == 0) {
            if (wasIdle) {
                if (world.sprites[world.playerIndex].facing != 0) {
                    world.sprites[world.playerIndex].facing = 0;
                }
                setUnitAction(world.playerIndex, (byte) 3);
            }
            if (world.sprites[world.playerIndex].state == 3) {
                moveSprite(world.playerIndex, world.sprites[world.playerIndex].x,
                        world.sprites[world.playerIndex].y - world.sprites[world.playerIndex].speed - waveIndex,
                        world.sprites[world.playerIndex].speed + waveIndex, true);
                if (world.sprites[world.playerIndex].y == world.sprites[world.playerIndex].prevY) {
                    // Blocked: if only one side is free, slide around the corner towards it
                    int row = world.sprites[world.playerIndex].box[1] - world.tileHeight;
                    int tileBefore = world.getTileAtPixel(world.sprites[world.playerIndex].box[0] - 1, row);
                    boolean freeBefore = tileBefore != 1 && tileBefore != 8;
                    int tileAfter = world.getTileAtPixel(world.sprites[world.playerIndex].box[0] + world.sprites[world.playerIndex].box[2], row);
                    boolean freeAfter = tileAfter != 1 && tileAfter != 8;
                    if (freeBefore != freeAfter) {
                        if (freeBefore) {
                            // Slide left until the right edge sits on a tile boundary. The mask
                            // only works if the tile width, world.tileWidth, is a
                            // power of two. With tileWidth 16 and the right edge at 37, 37 & 15 = 5,
                            // so the sprite moves 5 left to 32.
                            moveSprite(world.playerIndex, world.sprites[world.playerIndex].x - (world.sprites[world.playerIndex].box[0] + world.sprites[world.playerIndex].box[2] & world.tileWidth - 1),
                                    world.sprites[world.playerIndex].y, world.sprites[world.playerIndex].speed + waveIndex, true);
                            return;
                        }
                        // Slide right until the left edge reaches the next tile boundary. With
                        // tileWidth 16 and the left edge at 37, the move is 16 - 5 = 11, which puts
                        // the edge at 48.
                        moveSprite(world.playerIndex, world.sprites[world.playerIndex].x + world.tileWidth - (world.sprites[world.playerIndex].box[0] & world.tileWidth - 1),
                                world.sprites[world.playerIndex].y, world.sprites[world.playerIndex].speed + waveIndex, true);
                        return;
                    }
                }
            }
        } else if (moveDir[0] == 2) {
            if (wasIdle) {
                if (world.sprites[world.playerIndex].facing != 2) {
                    world.sprites[world.playerIndex].facing = 2;
                }
                setUnitAction(world.playerIndex, (byte) 3);
            }
            if (world.sprites[world.playerIndex].state == 3) {
                moveSprite(world.playerIndex, world.sprites[world.playerIndex].x,
                        world.sprites[world.playerIndex].y + world.sprites[world.playerIndex].speed + waveIndex,
                        world.sprites[world.playerIndex].speed + waveIndex, true);
                if (world.sprites[world.playerIndex].y == world.sprites[world.playerIndex].prevY) {
                    // Going down, the test row is the tile just below the box.
                    int row = world.sprites[world.playerIndex].box[1] + world.sprites[world.playerIndex].box[3] + world.tileHeight - 1;
                    int tileBefore = world.getTileAtPixel(world.sprites[world.playerIndex].box[0] - 1, row);
                    boolean freeBefore = tileBefore != 1 && tileBefore != 8;
                    int tileAfter = world.getTileAtPixel(world.sprites[world.playerIndex].box[0] + world.sprites[world.playerIndex].box[2], row);
                    boolean freeAfter = tileAfter != 1 && tileAfter != 8;
                    if (freeBefore != freeAfter) {
                        if (freeBefore) {
                            moveSprite(world.playerIndex, world.sprites[world.playerIndex].x - (world.sprites[world.playerIndex].box[0] + world.sprites[world.playerIndex].box[2] & world.tileWidth - 1),
                                    world.sprites[world.playerIndex].y, world.sprites[world.playerIndex].speed + waveIndex, true);
                            return;
                        }
                        moveSprite(world.playerIndex, world.sprites[world.playerIndex].x + world.tileWidth - (world.sprites[world.playerIndex].box[0] & world.tileWidth - 1),
                                world.sprites[world.playerIndex].y, world.sprites[world.playerIndex].speed + waveIndex, true);
                        return;
                    }
                }
            }
        } else if (moveDir[0] == 1) {
            if (wasIdle) {
                if (world.sprites[world.playerIndex].facing != 1) {
                    world.sprites[world.playerIndex].facing = 1;
                }
                setUnitAction(world.playerIndex, (byte) 3);
            }
            if (world.sprites[world.playerIndex].state == 3) {
                moveSprite(world.playerIndex, world.sprites[world.playerIndex].x + world.sprites[world.playerIndex].speed + waveIndex,
                        world.sprites[world.playerIndex].y, world.sprites[world.playerIndex].speed + waveIndex, true);
                if (world.sprites[world.playerIndex].x == world.sprites[world.playerIndex].prevX) {
                    // Going right, the test column is the tile just past the right edge, above and
                    // below the box.
                    int column = world.sprites[world.playerIndex].box[0] + world.sprites[world.playerIndex].box[2] + world.tileWidth - 1;
                    int tileBefore = world.getTileAtPixel(column, world.sprites[world.playerIndex].box[1] - 1);
                    boolean freeBefore = tileBefore != 1 && tileBefore != 8;
                    int tileAfter = world.getTileAtPixel(column, world.sprites[world.playerIndex].box[1] + world.sprites[world.playerIndex].box[3]);
                    boolean freeAfter = tileAfter != 1 && tileAfter != 8;
                    if (freeBefore != freeAfter) {
                        if (freeBefore) {
                            moveSprite(world.playerIndex, world.sprites[world.playerIndex].x,
                                    world.sprites[world.playerIndex].y - (world.sprites[world.playerIndex].box[1] + world.sprites[world.playerIndex].box[3] & world.tileHeight - 1),
                                    world.sprites[world.playerIndex].speed + waveIndex, true);
                            return;
                        }
                        moveSprite(world.playerIndex, world.sprites[world.playerIndex].x,
                                world.sprites[world.playerIndex].y + world.tileHeight - (world.sprites[world.playerIndex].box[1] & world.tileHeight - 1),
                                world.sprites[world.playerIndex].speed + waveIndex, true);
                        return;
                    }
                }
            }
        } else if (moveDir[0] == 3) {
            if (wasIdle) {
                if (world.sprites[world.playerIndex].facing != 3) {
                    world.sprites[world.playerIndex].facing = 3;
                }
                setUnitAction(world.playerIndex, (byte) 3);
            }
            if (world.sprites[world.playerIndex].state == 3) {
                moveSprite(world.playerIndex, world.sprites[world.playerIndex].x - world.sprites[world.playerIndex].speed - waveIndex,
                        world.sprites[world.playerIndex].y, world.sprites[world.playerIndex].speed + waveIndex, true);
                if (world.sprites[world.playerIndex].x == world.sprites[world.playerIndex].prevX) {
                    // Going left, the test column is one tile left of the box.
                    int column = world.sprites[world.playerIndex].box[0] - world.tileWidth;
                    int tileBefore = world.getTileAtPixel(column, world.sprites[world.playerIndex].box[1] - 1);
                    boolean freeBefore = tileBefore != 1 && tileBefore != 8;
                    int tileAfter = world.getTileAtPixel(column, world.sprites[world.playerIndex].box[1] + world.sprites[world.playerIndex].box[3]);
                    boolean freeAfter = tileAfter != 1 && tileAfter != 8;
                    if (freeBefore != freeAfter) {
                        if (freeBefore) {
                            moveSprite(world.playerIndex, world.sprites[world.playerIndex].x,
                                    world.sprites[world.playerIndex].y - (world.sprites[world.playerIndex].box[1] + world.sprites[world.playerIndex].box[3] & world.tileHeight - 1),
                                    world.sprites[world.playerIndex].speed + waveIndex, true);
                            return;
                        }
                        moveSprite(world.playerIndex, world.sprites[world.playerIndex].x,
                                world.sprites[world.playerIndex].y + world.tileHeight - (world.sprites[world.playerIndex].box[1] & world.tileHeight - 1),
                                world.sprites[world.playerIndex].speed + waveIndex, true);
                    }
                }
            }
        }
    }

    /**
     * AI for type 272 (called with neverChaser true) and type 277.
     */
    private void updateEnemy(int sprIdx, boolean neverChaser) {
        world.sprites[sprIdx].thinkTimer--;
        if (world.sprites[sprIdx].thinkTimer < 0) {
            world.sprites[sprIdx].thinkTimer = 0;
        }
        // An enemy more than 180 from currentX + 120 does no AI at all. That limit is 60 beyond
        // either end of the currentX..currentX+240 span. thinkTimer still counts down first.
        if (Math.abs(world.sprites[sprIdx].x - (world.camera.currentX + 120)) > 180) {
            return;
        }
        boolean actionSet = false;
        if (world.sprites[sprIdx].state == 3 || world.sprites[sprIdx].state == 2) {
            // Each tick with attackTimer 0, a 50 percent roll attacks when the player is not in
            // state 5 or 10 and is within 80 px across and 30 px up or down, or when the enemy
            // stands on its target.
            if (world.sprites[sprIdx].attackTimer == 0 && world.sprites[world.playerIndex].state != 10 && world.sprites[world.playerIndex].state != 5 && world.sprites[sprIdx].attackTimer == 0 &&
                    RenderUtil.randomBelow(100) < 50 &&
                    (Math.abs(world.sprites[world.playerIndex].x - world.sprites[sprIdx].x) <= 80 &&
                    Math.abs(world.sprites[world.playerIndex].y - world.sprites[sprIdx].y) <= 30 ||
                    (world.sprites[sprIdx].x == world.sprites[sprIdx].targetX &&
                    world.sprites[sprIdx].y == world.sprites[sprIdx].targetY))) {
                if (world.sprites[sprIdx].x - world.sprites[world.playerIndex].x > 0) {
                    world.sprites[sprIdx].facing = 3;
                } else {
                    world.sprites[sprIdx].facing = 1;
                }
                // neverChaser enemies at half health or less use attack row 23 about half the
                // time.
                if (neverChaser && ((RenderUtil.randomBelow(100) <= 50 && world.sprites[sprIdx].hp <= world.sprites[sprIdx].maxHp * 50 / 100))) {
                    setUnitAction(sprIdx, (byte) 23);
                } else {
                    setUnitAction(sprIdx, (byte) 4);
                }
                actionSet = true;
                world.sprites[sprIdx].attackTimer = world.sprites[sprIdx].attackCooldown;
            }

            // Without an attack, every 20 to 29 ticks the enemy dashes toward a new point and
            // walks.
            if (!actionSet && world.sprites[sprIdx].thinkTimer == 0) {
                setDashTarget(sprIdx);
                world.sprites[sprIdx].thinkTimer = (byte) (20 + RenderUtil.randomBelow(10));
                if (world.sprites[sprIdx].getFacing() == 0 && world.sprites[sprIdx].x > world.sprites[world.playerIndex].x) {
                    world.sprites[sprIdx].facing = 3;
                } else if (world.sprites[sprIdx].getFacing() == 1 && world.sprites[sprIdx].x < world.sprites[world.playerIndex].x) {
                    world.sprites[sprIdx].facing = 1;
                }
                setUnitAction(sprIdx, (byte) 3);
            }
        } else if (world.sprites[sprIdx].state == 2) {
            if (world.sprites[sprIdx].getFacing() == 0 && world.sprites[sprIdx].x > world.sprites[world.playerIndex].x) {
                world.sprites[sprIdx].facing = 3;
                setUnitAction(sprIdx, (byte) 2);
            } else if (world.sprites[sprIdx].getFacing() == 1 && world.sprites[sprIdx].x < world.sprites[world.playerIndex].x) {
                world.sprites[sprIdx].facing = 1;
                setUnitAction(sprIdx, (byte) 2);
            }
            world.sprites[sprIdx].thinkTimer -= 2;
        }
        // Arriving or being blocked ends the walk: a retreatChance percent roll keeps it walking,
        // otherwise it stands.
        if (world.sprites[sprIdx].state == 3
                && !moveSprite(sprIdx, world.sprites[sprIdx].targetX, world.sprites[sprIdx].targetY, world.sprites[sprIdx].speed, true)) {
            if (RenderUtil.randomBelow(100) < world.sprites[sprIdx].retreatChance) {
                setUnitAction(sprIdx, (byte) 3);
                world.sprites[sprIdx].thinkTimer = 0;
            } else {
                setUnitAction(sprIdx, (byte) 2);
            }
            world.sprites[sprIdx].thinkTimer = world.sprites[sprIdx].attackCooldown;
        }
    }

    /**
     * Movement for type 274: it walks past the player toward a point beyond the view and is
     * removed once it leaves the map.
     */
    private void updateTarget(int sprIdx) {
        world.sprites[sprIdx].thinkTimer = 0;
        if (world.sprites[sprIdx].state == 3) {
            boolean needNewTarget = false;
            if (world.sprites[sprIdx].targetX == -1 && world.sprites[sprIdx].targetY == -1) {
                needNewTarget = true;
            }
            if (!moveSprite(sprIdx, world.sprites[sprIdx].targetX, world.sprites[sprIdx].targetY, world.sprites[sprIdx].speed, true)) {
                needNewTarget = true;
            }
            // Closer than twice its range to the player, it turns opposite to the player's facing
            // and starts a new pass.
            if (world.sprites[sprIdx].state != 10 && !needNewTarget && MathUtil.distance(world.sprites[sprIdx].x, world.sprites[sprIdx].y, world.sprites[world.playerIndex].x, world.sprites[world.playerIndex].y) < (world.sprites[sprIdx].range * 2)) {
                needNewTarget = true;
                if (world.sprites[world.playerIndex].facing == 1) {
                    world.sprites[sprIdx].facing = 3;
                } else {
                    world.sprites[sprIdx].facing = 1;
                }
                setUnitAction(sprIdx, (byte) 3);
            }

            if (needNewTarget) {
                if (world.sprites[sprIdx].facing == 3) {
                    // The target is 60 left of currentX, or currentX + 480 to the right. Either way
                    // the unit walks past the span. The target y is 30 past the player on the
                    // unit's own side.
                    world.sprites[sprIdx].targetX = world.camera.currentX - 60;
                } else {
                    world.sprites[sprIdx].targetX = world.camera.currentX + 240 + 240;
                }
                if (world.sprites[sprIdx].y < world.sprites[world.playerIndex].y) {
                    world.sprites[sprIdx].targetY = world.sprites[world.playerIndex].y - 30;
                } else {
                    world.sprites[sprIdx].targetY = world.sprites[world.playerIndex].y + 30;
                }
            }

            // The unit is given action 0 once x leaves 0..mapWidth * tileWidth, widened by half of
            // getBox(50)[3].
            if (world.sprites[sprIdx].x < world.sprites[sprIdx].getBox(50)[3] / 2 || world.sprites[sprIdx].x > (world.mapWidth *
                    world.tileWidth) + world.sprites[sprIdx].getBox(50)[3] / 2) {
                setUnitAction(sprIdx, (byte) 0);
            }
        }
    }

    /**
     * AI for types 6 to 35 and 273 to 281. It attacks when the player is in a strip in front of it
     * and otherwise picks wandering targets; yForward and yBack bound the strip, and canWithdraw
     * is passed to chooseMoveTarget.
     */
    private void updateAttackRange(int sprIdx, int yForward, int yBack, boolean canWithdraw) {
        world.sprites[sprIdx].thinkTimer--;
        if (world.sprites[sprIdx].thinkTimer < 0) {
            world.sprites[sprIdx].thinkTimer = 0;
        }
        if (Math.abs(world.sprites[sprIdx].x - (world.camera.currentX + 120)) > 180) {
            return;
        }
        if (world.sprites[sprIdx].state == 3 || world.sprites[sprIdx].state == 2) {
            boolean attacked = false;
            if (world.sprites[world.playerIndex].state != 10) {
                if (world.sprites[world.playerIndex].state != 5) {
                    if (world.sprites[sprIdx].attackTimer == 0) {
                        // Example: at y 200 with yForward 6 and yBack 4, the player must be at y
                        // 195 to 203.
                        if (world.sprites[world.playerIndex].y > world.sprites[sprIdx].y - yForward && world.sprites[world.playerIndex].y < world.sprites[sprIdx].y + yBack) {
                            if (world.sprites[sprIdx].getFacing() == 0 && world.sprites[world.playerIndex].x > world.sprites[sprIdx].x && world.sprites[world.playerIndex].x < world.sprites[sprIdx].x +
                                    world.sprites[sprIdx].range || world.sprites[sprIdx].getFacing() == 1 && world.sprites[world.playerIndex].x < world.sprites[sprIdx].x && world.sprites[world.playerIndex].x >
                                    world.sprites[sprIdx].x - world.sprites[sprIdx].range) {
                                // Types 273 and 280 choose among attack rows 23 to 26 by health
                                // and chance.
                                if (world.sprites[sprIdx].typeId == 273 || world.sprites[sprIdx].typeId == 280) {
                                    if (world.sprites[sprIdx].typeId == 273 && world.sprites[sprIdx].hp < world.sprites[sprIdx].maxHp * 50 / 100 && RenderUtil.randomBelow(100) < 30) {
                                        if (RenderUtil.randomBelow(100) < 50) {
                                            setUnitAction(sprIdx, (byte) 26);
                                        } else {
                                            setUnitAction(sprIdx, (byte) 25);
                                        }
                                        world.sprites[sprIdx].attackTimer = world.sprites[sprIdx].attackCooldown;
                                    } else if (world.sprites[sprIdx].typeId == 273 && RenderUtil.randomBelow(100) < 50) {
                                        setUnitAction(sprIdx, (byte) 24);
                                        world.sprites[sprIdx].attackTimer = world.sprites[sprIdx].attackCooldown;
                                    } else if (world.sprites[sprIdx].typeId == 273 || world.sprites[sprIdx].typeId == 280 && RenderUtil.randomBelow(100) <= 30 && world.sprites[sprIdx].hp < world.sprites[sprIdx].maxHp * 50 / 100) {
                                        setUnitAction(sprIdx, (byte) 23);
                                    } else {
                                        setUnitAction(sprIdx, (byte) 4);
                                    }
                                } else {
                                    setUnitAction(sprIdx, (byte) 4);
                                }
                            }
                        }
                        attacked = true;
                    } else if (world.sprites[world.playerIndex].y > world.sprites[sprIdx].y - yForward && world.sprites[world.playerIndex].y < world.sprites[sprIdx].y + yBack && (world.sprites[sprIdx].getFacing() == 0 && world.sprites[world.playerIndex].x > world.sprites[sprIdx].x && world.sprites[world.playerIndex].x
                            < world.sprites[sprIdx].x + world.sprites[sprIdx].range || world.sprites[sprIdx].getFacing() == 1 && world.sprites[world.playerIndex].x <
                            world.sprites[sprIdx].x && world.sprites[world.playerIndex].x > world.sprites[sprIdx].x - world.sprites[sprIdx].range)) {
                        setUnitAction(sprIdx, (byte) 2);
                    }
                    if (attacked) {
                        world.sprites[sprIdx].attackTimer = world.sprites[sprIdx].attackCooldown;
                    }
                    // After an attack, half the time the enemy picks a point 40 px up or down.
                    if (attacked && RenderUtil.randomBelow(100) < 50) {
                        if (RenderUtil.randomBelow(100) < 50) {
                            world.sprites[sprIdx].targetX = world.sprites[sprIdx].x;
                            world.sprites[sprIdx].targetY = world.sprites[sprIdx].y - 40;
                        } else {
                            world.sprites[sprIdx].targetX = world.sprites[sprIdx].x;
                            world.sprites[sprIdx].targetY = world.sprites[sprIdx].y + 40;
                        }
                    }
                }
            }
            if (!attacked && world.sprites[sprIdx].thinkTimer == 0) {
                // Outside the map it walks back in by its speed.
                if (world.sprites[sprIdx].x < world.sprites[sprIdx].getBox(50)[3] / 2) {
                    setUnitAction(sprIdx, (byte) 3);
                    world.sprites[sprIdx].x += world.sprites[sprIdx].speed;
                    return;
                } else if (world.sprites[sprIdx].x > (world.mapWidth * world.tileWidth) + world.sprites[sprIdx].getBox(50)[3] / 2)
                {
                    setUnitAction(sprIdx, (byte) 3);
                    world.sprites[sprIdx].x -= world.sprites[sprIdx].speed;
                    return;
                } else if (world.sprites[sprIdx].targetX < 0) {
                    if (world.sprites[sprIdx].typeId == 7 || world.sprites[sprIdx].typeId == 10 || world.sprites[sprIdx].typeId == 31) {
                        setDashTarget(sprIdx);
                    } else {
                        chooseMoveTarget(sprIdx, canWithdraw);
                    }
                }
                world.sprites[sprIdx].targetX = Math.max(world.sprites[sprIdx].targetX, 0);
                world.sprites[sprIdx].targetX = Math.min(world.sprites[sprIdx].targetX, world.mapWidth << world.tileShiftX);
                world.sprites[sprIdx].targetY = Math.max(world.sprites[sprIdx].targetY, 0);
                world.sprites[sprIdx].targetY = Math.min(world.sprites[sprIdx].targetY, world.mapHeight << world.tileShiftX);
                if (world.sprites[sprIdx].getFacing() == 0 && world.sprites[sprIdx].x > world.sprites[world.playerIndex].x) {
                    world.sprites[sprIdx].facing = 3;
                } else if (world.sprites[sprIdx].getFacing() == 1 && world.sprites[sprIdx].x < world.sprites[world.playerIndex].x) {
                    world.sprites[sprIdx].facing = 1;
                }
                if (!moveSprite(sprIdx, world.sprites[sprIdx].targetX, world.sprites[sprIdx].targetY, world.sprites[sprIdx].speed, true)) {
                    setUnitAction(sprIdx, (byte) 2);
                    world.sprites[sprIdx].thinkTimer = world.sprites[sprIdx].attackCooldown;
                    int gap = Math.abs(world.sprites[sprIdx].x - world.sprites[world.playerIndex].x) + Math.abs(world.sprites[sprIdx].y - world.sprites[world.playerIndex].y);
                    // Example: retreatChance 20 with the player less than 100 px away gives 20 +
                    // (100 - 20) / 2 = 60 percent to pick a new target at once.
                    if (RenderUtil.randomBelow(100) < world.sprites[sprIdx].retreatChance + (gap < 100 ? (100 - world.sprites[sprIdx].retreatChance) / 2 : 0)) {
                        if (world.sprites[sprIdx].typeId == 7 || world.sprites[sprIdx].typeId == 10) {
                            setDashTarget(sprIdx);
                        } else {
                            chooseMoveTarget(sprIdx, canWithdraw);
                        }
                        world.sprites[sprIdx].thinkTimer = 0;
                    }
                }
            } else if (world.sprites[sprIdx].state == 2) {
                if (world.sprites[sprIdx].getFacing() == 0 && world.sprites[sprIdx].x > world.sprites[world.playerIndex].x) {
                    world.sprites[sprIdx].facing = 3;
                    setUnitAction(sprIdx, (byte) 2);
                } else if (world.sprites[sprIdx].getFacing() == 1 && world.sprites[sprIdx].x < world.sprites[world.playerIndex].x) {
                    world.sprites[sprIdx].facing = 1;
                    setUnitAction(sprIdx, (byte) 2);
                }
            }
        }
    }

    /**
     * Picks the next point for a wandering enemy.
     */
    private void chooseMoveTarget(int sprIdx, boolean neverChaser) {
        // Inside the 40 x 50 box around the player, it moves 30 px to one side at the player's
        // row.
        if (RenderUtil.rectsOverlap(world.sprites[sprIdx].getBox(50), new int[]{world.sprites[world.playerIndex].x - 20, world.sprites[world.playerIndex].y - 25, 40, 50}) == 1) {
            if (RenderUtil.randomBelow(2) == 0) {
                world.sprites[sprIdx].targetX = world.sprites[world.playerIndex].x - 30;
            } else {
                world.sprites[sprIdx].targetX = world.sprites[world.playerIndex].x + 30;
            }
            world.sprites[sprIdx].targetY = world.sprites[world.playerIndex].y;
            return;
        }
        int hDist = Math.abs(world.sprites[sprIdx].x - world.sprites[world.playerIndex].x);
        int vDist = Math.abs(world.sprites[sprIdx].y - world.sprites[world.playerIndex].y);
        // Example: 100 px across and 20 px down gives 50 + (100 - 40) / 10 = 56 percent to step 40
        // px toward the player horizontally.
        if (RenderUtil.randomBelow(100) < 50 + ((hDist - (vDist * 2)) / 10)) {
            if (world.sprites[sprIdx].x > world.sprites[world.playerIndex].x) {
                world.sprites[sprIdx].targetX = world.sprites[sprIdx].x - 40;
                world.sprites[sprIdx].targetY = world.sprites[sprIdx].y;
                return;
            } else {
                world.sprites[sprIdx].targetX = world.sprites[sprIdx].x + 40;
                world.sprites[sprIdx].targetY = world.sprites[sprIdx].y;
                return;
            }
        }
        // When neverChaser is false, 65 percent of the remaining cases step 40 px up or down at
        // random.
        if (!neverChaser && RenderUtil.randomBelow(100) >= 35) {
            if (RenderUtil.randomBelow(100) < 50) {
                world.sprites[sprIdx].targetX = world.sprites[sprIdx].x;
                world.sprites[sprIdx].targetY = world.sprites[sprIdx].y + 40;
                return;
            } else {
                world.sprites[sprIdx].targetX = world.sprites[sprIdx].x;
                world.sprites[sprIdx].targetY = world.sprites[sprIdx].y - 40;
                return;
            }
        }
        // Otherwise it steps toward the player's row, 20 px when within 40 px and 40 px when
        // farther.
        if (world.sprites[sprIdx].y > world.sprites[world.playerIndex].y) {
            world.sprites[sprIdx].targetX = world.sprites[sprIdx].x;
            world.sprites[sprIdx].targetY = world.sprites[sprIdx].y - (vDist < 40 ? 20 : 40);
        } else {
            world.sprites[sprIdx].targetX = world.sprites[sprIdx].x;
            world.sprites[sprIdx].targetY = world.sprites[sprIdx].y + (vDist < 40 ? 20 : 40);
        }
    }

    /**
     * Target 80 px ahead and 40 px down for getFacing() 1, or 80 px back and 40 px up for 0.
     */
    private void setDashTarget(int sprIdx) {
        world.sprites[sprIdx].targetX = world.sprites[sprIdx].x + ((world.sprites[sprIdx].getFacing() << 1) - 1) * 80;
        world.sprites[sprIdx].targetY = world.sprites[sprIdx].y + ((world.sprites[sprIdx].getFacing() << 1) - 1) * 40;
    }

    /**
     * Type 39: waits off screen in state 1, then crosses the view and returns to state 1.
     */
    private void updateEntry(int sprIdx) {
        // State 1 holds the sprite at currentX - 30 until attackTimer reaches 0. It is then placed
        // just off the left or right edge, depending on facing, and starts walking.
        if (world.sprites[sprIdx].state == 1) {
            world.sprites[sprIdx].x = world.camera.currentX - 30;
            if (world.sprites[sprIdx].attackTimer == 0) {
                if (world.sprites[sprIdx].facing == 1) {
                    world.sprites[sprIdx].x = world.camera.currentX - 30;
                } else {
                    world.sprites[sprIdx].x = world.camera.currentX + 240 + 30;
                }
                setUnitAction(sprIdx, (byte) 3);
                return;
            }
        } else {
            boolean enter = false;
            if (world.sprites[sprIdx].facing == 1) {
                if (world.sprites[sprIdx].x > (world.camera.currentX + 240 + 30)) {
                    enter = true;
                } else {
                    world.sprites[sprIdx].x += world.sprites[sprIdx].speed;
                }
            } else {
                if (world.sprites[sprIdx].x < world.camera.currentX - 30) {
                    enter = true;
                } else {
                    world.sprites[sprIdx].x -= world.sprites[sprIdx].speed;
                }
            }
            // Past the far edge, it waits in state 1 for attackCooldown ticks.
            if (enter) {
                setUnitAction(sprIdx, (byte) 1);
                world.sprites[sprIdx].x = (world.sprites[world.playerIndex].x + 50);
                world.sprites[sprIdx].attackTimer = world.sprites[sprIdx].attackCooldown;
            }
        }
    }

   /**
    * Type 40 cycle: waits in state 1, appears near the player (8), drops in from 60 px above (7),
    * acts in state 4, and returns to state 1 when its animation ends.
    */
   private void updateSummon(int index) {
      if (this.world.sprites[index].state == 1) {
         if (this.world.sprites[index].attackTimer == 0) {
            // The position is within 25 px across and 20 px up or down of the player.
            this.world.sprites[index].x = this.world.sprites[this.world.playerIndex].x + RenderUtil.randomBelow(50) - 25;
            this.world.sprites[index].y = this.world.sprites[this.world.playerIndex].y + RenderUtil.randomBelow(40) - 20;
            this.world.sprites[index].setAction(2);
            this.world.sprites[index].state = 8;
            this.world.sprites[index].attackTimer = this.world.sprites[index].attackCooldown;
            return;
         }
         if (this.world.sprites[index].linkIndex == -1) {
            this.world.sprites[index].state = 0;
            return;
         }
      } else if (this.world.sprites[index].state == 8) {
         if (this.world.sprites[index].frameIndex >= this.world.sprites[index].frameCount - 1) {
            this.world.sprites[index].setAction(1);
            this.world.sprites[index].yOffset = 60;
            this.world.sprites[index].state = 7;
            return;
         }
      } else if (this.world.sprites[index].state == 7) {
         if (this.world.sprites[index].yOffset <= 0) {
            this.world.sprites[index].setAction(5);
            this.world.sprites[index].state = 4;
            return;
         }

         // Example: speed 15 drops from 60 to 0 in four ticks, and the next tick starts state 4.
         this.world.sprites[index].yOffset -= this.world.sprites[index].speed;
         if (this.world.sprites[index].yOffset < 0) {
            this.world.sprites[index].yOffset = 0;
            return;
         }
      } else if (this.world.sprites[index].frameIndex >= this.world.sprites[index].frameCount - 1) {
         this.setUnitAction(index, (byte)1);
         this.world.sprites[index].x = this.world.sprites[this.world.playerIndex].x + 30;
         this.world.sprites[index].y = this.world.sprites[this.world.playerIndex].y + 30;
      }

   }

   private void startAttack(int index) {
      // Attacks only when attackTimer is 0. Resetting it to attackCooldown spaces attacks.
      if (this.world.sprites[index].attackTimer == 0) {
         this.setUnitAction(index, (byte)4);
         this.world.sprites[index].attackTimer = this.world.sprites[index].attackCooldown;
      }

   }

   /**
    * Stage-clear bookkeeping, run on each play tick.
    */
   private void checkRoundProgress() {
      // Example: endlessFloor 3 needs 30 kills; floor 10 and above needs 100.
      if (GameConfig.challengeMode && this.bonusCount >= Math.min(GameState.endlessFloor * 10, 100)) {
         for (int i = this.world.spriteCount - 1; i >= 0; --i) {
            if ((this.world.sprites[i].typeId >= 6 && this.world.sprites[i].typeId <= 35 || this.world.sprites[i].typeId >= 272 && this.world.sprites[i].typeId <= 294) && this.world.sprites[i].enabled == 0) {
               this.world.sprites[i].enabled = 1;
            }
         }

         // Once all team-2 enemies are down and enabled, one type-215 sprite is enabled and
         // autoMode becomes 1.
         if (this.autoMode == 0) {
            int cleared = 1;

            for (int i = 0; i < this.world.spriteCount; ++i) {
               if ((this.world.sprites[i].typeId >= 6 && this.world.sprites[i].typeId <= 35 || this.world.sprites[i].typeId >= 272 && this.world.sprites[i].typeId <= 294) && this.world.sprites[i].team == 2 && (this.world.sprites[i].hp > 0 || this.world.sprites[i].enabled == 0)) {
                  cleared = 0;
                  break;
               }
            }

            if (cleared != 0) {
               for (int i = 0; i < this.world.spriteCount; ++i) {
                  if (this.world.sprites[i].typeId == 215 && this.world.sprites[i].enabled == 0) {
                     this.world.sprites[i].enabled = 1;
                     this.autoMode = 1;
                     break;
                  }
               }
            }
         }
      }

      // In category 2, applyTaskBonus runs from the last sprite down and stops at the first one
      // that opens the results.
      if (menuTab == 2) {
         for (int i = this.world.spriteCount - 1; i >= 0 && !this.applyTaskBonus(i); --i) {
         }
      }

      // cooldown counts down here; the clear check runs only when it is 0.
      if (this.cooldown > 0) {
         --this.cooldown;
      } else {
         if (menuTab == 2 && exitState == 0) {
            int cleared = 1;

            for (int i = this.world.spriteCount - 1; i >= 0; --i) {
               // Types 290–294 never hold the stage open. Any other category-2 unit that is active
               // and activated does.
               if (GameLevel.getSpriteCategory(this.world.sprites[i].typeId) == 2 && (this.world.sprites[i].typeId < 290 || this.world.sprites[i].typeId > 294) && this.world.sprites[i].state != 0 && this.world.sprites[i].enabled == 1) {
                  cleared = 0;
                  break;
               }
            }

            // Drop slots sit right after the first spriteCount entries, so sprites must hold
            // spriteCount + extraSprites items. An active pickup of type 400–416 delays the exit.
            for (int i = this.world.spriteCount; i < this.world.spriteCount + GameConfig.extraSprites; ++i) {
               if (this.world.sprites[i].state != 0 && this.world.sprites[i].typeId >= 400 && this.world.sprites[i].typeId <= 416) {
                  cleared = 0;
                  break;
               }
            }

            if (cleared != 0) {
               // Challenge mode and mode 2 clear without opening the results.
               if (!GameConfig.challengeMode && battleMode != 2) {
                  this.requestedState = 50;
               }

               // If no default script starts, play pauses for 14 ticks (cooldown) from
               // pendingValue 0.
               if (!ScriptScheduler.activateDefault()) {
                  this.cooldown = 14;
                  this.pendingValue = 0;
               }

               exitState = 1;
            }
         }

      }
   }

   /**
    * Quest hit limits for battleMode 15 and 46, then leader deaths. It returns true only after a
    * hit limit has opened the results.
    */
   private boolean applyTaskBonus(int index) {
      switch(battleMode) {
      case 15:
         if (this.world.sprites[index].team == 2 && GameState.activeQuests[0] == 24 && !QuestTable.isFinished(GameState.activeQuests[0]) && this.world.sprites[index].hp <= this.world.sprites[index].maxHp / 2) {
            this.world.sprites[index].hp = this.world.sprites[index].maxHp / 2;
            this.requestedState = 50;
            return true;
         }
         break;
      case 46:
         if (this.world.sprites[index].team == 2 && GameState.activeQuests[0] == 27 && !QuestTable.isFinished(GameState.activeQuests[0]) && this.world.sprites[index].hp <= this.world.sprites[index].maxHp * 10 / 100) {
            this.requestedState = 50;
            this.world.sprites[index].hp = this.world.sprites[index].maxHp * 10 / 100;
            return true;
         }
      }

      // when a leader falls, every living unit on the other side dies with it
      if (this.world.sprites[index].leaderFlag == 1 && this.world.sprites[index].hp <= 0) {
         for (int i = this.world.spriteCount - 1; i >= 0; --i) {
            if (this.world.sprites[i].team != 2 && this.world.sprites[i].hp > 0 && this.world.sprites[i].state != 0 && this.world.sprites[i].state != 6 && this.world.sprites[i].kind == 2) {
               this.applyHpChange(i, -this.world.sprites[i].hp, true);
            }
         }
      }

      return false;
   }

   private void updateTurn() {
      // Respawn and collisions run only when no turn is active. Actor updates and boss AI run only
      // when worldFrozen is false.
      if (this.flashFrame < 0) {
         this.updateRespawn();
      }

      if (!worldFrozen) {
         this.updateActors();
      }

      if (!worldFrozen) {
         this.updateBossAi();
      }

      if (this.flashFrame < 0) {
         this.resolveEntityCollisions();
      }

   }

   private void spawnWaveMonsters() {
      // Wave size grows by 4 for every 3 levels of levelIndex, using integer division. For
      // levelIndex = 6: total = 6 + 24/3 = 14, elites = min(1 + 12/3, 14) = 5, normals = 14 - 5 =
      // 9.
      int total = 6 + 4 * levelIndex / 3;
      int bossCount = 0;
      spawnsOwed[1] = (byte)Math.min(1 + 2 * levelIndex / 3, total);
      spawnsOwed[0] = (byte)(total - spawnsOwed[1]);
      int spawnNow;
      // At most 10 units are placed per call. levelIndex = 6 gives 4 + 6/5 = 5.
      if ((spawnNow = 4 + levelIndex / 5) > 10) {
         spawnNow = 10;
      }

      // In the example, eliteNow = 5 * 5 / 14 = 1 and normalNow = 4.
      int eliteNow = spawnNow * spawnsOwed[1] / total;
      int normalNow = spawnNow - eliteNow;
      if (eliteNow == 0 && spawnsOwed[1] > 0) {
         eliteNow = 1;
      }

      if (normalNow == 0 && spawnsOwed[0] > 0) {
         normalNow = 1;
      }

      if (levelIndex > 1) {
         // One boss joins when levelIndex is 10, 19, 28 and so on. levelIndex of 1 or less never
         // brings one.
         bossCount = (levelIndex - 1) % 9 == 0 ? 1 : 0;
      }

      // spawnsOwed[1] and spawnsOwed[0] keep the elites and normals still owed after this
      // batch. In the example they become 4 and 5.
      spawnsOwed[1] -= eliteNow;
      spawnsOwed[0] -= normalNow;

      for (int i = 0; i < normalNow; ++i) {
         int roll = RenderUtil.randomBelow(100);
         // About half spawn 40 px left of the view facing 1 and half 40 px right facing 3, at
         // random depths in the spawn band.
         spawnBullet(-1, normalTypes[RenderUtil.randomBelow(normalTypeCount)], roll < 50 ? this.world.camera.currentX - 40 : this.world.camera.currentX + 240 + 40, spawnBaseY + RenderUtil.randomBelow(80), (short)0, roll < 50 ? 1 : 3);
      }

      for (int i = 0; i < eliteNow; ++i) {
         int roll = RenderUtil.randomBelow(100);
         spawnBullet(-1, eliteTypes[RenderUtil.randomBelow(eliteTypeCount)], roll < 50 ? this.world.camera.currentX - 40 : this.world.camera.currentX + 240 + 40, spawnBaseY + RenderUtil.randomBelow(80), (short)0, roll < 50 ? 1 : 3);
      }

      for (int i = 0; i < bossCount; ++i) {
         int roll = RenderUtil.randomBelow(100);
         spawnBullet(-1, bossTypes[RenderUtil.randomBelow(bossTypeCount)], roll < 50 ? this.world.camera.currentX - 40 : this.world.camera.currentX + 240 + 40, spawnBaseY + RenderUtil.randomBelow(80), (short)0, roll < 50 ? 1 : 3);
      }

   }

   /**
    * Brings defeated sprites back at their home point while that point is off screen.
    */
   private void updateRespawn() {
      // No respawns while a colour fade is shown.
      if (this.dialogDelta <= 0) {
         for (int i = this.activeCount - 1; i >= 0; --i) {
            // Only outside category 2, and never for shots (kinds 6 and 7).
            if ((menuTab & 2) != 2 && this.world.sprites[this.activeIndices[i]].kind != 6 && this.world.sprites[this.activeIndices[i]].kind != 7) {
               // Type 274 waits 30 ticks in state 0 before the respawn rules apply.
               if (this.world.sprites[this.activeIndices[i]].typeId == 274 && this.world.sprites[this.activeIndices[i]].state == 0 && this.world.sprites[this.activeIndices[i]].subStep < 30) {
                  ++this.world.sprites[this.activeIndices[i]].subStep;
               }

               // respawn only while the spawn point is outside the visible area
               if (((this.world.sprites[this.activeIndices[i]].respawnCount > 0 || this.world.sprites[this.activeIndices[i]].respawnCount == -2) && this.world.sprites[this.activeIndices[i]].typeId != 274 || this.world.sprites[this.activeIndices[i]].typeId == 274 && this.world.sprites[this.activeIndices[i]].subStep >= 30) && this.world.sprites[this.activeIndices[i]].state == 0 && this.world.sprites[this.activeIndices[i]].enabled == 1 && (this.world.sprites[this.activeIndices[i]].homeX < this.world.camera.currentX || this.world.sprites[this.activeIndices[i]].homeX > this.world.camera.currentX + 240)) {
                  // respawnCount -2 means unlimited. Otherwise each eligible tick lowers the count
                  // and the sprite returns when it reaches 0, so a count of 3 brings it back once,
                  // on the third eligible tick.
                  if (this.world.sprites[this.activeIndices[i]].respawnCount != -2) {
                     --this.world.sprites[this.activeIndices[i]].respawnCount;
                  }

                  if (this.world.sprites[this.activeIndices[i]].typeId == 274) {
                     this.world.sprites[this.activeIndices[i]].subStep = 0;
                  }

                  if (this.world.sprites[this.activeIndices[i]].respawnCount == 0 || this.world.sprites[this.activeIndices[i]].respawnCount == -2) {
                     this.world.sprites[this.activeIndices[i]].hp = this.world.sprites[this.activeIndices[i]].maxHp;
                     this.world.sprites[this.activeIndices[i]].x = this.world.sprites[this.activeIndices[i]].homeX;
                     this.world.sprites[this.activeIndices[i]].y = this.world.sprites[this.activeIndices[i]].homeY;
                     this.world.sprites[this.activeIndices[i]].facing = RenderUtil.randomBelow(100) < 50 ? (byte)3 : (byte)1;
                     this.setUnitAction(this.activeIndices[i], (byte) this.world.sprites[this.activeIndices[i]].spawnState);
                  }
               }
            }
         }

      }
   }

   /**
    * AI for the sprite at world.companionIndex, run while autoRepeat is set outside battleMode 0.
    * It picks the nearest on-screen enemy, flanks it 60 px to one side and attacks in range; when
    * too far from the player it walks back near the player.
    */
   private void updateBossAi() {
      if (autoRepeat && battleMode != 0) {
         // target defaults to the player and follows the companion's targetIndex when one is set.
         int target = this.world.playerIndex;
         if (this.world.sprites[this.world.companionIndex].targetIndex != -1) {
            target = this.world.sprites[this.world.companionIndex].targetIndex;
         }

         // Only enemies within 320 px can be chosen.
         int nearest = 320;
         // Picks a new target only on the tick waitTimer was just reset to attackCooldown, and only
         // if there is no target or the target is in state 0, 6 or 10.
         if (this.world.sprites[this.world.companionIndex].waitTimer == this.world.sprites[this.world.companionIndex].attackCooldown && (this.world.sprites[this.world.companionIndex].targetIndex == -1 || this.world.sprites[this.world.companionIndex].targetIndex != -1 && (this.world.sprites[target].state == 0 || this.world.sprites[target].state == 10 || this.world.sprites[target].state == 6))) {
            for (int i = this.activeCount - 1; i >= 0; --i) {
               this.currentTarget = this.activeIndices[i];
               int[] box = this.world.sprites[this.currentTarget].getBox(50);
               int[] view = new int[]{this.world.camera.currentX, this.world.camera.currentY, 240, 320};
               // Candidates are typeId below 8 or from 272, not the player or type 291, on screen,
               // of kind 2, enabled and not in state 0, 6, 10 or 11.
               if ((this.world.sprites[this.currentTarget].typeId < 8 || this.world.sprites[this.currentTarget].typeId >= 272) && this.currentTarget != this.world.playerIndex && this.world.sprites[this.currentTarget].typeId != 291 && RenderUtil.rectsOverlap(box, view) != 0 && this.world.sprites[this.currentTarget].state != 0 && this.world.sprites[this.currentTarget].state != 6 && this.world.sprites[this.currentTarget].state != 11 && this.world.sprites[this.currentTarget].state != 10 && this.world.sprites[this.currentTarget].kind == 2 && this.world.sprites[this.currentTarget].enabled != 0) {
                  int distance = MathUtil.distance(this.world.sprites[this.currentTarget].x, this.world.sprites[this.currentTarget].y, this.world.sprites[this.world.companionIndex].x, this.world.sprites[this.world.companionIndex].y);
                  if (nearest >= distance) {
                     nearest = distance;
                     target = this.currentTarget;
                     this.world.sprites[this.world.companionIndex].targetIndex = this.currentTarget;
                     if (RenderUtil.randomBelow(100) < 50) {
                        this.world.sprites[this.world.companionIndex].targetX = this.world.sprites[target].x - 60;
                        this.world.sprites[this.world.companionIndex].targetY = this.world.sprites[target].y;
                     } else {
                        this.world.sprites[this.world.companionIndex].targetX = this.world.sprites[target].x + 60;
                        this.world.sprites[this.world.companionIndex].targetY = this.world.sprites[target].y;
                     }
                  }
               }
            }
         }

         // too far from the player: fall back to a spot near the player
         if (this.world.sprites[this.world.companionIndex].targetX < 0 || MathUtil.distance(this.world.sprites[this.world.playerIndex].x, this.world.sprites[this.world.playerIndex].y, this.world.sprites[this.world.companionIndex].x, this.world.sprites[this.world.companionIndex].y) > 240) {
            this.world.sprites[this.world.companionIndex].targetX = this.world.sprites[this.world.playerIndex].x + RenderUtil.randomRange(-30, 30);
            this.world.sprites[this.world.companionIndex].targetY = this.world.sprites[this.world.playerIndex].y + RenderUtil.randomRange(-40, 40);
            if (this.world.sprites[this.world.companionIndex].getFacing() == 0 && this.world.sprites[this.world.companionIndex].x > this.world.sprites[this.world.playerIndex].x) {
               this.world.sprites[this.world.companionIndex].facing = 3;
            } else if (this.world.sprites[this.world.companionIndex].getFacing() == 1 && this.world.sprites[this.world.companionIndex].x < this.world.sprites[this.world.playerIndex].x) {
               this.world.sprites[this.world.companionIndex].facing = 1;
            }

            this.setUnitAction(this.world.companionIndex, (byte)3);
         }

         // waitTimer counts down to 0; movement and retargeting wait for it.
         --this.world.sprites[this.world.companionIndex].waitTimer;
         if (this.world.sprites[this.world.companionIndex].waitTimer < 0) {
            this.world.sprites[this.world.companionIndex].waitTimer = 0;
         }

         if (this.world.sprites[this.world.companionIndex].state == 3 || this.world.sprites[this.world.companionIndex].state == 2) {
            if (this.world.sprites[this.world.companionIndex].waitTimer == 0) {
               if (this.world.sprites[this.world.companionIndex].x < this.world.sprites[this.world.companionIndex].getBox(50)[3] / 2) {
                  this.setUnitAction(this.world.companionIndex, (byte)3);
                  this.world.sprites[this.world.companionIndex].x += this.world.sprites[this.world.companionIndex].speed;
               } else if (this.world.sprites[this.world.companionIndex].x > this.world.mapWidth * this.world.tileWidth - this.world.sprites[this.world.companionIndex].getBox(50)[3] / 2) {
                  this.setUnitAction(this.world.companionIndex, (byte)3);
                  this.world.sprites[this.world.companionIndex].x -= this.world.sprites[this.world.companionIndex].speed;
               } else {
                  if (this.world.sprites[this.world.companionIndex].getFacing() == 0 && this.world.sprites[this.world.companionIndex].x > this.world.sprites[target].x) {
                     this.world.sprites[this.world.companionIndex].facing = 3;
                  } else if (this.world.sprites[this.world.companionIndex].getFacing() == 1 && this.world.sprites[this.world.companionIndex].x < this.world.sprites[target].x) {
                     this.world.sprites[this.world.companionIndex].facing = 1;
                  }

                  // When moveSprite returns false, the unit idles for attackCooldown ticks. It then
                  // picks a fresh flank spot, or drops a target that has gone to state 0.
                  if (!this.moveSprite(this.world.companionIndex, this.world.sprites[this.world.companionIndex].targetX, this.world.sprites[this.world.companionIndex].targetY, this.world.sprites[this.world.companionIndex].speed, true)) {
                     this.setUnitAction(this.world.companionIndex, (byte)2);
                     this.world.sprites[this.world.companionIndex].waitTimer = this.world.sprites[this.world.companionIndex].attackCooldown;
                     if (this.world.sprites[target].state != 0) {
                        if (RenderUtil.randomBelow(100) < 50) {
                           this.world.sprites[this.world.companionIndex].targetX = this.world.sprites[target].x - 60;
                           this.world.sprites[this.world.companionIndex].targetY = this.world.sprites[target].y;
                        } else {
                           this.world.sprites[this.world.companionIndex].targetX = this.world.sprites[target].x + 60;
                           this.world.sprites[this.world.companionIndex].targetY = this.world.sprites[target].y;
                        }
                     } else {
                        this.world.sprites[this.world.companionIndex].targetIndex = -1;
                     }
                  }
               }
            }

            // In range when within range px across and from 6 px above to 3 px below the
            // companion.
            if (target != this.world.playerIndex && Math.abs(this.world.sprites[target].x - this.world.sprites[this.world.companionIndex].x) <= this.world.sprites[this.world.companionIndex].range && this.world.sprites[target].y >= this.world.sprites[this.world.companionIndex].y - 6 && this.world.sprites[target].y < this.world.sprites[this.world.companionIndex].y + 4 && this.world.sprites[this.world.companionIndex].attackTimer == 0) {
               this.world.sprites[this.world.companionIndex].waitTimer = this.world.sprites[this.world.companionIndex].attackCooldown;
               if (this.world.sprites[this.world.companionIndex].x > this.world.sprites[target].x) {
                  this.world.sprites[this.world.companionIndex].facing = 3;
               } else if (this.world.sprites[this.world.companionIndex].x < this.world.sprites[target].x) {
                  this.world.sprites[this.world.companionIndex].facing = 1;
               }

               int roll;
               // A roll of 0–30 always gives action 23. Actions 24 and 25 need levels[1] >=
               // 3, and action 26 needs exactly 5. Unmet rolls fall to action 4, so with low
               // upgrades 69% of attacks use it.
               if ((roll = RenderUtil.randomBelow(100)) <= 30) {
                  this.setUnitAction(this.world.companionIndex, (byte)23);
               } else if (roll > 30 && roll <= 50 && GameState.levels[1] >= 3) {
                  this.setUnitAction(this.world.companionIndex, (byte)24);
                  this.world.sprites[this.world.companionIndex].velocity = 15;
               } else if (roll > 50 && roll <= 70 && GameState.levels[1] >= 3) {
                  this.world.sprites[this.world.companionIndex].velocity = 15;
                  this.setUnitAction(this.world.companionIndex, (byte)25);
               } else if (roll > 70 && roll <= 80 && GameState.levels[1] == 5) {
                  this.world.sprites[this.world.companionIndex].subStep = 0;
                  this.setUnitAction(this.world.companionIndex, (byte)26);
               } else {
                  this.setUnitAction(this.world.companionIndex, (byte)4);
               }

               this.world.sprites[this.world.companionIndex].targetX = this.world.sprites[this.world.companionIndex].x;
               this.world.sprites[this.world.companionIndex].targetY = this.world.sprites[this.world.companionIndex].y;
               // A fixed 20-tick attack gap, independent of attackCooldown.
               this.world.sprites[this.world.companionIndex].attackTimer = 20;
            }
         }
      }
   }

   /**
    * Per-tick behaviour for every active sprite; the player only gets skill movement through
    * updateEntityBehavior.
    */
   private void updateActors() {
      for (int i = this.activeCount - 1; i >= 0; --i) {
         int index;
         if ((index = this.activeIndices[i]) != this.world.playerIndex) {
            // Non-player units update only when they are active and activated, no turn is running,
            // and tutorialPhase is negative or above 21.
            if (this.world.sprites[index].state != 0 && this.world.sprites[index].enabled == 1 && this.flashFrame < 0 && (tutorialPhase < 0 || tutorialPhase > 21)) {
               // Dying fighters with lootFlag score challenge points, count toward quests and drop
               // items.
               if (this.world.sprites[index].state == 6) {
                  if ((this.world.sprites[index].typeId >= 6 && this.world.sprites[index].typeId <= 35 || this.world.sprites[index].typeId >= 272 && this.world.sprites[index].typeId <= 294) && this.world.sprites[index].lootFlag == 1) {
                     if (GameConfig.challengeMode) {
                        if (this.world.sprites[index].rank == 1) {
                           // Rank 1, 2 and 3 kills give 1, 5 and 10 points.
                           battleStats[2]++;
                        } else if (this.world.sprites[index].rank == 2) {
                           battleStats[2] += 5;
                        } else if (this.world.sprites[index].rank == 3) {
                           battleStats[2] += 10;
                        }

                        ++this.bonusCount;
                     }

                     int[] drops = buildWeightedPool(this.world.sprites[index].dropTable);
                     this.checkTaskProgress(index);
                     int dropType = 0;
                     if (drops != null) {
                        for (int j = 0; j < drops.length; ++j) {
                           // Drop ids map to pickup types: 0 to 5 give 403 to 408 (3 gives 406),
                           // 22 to 25 give 413 to 416, 40 to 42 give 400 to 402, and the other
                           // listed ranges give single types.
                           if (drops[j] >= 0 && drops[j] <= 5) {
                              dropType = 403 + (drops[j] - 0);
                           } else if (drops[j] >= 6 && drops[j] <= 12) {
                              dropType = 412;
                           } else if (drops[j] >= 13 && drops[j] <= 17) {
                              dropType = 410;
                           } else if (drops[j] >= 22 && drops[j] <= 25) {
                              dropType = 413 + (drops[j] - 22);
                           } else if (drops[j] >= 26 && drops[j] <= 30) {
                              dropType = 409;
                           } else if (drops[j] >= 40 && drops[j] <= 42) {
                              dropType = 400 + (drops[j] - 40);
                           } else if (drops[j] == 21) {
                              dropType = 411;
                           }

                           spawnBullet(drops[j], (short)dropType, this.world.sprites[index].x, this.world.sprites[index].y, (short)0, 0);
                        }
                     }
                  }
               } else {
                  // Type 99 follows the player and every third frame strikes each on-screen enemy
                  // of types 6 to 35 in a live state with a type 100 shot.
                  if (this.world.sprites[index].typeId == 99) {
                     this.world.sprites[index].x = this.world.sprites[this.world.playerIndex].x;
                     this.world.sprites[index].y = this.world.sprites[this.world.playerIndex].y;
                     if (GameCanvas.frameCount % 3 == 0) {
                        for (int j = this.activeCount - 1; j >= 0; --j) {
                           int other = this.activeIndices[j];
                           if (this.world.sprites[other].typeId >= 6 && this.world.sprites[other].typeId <= 35 && RenderUtil.rectsOverlap(this.world.sprites[other].getBox(50), new int[]{this.world.camera.currentX, this.world.camera.currentY, 240, 320}) == 1 && this.world.sprites[other].state != 0 && this.world.sprites[other].state != 1 && this.world.sprites[other].state != 6 && this.world.sprites[other].state != 10 && this.world.sprites[other].state != 11) {
                              spawnBullet(this.world.playerIndex, (short)100, this.world.sprites[other].x, this.world.sprites[other].y, (short)1113, 0);
                           }
                        }
                     }
                  } else if (this.world.sprites[index].typeId != 93) {
                     // Types 71 to 83, except 73, 79 and 80, walk and are removed when the walk
                     // stops.
                     if (this.world.sprites[index].typeId >= 71 && this.world.sprites[index].typeId <= 83 && this.world.sprites[index].typeId != 73 && this.world.sprites[index].typeId != 79 && this.world.sprites[index].typeId != 80) {
                        if (!this.walkSprite(index)) {
                           this.world.sprites[index].state = 0;
                        }
                     } else if (this.world.sprites[index].typeId == 274) {
                        this.updateTarget(index);
                     } else if (this.world.sprites[index].typeId != 291 && this.world.sprites[index].typeId != 293) {
                        if (this.world.sprites[index].typeId != 272 && this.world.sprites[index].typeId != 277) {
                           if (this.world.sprites[index].typeId >= 6 && this.world.sprites[index].typeId <= 15 || this.world.sprites[index].typeId > 272 && this.world.sprites[index].typeId <= 281) {
                              // The strip is 6 px above and 4 below for types 6 to 25 and 273 to
                              // 281, and 4 and 4 with withdrawal for types 26 to 35.
                              this.updateAttackRange(index, 6, 4, false);
                           } else if (this.world.sprites[index].typeId >= 16 && this.world.sprites[index].typeId <= 25) {
                              this.updateAttackRange(index, 6, 4, false);
                           } else if (this.world.sprites[index].typeId >= 26 && this.world.sprites[index].typeId <= 35) {
                              this.updateAttackRange(index, 4, 4, true);
                           } else if (this.world.sprites[index].typeId == 39) {
                              this.updateEntry(index);
                           } else if (this.world.sprites[index].typeId == 40) {
                              this.updateSummon(index);
                           } else if (this.world.sprites[index].typeId == 52) {
                              this.startAttack(index);
                           } else if (this.world.sprites[index].typeId == 393) {
                              this.animateBounce(index);
                           }
                        } else if (this.world.sprites[index].typeId == 272) {
                           this.updateEnemy(index, true);
                        } else {
                           this.updateEnemy(index, false);
                        }
                     } else {
                        this.enterDeathState(index);
                     }
                  }

                  this.updateEntityBehavior(index);
               }
            }
         } else {
            this.updateEntityBehavior(index);
         }
      }

   }

   /**
    * Counts a kill toward each active quest whose killGoal names this typeId, on the quest's level
    * and at a high enough difficulty. killGoal holds {type, goal, count}: at goal 10, count 9
    * becomes 10, which sets status 3 and shows a finished line; otherwise a progress line like
    * name(4/10) is shown.
    */
   private void checkTaskProgress(int index) {
      for (int i = 0; i < GameState.activeQuests.length; ++i) {
         if (GameState.activeQuests[i] != -1 && !QuestTable.isFinished(GameState.activeQuests[i]) && QuestTable.quests[GameState.activeQuests[i] + 1].killGoal != null && QuestTable.quests[GameState.activeQuests[i] + 1].killGoal[0] != -1 && GameCanvas.currentLevel == QuestTable.quests[GameState.activeQuests[i] + 1].level && GameCanvas.stageDifficulty >= QuestTable.quests[GameState.activeQuests[i] + 1].stage - 1 && QuestTable.quests[GameState.activeQuests[i] + 1].killGoal[0] == this.world.sprites[index].typeId) {
            ++QuestTable.quests[GameState.activeQuests[i] + 1].killGoal[2];
            String message;
            if (QuestTable.quests[GameState.activeQuests[i] + 1].killGoal[2] >= QuestTable.quests[GameState.activeQuests[i] + 1].killGoal[1]) {
               QuestTable.quests[GameState.activeQuests[i] + 1].killGoal[2] = QuestTable.quests[GameState.activeQuests[i] + 1].killGoal[1];
               QuestTable.quests[GameState.activeQuests[i] + 1].status = 3;
               message = (new StringBuffer("Nhiệm vụ")).append(GameStrings.questNames[GameState.activeQuests[i]]).append("Hoàn thành").toString();
               this.floatText.addText(message);
            } else {
               message = (new StringBuffer(String.valueOf(GameStrings.questNames[GameState.activeQuests[i]]))).append("(").append(QuestTable.quests[GameState.activeQuests[i] + 1].killGoal[2]).append("/").append(QuestTable.quests[GameState.activeQuests[i] + 1].killGoal[1]).append(")").toString();
               this.floatText.addTextWithValue(message, 15);
            }
         }
      }

   }

   /**
    * Used for types 291 and 293. Once attackTimer is 0 they enter state 4, with a wait of 100
    * ticks for type 293 and speed ticks for type 291.
    */
   private void enterDeathState(int index) {
      if (this.world.sprites[index].state != 4 && (this.world.sprites[index].hp > 0 || this.world.sprites[index].typeId == 291) && this.world.sprites[index].attackTimer == 0) {
         this.world.sprites[index].state = 4;
         if (this.world.sprites[index].typeId == 293) {
            this.world.sprites[index].attackTimer = 100;
         } else {
            this.world.sprites[index].attackTimer = this.world.sprites[index].speed;
         }

         this.setUnitAction(index, this.world.sprites[index].state);
      }

   }

   /**
    * Example: starting at velocity 20, growth of 8 to 17 per call reaches 120 after 6 to 13 calls.
    */
   private void animateBounce(int index) {
      if (world.sprites[index].getFacing() == 0) {
         world.sprites[index].x += world.sprites[index].velocity;
      } else {
         world.sprites[index].x -= world.sprites[index].velocity;
      }
      // velocity grows by 8 plus RenderUtil.randomBelow(10) each call. Once it reaches 120 the
      // sprite is set to state 0.
      world.sprites[index].velocity += 8 + RenderUtil.randomBelow(10);
      if (world.sprites[index].velocity >= 120) {
         world.sprites[index].state = 0;
      }
   }

   /**
    * Skill movement for active sprites in bonus mode; state-6 sprites are skipped.
    */
   private void updateEntities() {
      for (int index = this.activeCount - 1; index >= 0; index--) {
         int id = this.activeIndices[index];
         if (world.sprites[id].state != 0) {
            if (world.sprites[id].state == 6) {
               if (world.sprites[id].phase < 2) {
                  // sprites in state 6 get no behaviour update here
               }
            } else {
               this.updateEntityBehavior(id);
            }
         }
      }
   }

   /**
    * Skill frames for states 7, 8 and 9, using skill1, skill2 and skill3 data. Between the start
    * and end frames, an id from 7000 to 8400 fires shots of type id / 100 every interval frames
    * (7200 gives type 72); a positive speed slides the sprite, and speed -1 places it 20 px from
    * the player.
    */
   private void updateEntityBehavior(int index) {
      if (this.world.sprites[index].state == 7) {
         if (this.world.sprites[index].skill1Id >= 7000 && this.world.sprites[index].skill1Id <= 8400) {
            if (this.world.sprites[index].frameIndex >= this.world.sprites[index].skill1Start && this.world.sprites[index].frameIndex <= this.world.sprites[index].skill1End) {
               if ((this.world.sprites[index].frameIndex - this.world.sprites[index].skill1Start) % this.world.sprites[index].skill1Interval == 0) {
                  // Shot facing getFacing() * 2 + 1 is 1 or 3.
                  this.spawnBullet(index, (short)(this.world.sprites[index].skill1Id / 100), this.world.sprites[index].x, this.world.sprites[index].y, (short) this.world.sprites[index].skill1Speed, this.world.sprites[index].getFacing() * 2 + 1);
               }
            }
         } else if (this.world.sprites[index].skill1Speed > 0) {
            if (this.world.sprites[index].frameIndex >= this.world.sprites[index].skill1Start && this.world.sprites[index].frameIndex <= this.world.sprites[index].skill1End) {
               this.moveSprite(index, this.world.sprites[index].x - ((this.world.sprites[index].getFacing() << 1) - 1) * this.world.sprites[index].skill1Speed, this.world.sprites[index].y, this.world.sprites[index].skill1Speed, false);
            }
         } else if (this.world.sprites[index].skill1Speed == -1) {
            if (this.world.sprites[index].frameIndex >= this.world.sprites[index].skill1Start && this.world.sprites[index].frameIndex <= this.world.sprites[index].skill1End) {
               // Step 500 reaches the spot beside the player in one call unless clipMove blocks
               // it.
               this.moveSprite(index, this.world.sprites[this.world.playerIndex].x - ((this.world.sprites[index].getFacing() << 1) - 1) * 20, this.world.sprites[this.world.playerIndex].y, 500, false);
               if (this.world.sprites[index].getFacing() == 0) {
                  this.world.sprites[index].facing = 3;
               } else {
                  this.world.sprites[index].facing = 1;
               }
            }
         }
      } else if (this.world.sprites[index].state == 8) {
         if (this.world.sprites[index].skill2Id >= 7000 && this.world.sprites[index].skill2Id <= 8400) {
            if (this.world.sprites[index].frameIndex >= this.world.sprites[index].skill2Start && this.world.sprites[index].frameIndex <= this.world.sprites[index].skill2End) {
               if ((this.world.sprites[index].frameIndex - this.world.sprites[index].skill2Start) % this.world.sprites[index].skill2Interval == 0) {
                  this.spawnBullet(index, (short)(this.world.sprites[index].skill2Id / 100), this.world.sprites[index].x, this.world.sprites[index].y, (short) this.world.sprites[index].skill2Speed, this.world.sprites[index].getFacing() * 2 + 1);
               }
            }
         } else if (this.world.sprites[index].skill2Speed > 0) {
            if (this.world.sprites[index].frameIndex >= this.world.sprites[index].skill2Start && this.world.sprites[index].frameIndex <= this.world.sprites[index].skill2End) {
               this.moveSprite(index, this.world.sprites[index].x - ((this.world.sprites[index].getFacing() << 1) - 1) * this.world.sprites[index].skill2Speed, this.world.sprites[index].y, this.world.sprites[index].skill2Speed, false);
            }
         } else if (this.world.sprites[index].skill2Speed == -1) {
            if (this.world.sprites[index].frameIndex >= this.world.sprites[index].skill2Start && this.world.sprites[index].frameIndex <= this.world.sprites[index].skill2End && index != this.world.playerIndex) {
               this.moveSprite(index, this.world.sprites[this.world.playerIndex].x - ((this.world.sprites[index].getFacing() << 1) - 1) * 20, this.world.sprites[this.world.playerIndex].y, 500, false);
            }
         }
      } else if (this.world.sprites[index].state == 9) {
         if (this.world.sprites[index].skill3Id >= 7000 && this.world.sprites[index].skill3Id <= 8400) {
            if (this.world.sprites[index].frameIndex >= this.world.sprites[index].skill3Start && this.world.sprites[index].frameIndex <= this.world.sprites[index].skill3End) {
               if ((this.world.sprites[index].frameIndex - this.world.sprites[index].skill3Start) % this.world.sprites[index].skill3Interval == 0) {
                  this.spawnBullet(index, (short)(this.world.sprites[index].skill3Id / 100), this.world.sprites[index].x, this.world.sprites[index].y, (short) this.world.sprites[index].skill3Speed, this.world.sprites[index].getFacing() * 2 + 1);
               }
            }
         } else if (this.world.sprites[index].skill3Id < 0) {
            // a negative skill id heals the sprite, capped at its maximum
            if (this.world.sprites[index].frameIndex >= this.world.sprites[index].skill3Start && this.world.sprites[index].frameIndex <= this.world.sprites[index].skill3End) {
               if ((this.world.sprites[index].frameIndex - this.world.sprites[index].skill3Start) % this.world.sprites[index].skill3Interval == 0) {
                  this.world.sprites[index].hp -= this.world.sprites[index].skill3Id;
                  enemyBarIndex = (short)index;
                  enemyLostHp = 0;
                  enemyBarTimer = 30;
                  if (this.world.sprites[index].hp > this.world.sprites[index].maxHp) {
                     this.world.sprites[index].hp = this.world.sprites[index].maxHp;
                  }
               }
            }
         } else if (this.world.sprites[index].skill3Speed > 0) {
            if (this.world.sprites[index].frameIndex >= this.world.sprites[index].skill3Start && this.world.sprites[index].frameIndex <= this.world.sprites[index].skill3End) {
               this.moveSprite(index, this.world.sprites[index].x - ((this.world.sprites[index].getFacing() << 1) - 1) * this.world.sprites[index].skill3Speed, this.world.sprites[index].y, this.world.sprites[index].skill3Speed, false);
            }
         } else if (this.world.sprites[index].skill3Speed == -1) {
            if (this.world.sprites[index].frameIndex >= this.world.sprites[index].skill3Start && this.world.sprites[index].frameIndex <= this.world.sprites[index].skill3End) {
               this.moveSprite(index, this.world.sprites[this.world.playerIndex].x - ((this.world.sprites[index].getFacing() << 1) - 1) * 20, this.world.sprites[this.world.playerIndex].y, 500, false);
               if (this.world.sprites[index].getFacing() == 0) {
                  this.world.sprites[index].facing = 3;
               } else {
                  this.world.sprites[index].facing = 1;
               }
            }
         }
      }
   }

   private void resolveEntityCollisions() {
      // Tests each live, solid pair of listed sprites once and passes it to handleCollision.
      for (int index = this.activeCount - 1; index >= 0; index--) {
         int id = this.activeIndices[index];
         if (this.world.sprites[id].state != 0 && this.world.sprites[id].collisionMode == 1 && this.world.sprites[id].state != 6) {
            for (int inner = index - 1; inner >= 0; inner--) {
               int other;
               byte relation;
               // Each unordered pair is visited once because inner stays below index. The other !=
               // id test skips an index listed twice. A pair is handled only when type() gives
               // a nonzero value.
               if ((other = this.activeIndices[inner]) != id && this.world.sprites[other].state != 0 && this.world.sprites[other].state != 6 && this.world.sprites[other].collisionMode == 1 && (relation = type((short)this.world.sprites[id].kind, (short)this.world.sprites[other].kind)) != 0) {
                  if (this.world.sprites[id].kind != 6 && this.world.sprites[id].kind != 7) {
                     this.handleCollision(id, other);
                  }

                  // A shot (kind 6 or 7) as id is handled as the second sprite; kind 3 sprites are
                  // tested both ways.
                  if (this.world.sprites[id].kind == 6 || this.world.sprites[id].kind == 7 || this.world.sprites[id].kind == 3) {
                     this.handleCollision(other, id);
                  }
               }
            }

            // A 4 set by handleCollision during this pass drops back to 2 here. A 5 becomes 1, and
            // the script command runs only when its triggerCode is 7.
            if (this.world.sprites[id].script.repeatCount == 4) {
               this.world.sprites[id].script.repeatCount = 2;
            } else if (this.world.sprites[id].script.repeatCount == 5) {
               this.world.sprites[id].script.repeatCount = 1;
               if (this.world.sprites[id].script.triggerCode == 7) {
                  this.runScriptCommand(this.world.sprites[id].script, resolveSpriteIndex(this.world.sprites[id].script, -1, id), id);
               }
            }
         }
      }
   }

   /**
    * Handles one ordered pair. If second is not a shot, overlapping boxes push apart and may fire
    * touch scripts, a kind-3 neighbour faced by the player sets blockFlag, and opposite teams in
    * attack states exchange hits. If second is a shot, first is hit unless guarded or cooling
    * down.
    */
   private void handleCollision(int first, int second) {
      if (this.world.sprites[second].kind != 6 && this.world.sprites[second].kind != 7) {
         // Overlap counts against any non-kind-4 sprite, and against kind 2 only while it has
         // health.
         if (RenderUtil.rectsOverlap(this.world.sprites[first].getBox(50), this.world.sprites[second].getBox(50)) > 0 && this.world.sprites[second].kind != 4 && (this.world.sprites[second].hp > 0 && this.world.sprites[second].kind == 2 || this.world.sprites[second].kind != 2)) {
            this.separateUnits(first, second);
            if (this.world.sprites[second].script.repeatCount == 2 || this.world.sprites[second].script.repeatCount == 5) {
               this.world.sprites[second].script.repeatCount = 4;
            }
         } else {
            if (this.world.sprites[first].kind == 0 && this.world.sprites[second].kind == 3) {
               // checks whether the player stands next to the other sprite and faces it
               this.blockFlag = false;
               switch (this.world.sprites[first].facing) {
                  case 0:
                     if (this.world.sprites[first].box[0] + this.world.sprites[first].box[2] > this.world.sprites[second].box[0] && this.world.sprites[first].box[0] < this.world.sprites[second].box[0] + this.world.sprites[second].box[2] && this.world.sprites[first].y > this.world.sprites[second].y && this.world.sprites[first].box[1] < this.world.sprites[second].box[1] + this.world.sprites[second].box[3] + 8) {
                        this.blockFlag = true;
                     }
                     break;
                  case 1:
                     if (this.world.sprites[first].box[1] + this.world.sprites[first].box[3] > this.world.sprites[second].box[1] && this.world.sprites[first].box[1] < this.world.sprites[second].box[1] + this.world.sprites[second].box[3] && this.world.sprites[first].x < this.world.sprites[second].x && this.world.sprites[first].box[0] + this.world.sprites[first].box[2] > this.world.sprites[second].box[0] - 8) {
                        this.blockFlag = true;
                     }
                     break;
                  case 2:
                     if (this.world.sprites[first].box[0] + this.world.sprites[first].box[2] > this.world.sprites[second].box[0] && this.world.sprites[first].box[0] < this.world.sprites[second].box[0] + this.world.sprites[second].box[2] && this.world.sprites[first].y < this.world.sprites[second].y && this.world.sprites[first].box[1] + this.world.sprites[first].box[3] > this.world.sprites[second].box[1] - 8) {
                        this.blockFlag = true;
                     }
                     break;
                  case 3:
                     if (this.world.sprites[first].box[1] + this.world.sprites[first].box[3] > this.world.sprites[second].box[1] && this.world.sprites[first].box[1] < this.world.sprites[second].box[1] + this.world.sprites[second].box[3] && this.world.sprites[first].x > this.world.sprites[second].x && this.world.sprites[first].box[0] < this.world.sprites[second].box[0] + this.world.sprites[second].box[2] + 8) {
                        this.blockFlag = true;
                     }
                     break;
                  default:
                     break;
               }

               if (this.blockFlag) {
                  // The interaction fires only for a target whose timers.kind is not -1 and a
                  // queued attack. Clearing attackQueued makes one press trigger once.
                  this.world.sprites[second].script.repeatCount = 1;
                  if (this.world.sprites[second].script.kind != -1 && this.world.sprites[second].script.repeatCount == 1 && attackQueued) {
                     this.applyWeaponEffect(first, second);
                     this.setUnitAction(first, (byte)2);
                     attackQueued = false;
                  }
               }
            }

            // A sprite whose timers have repeatCount 2 and kind -3 gets repeatCount 5 when the pair
            // does not block. The collision pass then turns it into 1 and may run its script.
            if (this.world.sprites[second].script.repeatCount == 2 && this.world.sprites[second].script.kind == -3) {
               this.world.sprites[second].script.repeatCount = 5;
            }
         }

         if (this.world.sprites[first].team != this.world.sprites[second].team && this.world.sprites[second].kind != 3) {
            if (this.world.sprites[first].state == 4 || this.world.sprites[first].state == 7 || this.world.sprites[first].state == 8 || this.world.sprites[first].state == 9 || this.world.sprites[first].state == 23 || this.world.sprites[first].state == 24 || this.world.sprites[first].state == 25 || this.world.sprites[first].state == 26 || this.world.sprites[first].kind == 7) {
               this.applyCollisionEffect(first, second);
            }

            if (this.world.sprites[second].state == 4 || this.world.sprites[second].state == 7 || this.world.sprites[second].state == 8 || this.world.sprites[second].state == 9 || this.world.sprites[second].state == 23 || this.world.sprites[second].state == 24 || this.world.sprites[second].state == 25 || this.world.sprites[second].state == 26 || this.world.sprites[second].kind == 7) {
               this.applyCollisionEffect(second, first);
            }
         }
         return;
      }

      // A shot in state 0 or 1 is not live.
      if (this.world.sprites[second].state <= 1) {
         return;
      }

      if (this.world.sprites[first].hitCooldown > 0) {
         return;
      }

      // In skill states 7 to 9, frames between a skill's guard start and end make first immune to
      // shots below type 90.
      if (this.world.sprites[first].state != 6 && this.world.sprites[first].state != 10 && this.world.sprites[first].state != 11 && (this.world.sprites[first].state != 7 || this.world.sprites[first].frameIndex < this.world.sprites[first].skill1GuardStart || this.world.sprites[first].frameIndex > this.world.sprites[first].skill1GuardEnd || this.world.sprites[second].typeId >= 90) && (this.world.sprites[first].state != 8 || this.world.sprites[first].frameIndex < this.world.sprites[first].skill2GuardStart || this.world.sprites[first].frameIndex > this.world.sprites[first].skill2GuardEnd || this.world.sprites[second].typeId >= 90) && (this.world.sprites[first].state != 9 || this.world.sprites[first].frameIndex < this.world.sprites[first].skill3GuardStart || this.world.sprites[first].frameIndex > this.world.sprites[first].skill3GuardEnd || this.world.sprites[second].typeId >= 90)) {
         int[] attackRect;
         // Action 392 in state 3 also hits a 50 x 60 box standing on the first sprite's feet, from
         // x - 25 to x + 25 and y - 60 to y. It then needs vertical distance to startY under 15 and
         // switches the second sprite to state 4 with animation 5.
         if (this.world.sprites[second].team != this.world.sprites[first].team && this.world.sprites[second].typeId == 392 && this.world.sprites[second].state == 3 && Math.abs(this.world.sprites[first].y - this.world.sprites[second].startY) < 15 && RenderUtil.rectsOverlap(attackRect = new int[]{this.world.sprites[first].x - 25, this.world.sprites[first].y - 60, 50, 60}, this.world.sprites[second].getBox(50)) > 0 && isCollisionEnabled()) {
            this.attackUnit(second, first, true);
            this.world.sprites[second].hitLock = 0;
            this.world.sprites[second].setAction(5);
            this.world.sprites[second].state = 4;
         }

         // Actions 395 and 392 hit only within 10 px of their startY. The rect-52 overlap returns
         // at once after the hit.
         if (RenderUtil.rectsOverlap(this.world.sprites[first].getBox(50), this.world.sprites[second].getBox(52)) > 0 && this.world.sprites[second].team != this.world.sprites[first].team && ((this.world.sprites[second].typeId == 395 || this.world.sprites[second].typeId == 392) && Math.abs(this.world.sprites[first].y - this.world.sprites[second].startY) < 10 || this.world.sprites[second].typeId != 395 && this.world.sprites[second].typeId != 392)) {
            if (isCollisionEnabled()) {
               this.attackUnit(second, first, true);
               return;
            }
         } else if (RenderUtil.rectsOverlap(this.world.sprites[first].getBox(50), this.world.sprites[second].getBox(51)) > 0 && this.world.sprites[second].team != this.world.sprites[first].team && ((this.world.sprites[second].typeId == 395 || this.world.sprites[second].typeId == 392) && Math.abs(this.world.sprites[first].y - this.world.sprites[second].startY) < 10 || this.world.sprites[second].typeId != 395 && this.world.sprites[second].typeId != 392) && this.world.sprites[second].hitLock == 0 && isCollisionEnabled()) {
            boolean collisionFlag = false;
            if (this.world.sprites[second].typeId == 392) {
               collisionFlag = true;
            }

            this.attackUnit(second, first, collisionFlag);
            // Shots other than types 92 to 95, 392 and 393 vanish after one hit.
            if ((this.world.sprites[second].typeId > 95 || this.world.sprites[second].typeId < 92) && this.world.sprites[second].typeId != 392 && this.world.sprites[second].typeId != 393) {
               this.world.sprites[second].state = 0;
            }
         }
         return;
      }

      if (first == this.world.playerIndex && this.world.sprites[first].hitCooldown < 1 && (this.world.sprites[first].state == 7 || this.world.sprites[first].state == 8 || this.world.sprites[first].state == 9)) {
         if (RenderUtil.rectsOverlap(this.world.sprites[first].getBox(50), this.world.sprites[second].getBox(52)) > 0) {
            this.world.sprites[first].hitCooldown = 3;
            return;
         }

         if (RenderUtil.rectsOverlap(this.world.sprites[first].getBox(50), this.world.sprites[second].getBox(51)) > 0) {
            this.world.sprites[first].hitCooldown = 3;
            this.world.sprites[second].state = 0;
         }
      }
   }

   /**
    * first attacks second. A guarded target (skill guard frames, or states 6, 10 and 11) takes no
    * hit, and a cooling target ignores every attacker except the player.
    */
   private void applyCollisionEffect(int first, int second) {
      if (this.world.sprites[second].state != 6 && this.world.sprites[second].state != 10 && this.world.sprites[second].state != 11 && (this.world.sprites[second].state != 7 || this.world.sprites[second].frameIndex < this.world.sprites[second].skill1GuardStart || this.world.sprites[second].frameIndex > this.world.sprites[second].skill1GuardEnd) && (this.world.sprites[second].state != 8 || this.world.sprites[second].frameIndex < this.world.sprites[second].skill2GuardStart || this.world.sprites[second].frameIndex > this.world.sprites[second].skill2GuardEnd) && (this.world.sprites[second].state != 9 || this.world.sprites[second].frameIndex < this.world.sprites[second].skill3GuardStart || this.world.sprites[second].frameIndex > this.world.sprites[second].skill3GuardEnd)) {
         if (this.world.sprites[second].hitCooldown > 0 && first != this.world.playerIndex) {
            return;
         }

         // Targets with negative health or maxHp take no hit.
         if (this.world.sprites[second].maxHp < 0 || this.world.sprites[second].hp < 0) {
            return;
         }

         // A kind-1 attacker hits only its current hitPartner.
         if (this.world.sprites[first].kind == 1 && this.world.sprites[first].hitPartner != second) {
            return;
         }

         // Action 280 needs the target within 10 px of the attacker's startY. Targets with action
         // 290 to 294 take no knockback.
         if (RenderUtil.rectsOverlap(this.world.sprites[first].getBox(52), this.world.sprites[second].getBox(50)) > 0 && (this.world.sprites[first].typeId == 280 && Math.abs(this.world.sprites[first].startY - this.world.sprites[second].y) <= 10 || this.world.sprites[first].typeId != 280)) {
            boolean knockback = true;
            if (this.world.sprites[second].typeId >= 290 && this.world.sprites[second].typeId <= 294) {
               knockback = false;
            }

            if (isCollisionEnabled()) {
               this.attackUnit(first, second, knockback);
               this.world.sprites[first].hitPartner = second;
               if (this.world.sprites[second].hitPartner == -1) {
                  this.world.sprites[second].hitPartner = first;
               }
            }
         } else if (RenderUtil.rectsOverlap(this.world.sprites[first].getBox(51), this.world.sprites[second].getBox(50)) > 0 && isCollisionEnabled()) {
            // On the rect-51 overlap only the player knocks back, and only when comboMax equals
            // comboStep.
            if (first == this.world.playerIndex && comboMax == comboStep) {
               boolean knockback = true;
               if (this.world.sprites[second].typeId >= 290 && this.world.sprites[second].typeId <= 294) {
                  knockback = false;
               }

               this.attackUnit(first, second, knockback);
            } else {
               this.attackUnit(first, second, false);
            }

            this.world.sprites[first].hitPartner = second;
            if (this.world.sprites[second].hitPartner == -1) {
               this.world.sprites[second].hitPartner = first;
            }
         }
      } else {
         if (second == this.world.playerIndex && this.world.sprites[second].hitCooldown < 1 && (this.world.sprites[second].state == 7 || this.world.sprites[second].state == 8 || this.world.sprites[second].state == 9)) {
            if (RenderUtil.rectsOverlap(this.world.sprites[first].getBox(52), this.world.sprites[second].getBox(50)) > 0) {
               this.world.sprites[second].hitCooldown = 3;
            } else if (RenderUtil.rectsOverlap(this.world.sprites[first].getBox(51), this.world.sprites[second].getBox(50)) > 0) {
               this.world.sprites[second].hitCooldown = 3;
            }
         }

      }
   }

   private static boolean isCollisionEnabled(){
      return true;
   }

    // Applies one hit from the attacker to the target: damage, dodge, experience gain and kill handling.
    private void attackUnit(int attacker, int target, boolean heavy) {
        // Order: streak bookkeeping, raw damage, reductions and criticals, side effects, then
        // applyHpChange and kill cleanup.
        boolean critical = false;
        int damage;
        if (world.sprites[attacker].typeId != 0 && world.sprites[attacker].typeId != 98) {
            if (world.sprites[target].typeId == 0) {
                hitStreak = 0;
                comboHold = 0;
            }
        } else {
            hitStreak++;
            if (hitStreak == 3) {
                shownCombo = 2;
            }
            comboHold = 0;
            // A strike of the player that lands lets the next key 5 chain the following strike.
            if (attacker == world.playerIndex) {
                chainReady = 1;
            }
        }
        // Base damage is the attacker's attack; pose 18 adds 20 percent, so 50 becomes 60.
        damage = world.sprites[attacker].attack;
        if (attacker == world.playerIndex && world.sprites[world.playerIndex].pose == 18) {
            damage += damage * 20 / 100;
        }
        // Shots of types 91 to 100 against types 16 to 35 or 272 to 281 deal 70 percent and may
        // crit by hitRate: attack 100 becomes 70, or 105 on a 150 percent critical.
        if (world.sprites[attacker].typeId >= 91 && world.sprites[attacker].typeId <= 100) {
            if (world.sprites[target].typeId >= 16 && world.sprites[target].typeId <= 35
                || world.sprites[target].typeId >= 272 && world.sprites[target].typeId <= 281) {
                if (RenderUtil.randomBelow(100) < world.sprites[attacker].hitRate) {
                    critical = true;
                }
                damage = damage * 70 / 100;
            }
        }
        // The reduction is a percentage that applies only when the player is hit: damageReduction
        // plus ten per point of bonusLevels[0]. For example, damage 50 with damageReduction 5 and
        // bonusLevels[0] 2 is a 25 percent reduction, so 50 - 25*50/100 = 38, with integer
        // division truncating.
        damageValue = (short) (damage - (target == world.playerIndex ? damageReduction + bonusLevels[0] * 10 : 0) * damage / 100);
        if (critical) {
            if (doubleDamageMode) {
                damageValue = (short) (damageValue * 190 / 100);
            } else {
                damageValue = (short) (damageValue * 150 / 100);
            }
        }
        if (damageValue < 0) {
            damageValue = (short) Math.abs(damageValue);
        }
        // A hit on the player always takes at least 1 point.
        if (damageValue == 0 && target == world.playerIndex) {
            damageValue = 1;
        }
        // Example: bonusLevels[2] 10 and 38 damage returns 38 * 10 / 100 = 3 health to the player.
        if (attacker == world.playerIndex && bonusLevels[2] > 0) {
            world.sprites[attacker].hp += damageValue * bonusLevels[2] / 100;
            if (world.sprites[attacker].hp > world.sprites[attacker].maxHp) {
                world.sprites[attacker].hp = world.sprites[attacker].maxHp;
            }
        }
        // Example: dodge[0] 15 makes about 15 rolls in 100 miss the player.
        boolean missed = RenderUtil.randomBelow(100) + 1 <= GameState.dodge[0];
        // In state 46 nothing is dodged.
        if (gameState == 46) {
            missed = false;
        }
        if (world.sprites[target].hp > 0) {
            if (target == world.playerIndex) {
                if (shakeTimer <= 0) {
                    shakeTimer = 4;
                }
            } else if (!critical
                && (attacker != world.playerIndex
                    || world.sprites[attacker].state != 7 && world.sprites[attacker].state != 8)) {
                if (attacker == world.playerIndex && world.sprites[attacker].state == 4) {
                    int[][] effectPositions = effectPositions(target);
                    for (int effect = 0; effect < effectPositions.length; effect++) {
                        spawnEffect((short) 160, 5 + world.sprites[target].getFacing(), effectPositions[effect][0], effectPositions[effect][1]);
                    }
                    if (world.sprites[attacker].actionId <= 10) {
                        forceEncounter = true;
                    }
                }
            }
            if (target != world.playerIndex) {
                short actualDamage;
                // The bar and loss figures use at most the target's remaining health.
                if (damageValue < world.sprites[target].hp) {
                    actualDamage = damageValue;
                } else {
                    actualDamage = (short) world.sprites[target].hp;
                }
                if (enemyBarIndex == target) {
                    enemyLostHp += actualDamage;
                } else {
                    enemyBarIndex = (short) target;
                    enemyLostHp = actualDamage;
                }
                enemyBarTimer = 30;
                if (attacker == world.playerIndex && world.sprites[attacker].state == 4) {
                    // A basic strike by the player gains 2 + bonusLevels[1] mana.
                    GameState.mana[0] += 2 + bonusLevels[1];
                    if (GameState.mana[0] > GameState.maxMana[0]) {
                        GameState.mana[0] = GameState.maxMana[0];
                    }
                }
            } else {
                short actualDamage;
                if (damageValue < world.sprites[target].hp) {
                    actualDamage = damageValue;
                } else {
                    actualDamage = (short) world.sprites[target].hp;
                }
                if (missed) {
                    battleStats[0]++;
                }
                playerLostHp += actualDamage;
                // Being hit gains 4 + bonusLevels[1] * 2 mana, even when dodged.
                GameState.mana[0] += 4 + bonusLevels[1] * 2;
                if (GameState.mana[0] > GameState.maxMana[0]) {
                    GameState.mana[0] = GameState.maxMana[0];
                }
            }
            // A dodged hit on the player shows a text effect instead of damage.
            if (!missed || target != world.playerIndex) {
                if (critical) {
                    addEffect(target, damageValue, 1);
                } else {
                    addEffect(target, damageValue, 0);
                }
                if (attacker == world.playerIndex && (world.sprites[attacker].state == 7 || world.sprites[attacker].state == 8)) {
                    damageDealt += damageValue;
                } else if (world.sprites[attacker].typeId >= 91 && world.sprites[attacker].typeId <= 100) {
                    damageDealt += damageValue;
                    if (vibrationOn == 1) {
                        try {
                            GameCanvas.display.vibrate(250);
                        } catch (RuntimeException rex) {
                        }
                    }
                }
            }
        }
        if (target == world.playerIndex && heavy && vibrationOn == 1) {
            try {
                GameCanvas.display.vibrate(300);
            } catch (RuntimeException rex) {
            }
        }
        if (target != world.playerIndex || !missed) {
            applyHpChange(target, -damageValue, heavy);
        } else {
            addEffectText(world.playerIndex, "Tránh", TextColors.warning);
        }
        if (target == world.playerIndex) {
            // Acupoint 8 returns a percentage of the damage value as mana, capped at maxMana[0].
            GameState.mana[0] += damageValue * GameState.acupointLevels[8] * GameConfig.bonusRates[8] / 100;
            if (GameState.mana[0] >= GameState.maxMana[0]) {
                GameState.mana[0] = GameState.maxMana[0];
            }
        }
        // On a kill both sides drop their targets so neither keeps pursuing. Type 290 also queues
        // a message carrying its start position and battleMode.
        if (world.sprites[target].hp <= 0) {
            world.sprites[attacker].targetIndex = -1;
            world.sprites[attacker].targetB = -1;
            world.sprites[target].targetIndex = -1;
            world.sprites[target].targetB = -1;
            if (world.sprites[target].typeId == 290) {
                destroyedObjects.addElement(new SpriteFrame(this, world.sprites[target].typeId, world.sprites[target].startX, world.sprites[target].startY, battleMode));
            }
        }
    }

    // Picks three distinct positions out of six slots around the sprite.
    private int[][] effectPositions(int sprite) {
        int[] temp = new int[3];
        int[][] positions = new int[3][2];
        for (int i = 0; i < temp.length; i++) {
            temp[i] = RenderUtil.randomBelow(6);
            if (i == 1) {
                while (temp[i] == temp[i - 1]) {
                    temp[i] = RenderUtil.randomBelow(6);
                }
            }
            if (i == 2) {
                while (temp[i] == temp[i - 1] || temp[i] == temp[i - 2]) {
                    temp[i] = RenderUtil.randomBelow(6);
                }
            }
            // The slots are above, left, right, high above, and lower right and left of the hit
            // point, 22 px to the sides.
            switch (temp[i]) {
                case 0:
                    positions[i][0] = world.sprites[sprite].x;
                    positions[i][1] = world.sprites[sprite].y - world.sprites[sprite].getHitHeight() * 2;
                    break;
                case 1:
                    positions[i][0] = world.sprites[sprite].x - 10 - 8 - 4;
                    positions[i][1] = world.sprites[sprite].y - world.sprites[sprite].getHitHeight() * 2;
                    break;
                case 2:
                    positions[i][0] = world.sprites[sprite].x + 10 + 8 + 4;
                    positions[i][1] = world.sprites[sprite].y - world.sprites[sprite].getHitHeight() * 2;
                    break;
                case 3:
                    positions[i][0] = world.sprites[sprite].x;
                    positions[i][1] = world.sprites[sprite].y - world.sprites[sprite].getHitHeight() * 3 - 8 - 4;
                    break;
                case 4:
                    positions[i][0] = world.sprites[sprite].x + 10 + 8 + 4;
                    positions[i][1] = world.sprites[sprite].y - world.sprites[sprite].getHitHeight();
                    break;
                case 5:
                    positions[i][0] = world.sprites[sprite].x - 10 - 8 - 4;
                    positions[i][1] = world.sprites[sprite].y - world.sprites[sprite].getHitHeight();
                    break;
                default:
                    break;
            }
        }
        return positions;
    }

    // Handles a collision between two sprites: pushes them apart, sends stuck walkers elsewhere and fires triggers.
    private void separateUnits(int left, int right) {
        // Opposite teams that are solid and not shots, or any pair with a kind-5 sprite, are
        // pushed apart.
        if (world.sprites[left].team != world.sprites[right].team
            && world.sprites[left].kind != 7 && world.sprites[right].kind != 7
            && !world.sprites[right].locked && world.sprites[left].collisionMode != 0 && world.sprites[right].collisionMode != 0
            || world.sprites[left].kind == 5 || world.sprites[right].kind == 5) {
            pushApart(left, right);
            int[] units = { left, right };
            for (int i = 0; i < 2; i++) {
                // A walking companion or fighter that did not move this tick and has not reached
                // its target pauses 20 ticks and retargets 40 to 59 px away from the other sprite.
                if ((units[i] == world.companionIndex || world.sprites[units[i]].typeId == 8
                    || world.sprites[units[i]].typeId == 6
                    || world.sprites[units[i]].typeId >= 272 && world.sprites[units[i]].typeId <= 281)
                    && world.sprites[units[i]].state == 3 && world.sprites[units[i]].x == world.sprites[units[i]].prevX && world.sprites[units[i]].y == world.sprites[units[i]].prevY
                    && (world.sprites[units[i]].x != world.sprites[units[i]].targetX || world.sprites[units[i]].y != world.sprites[units[i]].targetY)) {
                    world.sprites[units[i]].pause = 20;
                    int targetX;
                    int targetY;
                    if (world.sprites[units[i]].x < world.sprites[units[1 - i]].x) {
                        targetX = world.sprites[units[i]].x - 40 - RenderUtil.randomBelow(20);
                        world.sprites[units[i]].facing = 3;
                    } else if (world.sprites[units[i]].x > world.sprites[units[1 - i]].x) {
                        targetX = world.sprites[units[i]].x + 40 + RenderUtil.randomBelow(20);
                        world.sprites[units[i]].facing = 1;
                    } else {
                        targetX = world.sprites[units[i]].x + RenderUtil.randomRange(-40, 40);
                    }
                    if (world.sprites[units[i]].y < world.sprites[units[1 - i]].y) {
                        targetY = world.sprites[units[i]].y - 40 - RenderUtil.randomBelow(20);
                    } else if (world.sprites[units[i]].y > world.sprites[units[1 - i]].y) {
                        targetY = world.sprites[units[i]].y + 40 + RenderUtil.randomBelow(20);
                    } else {
                        targetY = world.sprites[units[i]].y + RenderUtil.randomRange(-40, 40);
                    }
                    world.sprites[units[i]].targetX = targetX;
                    world.sprites[units[i]].targetY = targetY;
                    setUnitAction(units[i], (byte) 3);
                }
            }
        }
        // A touch script runs when repeatCount is 1, or 2 with trigger bit 4; trigger code 7 only
        // marks it 2 for the collision pass.
        if (world.sprites[right].script.kind != -1 && (world.sprites[right].script.repeatCount == 1 || world.sprites[right].script.repeatCount == 2 && (world.sprites[right].script.triggerCode & 4) == 4)) {
            if (world.sprites[right].script.triggerCode == 7) {
                world.sprites[right].script.repeatCount = 2;
                return;
            }
            applyWeaponEffect(left, right);
        }
    }

    /**
     * Touching types 250 to 256 opens a canvas screen; type 256 also passes its stateParam as the
     * item to display.
     */
    private void applyTypeBonus(int sprite) {
        switch (world.sprites[sprite].typeId) {
            case 250:
                GameCanvas.nextScreen = 18;
                break;
            case 251:
                GameCanvas.nextScreen = 21;
                break;
            case 252:
                GameCanvas.nextScreen = 26;
                break;
            case 253:
                GameCanvas.nextScreen = 22;
                break;
            case 254:
                GameCanvas.nextScreen = 16;
                break;
            case 255:
                break;
            case 256:
                GameCanvas.nextScreen = 25;
                game.displayItemId = world.sprites[sprite].stateParam;
                break;
            default:
                break;
        }
    }

    /**
     * Type-98 attackers never run scripts. In shared mode a script runs only once autoMode is 1.
     */
    private void applyWeaponEffect(int attacker, int target) {
        if ((world.sprites[target].kind == 3
            || checkSpriteFlags(world.sprites[target].script.triggerCode, 1)) && world.sprites[attacker].typeId != 98) {
            int index = resolveSpriteIndex(world.sprites[target].script, attacker, target);
            if ((world.sprites[target].script.triggerCode != 5
                || checkSpriteFlags(world.sprites[target].script.triggerCode, 5))
                && (GameConfig.sharedMode && autoMode == 1 || !GameConfig.sharedMode)) {
                runScriptCommand(world.sprites[target].script, index, target);
            }
        }
    }

    // Moves two overlapping sprites back so that their boxes only touch, first along x, then along y.
    private void pushApart(int left, int right) {
        int leftMove = world.sprites[left].x - world.sprites[left].prevX;
        int rightMove = world.sprites[right].x - world.sprites[right].prevX;
        int leftWidth;
        if (leftMove > 0) {
            if (rightMove > 0) {
                if (world.sprites[left].prevX > world.sprites[right].prevX) {
                    if ((world.sprites[left].collisionMode & 3) == 3) {
                        leftWidth = world.sprites[right].box[0] + world.sprites[right].box[2] - world.sprites[right].x + world.sprites[left].x - world.sprites[left].box[0];
                        world.sprites[right].x = world.sprites[left].x - leftWidth;
                    }
                } else if (world.sprites[left].prevX < world.sprites[right].prevX && (world.sprites[right].collisionMode & 3) == 3) {
                    leftWidth = world.sprites[left].box[0] + world.sprites[left].box[2] - world.sprites[left].x + world.sprites[right].x - world.sprites[right].box[0];
                    world.sprites[left].x = world.sprites[right].x - leftWidth;
                }
            } else if (rightMove < 0) {
                leftWidth = world.sprites[left].box[0] + world.sprites[left].box[2] - world.sprites[left].x + world.sprites[right].x - world.sprites[right].box[0];
                // Example of a head-on meeting: left at 100 moving +8, right at 130 moving -8,
                // combined half-widths 20: left.x = 100 + 8 * (130 - 100 - 20) / 16 = 105 and
                // right.x = 125.
                world.sprites[left].x = world.sprites[left].prevX + leftMove * (world.sprites[right].prevX - world.sprites[left].prevX - leftWidth) / (leftMove - rightMove);
                world.sprites[right].x = world.sprites[left].x + leftWidth;
            } else if ((world.sprites[right].collisionMode & 3) == 3) {
                int width = world.sprites[left].box[0] + world.sprites[left].box[2] - world.sprites[left].x + world.sprites[right].x - world.sprites[right].box[0];
                if (world.sprites[left].prevX + width <= world.sprites[right].prevX) {
                    world.sprites[left].x = world.sprites[right].x - width;
                }
            }
        } else if (leftMove < 0) {
            if (rightMove > 0) {
                leftWidth = world.sprites[right].box[0] + world.sprites[right].box[2] - world.sprites[right].x + world.sprites[left].x - world.sprites[left].box[0];
                world.sprites[left].x = world.sprites[left].prevX + leftMove * (world.sprites[left].prevX - world.sprites[right].prevX - leftWidth) / (rightMove - leftMove);
                world.sprites[right].x = world.sprites[left].x - leftWidth;
            } else if (rightMove < 0) {
                if (world.sprites[left].prevX > world.sprites[right].prevX) {
                    if ((world.sprites[right].collisionMode & 1) == 1) {
                        leftWidth = world.sprites[right].box[0] + world.sprites[right].box[2] - world.sprites[right].x + world.sprites[left].x - world.sprites[left].box[0];
                        world.sprites[left].x = world.sprites[right].x + leftWidth;
                    }
                } else if (world.sprites[left].prevX < world.sprites[right].prevX && (world.sprites[left].collisionMode & 1) == 1) {
                    leftWidth = world.sprites[left].box[0] + world.sprites[left].box[2] - world.sprites[left].x + world.sprites[right].x - world.sprites[right].box[0];
                    world.sprites[right].x = world.sprites[left].x + leftWidth;
                }
            } else if ((world.sprites[right].collisionMode & 1) == 1) {
                int width = world.sprites[right].box[0] + world.sprites[right].box[2] - world.sprites[right].x + world.sprites[left].x - world.sprites[left].box[0];
                if (world.sprites[left].prevX - width >= world.sprites[right].prevX) {
                    world.sprites[left].x = world.sprites[right].x + width;
                }
            }
        } else if (rightMove > 0) {
            if ((world.sprites[left].collisionMode & 3) == 3) {
                int width = world.sprites[right].box[0] + world.sprites[right].box[2] - world.sprites[right].x + world.sprites[left].x - world.sprites[left].box[0];
                if (world.sprites[right].prevX + width <= world.sprites[left].prevX) {
                    world.sprites[right].x = world.sprites[left].x - width;
                }
            }
        } else if (rightMove < 0 && (world.sprites[left].collisionMode & 1) == 1) {
            int width = world.sprites[left].box[0] + world.sprites[left].box[2] - world.sprites[left].x + world.sprites[right].x - world.sprites[right].box[0];
            if (world.sprites[right].prevX - width >= world.sprites[left].prevX) {
                world.sprites[right].x = world.sprites[left].x + width;
            }
        }
        // The same resolution is then repeated on y with box heights.
        leftMove = world.sprites[left].y - world.sprites[left].prevY;
        rightMove = world.sprites[right].y - world.sprites[right].prevY;
        int leftHeight;
        if (leftMove > 0) {
            if (rightMove > 0) {
                if (world.sprites[left].prevY > world.sprites[right].prevY) {
                    if ((world.sprites[left].collisionMode & 0) == 0) {
                        leftHeight = world.sprites[left].y - world.sprites[left].box[1] + (world.sprites[right].box[3] - (world.sprites[right].y - world.sprites[right].box[1]));
                        world.sprites[right].y = world.sprites[left].y - leftHeight;
                    }
                } else if (world.sprites[left].prevY < world.sprites[right].prevY && (world.sprites[right].collisionMode & 0) == 0) {
                    leftHeight = world.sprites[right].y - world.sprites[right].box[1] + (world.sprites[left].box[3] - (world.sprites[left].y - world.sprites[left].box[1]));
                    world.sprites[left].y = world.sprites[right].y - leftHeight;
                }
            } else if (rightMove < 0) {
                int height = world.sprites[right].y - world.sprites[right].box[1] + (world.sprites[left].box[3] - (world.sprites[left].y - world.sprites[left].box[1]));
                world.sprites[left].y = world.sprites[left].prevY + leftMove * (world.sprites[right].prevY - world.sprites[left].prevY - height) / (leftMove - rightMove);
                world.sprites[right].y = world.sprites[left].y + height;
            } else if ((world.sprites[right].collisionMode & 0) == 0) {
                int height = world.sprites[right].y - world.sprites[right].box[1] + (world.sprites[left].box[3] - (world.sprites[left].y - world.sprites[left].box[1]));
                if (world.sprites[left].prevY + height <= world.sprites[right].prevY) {
                    world.sprites[left].y = world.sprites[right].y - height;
                }
            }
        } else if (leftMove < 0) {
            if (rightMove > 0) {
                int height = world.sprites[left].y - world.sprites[left].box[1] + (world.sprites[right].box[3] - (world.sprites[right].y - world.sprites[right].box[1]));
                world.sprites[left].y = world.sprites[left].prevY + leftMove * (world.sprites[left].prevY - world.sprites[right].prevY - height) / (rightMove - leftMove);
                world.sprites[right].y = world.sprites[left].y - height;
            } else if (rightMove < 0) {
                if (world.sprites[left].prevY > world.sprites[right].prevY) {
                    if ((world.sprites[right].collisionMode & 2) == 2) {
                        leftHeight = world.sprites[left].y - world.sprites[left].box[1] + (world.sprites[right].box[3] - (world.sprites[right].y - world.sprites[right].box[1]));
                        world.sprites[left].y = world.sprites[right].y + leftHeight;
                    }
                } else if (world.sprites[left].prevY < world.sprites[right].prevY && (world.sprites[left].collisionMode & 2) == 2) {
                    leftHeight = world.sprites[right].y - world.sprites[right].box[1] + (world.sprites[left].box[3] - (world.sprites[left].y - world.sprites[left].box[1]));
                    world.sprites[right].y = world.sprites[left].y + leftHeight;
                }
            } else if ((world.sprites[right].collisionMode & 2) == 2) {
                int height = world.sprites[left].y - world.sprites[left].box[1] + (world.sprites[right].box[3] - (world.sprites[right].y - world.sprites[right].box[1]));
                if (world.sprites[left].prevY - height >= world.sprites[right].prevY) {
                    world.sprites[left].y = world.sprites[right].y + height;
                }
            }
        } else if (rightMove > 0) {
            if ((world.sprites[left].collisionMode & 0) == 0) {
                int height = world.sprites[left].y - world.sprites[left].box[1] + (world.sprites[right].box[3] - (world.sprites[right].y - world.sprites[right].box[1]));
                if (world.sprites[right].prevY + height <= world.sprites[left].prevY) {
                    world.sprites[right].y = world.sprites[left].y - height;
                }
            }
        } else if (rightMove < 0 && (world.sprites[left].collisionMode & 2) == 2) {
            int height = world.sprites[right].y - world.sprites[right].box[1] + (world.sprites[left].box[3] - (world.sprites[left].y - world.sprites[left].box[1]));
            if (world.sprites[right].prevY - height >= world.sprites[left].prevY) {
                world.sprites[right].y = world.sprites[left].y + height;
            }
        }
    }

    // Moves a sprite toward (toX, toY) by at most step pixels; a negative step moves it by (toX, toY) instead.
    public final boolean moveSprite(int index, int toX, int toY, int step, boolean animate)
    {
    	 // While playerMoveLocked is 1, which cases -36 and -37 toggle, a typeId 0 sprite cannot be sent
    	 // outside the 240 by 320 window that starts at the event handler's origin.
    	 if(playerMoveLocked == 1 && world.sprites[index].typeId == 0)
         {
             toX = Math.min(toX, world.camera.currentX + 240);
             toX = Math.max(toX, world.camera.currentX);
             toY = Math.min(toY, world.camera.currentY + 320);
             toY = Math.max(toY, world.camera.currentY);
         }
        // Already at the target, the sprite does not move and the call reports false.
        if(step >= 0 && world.sprites[index].x == toX && world.sprites[index].y == toY)
            return false;
        // The player in pose 21 moves one pixel further per step than its nominal speed.
        if(index == world.playerIndex && world.sprites[index].pose == 21)
            step++;
        // With animate, any non-walking sprite is switched to walking first.
        if(animate && world.sprites[index].state != 3)
            setUnitAction(index, (byte)3);
        // The box from getBox(50) is handed to clipMove with a direction: 0 is up, 1 right, 2
        // down, 3 left. The same numbering is stored in dir.
        moveBox = world.sprites[index].getBox(50);
        if(step >= 0)
        {
            if(world.sprites[index].x == toX)
            {
                stepX = 0;
                stepY = step;
            } else
            if(world.sprites[index].y == toY)
            {
                stepX = step;
                stepY = 0;
            } else
            {
                // The step is split by distance: 30 px across and 10 px down with step 4 gives
                // stepY = 10 * 4 / 40 = 1 and stepX = 3.
                stepY = Math.abs(toY - world.sprites[index].y) * step / (Math.abs(toX - world.sprites[index].x) + Math.abs(toY - world.sprites[index].y));
                stepX = step - stepY;
            }
            if(stepY != 0)
                if(world.sprites[index].y > toY)
                {
                    // clipMove returns the distance the tiles allow, and Math.max keeps the sprite
                    // from passing toY.
                    world.sprites[index].y = Math.max(toY, world.sprites[index].y - world.clipMove(moveBox, 0, stepY, world.sprites[index].accel));
                    if(animate && world.sprites[index].facing != 0)
                    {
                        world.sprites[index].facing = 0;
                        setUnitAction(index, world.sprites[index].state);
                    }
                } else
                if(world.sprites[index].y < toY)
                {
                    world.sprites[index].y = Math.min(toY, world.sprites[index].y + world.clipMove(moveBox, 2, stepY, world.sprites[index].accel));
                    if(animate && world.sprites[index].facing != 2)
                    {
                        world.sprites[index].facing = 2;
                        setUnitAction(index, world.sprites[index].state);
                    }
                }
            // For kind below 3, once Y already sits on the sprite's targetY but X does not,
            // the whole step goes to X. This check runs after the Y move, so such sprites finish
            // their vertical leg first and then slide horizontally at full speed.
            if(world.sprites[index].kind < 3 && world.sprites[index].x != toX && world.sprites[index].y == world.sprites[index].targetY)
            {
                stepX = step;
                stepY = 0;
            }
            if(stepX != 0)
                if(world.sprites[index].x > toX)
                {
                    world.sprites[index].x = Math.max(toX, world.sprites[index].x - world.clipMove(moveBox, 3, stepX, world.sprites[index].accel));
                    if(animate && world.sprites[index].facing != 3)
                    {
                        world.sprites[index].facing = 3;
                        setUnitAction(index, world.sprites[index].state);
                    }
                } else
                if(world.sprites[index].x < toX)
                {
                    world.sprites[index].x = Math.min(toX, world.sprites[index].x + world.clipMove(moveBox, 1, stepX, world.sprites[index].accel));
                    if(animate && world.sprites[index].facing != 1)
                    {
                        world.sprites[index].facing = 1;
                        setUnitAction(index, world.sprites[index].state);
                    }
                }
        } else
        {
            // A negative step treats toX and toY as a relative move, clipped by the tiles.
            stepX = toX;
            stepY = toY;
            if(stepX > 0)
                world.sprites[index].x += world.clipMove(moveBox, 1, stepX, world.sprites[index].accel);
            else
            if(stepX < 0)
                world.sprites[index].x -= world.clipMove(moveBox, 3, -stepX, world.sprites[index].accel);
            if(stepY > 0)
                world.sprites[index].y += world.clipMove(moveBox, 2, stepY, world.sprites[index].accel);
            else
            if(stepY < 0)
                world.sprites[index].y -= world.clipMove(moveBox, 0, -stepY, world.sprites[index].accel);
        }
        // false means the target was reached; the caller then picks what comes next.
        if(step >= 0 && world.sprites[index].x == toX && world.sprites[index].y == toY)
            return false;
        // Reaching the sprite's own targetX and targetY also reports false.
        if(world.sprites[index].x == world.sprites[index].targetX && world.sprites[index].y == world.sprites[index].targetY)
            return false;
        return true;
    }

    /**
     * Without a path node it aims one pixel beyond speed in its facing, so it keeps walking until
     * blocked. With a path it walks to the node.
     */
    private boolean walkSprite(int index)
    {
        if(world.sprites[index].pathIndex == -1)
        {
            switch(world.sprites[index].facing)
            {
            default:
                return false;

            case 0:
                return moveSprite(index, world.sprites[index].x, world.sprites[index].y - world.sprites[index].speed - 1, world.sprites[index].speed, true);

            case 1:
                return moveSprite(index, world.sprites[index].x + world.sprites[index].speed + 1, world.sprites[index].y, world.sprites[index].speed, true);

            case 2:
                return moveSprite(index, world.sprites[index].x, world.sprites[index].y + world.sprites[index].speed + 1, world.sprites[index].speed, true);

            case 3:
                return moveSprite(index, world.sprites[index].x - world.sprites[index].speed - 1, world.sprites[index].y, world.sprites[index].speed, true);
            }
        } else
        {
            return moveSprite(index, world.paths[world.sprites[index].pathIndex].x, world.paths[world.sprites[index].pathIndex].y, world.sprites[index].speed, true);
        }
    }

    /**
     * code packs a trigger: the low 2 bits must equal arg, bit 4 also needs attackQueued, and code
     * >>> 3 names the quest whose status must be 4. Example: 41 has low bits 1, no bit 4 and quest
     * 5.
     */
    private static boolean checkSpriteFlags(int code, int arg)
    {
        if(code < 0)
            switch(code)
            {
            case -1: 
                if(exitState == 1)
                    return true;
                else
                    return false;
            }
        // Code 5 with arg 5 passes while an attack is queued.
        if(code == 5 && arg == 5 && attackQueued)
            return true;
        // Code 7 matches only arg 7.
        if(code == 7)
            if(arg == 7)
                return true;
            else
                return false;
        if((code & 3) != arg)
            return false;
        if((code & 4) == 4)
        {
            if(attackQueued)
            {
                if(QuestTable.quests[code >>> 3].status == 4)
                    return true;
                else
                    return false;
            } else
            {
                return false;
            }
        }
        if(QuestTable.quests[code >>> 3].status == 4)
            return true;
        else
            return false;
    }

    // Finds the sprite whose id matches the frame's base index; -1 selects the fallback.
    public final int resolveSpriteIndex(SpriteFrameData frame, int spriteIndex, int fallback)
    {
        if(frame.baseIndex == -1)
            return fallback;
        // Any baseIndex below -1 also returns spriteIndex.
        if(frame.baseIndex >= 0)
        {
            for(int i = world.spriteCount - 1; i >= 0; i--)
                if(world.sprites[i].stateParam == frame.baseIndex)
                    return i;

            return spriteIndex;
        }
        return spriteIndex;
    }

    public final void runScriptCommand(SpriteFrameData frame, int sourceIndex, int actorIndex)
    {
        // Executes one script command: frame.kind picks the action, and baseIndex, argument,
        // targetParams and targetValues are its operands. Positive kinds 1 to 24 set that quest's
        // status to 4, which lets trigger codes naming it pass checkSpriteFlags.
        switch(frame.kind)
        {
        default:
            if(frame.kind > 0 && frame.kind < 25)
               QuestTable.quests[frame.kind].status = 4;
            break;
            
        case -51: 
            if(frame.targetParams != null)
            {
                // targetValues is read in step with targetParams, so it must be at least as long. Only
                // the first sprite matching each id is changed.
                for(int i = 0; i < frame.targetParams.length; i++)
                {
                    // -51 sets holdTimer on the first sprite with each listed id.
                    for(int s = 0; s < world.spriteCount; s++)
                        if(world.sprites[s].stateParam == frame.targetParams[i])
                        {
                            world.sprites[s].holdTimer = frame.targetValues[i];
                            break;
                        }

                }

            }
            break;

        case -50: 
            if(frame.targetParams != null)
            {
                for(int i = 0; i < frame.targetParams.length; i++)
                {
                    // -50 puts each listed sprite back at its start point, standing.
                    int s = 0;
                    while(s < world.spriteCount) 
                        if(world.sprites[s].stateParam != frame.targetParams[i])
                        {
                            s++;
                        } else {
                            world.sprites[s].x = world.sprites[s].startX;
                            world.sprites[s].y = world.sprites[s].startY;
                            world.sprites[s].state = 2;
                            setUnitAction(s, world.sprites[s].state);
                            break;
                        }
                }
            }
            break;
        case -49: 
            // -49 adds the current level-up cost argument times; each pass grants at least one
            // level and keeps any carried experience.
            for(int i = 0; i < frame.argument; i++)
            {
            	GameState.experience[0] += GameState.getLevelUpExp();
                while(GameState.experience[0] >= GameState.getLevelUpExp())
                {
                	GameState.experience[0] -= GameState.getLevelUpExp();
                    clearPlayerState();
                }
            }

            break;

        case -48: 
            // -48 with argument 0 drops every non-team-2 fighter of kind 2 other than the player
            // and type 98 to state 0.
            if(frame.argument == 0)
            {
                for(int s = 0; s < world.spriteCount; s++)
                    if(world.sprites[s].team != 2 && world.sprites[s].kind == 2 && world.sprites[s].typeId != 0 && world.sprites[s].typeId != 98 && world.sprites[s].state != 0)
                    {
                        world.sprites[s].state = 0;
                        setUnitAction(s, world.sprites[s].state);
                    }

            }
            // Slots from spriteCount up to spriteCount + extraSprites are cleared on every call,
            // even when argument is not 0. The sprites array must be that long.
            for(int s = world.spriteCount; s < world.spriteCount + GameConfig.extraSprites; s++)
                if(world.sprites[s].state != 0)
                    world.sprites[s].state = 0;

            break;

        case -47: 
            // -47 opens area argument by changing -1 to 2.
            if(GameState.areas[frame.argument][1] == -1)
                GameState.areas[frame.argument][1] = 2;
            break;

        case -46: 
            // -46 pays out quest argument when it is 32 or more, else active quest 0.
            if(frame.argument >= 32)
            {
                claimReward(frame.argument);
            } else
            {
                claimReward(GameState.activeQuests[0]);
            }
            break;

        case -45: 
            // -45 marks active quest 0 finished.
            setSlotDone(GameState.activeQuests[0]);
            break;

        case -44: 
        	// The byte cast means argument must stay below 104 for the index to remain positive.
        	GameState.activeQuests[0] = (byte)(frame.argument + 24);
            break;

        case -43: 
        	// -43 consumes argument of item baseIndex.
        	GameState.consumeItemAt(frame.baseIndex, frame.argument);
            break;

        case -42: 
        	// -42 adds argument of item baseIndex.
        	ActionEntry entry = new ActionEntry((byte)frame.baseIndex, frame.argument);
            // Items 26 to 39 are flagged active only while activeItemIndex is -1.
            if(frame.baseIndex >= 26 && frame.baseIndex <= 39 && GameState.activeItemIndex == -1)
                entry.inUse = 1;
            GameState.addItem(entry);
            break;

        case -41: 
            requestedState = 55;
            Notifier.show(GameStrings.dialogLines[frame.argument]);
            if(frame.argument == 313)
            {
            	GameState.items[GameState.activeItemIndex].sockets[0] = 9;
            	GameState.items[GameState.activeItemIndex].enchantLevels[9] = 1;
            }
            break;

        case -40: 
            // -40 sets forceTurnUpdate.
            forceTurnUpdate = frame.argument;
            break;

        case -39: 
            // -39 sets enabled on sprites by id, from lists or from baseIndex and argument.
            if(frame.targetParams != null)
            {
                for(int i = 0; i < frame.targetParams.length; i++)
                {
                    for(int s = 0; s < world.spriteCount; s++)
                        if(world.sprites[s].stateParam == frame.targetParams[i])
                        {
                            world.sprites[s].enabled = (byte)frame.targetValues[i];
                            break;
                        }

                }

            } else
            {
                for(int s = 0; s <= world.spriteCount - 1; s++)
                    if(world.sprites[s].stateParam == frame.baseIndex)
                    {
                        world.sprites[s].enabled = (byte)frame.argument;
                        break;
                    }

            }
            break;

        case -38: 
            // -38 arms the link watch.
            linkWatchOn = 1;
            linkCategory = frame.baseIndex;
            linkTarget = frame.argument;
            break;

        case -37: 
            playerMoveLocked = 0;
            break;

        case -36: 
            playerMoveLocked = 1;
            break;

        case -34: 
            type215Visible = 0;
            break;

        case -33: 
            type215Visible = 1;
            break;

        case -32: 
            // -32 sets the input mode for overlays.
            overlayLevel = frame.argument;
            break;

        case -31: 
            // -31 starts a camera pan to the sprite whose id is baseIndex and pauses the script
            // slot.
            for(int s = world.spriteCount - 1; s >= 0; s--)
            {
                if(world.sprites[s].stateParam != frame.baseIndex)
                    continue;
                System.err.println((new StringBuffer()).append("AFFAIR_SCREEN_MOVETOscene.sprite[i].id=").append(world.sprites[s].stateParam).toString());
                world.camera.startPan(s);
                lastScreenId = ScriptScheduler.getCurrentSlot();
                requestedState = 54;
                break;
            }

            break;

        case -29: 
            frame.repeatCount = 0;
            // The narration box's text is the line argument (initBanner shows pendingText).
            pendingText = GameStrings.dialogLines[frame.argument];
            requestedState = 47;
            promptChoice = 1;
            break;

        case -28: 
            // -28 places stateParam-3 sprites 80 px ahead of the stateParam-2 sprite, kept 10 px
            // inside the map, with the same facing, then starts script 40.
            int followX = 0;
            int followY = 0;
            byte followDir = 0;
            for(int s = world.spriteCount - 1; s >= 0; s--)
                if(world.sprites[s].stateParam == 2)
                {
                    followX = world.sprites[s].x + (world.sprites[s].getFacing() == 0 ? -80 : 80);
                    followY = world.sprites[s].y;
                    followDir = (byte) world.sprites[s].facing;
                    if(followX < 10)
                        followX = 10;
                    else
                    if(followX > world.tileWidth * world.mapWidth - 10)
                        followX = world.tileWidth * world.mapWidth - 10;
                }

            for(int s = world.spriteCount - 1; s >= 0; s--)
                if(world.sprites[s].stateParam == 3)
                {
                    world.sprites[s].facing = followDir;
                    world.sprites[s].x = followX;
                    world.sprites[s].y = followY;
                }

            ScriptScheduler.activateScript(40);
            break;

        case -27: 
            // -27: once eliteKillCount reaches argument, stateParam-2 sprites jump to the right
            // edge, path-1 nodes move 160 px into the view, and script 3 starts.
            if(eliteKillCount >= frame.argument)
            {
                for(int s = world.spriteCount - 1; s >= 0; s--)
                    if(world.sprites[s].stateParam == 2)
                        world.sprites[s].x = world.camera.currentX + 240;

                for(int p = world.pathCount - 1; p >= 0; p--)
                    if(world.paths[p].scriptId == 1)
                        world.paths[p].x = world.camera.currentX + 160;

                ScriptScheduler.activateScript(3);
            }
            break;
            
        case -26: 
            // argument packs two values: the hundreds give the script id and the last two digits
            // give the elite-kill threshold. Example: 705 runs script 7 when eliteKillCount is at least 5.
            if(eliteKillCount >= frame.argument % 100)
                ScriptScheduler.activateScript(frame.argument / 100);

            break;
        
        case -25: 
            // -25 runs a 30-frame red and white flash, turns on bonus mode and knocks every live
            // fighter of types 6 to 35 into state 11.
            flashFrame = 0;
            flashLength = 100;
            flashColors[0] = 0xff0000;
            flashColors[1] = 0xffffff;
            bonusMode = true;
            for(int s = 0; s < world.sprites.length; s++)
                if(world.sprites[s] != null && world.sprites[s].state != 0 && world.sprites[s].typeId >= 6 && world.sprites[s].typeId <= 35)
                {
                    world.sprites[s].holdTimer = 0;
                    setUnitAction(s, (byte)11);
                }

            // Vibration runs only when vibrationOn is 1. A RuntimeException from the display is
            // ignored so the command still completes.
            if(vibrationOn == 1){
                try{
                    GameCanvas.display.vibrate(2000);
                }   
                catch(RuntimeException ignored){ }
            }
            break;

        case -24: 
            // -24 opens the results.
            requestedState = 50;
            break;

        case -21: 
            for(int s = world.spriteCount - 1; s >= 0; s--)
            {
                if(world.sprites[s].stateParam != frame.baseIndex)
                    continue;
                for(int p = world.pathCount - 1; p >= 0; p--)
                {
                    // Every sprite with the given id is moved to the first path whose id is
                    // argument, found by searching from the highest path index down.
                    if(frame.argument != world.paths[p].scriptId)
                        continue;
                    world.sprites[s].x = world.paths[p].x;
                    world.sprites[s].y = world.paths[p].y;
                    break;
                }

            }

            break;

        case -19: 
             // -19 toggles the colour fade and holds the slot for 8 ticks.
             if(dialogPhase == 1)
             {
                 dialogPhase = 2;
                 dialogDelta = 7;
                 dialogArg = frame.argument;
                 ScriptScheduler.setSlotTimer(8);
             } else
             if(dialogPhase == 2)
             {
                 dialogPhase = 1;
                 dialogDelta = -7;
                 dialogArg = frame.argument;
                 ScriptScheduler.setSlotTimer(8);
             }
            break;

        case -18: 
            // -18 starts a talk with baseIndex, or with the actor's id when baseIndex is -1.
            if(frame.baseIndex == -1)
                scriptTarget = (short) world.sprites[actorIndex].stateParam;
            else
                scriptTarget = frame.baseIndex;
            talkerIndex = actorIndex;
            dialogOptions = DialogTable.lookupOptions(lastBattleMode, scriptTarget);
            // A single-option talker opens its dialogue directly.
            if(dialogOptions[0] == 1)
            {
                dialogId = DialogTable.findDialogId(lastBattleMode, scriptTarget);
                if(dialogId > -1)
                {
                    scriptSlot = -1;
                    requestedState = 45;
                    setUnitAction(world.playerIndex, (byte)2);
                }
                break;
            }
            setUnitAction(world.playerIndex, (byte)2);
            if(world.sprites[talkerIndex].state == 3)
                setUnitAction(talkerIndex, (byte)2);
            // Ids of 7 or more open the talk list when the player is typeId 0; lower ids and type
            // 256 use applyTypeBonus.
            if(scriptTarget >= 7 && world.sprites[actorIndex].typeId != 256)
            {
                if(world.sprites[world.playerIndex].typeId == 0)
                    requestedState = 48;
                break;
            }
            applyTypeBonus(actorIndex);
            break;

        case -17: 
            // -17 marks quest argument done in QuestTable.questDone.
            QuestTable.questDone[frame.argument] = 1;
            break;

        case -16: 
            if(frame.targetValues != null)
            {
                // When targetValues is given, targetParams is read with the same index, so it must not
                // be null and must be at least as long as targetValues.
                for(int i = 0; i < frame.targetValues.length; i++)
                {
                    for(int s = world.spriteCount - 1; s >= 0; s--)
                        if(world.sprites[s].stateParam == frame.targetParams[i])
                        {
                            world.sprites[s].facing = (byte)frame.targetValues[i];
                            setUnitAction(s, world.sprites[s].state);
                            break;
                        }

                }

            } else
            {
                for(int s = world.spriteCount - 1; s >= 0; s--)
                    if(world.sprites[s].stateParam == frame.baseIndex)
                    {
                        world.sprites[s].facing = (byte)frame.argument;
                        setUnitAction(s, world.sprites[s].state);
                        break;
                    }

            }
            break;

        case -15: 
            if(frame.targetValues != null)
            {
                // targetParams must be present and at least as long as targetValues here as well.
                for(int i = 0; i < frame.targetValues.length; i++)
                {
                    for(int s = world.spriteCount - 1; s >= 0; s--)
                        if(world.sprites[s].stateParam == frame.targetParams[i])
                        {
                            setUnitAction(s, (byte)frame.targetValues[i]);
                            break;
                        }

                }

            } else
            {
                // -15 without lists sets action argument on sourceIndex.
                setUnitAction(sourceIndex, (byte)frame.argument);
            }
            break;

        case -14: 
            // -14 sends sourceIndex along the path whose id is argument; maxIndex -100 first moves
            // that node to the player's y.
            for(int p = world.pathCount - 1; p >= 0; p--)
            {
                if(frame.argument != world.paths[p].scriptId)
                    continue;
                if(frame.maxIndex == -100)
                    world.paths[p].y = world.sprites[world.playerIndex].y;
                world.sprites[sourceIndex].pathIndex = (short)p;
                if(world.sprites[sourceIndex].kind <= 3)
                    setUnitAction(sourceIndex, (byte)3);
                break;
            }

            break;

        case -13: 
            // -13 focuses the camera on the sprite whose id is baseIndex.
            for(int s = world.spriteCount - 1; s >= 0; s--)
            {
                if(world.sprites[s].stateParam != frame.baseIndex)
                    continue;
                world.camera.focusOn(s);
                break;
            }

            break;

        case -12: 
            // -12 shakes the screen for 5 frames.
            shakeTimer = 5;
            break;

        case -11: 
            // The previous player is closed and dropped before the new one is built. musicState
            // changes only if the track loaded.
            if(GameCanvas.midiPlayer != null)
            {
                GameCanvas.midiPlayer.close();
                GameCanvas.midiPlayer = null;
            }
            System.gc();
            GameCanvas.midiPlayer = new MidiPlayer();
            if(GameCanvas.midiPlayer.loadTrack(1, frame.argument))
                GameCanvas.musicState = 2;
            break;

        case -10: 
            // -10 shows narration with no choice row.
            frame.repeatCount = 0;
            pendingText = GameStrings.dialogLines[frame.argument];
            requestedState = 47;
            promptChoice = 0;
            break;

        case -9: 
            // -9 adds a message line.
            addMessage(GameStrings.dialogLines[frame.argument]);
            break;

        case -8: 
        	// -8 opens dialogue argument and resumes the current script slot afterwards.
        	dialogId = frame.argument;
            scriptSlot = ScriptScheduler.getCurrentSlot();
            requestedState = 45;
            break;

        case -7: 
        	// -7 waits argument ticks in the current slot.
        	ScriptScheduler.setSlotTimer(frame.argument);
            break;

        case -6: 
            // -6 activates script argument.
            ScriptScheduler.activateScript(frame.argument);
            break;

        case -5: 
            // -5 returns to play, enables the player and clears the overlay.
            requestedState = 41;
            world.sprites[world.playerIndex].enabled = 1;
            overlayLevel = 0;
            break;

        case -4: 
            // -4 enters scripted state 46.
            requestedState = 46;
            break;

        case -3: 
            // The level change runs only if the player's holdTimer is at least 1, or if
            // battleMode is currently 2.
            if(world.sprites[world.playerIndex].holdTimer < 1 && battleMode != 2)
                break;
            // The old value is kept before battleMode is overwritten, because the reward checks
            // below key on the level being left.
            savedBattleMode = battleMode;
            battleMode = (short)frame.argument;
            // -100 quits to screen -6.
            if(battleMode == -100)
            {
                GameCanvas.inGame = false;
                GameCanvas.nextScreen = -6;
                GameConfig.exitPending = 0;
            } else       
            	if(battleMode == -1)
                {
                    System.out.println((new StringBuffer()).append("aaaaaaaaaaaaa=").append(battleMode).toString());
                    if(frame.baseIndex == -100)
                        GameCanvas.inGame = false;
                    // -1 opens screen 58 and stops the player; baseIndex -100 also marks the game
                    // as left.
                    GameCanvas.nextScreen = 58;
                    pendingAction = -1;
                    for(int i = 0; i < 3; i++)
                        moveDir[i] = -1;

                    setUnitAction(world.playerIndex, (byte)2);
                } else
                           if(battleMode == -3)
                            {
                                System.out.println((new StringBuffer()).append("bbbbbbbbbbbbb=").append(battleMode).toString());
                                // -3 moves to the next endless floor.
                                GameState.endlessFloor++;
                                // For the first stages, battleMode follows endlessFloor directly,
                                // so stage 3 gives 103. From stage 5 on it is 101 plus
                                // randomBelow(5).
                                if(GameState.endlessFloor < 5)
                                    battleMode = (short)(100 + GameState.endlessFloor);
                                else
                                    battleMode = (short)(RenderUtil.randomBelow(5) + 101);
                                if(GameState.endlessFloor > 5)
                                {
                                    showTextBox(16);
                                }
                                pendingAction = -1;
                                for(int i = 0; i < 3; i++)
                                    moveDir[i] = -1;

                                setUnitAction(world.playerIndex, (byte)2);
                                // showTextBox sets requestedState to 55 when it shows an unlock. In
                                // that case state 40 is parked in prevState so the notice is not
                                // replaced straight away.
                                if(requestedState != 55)
                                {
                                    requestedState = 40;
                                } else
                                {
                                    prevState = 40;
                                }
                            } else
                            {
                                // Clear titles key on the mode just left: 2, 25, 46, 67 and 90
                                // give titles 0 to 4.
                                switch(savedBattleMode)
                                {
                                case 2:
                                    showTextBox(0);
                                    break;

                                case 25:
                                    showTextBox(1);
                                    break;

                                case 46:
                                    showTextBox(2);
                                    break;

                                case 67:
                                    showTextBox(3);
                                    break;

                                case 90:
                                    showTextBox(4);
                                    break;
                                }
                                if(menuTab == 2 && savedBattleMode != 2)
                                {
                                    // Clearing mode 90 within 180000 ms, three minutes, earns
                                    // title 5.
                                    if(savedBattleMode == 90 && elapsedTime <= 180000)
                                    {
                                        showTextBox(5);
                                    }
                                    // Each streak title whose threshold is met is tried, so a
                                    // streak of 250 tries titles 8, 7 and 6; showTextBox awards
                                    // only those still pending.
                                    if(battleStats[1] >= 200)
                                    {
                                        showTextBox(8);
                                    }
                                    if(battleStats[1] >= 100)
                                    {
                                        showTextBox(7);
                                    }
                                    if(battleStats[1] >= 40)
                                    {
                                        showTextBox(6);
                                    }
                                    if(GameState.bonusPoints >= 5000)
                                    {
                                        showTextBox(15);
                                    }
                                    if(GameState.bonusPoints >= 2000)
                                    {
                                        showTextBox(14);
                                    }
                                    if(GameState.bonusPoints >= 200)
                                    {
                                        showTextBox(13);
                                    }
                                    // The level scores reset after the titles are judged.
                                    battleStats[0] = 0;
                                    battleStats[1] = 0;
                                    battleStats[2] = 0;
                                    // Hard and hell clears are counted up to 100, and titles 11
                                    // and 12 come after more than 10.
                                    if(GameCanvas.stageDifficulty == 1)
                                    {
                                    	GameState.hardClears++;
                                        if(GameState.hardClears > 100)
                                        	GameState.hardClears = 100;
                                        if(GameState.hardClears > 10)
                                        {
                                            showTextBox(11);
                                        }
                                    }
                                    if(GameCanvas.stageDifficulty == 2)
                                    {
                                    	GameState.hellClears++;
                                        if(GameState.hellClears > 100)
                                        	GameState.hellClears = 100;
                                        if(GameState.hellClears > 10)
                                        {
                                            showTextBox(12);
                                        }
                                    }
                                }
                                pendingAction = frame.baseIndex;
                                // The same rule applies here: if an unlock notice has just set
                                // requestedState to 55, state 40 is deferred through prevState.
                                if(requestedState != 55)
                                {
                                    // battleMode 14 first goes through the forum client while
                                    // unlockD is 0.
                                    if(battleMode == 14 && GameConfig.unlockD == 0)
                                    {
                                        destX = actorIndex;
                                        GameCanvas.loadState = 1;
                                        GameCanvas.requestType = 0;
                                        GameCanvas.forumClient.showResult(0, game);
                                    } else
                                    {
                                        requestedState = 40;
                                    }
                                } else
                                {
                                    prevState = 40;
                                }
                                System.out.println((new StringBuffer()).append("newLevelaaaaaaaaaaaaa:").append(battleMode).toString());
                            }
            break;

        case -2: 
            requestedState = 43;
            break;

        case -1:
        	// -1 returns before the repeat bookkeeping below.
        	return;
        }
        // After any other command, repeatCount 1 becomes 2 and 3 becomes 0.
        if(frame.repeatCount == 1)
        {
            frame.repeatCount = 2;
            return;
        }
        if(frame.repeatCount == 3)
            frame.repeatCount = 0;
    }

    /**
     * Shows the unlock notice for title i when titleStates[i] is nonzero, clearing it so the title
     * is awarded once. It forces gameState and requestedState to 55 at once and returns whether a
     * notice was shown.
     */
    public final boolean showTextBox(int i)
    {
        if(GameState.titleStates[i] != 0)
        {
        	GameState.titleStates[i] = 0;
        	Notifier.showUnlock(GameStrings.titleNames[i], (byte)1, (short)i);
            gameState = 55;
            requestedState = 55;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Calls GameState.levelUp with 0; every experience loop here calls it once per level's worth.
     */
    public static void clearPlayerState()
    {
    	GameState.levelUp((byte)0);
    }

    // Spawns the next wave once no timers are running and no other fighter is busy.
    private void updateIdleState(int i)
    {
        waveCleared = true;
        // Any owed spawn keeps the wave open.
        for(int j = 0; j < spawnsOwed.length; j++)
            if(spawnsOwed[j] > 0)
            {
                waveCleared = false;
                break;
            }

        // So does another live fighter of types 6 to 35 with holdTimer or pause above 0.
        for(int k = 0; k < world.sprites.length; k++)
            if(world.sprites[k] != null && i != k && world.sprites[k].state != 0 && world.sprites[k].typeId >= 6 && world.sprites[k].typeId <= 35 && (world.sprites[k].holdTimer > 0 || world.sprites[k].pause > 0))
            {
                waveCleared = false;
                break;
            }

        if(waveMode && waveCleared)
        {
            // levelIndex stops at 127, the largest byte value, instead of wrapping to -128.
            if(levelIndex < 127)
                levelIndex++;
            spawnWaveMonsters();
            // waveCleared is reset straight after spawning so one idle moment spawns only one wave.
            waveCleared = false;
        }
    }

  private void applyHpChange(int index, int delta, boolean silent) {
    // These types always react to damage, whatever silent says.
    if (world.sprites[index].typeId > 35 && world.sprites[index].typeId < 272
            || world.sprites[index].typeId >= 290 && world.sprites[index].typeId <= 294
            || world.sprites[index].tier == 1) {
      silent = false;
    }
    if (world.sprites[index].hp > 0) {
      if (index == world.playerIndex) {
      }
      // Health is clamped to 0..maxHp: health 30 with delta -45 ends at 0.
      world.sprites[index].hp = Math.max(0, Math.min(world.sprites[index].maxHp, world.sprites[index].hp + delta));
      if (delta <= 0) {
        // A survivor reacts to damage: the hurt timer starts and, unless guarded by type rules, it
        // plays the hurt action and is pushed 80 px away.
        if (!silent && world.sprites[index].hp >= 1) {
          world.sprites[index].hurtTimer = world.sprites[index].hurtDuration;
          if (!world.sprites[index].hitFlag) {
            world.sprites[index].hitFlag = true;
          }
          // The hurt action is skipped for tiered sprites already attacking, for types 290 and
          // 292, for the player in pose 19, and for type 273 in gameMode 1.
          if ((world.sprites[index].tier != 0 && world.sprites[index].state != 23 && world.sprites[index].state != 4
            || world.sprites[index].tier == 0 && world.sprites[index].typeId != 290 && world.sprites[index].typeId != 292)
            && (index == world.playerIndex && world.sprites[index].pose != 19 || index != world.playerIndex)
            && (world.sprites[index].typeId != 273 || GameConfig.gameMode != 1)) {
            setUnitAction(index, (byte) 5);
          }
          if (world.sprites[index].typeId <= 35 || world.sprites[index].typeId >= 272 && world.sprites[index].typeId <= 281) {
            if (index != world.playerIndex) {
              world.sprites[index].targetX = world.sprites[index].x + ((world.sprites[index].getFacing() << 1) - 1) * 80;
              world.sprites[index].targetY = world.sprites[index].y + ((world.sprites[index].getFacing() << 1) - 1) * 20;
            }
          }
        } else {
          // A hit that leaves no health, or a silent one, starts the down action 11, except for
          // the player in pose 19 who still has health.
          world.sprites[index].hurtTimer = world.sprites[index].hurtDuration;
          if (index == world.playerIndex && world.sprites[index].pose != 19
            || index != world.playerIndex
            || world.sprites[index].hp < 1) {
            setUnitAction(index, (byte) 11);
          }
          if (world.sprites[index].typeId <= 35 || world.sprites[index].typeId >= 272 && world.sprites[index].typeId <= 281 || world.sprites[index].typeId == 293 || world.sprites[index].typeId == 294) {
            if (index != world.playerIndex && (world.sprites[index].typeId < 290 || world.sprites[index].typeId > 294)) {
              // A downed fighter within 20 px of the player's row drifts 2 px per step away from
              // it, or not at all when within 8 px.
              if (world.sprites[index].y > world.sprites[world.playerIndex].y - 20 && world.sprites[index].y < world.sprites[world.playerIndex].y + 20) {
                if (world.sprites[index].y < world.sprites[world.playerIndex].y - 8) {
                  world.sprites[index].moveStep = -2;
                } else {
                  if (world.sprites[index].y > world.sprites[world.playerIndex].y + 8) {
                    world.sprites[index].moveStep = 2;
                  } else {
                    world.sprites[index].moveStep = 0;
                  }
                }
              } else {
                world.sprites[index].moveStep = 0;
              }
            }
            // Kills count only while the player is alive.
            if (world.sprites[index].hp < 1 && world.sprites[index].typeId >= 6 && world.sprites[world.playerIndex].hp >= 1) {
              killCount++;
              if (world.sprites[index].typeId >= 16 || world.sprites[index].level > 1) {
                eliteKillCount++;
              }
              expGained += world.sprites[index].exp;
              if (GameConfig.bonusMode == 1) {
                GameState.experience[0] += world.sprites[index].exp * 4;
              } else {
                // Example: 40 exp with expBonus 25 gives 40 + 10 = 50; bonus mode gives 4 * 40 =
                // 160 instead.
                GameState.experience[0] += world.sprites[index].exp + world.sprites[index].exp * GameState.expBonus / 100;
              }
              // A single large gain can give several level-ups, and the remainder carries over.
              // The cost is read again on each pass because clearPlayerState runs in between. This needs
              // getLevelUpExp to stay positive.
              while (GameState.experience[0] >= GameState.getLevelUpExp()) {
                GameState.experience[0] -= GameState.getLevelUpExp();
                clearPlayerState();
              }
            }
          } else if (world.sprites[index].hp < 1 && world.sprites[index].typeId == 54) {
            if (world.sprites[index].level >= 1 && world.sprites[index].level <= 5) {
            } else {
              if (world.sprites[index].level >= 6) {
                world.sprites[index].getClass();
              }
            }
          } else if (world.sprites[index].hp < 1 && world.sprites[index].typeId == 51) {
            if (world.sprites[index].level >= 1 && world.sprites[index].level <= 4) {
              // Type 51 at level 1 to 4 spawns type 41 to 44 where it fell.
              spawnBullet(index, (short) (world.sprites[index].level + 40), world.sprites[index].x, world.sprites[index].y, (short) 0, 0);
            }
          }
          // Death script runs only for a single-repeat script flagged with 2. tickDeathCountdown then
          // counts the death toward deathCountdown.
          if (world.sprites[index].hp < 1) {
            if (world.sprites[index].script.kind != -1
              && world.sprites[index].script.repeatCount == 1
              && checkSpriteFlags(world.sprites[index].script.triggerCode, 2)) {
              int spriteIndex = resolveSpriteIndex(world.sprites[index].script, -1, index);
              runScriptCommand(world.sprites[index].script, spriteIndex, index);
            }
            tickDeathCountdown();
          }
        }
        // Trigger theo phần trăm HP còn lại
        if (world.sprites[index].script.triggerCode >= 30
          && world.sprites[index].script.triggerCode <= 90
          && world.sprites[index].script.kind != -1)
        {
          if (world.sprites[index].script.repeatCount == 1) {
            // Example: health 45 of 150 passes 30 as the percent to checkSpriteFlags.
            if (checkSpriteFlags(world.sprites[index].script.triggerCode, world.sprites[index].hp * 100 / world.sprites[index].maxHp)) {
              int spriteIndex = resolveSpriteIndex(world.sprites[index].script, -1, index);
              runScriptCommand(world.sprites[index].script, spriteIndex, index);
              updateIdleState(index);
            }
          }
        }
      }
    }
  }

  /**
   * Quest rows are stored one past the id, so id 5 sets quests[6].
   */
  private static void setSlotDone(int spawnerId) {
    QuestTable.quests[spawnerId + 1].status = 3;
  }

  /**
   * Opens quest id and marks its row as status 2, then refreshes relation arrows.
   */
  public final void openSlot(int id) {
    QuestTable.open(id);

    QuestTable.quests[id + 1].status = 2;
    refreshRelations();
  }

  /**
   * Pays out quest i: removes it from the active slots, then gives gold, experience and items from
   * quests[i + 1], with messages for each.
   */
  public final void claimReward(int i) {
    for (int n = 0; n < GameState.activeQuests.length; n++) {
      if (GameState.activeQuests[n] == i) {
        GameState.activeQuests[n] = -1;
        break;
      }
    }
    ++i;
    if (QuestTable.quests[i].gold > 0) {
      floatText.addText(new StringBuffer("\u0110\u1ea1t \u0111\u01b0\u1ee3c").append(QuestTable.quests[i].gold).append(GameStrings.itemNames[40]).toString());
      GameState.gold += QuestTable.quests[i].gold;
    }
    if (QuestTable.quests[i].exp > 0) {
      floatText.addText(new StringBuffer("\u0110\u1ea1t \u0111\u01b0\u1ee3c")
              .append(QuestTable.quests[i].exp)
              .append("Kinh nghi\u1ec7m")
              .toString());
      GameState.experience[0] += QuestTable.quests[i].exp;
      // Experience is levelled up through the same loop as kills, keeping the remainder.
      while (GameState.experience[0] >= GameState.getLevelUpExp()) {
        GameState.experience[0] -= GameState.getLevelUpExp();
        clearPlayerState();
      }
    }
    if (QuestTable.quests[i].rewardType != 0) {
      if (QuestTable.quests[i].rewardType == 3) {
        // Only reward items with an itemId other than -1 are given.
        for (int n = QuestTable.quests[i].rewardItems.length - 1; n >= 0; n--) {
          if (QuestTable.quests[i].rewardItems[n].itemId != -1) {
            floatText.addText(new StringBuffer("\u0110\u1ea1t \u0111\u01b0\u1ee3c").append(GameStrings.itemNames[QuestTable.quests[i].rewardItems[n].itemId]).toString());
            GameState.addItem(QuestTable.quests[i].rewardItems[n]);
          }
        }
      } else {
        QuestTable.quests[i].getClass();
      }
    }
    // Arrows are refreshed because relations may change with quest state.
    refreshRelations();
  }

  /**
   * Counts deathCountdown down once per death. The script fires only on the step that reaches 0, so it
   * runs once per arming.
   */
  private void tickDeathCountdown() {
    if (deathCountdown > 0) {
      deathCountdown--;
      if (deathCountdown == 0) {
        ScriptScheduler.activateScript(deathScriptId);
      }
    }
  }

  /**
   * relation 0 means ally, 1 means hostile and -1 means neither. The ally check wins if both
   * match. 0 and 1 index signImageIds in renderWorld.
   */
  private void refreshRelations() {
    for (int i = world.spriteCount - 1; i >= 0; i--) {
      if (world.sprites[i].kind == 3) {
        if (Factions.isAlly(lastBattleMode, world.sprites[i].team)) {
          world.sprites[i].relation = 0;
        } else if (Factions.isHostile(lastBattleMode, world.sprites[i].team)) {
          world.sprites[i].relation = 1;
        } else {
          world.sprites[i].relation = -1;
        }
      }
    }
  }

  private void drawBanner(Graphics g) {
    int image = -1;
    switch (bannerType) {
      case 0:
        image = heroBannerImageId;
        break;
      case 1:
        image = npcBannerImageId;
        break;
      case 2:
        image = bossBannerImageId;
        break;
      default:
        break;
    }
    // The banner image is chosen by bannerType.
    int width = ImageCache.images[image].getWidth();
    int height = ImageCache.images[image].getHeight();
    int barHeight = ImageCache.images[bannerBarImageId].getHeight();
    int holdFrames = 10;
    if (bannerType == 2) {
      holdFrames = 18;
    }
    if (bannerPhase > -1) {
      g.clipRect(0, 0, 240, 320);
      g.setColor(13034751);
      g.fillRect(0, 64, 240, barHeight + 2);
      g.setColor(5994);
      g.fillRect(0, 65, 240, barHeight);
      // Trượt nền vào, rồi trượt hình lên, giữ lại một lúc rồi tắt
      if (bannerPhase > 8 + holdFrames) {
        bannerPhase = -2;
      } else if (bannerPhase <= 4) {
        // Phases 0 to 4 slide the bar in from the left: with anchor 24 its right edge is at 240 *
        // phase / 4, so phase 2 puts it at 120.
        g.drawImage(ImageCache.images[bannerBarImageId], 240 - 240 * (4 - bannerPhase) / 4, 65, 24);
      } else if (bannerPhase <= 8) {
        g.drawImage(ImageCache.images[bannerBarImageId], 240, 65, 24);
        g.setClip(4, 64 + (barHeight + 2 - height) / 2, width, height);
        // Phases 5 to 8 raise the portrait into the bar; the phases after that hold it, 10 frames
        // for hero and npc and 18 for the boss.
        g.drawImage(ImageCache.images[image], 4, 64 + height + (barHeight + 2 - height) / 2 + height * (8 - bannerPhase) / 4, 36);
      } else {
        g.drawImage(ImageCache.images[bannerBarImageId], 240, 65, 24);
        g.drawImage(ImageCache.images[image], 4, 64 + height + (barHeight + 2 - height) / 2, 36);
      }
      bannerPhase++;
    }
  }

  /**
   * Draws shadows for listed sprites from n downward and stops at the first one with layer above
   * 1.
   */
  private void drawShadows(Graphics g, int n) {
    g.setClip(0, 0, 240, 320);
    for (; n >= 0; n--) {
      final int i = activeIndices[n];
      if (world.sprites[i].layer > 1) {
        return;
      }
      if ((world.sprites[i].typeId <= 35 || world.sprites[i].typeId == 98 || world.sprites[i].typeId >= 272 && world.sprites[i].typeId <= 281)
              && world.sprites[i].state != 0 && world.sprites[i].state != 1 && world.sprites[i].drawFlag == 1
              && (world.sprites[i].typeId != 281 || world.sprites[i].typeId == 281 && world.sprites[i].state != 6 && world.sprites[i].state != 27)) {
        // Shadows sit at each sprite's feet, centred with anchor 3.
        g.drawImage(ImageCache.images[shadowImageId],
                world.sprites[i].x - (world.camera.currentX + shakeOffset),
                world.sprites[i].y - (world.camera.currentY + (shakeOffset >> 1)),
                3);
      }
    }
  }

  private void renderWorld(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setColor(16777215);
    g.fillRect(0, 0, 240, 320);
    //Map
    world.paint(g,
            world.camera.currentX + shakeOffset,
            world.camera.currentY + (shakeOffset < 0 ? 0 : shakeOffset), 0
    );
    // The flash is drawn over the map and under the sprites.
    drawFlash(g);
    //color screen
    if (worldFrozen && blinkCounter % 2 == 0) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
    }

    //<editor-fold defaultstate="collapsed" desc="Vẽ quái">
    boolean fb = false;
    // Walking the list from its end draws low layers and low y first, so nearer sprites cover
    // farther ones.
    for (int n = activeCount - 1; n >= 0; n--) {
      final int i = activeIndices[n];

      //Shadow layer 1
      if (!fb && world.sprites[i].layer == 1) {
        fb = true;
        drawShadows(g, n);
      }

      // State-6 sprites show 2 frames of every 4 unless overlayLevel is 5. The player blinks every
      // other frame while hurtTimer is above 5. While worldFrozen is set, some types hide on even
      // blink counts.
      if ((world.sprites[i].typeId <= 84 || flashFrame <= -1)
              && (world.sprites[i].typeId != 215 || world.sprites[i].typeId == 215 && type215Visible == 1)
              && (world.sprites[i].state != 6 || GameCanvas.frameCount % 4 <= 1 || overlayLevel == 5)
              && (i != world.playerIndex || world.sprites[i].hurtTimer <= 5 || GameCanvas.frameCount % 2 <= 0)
              && (world.sprites[i].typeId == 161 ? waveCleared : (!worldFrozen || world.sprites[i].typeId < 165 || blinkCounter % 2 != 0 || world.sprites[i].typeId >= 272 && world.sprites[i].typeId <= 294))) {
        world.sprites[i].draw(g, world.camera.currentX + shakeOffset,
                world.camera.currentY + (shakeOffset >> 1));
      }
      if (world.sprites[i].typeId == 393) {
        world.sprites[i].draw(g, world.camera.currentX + shakeOffset,
                world.camera.currentY + (shakeOffset >> 1));
      }
      // Mũi tên đánh dấu quan hệ
      if (gameState == 41 && world.sprites[i].kind == 3
              && world.sprites[i].state != 0 && world.sprites[i].relation != -1) {
        // The relation arrow is drawn 80 px above the sprite's hit height.
        g.setClip(world.sprites[i].x - world.camera.currentX - 6,
                world.sprites[i].y - world.camera.currentY - world.sprites[i].getHitHeight() - 80,
                16, 21);
        g.drawImage(ImageCache.images[signImageIds[world.sprites[i].relation]],
                world.sprites[i].x - world.camera.currentX - 6,
                world.sprites[i].y - world.camera.currentY - world.sprites[i].getHitHeight() - 80,
                Graphics.TOP | Graphics.LEFT);
      }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Vẽ hiệu ứng">
    for (int i = 0; i < 20; i++) {
      // All 20 effect slots are drawn; type-160 effects stop moving at frame 10.
      if (world.effects[i].state != 0) {
        if (world.effects[i].type == 160
                && world.effects[i].animFrame == 10) {
          world.effects[i].speedX = 0;
          world.effects[i].speedY = 0;
        }
        world.effects[i].draw(g, world.camera.currentX, world.camera.currentY);
      }
    }
    //</editor-fold>

    g.setColor(0);
    g.setClip(0, 0, 240, 320);
    // listTop masks both side edges with equal bars, and listSelection masks the bottom edge.
    if (listTop > 0) {
      g.fillRect(0, 0, listTop, 320);
      g.fillRect(240 - listTop, 0, listTop, 320);
    }
    if (listSelection > 0) {
      g.fillRect(0, 320 - listSelection, 240, listSelection);
    }
    //<editor-fold defaultstate="collapsed" desc="Tutorial">
    if (tutorialPhase == 10) {
      // Hints blink, showing on frames 4 to 7 of every 8.
      if (GameCanvas.frameCount % 8 / 2 >= 2) {
        RenderUtil.drawOutlinedString(g, "\u1ea4n ph\u00edm 5 c\u00f4ng k\u00edch", 120, 100,
                Graphics.TOP | Graphics.HCENTER, 16777215, 16711680);
      }
    } else if (tutorialPhase == 14) {
      if (GameCanvas.frameCount % 8 / 2 >= 2) {
        RenderUtil.drawOutlinedString(g, "\u1ea4n ph\u00edm 1 s\u1eed d\u1ee5ng phong ma tr\u1ea3m", 120, 100,
                Graphics.TOP | Graphics.HCENTER, 16777215, 16711680);
      }
    } else if (tutorialPhase == 18) {
      if (GameCanvas.frameCount % 8 / 2 >= 2) {
        RenderUtil.drawOutlinedString(g, "\u1ea4n ph\u00edm 3 s\u1eed d\u1ee5ng v\u00f4 \u0111\u1ecbch tr\u1ea3m", 120, 100,
                Graphics.TOP | Graphics.HCENTER, 16777215, 16711680);
      }
    } else if (tutorialPhase == 22) {
      if (GameCanvas.frameCount % 8 / 2 >= 2) {
        RenderUtil.drawOutlinedString(g, "\u1ea4n ph\u00edm 7 s\u1eed d\u1ee5ng ph\u00e9p thu\u1eadt", 120, 100,
                Graphics.TOP | Graphics.HCENTER, 16777215, 16711680);
      }
    }

    g.setClip(0, 0, 240, 320);
    // A RuntimeException while drawing the banner only skips the banner for that frame.
    try {
      drawBanner(g);
    } catch (RuntimeException ex) {
    }
    //</editor-fold>

    g.setClip(0, 0, 240, 320);
    //<editor-fold defaultstate="collapsed" desc="Các hộp thoại">
    for (int i = 0; i < GameCanvas.particleGroups.length; i++) {
      // Each particle group is drawn, then advanced, and dropped when finished.
      if (GameCanvas.particleGroups[i] != null) {
        GameCanvas.drawParticles(g, GameCanvas.particleGroups[i], 16777215, 16777215, 1, true);
      }
      if (GameCanvas.particleGroups[i] != null) {
        // An entry is drawn this frame before it is dropped on updateParticles returning true.
        if (GameCanvas.updateParticles(GameCanvas.particleGroups[i])) {
          GameCanvas.particleGroups[i] = null;
        }
      }
    }
    //</editor-fold>

    drawStarfield(g);

    // The HUD is drawn only in gameMode 0.
    if (GameConfig.gameMode == 0) {
      drawHud(g);
    }
  }

  /**
   * Scales value to max pixels. For example, max 77, value 50 and maxValue 200 give 19. The loss
   * segment width comes from the shared static playerLostHp or enemyLostHp, so there is one trailing
   * value per orientation.
   */
  private static void drawBars(Graphics g, int x, int y, int max, int h, int borderThickness,
          int value, int maxValue, int bgColor, int fillColor, int lossColor, boolean vertical) {
    // lossColor < 0: không vẽ phần HP vừa mất
    int current = max * value / maxValue;
    int damage;

    if (vertical) {
      // The loss width is scaled from playerLostHp for vertical bars and from enemyLostHp
      // otherwise.
      damage = max * playerLostHp / maxValue;
    } else {
      damage = max * enemyLostHp / maxValue;
    }
    // Không bỏ qua những HP quá ít
    if (lossColor > 0 && value > 0 && current == 0) {
      current = 1;
    }
    // Nền
    g.setColor(bgColor);
    g.fillRect(x, y, current, h);

    g.setColor(fillColor);
    g.fillRect(x, y + 2, current, borderThickness);

    if (lossColor > -1) {
      // Phần HP vừa mất, co dần mỗi khung
      g.setColor(lossColor);
      g.fillRect(x + current, y, damage, h + borderThickness);
      if (vertical) {
        if (playerLostHp > 0) {
          // The trailing segment shrinks by maxValue / 25 per drawn frame, so it empties in at
          // most 25 frames: with maxHp 1000 it loses 40 a frame.
          playerLostHp -= maxValue / 25;
          if (playerLostHp < 0) {
            playerLostHp = 0;
          }
        }
      } else {
        if (enemyLostHp > 0) {
          enemyLostHp -= maxValue / 25;
          if (enemyLostHp < 0) {
            enemyLostHp = 0;
          }
        }
      }
    }
  }

  /**
   * HUD at the bottom: time or wave number, the enemy bar and name, the experience, mana and
   * health bars, icons, key labels, buff timer and numbers.
   */
  private void drawHud(Graphics g) {
    g.setColor(0);
    g.fillRect(7, 320 - ImageCache.images[hudPanelImageId].getHeight() + 5, 42, 40);
    g.setColor(0);
    g.fillRect(0, 320 - ImageCache.images[hudPanelImageId].getHeight() + 13, 240, ImageCache.images[hudPanelImageId].getHeight() - 13);
    int numberWidth = ImageCache.images[number4ImageId].getWidth() / 10;
    // Time is shown when not -1.
    short shownNumber = timeLeft;
    if (waveMode) {
      // While waveMode is set the shortcut shows levelIndex + 1 instead of timeLeft. A value of -1 or
      // less hides it.
      shownNumber = (short) (levelIndex + 1);
    }
    //Phím tắt
    if (shownNumber > -1) {
      RenderUtil.drawNumber(g, number3ImageId, shownNumber,
              20, 5,
              ImageCache.images[number3ImageId].getWidth() / 10, 3, 3, 20);
      g.setClip(0, 0, 240, 320);

    }

    //<editor-fold defaultstate="collapsed" desc="Vẽ Tên quái ở trên">
    if (enemyBarIndex > -1) {
      g.setClip(0, 0, 240, 320);
      //Tùy loại quái mà hiện khác nhau
      int w = 80;
      // enemyBarIndex holds the index of the sprite whose bar is shown, and -1 means none. Bar width
      // depends on tier: 80, 120 or 190.
      if (world.sprites[enemyBarIndex].tier == 1) {
        w = 120;
      } else if (world.sprites[enemyBarIndex].tier == 2) {
        w = 190;
      }
      drawBars(g, 33, 34,
              w - 3, 2, 1,
              world.sprites[enemyBarIndex].hp,
              world.sprites[enemyBarIndex].maxHp,
              0xFC0000, 0xAB0000, 0xFABFBF, false);

      // The bar frame image is drawn over the bar.
      RenderUtil.drawBar(g, enemyBarImageId, 30, 31, w, 0, 1);
      // A titleIndex of 0 or more names a regular unit and picks its icon; below -1 names one of
      // four special units.
      if (world.sprites[enemyBarIndex].titleIndex > -1) {
        // icon loại quái
        g.drawImage(ImageCache.images[typeIconIds[world.sprites[enemyBarIndex].titleIndex]],
                30 - ImageCache.images[typeIconIds[world.sprites[enemyBarIndex].titleIndex]].getWidth(), 41,
                36);

        //tên của mob
        g.setColor(0xFFCC00);
        g.drawString(GameStrings.unitNames[world.sprites[enemyBarIndex].titleIndex],
                30, 31, 36);
      } else if (world.sprites[enemyBarIndex].titleIndex < -1) {
        //Tên Mob đặc biệt
        g.setColor(0xFFCC00);
        String str = "";
        // A titleIndex below -1 holds a negated type id. Each one maps to a fixed entry counted
        // from the end of unitNames.
        switch (Math.abs(world.sprites[enemyBarIndex].titleIndex)) {
          case 290:
            str = GameStrings.unitNames[GameStrings.unitNames.length - 1 - 1];
            break;
          case 292:
            str = GameStrings.unitNames[GameStrings.unitNames.length - 1 - 2];
            break;
          case 293:
            str = GameStrings.unitNames[GameStrings.unitNames.length - 1 - 3];
            break;
          case 294:
            str = GameStrings.unitNames[GameStrings.unitNames.length - 1];
            break;
          default:
            break;
        }
        g.drawString(str, 30, 31, 36);
      }
      g.setClip(0, 0, 240, 320);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="DrawHPEXPHUD">
    int x = 0;
    g.setColor(0x8FFE01);
    // health[0] stays below getLevelUpExp after the level-up loops, so this bar stays under 65
    // px.
    g.fillRect(53, 285, 65 * GameState.experience[0] / GameState.getLevelUpExp(), 3);

    g.setColor(0x3349FF);
    // Mana fills up to 85 px and health up to 93 px, scaled to the maximum.
    g.fillRect(71, 309, 85 * GameState.mana[0] / GameState.maxMana[0], 6);

    g.setColor(0xF30100);
    g.fillRect(71, 300,
            93 * world.sprites[world.playerIndex].hp
            / GameState.maxHp[0], 6);

    g.setClip(0, 0, 240, 320);
    g.drawImage(ImageCache.images[headImageId], 12, 262,
            x);

    g.setClip(0, 0, 240, 320);
    g.drawImage(ImageCache.images[skillIconIds[13]],
            174,
            289,
            x);
    // The second skill icon shows the active item's socket 0 skill when there is one.
    if (GameState.activeItemIndex >= 0 && GameState.items[GameState.activeItemIndex] != null) {
      if (GameState.items[GameState.activeItemIndex].sockets[0] > 0) {
        g.drawImage(ImageCache.images[skillIconIds[
                GameState.items[GameState.activeItemIndex].sockets[0]
        ]],
                206,
                270,
                x);
      }
    }
    // The panel's bottom edge sits on the screen's bottom edge (anchor 36).
    g.drawImage(ImageCache.images[hudPanelImageId], 0, 320, 36);

    // nhãn phím 7 và 9
    final char[] digits = {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '/'
    };
    final String[] keyLabels = {
      "7", "9"
    };
    // Labels 7 and 9 are drawn at (190, 307) and (222, 287).
    for (int n = 0; n < 2; n++) {
      RenderUtil.drawDigitString(g,
              ImageCache.images[number4ImageId],
              190 + 32 * n,
              307 - n * 20,
              x,
              2,
              digits,
              keyLabels[n]);
    }

    if (world.sprites[world.playerIndex].pose != 0) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0x8FFE01);
      // Feeds the part of a 25000 ms window not yet used since poseStartTime.
      g.fillRect(52, 268, MathUtil.scale((int) (25000L - (System.currentTimeMillis() - GameCanvas.poseStartTime)), 55, 25000), 5);
      g.setClip(52, 255, ImageCache.images[GameCanvas.status1ImageId].getWidth(), 320);
      g.drawImage(ImageCache.images[GameCanvas.status1ImageId], 12, 255,
              x);
      g.setClip(0, 0, 240, 320);
    }

    //digit máu của nhân vật
    RenderUtil.drawNumber(g,
            number4ImageId,
            world.sprites[world.playerIndex].hp,
            137,
            292,
            numberWidth,
            1,
            x,
            24);

    RenderUtil.drawNumber(g,
            number4ImageId,
            GameState.mana[0],
            137, 305,
            numberWidth,
            1, x, 24);
    RenderUtil.drawNumber(g,
            number4ImageId,
            GameState.levels[0],
            153, 283,
            numberWidth,
            1,
            2,
            20);

    if (world.sprites[world.playerIndex].pose != 0) {
      g.setClip(53, 255, ImageCache.images[buffImageId].getWidth() / 4,
              ImageCache.images[buffImageId].getHeight());
      // chọn khung hình theo phase
      int index = world.sprites[world.playerIndex].pose - 18;
      // Poses 18, 19 and 20 show buff frames 2, 3 and 1; pose 21 shows frame 0.
      int[] frameOrder = new int[4];
      frameOrder[0] = 2;
      frameOrder[1] = 3;
      frameOrder[2] = 1;
      g.drawImage(ImageCache.images[buffImageId],
              53 - frameOrder[index] * ImageCache.images[buffImageId].getWidth() / 4,
              255, x);
    }
    //</editor-fold>
  }

  private void drawMessages(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setFont(GameCanvas.font);
    // Slot 0 is the lowest line at 296 minus one line height; timers of 28 or more wait unseen.
    for (int i = 4; i >= 0; i--) {
      if (messageTimers[i] > 0) {
        messageTimers[i]--;
        if (messageTimers[i] == 0) {
          messageTexts[i] = null;
        } else if (messageTimers[i] < 28) {
          // chữ trượt vào ở các khung đầu và trượt ra ở các khung cuối
          if (messageTimers[i] >= 4 && messageTimers[i] <= 24) {
            // Example of the slide: timers 27, 26 and 25 shift the text left by 3/4, 1/2 and 1/4
            // of its width, 24 to 4 show it fully, and 3, 2 and 1 slide it back out.
            RenderUtil.drawOutlinedString(g, messageTexts[i], 2, 296 - (i + 1) * GameCanvas.lineHeight, 20, 16776960, 0);
          } else if (messageTimers[i] != 3 && messageTimers[i] != 25) {
            if (messageTimers[i] != 2 && messageTimers[i] != 26) {
              if (messageTimers[i] == 1 || messageTimers[i] == 27) {
                RenderUtil.drawOutlinedString(g, messageTexts[i], 2 - (GameCanvas.font.stringWidth(messageTexts[i]) * 3 >> 2), 296 - (i + 1) * GameCanvas.lineHeight,
                        20, 16776960, 0);
              }
            } else {
              RenderUtil.drawOutlinedString(g, messageTexts[i], 2 - (GameCanvas.font.stringWidth(messageTexts[i]) >> 1), 296 - (i + 1) * GameCanvas.lineHeight, 20,
                      16776960, 0);
            }
          } else {
            RenderUtil.drawOutlinedString(g, messageTexts[i], 2 - (GameCanvas.font.stringWidth(messageTexts[i]) >> 2), 296 - (i + 1) * GameCanvas.lineHeight, 20, 16776960,
                    0);
          }
        }
      }
    }
  }

  /**
   * Uses the first of the 20 effect slots with state 0. When every slot is busy the request is
   * dropped.
   */
  private void addEffect(int type, int x, int y) {
    for (int i = 0; i < 20; i++) {
      if (world.effects[i].state == 0) {
        world.effects[i].showNumber(type, x, y);
        break;
      }
    }
  }

  public final void addEffectText(int x, String s, int frameCounter) {
    for (int i = 0; i < 20; i++) {
      if (world.effects[i].state == 0) {
        world.effects[i].showText(x, s, frameCounter);
        break;
      }
    }
  }

   /**
    * Takes the first of the 20 effect slots whose state is 0. When all are busy the effect is
    * dropped without notice.
    */
   public final void spawnEffect(short effectType, int variant, int posX, int posY) {
      for(int slot = 0; slot < 20; ++slot) {
         if (this.world.effects[slot].state == 0) {
            this.world.effects[slot].startAnimation(effectType, variant, posX, posY);
            return;
         }
      }
   }

   /**
    * New messages start 4 frames after the longest running timer, at least 28, so lines appear one
    * after another. When all five slots are busy the message is dropped.
    */
   private void addMessage(String msg) {
      int longest = 24;
      for(int slot = 4; slot >= 0; --slot) {
         if (this.messageTimers[slot] > 0) {
            longest = Math.max(longest, this.messageTimers[slot]);
         }
      }

      for(int slot = 0; slot < 5; ++slot) {
         if (this.messageTimers[slot] == 0) {
            this.messageTexts[slot] = msg;
            this.messageTimers[slot] = (byte)(longest + 4);
            return;
         }
      }
   }

   /**
    * Spawns a shot, pickup or unit in the first free spare slot after spriteCount. A negative
    * damage spawns at the player.
    */
   public final void spawnBullet(int ownerId, short type, int posX, int posY, short damage, int direction) {
      if (type == 91) {
         // Type 91 gains GameState.partyDamageBonus percent: 40 with a 25 percent bonus becomes
         // 50.
         damage += damage * GameState.partyDamageBonus / 100;
      }

      int idx = this.world.spriteCount;

      do {
         if (this.world.sprites[idx].state <= 0) {
            this.world.sprites[idx].ownerIndex = idx;
            this.world.sprites[idx].setType(type);
            ActorPhysics.initPhysics(this.world.sprites[idx]);
            // For types 79 and 80 the spot is scattered up to 40 px around the player.
            if (damage < 0) {
               this.world.sprites[idx].facing = 1;
               if (type != 80 && type != 79) {
                  this.world.sprites[idx].x = this.world.sprites[this.world.playerIndex].x;
                  this.world.sprites[idx].y = this.world.sprites[this.world.playerIndex].y;
               } else {
                  this.world.sprites[idx].x = this.world.sprites[this.world.playerIndex].x - 40 + RenderUtil.randomBelow(80);
                  this.world.sprites[idx].y = this.world.sprites[this.world.playerIndex].y - 40 + RenderUtil.randomBelow(80);
               }

               damage = (short)Math.abs(damage);
            } else {
               this.world.sprites[idx].facing = (byte)direction;
               // Horizontal shots start 10 px off: posX - 10 when getFacing() is 1, posX + 10 when
               // 0, except types 91 and 98.
               if (direction != 0 && direction != 2) {
                  if (type == 91 || type == 98) {
                     this.world.sprites[idx].x = posX;
                  } else {
                     this.world.sprites[idx].x = posX - (this.world.sprites[idx].getFacing() * 2 - 1) * 10;
                  }
               } else {
                  this.world.sprites[idx].x = posX;
               }

               this.world.sprites[idx].y = posY;
            }

            // Types 91 to 93 use action direction + 1, and types 94 to 98 use action direction.
            if (type >= 91 && type <= 93) {
               this.world.sprites[idx].setAction(direction + 1);
            }

            if (type >= 94 && type <= 98) {
               this.world.sprites[idx].setAction(direction);
            }

            if (type == 98) {
               this.world.companionIndex = idx;
            }

            if (type == 417) {
               this.world.sprites[idx].state = 2;
               this.world.sprites[idx].setAction(1);
            }

            if (damage != 0) {
               this.world.sprites[idx].attack = damage;
            }

            this.world.sprites[idx].yOffset = 0;
            // Types 392 to 396 and 70 to 84 become kind 7; pickups 400 to 416 get an owner, a
            // 125-tick pause and an upward throw; fighters become active kind 2.
            if (this.world.sprites[idx].typeId >= 392 && this.world.sprites[idx].typeId <= 396 || this.world.sprites[idx].typeId >= 70 && this.world.sprites[idx].typeId <= 84) {
               this.world.sprites[idx].kind = 7;
            } else if (type >= 400 && type <= 416) {
               this.world.sprites[idx].ownerRef = ownerId;
               this.world.sprites[idx].pause = 125;
               // Upward speed is 15 to 19 and startY is jittered by up to 5. collectVisibleSprites uses that
               // startY as the sort depth for these types.
               int speed = 15 + RenderUtil.randomBelow(5);
               this.world.sprites[idx].startY = posY + RenderUtil.randomRange(-5, 5);
               this.world.sprites[idx].phase = RenderUtil.randomBelow(2);
               this.world.sprites[idx].velocity = -speed;
               this.world.sprites[idx].setAction(1);
            } else if (this.world.sprites[idx].typeId > 35 && (this.world.sprites[idx].typeId < 272 || this.world.sprites[idx].typeId > 281)) {
               // Other types of 90 and above become kind 6.
               if (this.world.sprites[idx].typeId >= 90) {
                  this.world.sprites[idx].kind = 6;
               }
            } else {
               this.world.sprites[idx].kind = 2;
               this.world.sprites[idx].active = 1;
               this.setUnitAction(idx, this.world.sprites[idx].state);
            }

            if (type == 393) {
               this.world.sprites[idx].state = 2;
               this.world.sprites[idx].pause = 0;
               this.world.sprites[idx].lifeTimer = 10;
               if (direction == 0) {
                  this.world.sprites[idx].facing = 1;
               } else {
                  this.world.sprites[idx].facing = 3;
               }

               this.world.sprites[idx].setAction(direction + 1);
            }

            if (type == 394) {
               this.world.sprites[idx].ownerRef = ownerId;
               this.world.sprites[idx].setAction(direction);
               this.world.sprites[idx].subStep = 0;
            }

            if (type == 395) {
               if (direction == 0) {
                  this.world.sprites[idx].facing = 1;
               } else {
                  this.world.sprites[idx].facing = 3;
               }

               this.world.sprites[idx].setAction(2 - direction);
               this.world.sprites[idx].startX = this.world.sprites[idx].x;
               this.world.sprites[idx].startY = this.world.sprites[idx].y;
               this.world.sprites[idx].targetY = this.world.sprites[idx].y + 40;
               int angle = 255;
               if (direction == 1) {
                  angle = 285;
               }

               this.world.sprites[idx].lifeTimer = 5;
               this.world.sprites[idx].x = this.world.sprites[idx].startX + MathUtil.cosScaled(angle, this.world.sprites[idx].targetY);
               this.world.sprites[idx].y = this.world.sprites[idx].startY + MathUtil.sinScaled(angle, this.world.sprites[idx].targetY);
            }

            if (this.world.sprites[idx].typeId == 396) {
               this.world.sprites[idx].setAction(3);
            }

            // Player-owned kind-6 shots are set inactive; other kind-6 sprites become active kind
            // 7.
            if (this.world.sprites[idx].kind == 6) {
               if (ownerId == GameCanvas.gameWorld.world.playerIndex) {
                  this.world.sprites[idx].active = 0;
               } else {
                  this.world.sprites[idx].kind = 7;
                  this.world.sprites[idx].active = 1;
               }
            }

            // A type 392 with direction 3 falls from y -30 onto posY at velocity 20.
            if (type == 392) {
               if (direction == 3) {
                  this.world.sprites[idx].x = posX + 3;
                  this.world.sprites[idx].startY = posY;
                  this.world.sprites[idx].y = -30;
                  this.world.sprites[idx].velocity = 20;
                  this.world.sprites[idx].state = 3;
                  this.world.sprites[idx].kind = 7;
               } else {
                  this.world.sprites[idx].state = 2;
               }

               this.world.sprites[idx].ownerRef = ownerId;
               this.world.sprites[idx].active = 1;
               this.world.sprites[idx].setAction(direction);
            }

            if (type == 397) {
               this.world.sprites[idx].state = 2;
               this.world.sprites[idx].y = -10;
               this.world.sprites[idx].ownerRef = ownerId;
               this.world.sprites[idx].setAction(direction);
            }

            if (type == 255) {
               this.world.sprites[idx].facing = 1;
               this.world.sprites[idx].state = 2;
               this.world.sprites[idx].setAction(1);
            }

            return;
         }

         // When no slot is free the spawn is dropped and logged.
         ++idx;
      } while(idx != this.world.spriteCount + GameConfig.extraSprites - 1);

      System.out.println(new StringBuffer("type =").append(type).append(" is lost").toString());
      System.out.println("Bullet overflow.");
   }

   private void updateActiveSprites() {
      // Walks the draw-order list built by collectVisibleSprites from its end back to the start.
      for(int order = this.activeCount - 1; order >= 0; --order) {
         int idx = this.activeIndices[order];
         // While frozen, only typeId 0 sprites update.
         if (!worldFrozen || this.world.sprites[idx].typeId == 0) {
            if (this.world.sprites[idx].state != 0) {
               if (this.world.sprites[idx].typeId > 0 && this.world.sprites[idx].typeId <= 35) {
                  // During a flash of 31 frames or less, fighters of types 1 to 35 update only in
                  // states 5, 6, 10 and 11.
                  if (this.flashFrame >= 0 && this.flashLength <= 31) {
                     if (this.world.sprites[idx].state == 5 || this.world.sprites[idx].state == 6 || this.world.sprites[idx].state == 10 || this.world.sprites[idx].state == 11) {
                        this.world.sprites[idx].update();
                     }
                  } else {
                     this.world.sprites[idx].update();
                  }
               } else {
                  this.world.sprites[idx].update();
               }
            }

            // Hit and hurt timers run only in states 41 and 46.
            if (this.gameState == 41 || this.gameState == 46) {
               if (this.world.sprites[idx].hitCooldown > 0) {
                  --this.world.sprites[idx].hitCooldown;
               }

               if (this.world.sprites[idx].hurtTimer > 0) {
                  --this.world.sprites[idx].hurtTimer;
               }
            }

            // Downed sprites slide 10 px per tick along their facing plus bobOffset on y.
            if (this.world.sprites[idx].state == 11 && (this.world.sprites[idx].typeId < 290 || this.world.sprites[idx].typeId > 294)) {
               this.moveSprite(idx, this.world.sprites[idx].x + ((this.world.sprites[idx].getFacing() << 1) - 1) * 10, this.world.sprites[idx].y + this.world.sprites[idx].bobOffset, 10 + Math.abs(this.world.sprites[idx].bobOffset), false);
            }
         }
      }

      if (bonusExpiryTimer > 0) {
         --bonusExpiryTimer;
         // When the timer reaches 0, damageReduction and upgradeCount are cleared together.
         if (bonusExpiryTimer == 0) {
            damageReduction = 0;
            upgradeCount = 0;
         }
      }

      // All effect slots advance each tick.
      for(int slot = 19; slot >= 0; --slot) {
         if (this.world.effects[slot].state != 0) {
            this.world.effects[slot].update();
         }
      }

   }

   // Collects the sprites near the view and sorts them into drawing order.
   private void collectVisibleSprites() {
      // Rebuilds activeIndices from every sprite slot, including the spare ones.
      this.activeCount = 0;

      int first;
      for(first = this.world.spriteCount + GameConfig.extraSprites - 1; first >= 0; --first) {
         // The area reaches 160 px past each view edge: with camera x 100, sprites at x -60 to 500
         // are kept.
         if (this.world.sprites[first].x < this.world.camera.currentX - 160 || this.world.sprites[first].x > this.world.camera.currentX + 240 + 160 || this.world.sprites[first].y < this.world.camera.currentY - 160 || this.world.sprites[first].y > this.world.camera.currentY + 320 + 160) {
            if ((this.world.sprites[first].kind == 6 || this.world.sprites[first].kind == 7) && (this.world.sprites[first].typeId < 36 || this.world.sprites[first].typeId > 40)) {
               // A live type 91 or 94 leaving the area counts as a miss. The first one resets
               // damageDealt and raises hitCount, and later ones reset shakeTimer.
               if ((this.world.sprites[first].typeId == 91 || this.world.sprites[first].typeId == 94) && this.world.sprites[first].state != 0) {
                  if (hitCount != 0) {
                     shakeTimer = 0;
                  } else {
                     damageDealt = 0;
                     hitCount = 1;
                  }
               }

               this.setUnitAction(first, (byte)0);
            }

            // Type 40 stays in the list even outside the area.
            if (this.world.sprites[first].typeId != 40) {
               continue;
            }
         }

         this.activeIndices[this.activeCount++] = first;
      }

      // Exchange sort over the list. Larger layer, then larger y, moves toward index 0, so
      // the backward walk meets small layer and small y first. The cost grows with the square
      // of the list length.
      for(first = this.activeCount - 1; first > 0; --first) {
         for(int second = first - 1; second >= 0; --second) {
            int firstY = this.world.sprites[this.activeIndices[first]].y;
            int secondY = this.world.sprites[this.activeIndices[second]].y;
            if (this.world.sprites[this.activeIndices[first]].typeId >= 400 && this.world.sprites[this.activeIndices[first]].typeId <= 416 || this.world.sprites[this.activeIndices[first]].typeId == 395 || this.world.sprites[this.activeIndices[first]].typeId == 173 || this.world.sprites[this.activeIndices[first]].typeId == 280 && this.world.sprites[this.activeIndices[first]].state == 23) {
               firstY = this.world.sprites[this.activeIndices[first]].startY;
            }

            if (this.world.sprites[this.activeIndices[second]].typeId >= 400 && this.world.sprites[this.activeIndices[second]].typeId <= 416 || this.world.sprites[this.activeIndices[second]].typeId == 395 || this.world.sprites[this.activeIndices[second]].typeId == 173 || this.world.sprites[this.activeIndices[second]].typeId == 280 && this.world.sprites[this.activeIndices[second]].state == 23) {
               secondY = this.world.sprites[this.activeIndices[second]].startY;
            }

            if (this.world.sprites[this.activeIndices[first]].layer > this.world.sprites[this.activeIndices[second]].layer || this.world.sprites[this.activeIndices[first]].layer == this.world.sprites[this.activeIndices[second]].layer && firstY > secondY) {
               int swap = this.activeIndices[first];
               this.activeIndices[first] = this.activeIndices[second];
               this.activeIndices[second] = swap;
            }
         }
      }

   }

   /**
    * Kind interaction table, not symmetric: type(0, 3) is 1 but type(3, 0) is -1. Callers only
    * test for nonzero.
    */
   private static byte type(short type1, short type2) {
      if (type1 == 0) {
         if (type2 != 2 && type2 != 1 && type2 != 3 && type2 != 4 && type2 != 5 && type2 != 11 && type2 != 7 && type2 != 10 && type2 != 0) {
            return 0;
         } else {
            return 1;
         }
      } else if (type1 == 1) {
         if (type2 != 2 && type2 != 1 && type2 != 4 && type2 != 5 && type2 != 7) {
            return 0;
         } else {
            return 1;
         }
      } else if (type1 == 2) {
         if (type2 != 2 && type2 != 5 && type2 != 7 && type2 != 6) {
            if (type2 != 0 && type2 != 1) {
               return 0;
            } else {
               return (byte)-1;
            }
         } else {
            return 1;
         }
      } else if (type1 == 3) {
         if (type2 == 5) {
            return 1;
         } else if (type2 == 0) {
            return (byte)-1;
         } else {
            return 0;
         }
      } else if (type1 == 4) {
         if (type2 != 0 && type2 != 1) {
            return 0;
         } else {
            return (byte)-1;
         }
      } else if (type1 == 5) {
         if (type2 != 6 && type2 != 7) {
            if (type2 != 0 && type2 != 1 && type2 != 2 && type2 != 3) {
               return 0;
            } else {
               return (byte)-1;
            }
         } else {
            return 1;
         }
      } else if (type1 == 6) {
         if (type2 != 2 && type2 != 5) {
            return 0;
         } else {
            return (byte)-1;
         }
      } else if (type1 == 7) {
         if (type2 != 0 && type2 != 2 && type2 != 1 && type2 != 5) {
            return 0;
         } else {
            return (byte)-1;
         }
      } else if (type1 == 10 && type2 == 0) {
         return (byte)-1;
      } else {
         return 0;
      }
   }

   private String prepareStage(int index) {
      System.out.println(new StringBuffer("index:").append(index).toString());
      // -2 and the listed indices give category 2, -1 gives 0 and also clears the effect fields,
      // and any other index gives 1.
      switch(index) {
      case -2:
         menuTab = 2;
         fadeTimer = 0;
         break;
      case -1:
         menuTab = 0;
         fadeTimer = 0;
         this.effectTimer = 0;
         this.effectType = 0;
         break;
      case 1:
      case 2:
      case 15:
      case 25:
      case 36:
      case 46:
      case 57:
      case 67:
      case 78:
      case 90:
         menuTab = 2;
         fadeTimer = 0;
         break;
      default:
         menuTab = 1;
         fadeTimer = 0;
      }

      // The returned name ignores the index. It is "city" for battleMode 0 and otherwise
      // battleMode in decimal, e.g. 3 gives "3".
      if (battleMode == 0) {
         return "city";
      }
      return (new StringBuffer()).append(battleMode).toString();
   }

   public static void loadRecord(int recordId) {
      byte[] data;
      if ((data = GameCanvas.recordStore.loadRecord(recordId)) == null) {
         return;
      }
   }

   /**
    * Draws one flash frame over the map. The 31-entry pattern picks flashColors[0] or [1] per
    * frame, so a flash lasts at most 30 drawn frames.
    */
   private void drawFlash(Graphics graphics) {
      byte[] pattern = new byte[31];
      pattern[2] = 1;
      pattern[3] = 1;
      pattern[5] = 1;
      pattern[6] = 1;
      pattern[8] = 1;
      pattern[11] = 1;
      pattern[12] = 1;
      pattern[14] = 1;
      pattern[18] = 1;
      pattern[19] = 1;
      pattern[21] = 1;
      pattern[22] = 1;
      pattern[23] = 1;
      pattern[24] = 1;
      pattern[25] = 1;
      pattern[26] = 1;
      pattern[27] = 1;
      pattern[28] = 1;
      pattern[29] = 1;
      pattern[30] = 1;
      // flashFrame -1 means no flash is running.
      if (this.flashFrame < 0) {
         return;
      }

      // The frame advances before drawing, so drawing starts at pattern entry 1.
      ++this.flashFrame;
      if (this.flashFrame < this.flashLength && this.flashFrame < pattern.length) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(this.flashColors[pattern[this.flashFrame]]);
         graphics.fillRect(0, 0, 240, 320);
         return;
      }

      this.flashFrame = -1;
   }

   /**
    * Casts the special for the item at castItemIndex: socket 9 fires a type 92 shot, socket 11 a
    * type 95 shot, during actions 25 and 26.
    */
   public final void fireSpecial(int posX, int posY, int direction) {
      int index = 0;

      // The switch uses the item at castItemIndex, but damage is read from the active set's item. The
      // table index is the item value minus 1.
      switch(GameState.items[castItemIndex].sockets[0]) {
      case 9: {
         int damage = GameConfig.weaponDamage[GameState.items[GameState.activeItemIndex].enchantLevels[GameState.items[GameState.activeItemIndex].sockets[0]] - 1] * GameState.attack[0] / 100;
         if (this.world.sprites[this.world.playerIndex].actionId == 25 || this.world.sprites[this.world.playerIndex].actionId == 26) {
            this.spawnBullet(GameCanvas.gameWorld.world.playerIndex, (short)92, posX, posY, (short)damage, direction);
         }

         laserFired = true;
         Sprite2.actionType = GameConfig.slashActionTypes[GameState.items[castItemIndex].enchantLevels[GameState.items[castItemIndex].sockets[0]] - 1];
         return;
      }
      case 11: {
         int damage = GameConfig.specialDamage[GameState.items[GameState.activeItemIndex].enchantLevels[GameState.items[GameState.activeItemIndex].sockets[0]] - 1] * GameState.attack[0] / 100;
         if (this.world.sprites[this.world.playerIndex].actionId == 25 || this.world.sprites[this.world.playerIndex].actionId == 26) {
            GameCanvas.gameWorld.spawnBullet(GameCanvas.gameWorld.world.playerIndex, (short)95, posX, posY, (short)damage, 1);
         }

         Sprite2.specialActive = false;
         break;
      }
      default:
         break;
      }
   }

   /**
    * Homing skill, one call per shot. With no targets, shots go to random spots near the player
    * and end after three; otherwise each call shoots the next listed target until an empty slot.
    */
   public final void fireHoming() {
      // Damage is missileDamage for the socket's enchant level, scaled by attack: 150 with attack
      // 40 gives 60.
      int damage = GameConfig.missileDamage[GameState.items[GameState.activeItemIndex].enchantLevels[GameState.items[GameState.activeItemIndex].sockets[0]] - 1] * GameState.attack[0] / 100;
      if (homingTargets[0] == -1) {
         GameCanvas.gameWorld.spawnBullet(GameCanvas.gameWorld.world.playerIndex, (short)96, RenderUtil.randomRange(this.world.sprites[this.world.playerIndex].x - 40, this.world.sprites[this.world.playerIndex].x + 40), this.world.sprites[this.world.playerIndex].y, (short)damage, 1);
         ++homingIndex;
         if (homingIndex == 1) {
            blinkCounter = 0;
         }

         if (homingIndex < 3) {
            return;
         }
      } else {
         if (homingTargets[homingIndex] != -1) {
            this.spawnBullet(GameCanvas.gameWorld.world.playerIndex, (short)96, this.world.sprites[homingTargets[homingIndex]].x, this.world.sprites[homingTargets[homingIndex]].y, (short)damage, 1);
         }

         ++homingIndex;
         if (homingIndex == 1) {
            blinkCounter = 0;
         }

         if (homingIndex < homingTargets.length - 1 && homingTargets[homingIndex] != -1) {
            return;
         }
      }

      Sprite2.specialActive = false;
   }

   /**
    * Fires six missiles at fireOffsets, one per call, then ends the skill.
    */
   public final void fireMissile(int posX, int posY) {
      int damage = GameConfig.difficultyFlag == 1 ? 999 : GameConfig.rageDamage[GameState.items[GameState.activeItemIndex].enchantLevels[GameState.items[GameState.activeItemIndex].sockets[0]] - 1] * GameState.attack[0] / 100;
      this.spawnBullet(GameCanvas.gameWorld.world.playerIndex, (short)97, posX + GameConfig.fireOffsets[missileIndex][0], posY + GameConfig.fireOffsets[missileIndex][1], (short)damage, 1);
      ++missileIndex;
      if (missileIndex >= 6) {
         Sprite2.specialActive = false;
         missileIndex = 0;
      }

   }

   /**
    * Fires eight shots at burstOffsets with twelve sparks scattered around, then clears autoFire.
    */
   public final void explodeRing(int posX, int posY) {
      int damage = GameConfig.difficultyFlag == 1 ? 999 : GameConfig.rageDamage[GameState.items[GameState.activeItemIndex].enchantLevels[GameState.items[GameState.activeItemIndex].sockets[0]] - 1] * GameState.attack[0] / 100;

      for(int shot = 0; shot < 8; ++shot) {
         this.spawnBullet(GameCanvas.gameWorld.world.playerIndex, (short)97, posX + GameConfig.burstOffsets[shot][0], posY + GameConfig.burstOffsets[shot][1], (short)damage, 3);
      }

      for(int spark = 0; spark < 12; ++spark) {
         this.spawnEffect((short)90, 1, posX + RenderUtil.randomRange(-85, 70), posY + RenderUtil.randomRange(-45, 45));
      }

      autoFire = false;
   }

   /**
    * Fires twelve shots at scatterOffsets with sixteen sparks, then clears fastMode.
    */
   public final void explodeScatter(int posX, int posY) {
      int damage = GameConfig.difficultyFlag == 1 ? 999 : GameConfig.rageDamage[GameState.items[GameState.activeItemIndex].enchantLevels[GameState.items[GameState.activeItemIndex].sockets[0]] - 1] * GameState.attack[0] / 100;

      for(int spark = 0; spark < 16; ++spark) {
         this.spawnEffect((short)90, 1, posX + RenderUtil.randomRange(-110, 110), posY + RenderUtil.randomRange(-65, 65));
      }

      for(int shot = 0; shot < 12; ++shot) {
         this.spawnBullet(GameCanvas.gameWorld.world.playerIndex, (short)97, posX + GameConfig.scatterOffsets[shot][0], posY + GameConfig.scatterOffsets[shot][1], (short)damage, 3);
      }

      fastMode = false;
   }

   /**
    * Weather overlay: flakes kept in world coordinates, drifting with a shared wind and wrapped to
    * the screen.
    */
   public final void drawStarfield(Graphics graphics) {
      if (!weatherOn) {
         return;
      }

      // In game, flakes move with the camera and the shake.
      int offsetX = GameCanvas.inGame ? this.world.camera.currentX + this.shakeOffset : 0;
      int offsetY = GameCanvas.inGame ? this.world.camera.currentY + (this.shakeOffset < 0 ? 0 : this.shakeOffset) : 0;
      graphics.setClip(0, 0, 240, 320);
      if (!flakesReady) {
         flakeX = new int[flakeCapacity];
         flakeY = new int[flakeCapacity];
         flakeDrift = new int[flakeCapacity];
         flakeShapes = new byte[flakeCapacity];
         fallSpeed = 2;

         for(int flake = 0; flake < flakeCapacity; ++flake) {
            // Flakes start spread over the screen, at 0 to 237 across and 0 to 316 down.
            flakeX[flake] = randomInRange(0, 100) * 240 / 100 + offsetX;
            flakeY[flake] = randomInRange(0, 100) * 320 / 100 + offsetY;
            flakeDrift[flake] = randomInRange(0, 1);
            flakeShapes[flake] = (byte)randomInRange(0, 2);
         }

         flakesReady = true;
      }

      graphics.setColor(flakeColor);
      if (flakesMoving) {
         if (windTimer > 1) {
            if (!worldFrozen) {
               --windTimer;
            }
         } else {
            // A new wind lasts 20 to 27 frames with the default interval.
            windTimer = windInterval + randomInRange(0, 8);

            do {
               // randomInRange(0, 2) returns 0 or 1, so this loop settles on 1.
               windDrift = randomInRange(0, 2);
            } while(windDrift == 0);
         }
      }

      for(int flake = 0; flake < flakeCount; ++flake) {
         if (flakesMoving) {
            if (!worldFrozen) {
               flakeX[flake] += flakeDrift[flake];
               flakeY[flake] += fallSpeed;
            }

            // wrap around the screen
            flakeX[flake] = (flakeX[flake] - offsetX + 240) % 240 + offsetX;
            flakeY[flake] = (flakeY[flake] - offsetY + 320) % 320 + offsetY;
            if (windTimer <= 1) {
               if (randomInRange(0, 10) < -6) {
                  do {
                     flakeDrift[flake] = randomInRange(0, 2);
                  } while(flakeDrift[flake] == 0);
               } else {
                  flakeDrift[flake] = windDrift;
               }
            }
         }

         if (flakeStyle >= 5) {
            if (flakeShapes[flake] != 0) {
               graphics.drawLine(flakeX[flake] - offsetX, flakeY[flake] - offsetY, flakeX[flake] - offsetX, flakeY[flake] - offsetY);
            } else {
               graphics.drawRect(flakeX[flake] - offsetX, flakeY[flake] - offsetY, 1, 1);
            }
         } else if (flakeShapes[flake] == 0) {
            drawSparkle(graphics, flakeX[flake] - offsetX, flakeY[flake] - offsetY);
         }
      }
   }

   private static void drawSparkle(Graphics graphics, int posX, int posY) {
      graphics.setColor(16721019);
      graphics.drawLine(posX - 1, posY - 1, posX + 1, posY + 1);
      graphics.drawLine(posX - 1, posY + 1, posX + 1, posY - 1);
      graphics.setColor(11272261);
      graphics.drawLine(posX, posY, posX, posY);
   }

   private static int randomInRange(int base, int range) {
      if (range == 0) {
         return base;
      }
      return (GameCanvas.random.nextInt() >>> 1) % range + base;
   }

   // Takes (value, chance) pairs and returns each value as many times as its rolled count.
   private int[] buildWeightedPool(int[] weights) {
      Vector vector = new Vector();
      for(int pair = 0; pair < weights.length; pair += 2) {
         int chance = weights[pair + 1];
         if (GameCanvas.stageDifficulty == 1) {
            chance = chance * 120 / 100;
         } else if (GameCanvas.stageDifficulty == 2) {
            chance = chance * 150 / 100;
         }

         for(int copy = 0; copy < this.rollCount(chance); ++copy) {
            vector.addElement(new Integer(weights[pair]));
         }
      }

      int[] pool = new int[vector.size()];
      int pos = 0;
      Enumeration enumeration = vector.elements();
      while(enumeration.hasMoreElements()) {
         pool[pos] = Integer.parseInt(enumeration.nextElement().toString());
         ++pos;
      }

      return pool;
   }

   // Each full 100 of the chance gives one entry; the remainder is rolled as a percentage.
   private int rollCount(int chance) {
      int count = 0;
      if (chance <= 100) {
         if (RenderUtil.randomBelow(100) + 1 <= chance) {
            return 1;
         }
         return 0;
      }

      int total;
      return total = 1 + this.rollCount(chance - 100);
   }
}
