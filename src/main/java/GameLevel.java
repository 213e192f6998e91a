/*
 * Builds a playable level from a tile map: loadLevel loads and prepares the map, then buildLevel
 * turns each map entry into a path, script, sprite or game-screen setting and collects every type
 * id the level needs. After the entries are read, buildLevel hands the id list to idSet, sorts the
 * sprites, replaces path ids with path indexes and finds the player and companion. activateStage
 * then takes stage numbers from 0 to finalStage: lower stages load queued images, and finalStage
 * gives sprites their models and creates the extra sprites and effects. clipMove and
 * getTileAtPixel query the tile grid through the tileShiftX/tileShiftY shifts. registerId and
 * removeId change the id list later and refresh idSet.
 */
import javax.microedition.lcdui.Graphics;

public final class GameLevel
{
    /**
     * Receives the collected ids through update; activateStage gives each non-script sprite its
     * model from it.
     */
    public IdSet idSet;
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    public int layerCount;
    public CameraController camera;
    /**
     * Set by loadLevel to ImageCache.pendingCount + 1. It is the one stage number at which
     * activateStage completes sprite setup.
     */
    public int finalStage;
    /**
     * Number of filled slots at the front of sprites. The extra sprites that activateStage adds
     * sit after these slots, and spriteCount is not advanced for them.
     */
    public int spriteCount;
    public Sprite2[] sprites;
    public int pathCount;
    public PathData[] paths;
    /**
     * For each layer, one more than the highest layerIndex of any sprite buildLevel placed on it.
     * It stays 0 for a layer with no such sprite.
     */
    public int[] layerDepths;
    /**
     * Index in sprites of the sprite whose typeId is <= 0, or -1 until findSpecialSprites sets it.
     */
    public int playerIndex;
    /**
     * Index in sprites of the type-98 companion, written by findSpecialSprites.
     */
    public int companionIndex;
    public Sprite[] effects;
    /**
     * Allocated with five entries only by reset; findSpecialSprites writes the player index to [0]
     * and the companion index to [1], so reset has to run before loadLevel.
     */
    public int[] keyIndexes;

    private TileMap tileMap;
    /**
     * clipLeft through clipTile are scratch values for clipMove only, describing the strip being
     * tested in pixels.
     */
    private int clipLeft;
    private int clipRight;
    private int clipTop;
    private int clipBottom;
    private int clipResult;
    private int clipTile;
    /**
     * Tile size as a power-of-two shift: 4 means 16-pixel tiles, so pixel 37 falls in tile 37 >> 4
     * = 2.
     */
    public int tileShiftX = 4;
    public int tileShiftY = 4;
    /**
     * Non-null only while buildLevel reads a type-183 entry, so that readAttribute can write into
     * it.
     */
    private SpriteFrameData tmpScript;
    /**
     * Distinct type ids the level needs. Only the first idCount entries are valid, and the
     * capacity is GameConfig.spriteTypes.length.
     */
    private short[] ids;
    private int idCount;

    /**
     * The map is created once here with the numbers 240 and 320 and is reused by every loadLevel
     * call until release.
     */
    public GameLevel()
    {
        this.tileMap = new TileMap(240, 320);
        this.idSet = new IdSet();
        if (this.camera == null)
        {
            this.camera = new CameraController(this);
        }
    }

    /**
     * Drops every sprite, path, depth table and effect from the last level and starts a fresh
     * five-entry keyIndexes. The tile map and the id list are left as they are.
     */
    public final void reset()
    {
        int j;
        this.playerIndex = -1;
        this.spriteCount = 0;
        if (this.sprites != null)
        {
            // Each slot is cleared before the array reference is dropped, so any other holder of
            // the same array also loses the sprites.
            j = this.sprites.length - 1;
            while (j >= 0)
            {
                this.sprites[j] = null;
                j--;
            }
        }
        this.sprites = null;
        this.pathCount = 0;
        this.paths = null;
        this.layerDepths = null;
        this.effects = null;
        this.keyIndexes = new int[5];
    }

    /**
     * Appends id to ids unless it is already among the first idCount entries. For example, with
     * ids {0, 417} and idCount 2, adding 417 stops at i = 1 and changes nothing, while adding 90
     * runs to i = 2 and is stored at index 2. More distinct ids than the array holds would
     * overflow it.
     */
    private void addUniqueId(short id)
    {
        int reqID = id;
        int i = 0;
        if (this.ids == null)
        {
            this.ids = new short[GameConfig.spriteTypes.length];
        }

        // The empty case is handled here because the do-while below reads ids[0] before it checks
        // the count.
        if (this.idCount == 0)
        {
            this.ids[this.idCount] = ((short) reqID);
            this.idCount += 1;
            return;
        }

        do
        {
            if (reqID == this.ids[i]) break;
            i += 1;
        }
        while (i != this.idCount);

        if (i == this.idCount)
        {
            this.ids[this.idCount] = ((short) reqID);
            this.idCount += 1;
        }
    }

    /**
     * Drops the map and the id set as well as the sprites. tileMap and idSet end up null, so this
     * object cannot load another level afterwards.
     */
    public final void release()
    {
        this.sprites = null;
        if (this.tileMap != null)
        {
            this.tileMap.release();
            this.tileMap = null;
        }
        if (this.idSet != null)
        {
            this.idSet.clear();
            this.idSet = null;
        }
        this.keyIndexes = null;
    }

    /**
     * The steps must run in this order. buildLevel reads layerCount when it sizes layerDepths, and
     * it appends to the id list that is emptied just above it.
     */
    public final void loadLevel(String levelName)
    {
        this.playerIndex = -1;
        this.tileMap.load(levelName);

        // The physics object is attached to the map before any entry is read, so
        // ActorPhysics.initPhysics calls in buildLevel run with it in place.
        this.tileMap.prepare(0);
        this.tileMap.physics = ActorPhysics.create();

        this.mapWidth = this.tileMap.width;
        this.mapHeight = this.tileMap.height;
        this.tileWidth = this.tileMap.tileWidth;
        this.tileHeight = this.tileMap.tileHeight;
        this.layerCount = this.tileMap.layerCount;
        this.idCount = 0;
        this.ids = new short[GameConfig.spriteTypes.length];

        buildLevel();
        // pendingCount is read after buildLevel has finished, so it counts whatever is pending at
        // that point.
        this.finalStage = (ImageCache.pendingCount + 1);
    }

    /**
     * Stages 0..ImageCache.pendingCount - 1 each load one pending image, and stage pendingCount
     * closes the queue. Stage finalStage, set in loadLevel as pendingCount + 1, finishes the level.
     * Any other stage does nothing.
     */
    public final void activateStage(int stage)
    {
        if (stage < 0)
        {
            return;
        }
        if (stage <= ImageCache.pendingCount)
        {
            if (stage <= 0) if (stage != 0) return;
            GameCanvas.imageCache.loadPendingAt(stage);
            return;
        }
        if (stage != this.finalStage)
        {
            return;
        }

        // Script-driven sprites (kind 10) are only reset. All other sprites take their models from
        // idSet, which by now holds the ids collected by buildLevel.
        for (int j = this.spriteCount - 1; j >= 0; j--)
        {
            if (this.sprites[j].kind != 10)
            {
                this.sprites[j].setModel(this.idSet);
            } else
            {
                this.sprites[j].reset();
            }
        }

        // Fills the GameConfig.extraSprites slots after spriteCount, which buildLevel reserved
        // when it sized the array. Each gets type -1, layer 0 and layerIndex 1.
        for (int j = this.spriteCount; j < this.spriteCount + GameConfig.extraSprites; j++)
        {
            this.sprites[j] = new Sprite2((short) -1);
            this.sprites[j].spawnState = 0;
            this.sprites[j].setModel(this.idSet);
            this.sprites[j].active = 1;
            this.sprites[j].layer = 0;
            this.sprites[j].layerIndex = 1;
        }

        // Twenty effect sprites are created, each bound to this level.
        this.effects = new Sprite[20];
        for (int j = 19; j >= 0; j--) {
            this.effects[j] = new Sprite(this);
        }
    }

    public final void paint(Graphics graphics, int x, int y, int layer)
    {
        tileMap.draw(graphics, x, y, layer);
    }

    public final void setLayerVisibility(int layer, boolean visible)
    {
        this.tileMap.setLayerVisibility(layer, visible);
    }

    /**
     * Converts a pixel position to tile coordinates by shifting. For example, (37, 70) with both
     * shifts at 4 reads tile (2, 4).
     */
    public final int getTileAtPixel(int pixelX, int pixelY)
    {
        int tileX = pixelX >> this.tileShiftX;
        int tileY = pixelY >> this.tileShiftY;
        return this.tileMap.getTile(tileX, tileY);
    }

    /**
     * Moves box = {x, y, width, height} by amount pixels in dir (0 up, 1 right, 2 down, 3
     * left) and returns how far it may go before touching a nonzero tile. A null box or an
     * unknown dir returns amount unchanged. The working values sit in fields, so calls must not
     * overlap.
     */
    public final int clipMove(int[] box, int dir, int amount, int mode)
    {
        if (box == null)
        {
            return amount;
        }
        this.clipResult = amount;
        // Each direction builds a strip amount pixels deep just beyond the edge of box it moves
        // toward. Moving right from x = 0, width 10, amount 8 gives the strip 10..18.
        switch (dir)
        {
            case 0:
                this.clipLeft = box[0];
                this.clipRight = box[0] + box[2];
                this.clipTop = box[1] - amount;
                this.clipBottom = box[1];
                break;
            case 1:
                this.clipLeft = (box[0] + box[2]);
                this.clipRight = (box[0] + box[2] + amount);
                this.clipTop = box[1];
                this.clipBottom = (box[1] + box[3]);
                break;
            case 2:
                this.clipLeft = box[0];
                this.clipRight = (box[0] + box[2]);
                this.clipTop = (box[1] + box[3]);
                this.clipBottom = (box[1] + box[3] + amount);
                break;
            case 3:
                this.clipLeft = (box[0] - amount);
                this.clipRight = box[0];
                this.clipTop = box[1];
                this.clipBottom = (box[1] + box[3]);
                break;
            default:
                return amount;
        }
        // Shifts bind more loosely than subtraction, so the bound is (clipRight - 1) >>
        // tileShiftX, the tile holding the strip's last pixel. For the strip 10..18 with 16-pixel
        // tiles that is columns 0 to 1.
        for (int j = this.clipLeft >> this.tileShiftX; j <= this.clipRight - 1 >> this.tileShiftX; j++)
        {
            for (int z = this.clipTop >> this.tileShiftY; z <= this.clipBottom - 1 >> this.tileShiftY; z++)
            {
                this.clipTile = this.tileMap.getTile(j, z);

                // In mode 1, tiles with value 2 are passed through. In any other mode, every
                // nonzero tile blocks.
                if (mode != 1 || this.clipTile != 2)
                {
                    if (this.clipTile != 0)
                    {
                        // Each case subtracts the strip's overlap with the blocking tile from
                        // amount and keeps the smallest result. Moving right from 10..18, a solid
                        // column 1 starting at pixel 16 overlaps by 18 - 16 = 2, so the box may
                        // move 6. Moving up with box y = 40 and amount 10, a solid row 1 ends at
                        // 32 and overlaps by 32 - 30 = 2, giving 8.
                        switch (dir)
                        {
                            case 0:
                                this.clipResult = Math.min(this.clipResult, amount - ((z + 1 << this.tileShiftY) - this.clipTop));
                                break;
                            case 1:
                                this.clipResult = Math.min(this.clipResult, amount - (this.clipRight - (j << this.tileShiftX)));
                                break;
                            case 2:
                                this.clipResult = Math.min(this.clipResult, amount - (this.clipBottom - (z << this.tileShiftY)));
                                break;
                            case 3:
                                this.clipResult = Math.min(this.clipResult, amount - ((j + 1 << this.tileShiftX) - this.clipLeft));
                        }
                    }
                }
            }
        }
        return this.clipResult;
    }

    /**
     * Reads map entries in order. Type 180 becomes a path, 182 the player (and possibly a
     * companion), 183 a script, 184 a spawn-timer setting, 185 the upgrade count, and category 10
     * a script-driven sprite. Every other type becomes an ordinary sprite.
     */
    private void buildLevel()
    {
        this.spriteCount = 0;
        // One slot per map entry, two spare, plus room for the extra sprites activateStage adds.
        // The 182 branch can add a companion after the player.
        this.sprites = new Sprite2[this.tileMap.count + 2 + GameConfig.extraSprites];
        this.pathCount = 0;
        this.paths = new PathData[this.tileMap.count];
        this.layerDepths = new int[this.layerCount];

        // Attribute writes in readAttribute target paths[pathCount], tmpScript or
        // sprites[spriteCount], so each counter is advanced only after the entry's attributes have
        // been read.
        for (int k = 0; k < this.tileMap.count; k++)
        {
            if (this.tileMap.types[k] == 180)
            {
                this.paths[this.pathCount] = new PathData();
                this.paths[this.pathCount].x = this.tileMap.xs[k];
                this.paths[this.pathCount].y = this.tileMap.ys[k];

                for (int attr = 0; attr < this.tileMap.attrCounts[k]; attr++)
                {
                    readAttribute(k, attr);
                }
                this.pathCount += 1;
            }
            else if (this.tileMap.types[k] != 182)
            {
                if (this.tileMap.types[k] == 183)
                {
                    this.tmpScript = new SpriteFrameData();
                    for (int attr = 0; attr < this.tileMap.attrCounts[k]; attr++)
                    {
                        readAttribute(k, attr);
                    }
                    ScriptScheduler.addScript(this.tmpScript);
                    this.tmpScript = null;
                }
                else if (this.tileMap.types[k] == 184)
                {
                    int[] values = new int[2];
                    for (int attr = 0; attr < this.tileMap.attrCounts[k]; attr++)
                    {
                        // Only attributes -18591 (amount) and 23775 (slot) are used here, and any
                        // others on this entry are ignored.
                        switch (this.tileMap.attrIds[k][attr])
                        {
                            case -18591:
                                values[1] = this.tileMap.intValues[k][attr];
                                break;
                            case 23775:
                                values[0] = this.tileMap.intValues[k][attr];
                                break;
                        }

                    }
                    GameScreen.spawnBaseY = this.tileMap.ys[k];
                    // values[0] is a 1-based timer slot, and 0 means none. values[1] is added to
                    // that slot and the sum is truncated to a byte. spawnBaseY is set from the
                    // entry's y either way.
                    if (values[0] > 0)
                    {
                        GameScreen.spawnsOwed[(values[0] - 1)] = ((byte) (GameScreen.spawnsOwed[(values[0] - 1)] + values[1]));
                    }

                }
                else if (this.tileMap.types[k] == 185)
                {
                    // The upgrade count set here affects only type-181 sprites that come later in
                    // the entry list, because that check runs as each sprite is built.
                    for (int attr = 0; attr < this.tileMap.attrCounts[k]; attr++)
                    {
                        switch (this.tileMap.attrIds[k][attr])
                        {
                            case -31871:
                                GameScreen.upgradeCount = ((byte) this.tileMap.shortValues[k][attr]);
                                break;
                        }

                    }
                }
                else if (getSpriteCategory(this.tileMap.types[k]) == 10)
                {
                    // Category-10 sprites skip addRelatedIds, initPhysics and the layerDepths
                    // update that ordinary sprites get.
                    this.sprites[this.spriteCount] = new Sprite2(this.tileMap.types[k]);
                    this.sprites[this.spriteCount].kind = 10;
                    this.sprites[this.spriteCount].startX = this.tileMap.xs[k];
                    this.sprites[this.spriteCount].startY = this.tileMap.ys[k];
                    this.sprites[this.spriteCount].homeX = this.sprites[this.spriteCount].startX;
                    this.sprites[this.spriteCount].homeY = this.sprites[this.spriteCount].startY;
                    this.sprites[this.spriteCount].frameIndex = 0;

                    for (int attr = 0; attr < this.tileMap.attrCounts[k]; attr++)
                    {
                        readAttribute(k, attr);
                    }
                    this.spriteCount += 1;

                    // A type-181 sprite whose script kind is not -3 is moved to startY -100 when
                    // bonusLevels at the current upgradeCount exceeds 9.
                    if (this.sprites[(this.spriteCount - 1)].typeId == 181)
                    {
                        if (this.sprites[(this.spriteCount - 1)].script.kind != -3)
                        {
                            if (GameScreen.bonusLevels[GameScreen.upgradeCount] > 9)
                            {
                                this.sprites[(this.spriteCount - 1)].startY = -100;
                            }
                        }
                    }
                }
                else
                {
                    this.sprites[this.spriteCount] = new Sprite2(this.tileMap.types[k]);
                    this.sprites[this.spriteCount].kind = getSpriteCategory(this.tileMap.types[k]);
                    this.sprites[this.spriteCount].startX = this.tileMap.xs[k];
                    this.sprites[this.spriteCount].startY = this.tileMap.ys[k];
                    this.sprites[this.spriteCount].homeX = this.sprites[this.spriteCount].startX;
                    this.sprites[this.spriteCount].homeY = this.sprites[this.spriteCount].startY;
                    // Related ids are registered from the map's type before attributes are read.
                    // The typeId fallback below does not change which ids were registered.
                    addRelatedIds(this.tileMap.types[k]);
                    // Map sprites with a non-positive typeId are given GameScreen.defaultTypeId.
                    // findSpecialSprites treats typeId <= 0 as the player.
                    if (this.sprites[this.spriteCount].typeId <= 0) {
                        this.sprites[this.spriteCount].typeId = GameScreen.defaultTypeId;
                    }
                    // Physics is set up before the attributes are read, so values such as speed
                    // read from the map are applied on top of it.
                    ActorPhysics.initPhysics(this.sprites[this.spriteCount]);

                    for (int attr = 0; attr < this.tileMap.attrCounts[k]; attr++)
                    {
                        readAttribute(k, attr);
                    }
                    // Only outside battle mode, a type-163 sprite with stateParam 1 records its
                    // start in startPoints[0..1], and one with stateParam 2 records it in
                    // startPoints[2..3].
                    if ((GameScreen.battleMode == 0)
                            && (this.sprites[this.spriteCount].typeId == 163))
                    {
                        if (this.sprites[this.spriteCount].stateParam == 1)
                        {
                            GameScreen.startPoints[0] = this.sprites[this.spriteCount].startX;
                            GameScreen.startPoints[1] = this.sprites[this.spriteCount].startY;
                        }
                        else if (this.sprites[this.spriteCount].stateParam == 2)
                        {
                            GameScreen.startPoints[2] = this.sprites[this.spriteCount].startX;
                            GameScreen.startPoints[3] = this.sprites[this.spriteCount].startY;
                        }
                    }

                    // Keeps layerDepths one above the highest layerIndex seen on the sprite's
                    // layer. A sprite with layerIndex 3 on layer 1 raises layerDepths[1] to at
                    // least 4.
                    if (this.sprites[this.spriteCount].layerIndex >= this.layerDepths[this.sprites[this.spriteCount].layer])
                    {
                        this.layerDepths[this.sprites[this.spriteCount].layer] = (this.sprites[this.spriteCount].layerIndex + 1);
                    }
                    this.spriteCount += 1;
                }
            }
            else
            {
                // Skips this spawn entry unless its first value equals pendingAction, or both are
                // negative. With pendingAction 2, an entry valued 2 is kept and one valued 3 is
                // skipped. With pendingAction -1, an entry valued -5 is kept.
                if ((this.tileMap.shortValues[k][0] != GameScreen.pendingAction)
                        && ((GameScreen.pendingAction >= 0)
                        || (this.tileMap.shortValues[k][0] >= 0)))
                {
                    continue;
                }
                // An existing player sprite is reused and keeps its state. It is retyped to
                // GameScreen.fadeTimer, and its physics is rebuilt, only when its type differs.
                if (GameState.playerSprite != null)
                {
                    this.sprites[this.spriteCount] = GameState.playerSprite;
                    if (this.sprites[this.spriteCount].typeId != GameScreen.fadeTimer)
                    {
                        this.sprites[this.spriteCount].typeId = GameScreen.fadeTimer;
                        ActorPhysics.initPhysics(this.sprites[this.spriteCount]);
                    }
                    this.sprites[this.spriteCount].spawnState = 2;
                }
                else
                {
                    this.sprites[this.spriteCount] = new Sprite2(GameScreen.fadeTimer);
                    this.sprites[this.spriteCount].kind = 0;
                    ActorPhysics.initPhysics(this.sprites[this.spriteCount]);
                }
                if ((GameConfig.gameMode == 1) &&
                        (GameScreen.battleMode == 203)) {
                    this.sprites[this.spriteCount].enabled = 0;
                }
                if (this.tileMap.shortValues[k][0] < 0)
                {
                    this.sprites[this.spriteCount].baseSpeed = this.sprites[this.spriteCount].speed;
                }
                // Even values face 1 and odd values face 3. In Java, -3 % 2 is -1, so a negative
                // odd value also faces 3.
                if (this.tileMap.shortValues[k][0] % 2 == 0) {
                    this.sprites[this.spriteCount].facing = 1;
                }
                else {
                    this.sprites[this.spriteCount].facing = 3;
                }
                this.sprites[this.spriteCount].sideFacing = this.sprites[this.spriteCount].facing;
                this.sprites[this.spriteCount].startX = this.tileMap.xs[k];
                this.sprites[this.spriteCount].startY = this.tileMap.ys[k];
                this.sprites[this.spriteCount].homeX = this.sprites[this.spriteCount].startX;
                this.sprites[this.spriteCount].homeY = this.sprites[this.spriteCount].startY;
                // stateParam 100 marks the player sprite; findSpecialSprites sets the same value
                // again after sorting.
                this.sprites[this.spriteCount].stateParam = 100;

                if (this.sprites[this.spriteCount].layerIndex >= this.layerDepths[this.sprites[this.spriteCount].layer]) {
                    this.layerDepths[this.sprites[this.spriteCount].layer] = (this.sprites[this.spriteCount].layerIndex + 1);
                }
                this.spriteCount += 1;
                // The type-98 companion is placed 10 pixels right of and 20 pixels above the
                // sprite just added. It gets kind 1 and stateParam 101.
                if ((GameScreen.autoRepeat) &&
                        (GameScreen.battleMode != 0))
                {
                    this.sprites[this.spriteCount] = new Sprite2((short) 98);
                    this.sprites[this.spriteCount].kind = 1;
                    ActorPhysics.initPhysics(this.sprites[this.spriteCount]);

                    this.sprites[this.spriteCount].stateParam = 101;
                    this.sprites[this.spriteCount].startX = (this.sprites[(this.spriteCount - 1)].startX + 10);
                    this.sprites[this.spriteCount].startY = (this.sprites[(this.spriteCount - 1)].startY - 20);
                    this.sprites[this.spriteCount].homeX = this.sprites[this.spriteCount].startX;
                    this.sprites[this.spriteCount].homeY = this.sprites[this.spriteCount].startY;

                    if (this.sprites[this.spriteCount].layerIndex >= this.layerDepths[this.sprites[this.spriteCount].layer]) {
                        this.layerDepths[this.sprites[this.spriteCount].layer] = (this.sprites[this.spriteCount].layerIndex + 1);
                    }
                    addUniqueId((short) 98);
                    addUniqueId((short) 393);
                    this.spriteCount += 1;
                }
            }
        }

        // Ids 0 and 417 are registered for every level, whatever its entries.
        addUniqueId((short) 0);
        addUniqueId((short) 417);

        if (GameScreen.battleMode != 0)
        {
            addUniqueId((short) 90);
            addUniqueId((short) 91);
            if (GameScreen.battleMode == 201) {
                addUniqueId((short) 94);
                addUniqueId((short) 97);
            }
            // The first socket of the active item selects extra ids. Any socket other than -1 adds
            // 94, and values 9 to 12 add the ids below.
            if ((GameState.activeItemIndex >= 0) && (GameState.items[GameState.activeItemIndex].sockets[0] != -1)) {
                addUniqueId((short) 94);
                if (GameState.items[GameState.activeItemIndex].sockets[0] == 9) {
                    addUniqueId((short) 92);
                    addUniqueId((short) 93);
                } else if (GameState.items[GameState.activeItemIndex].sockets[0] == 10) {
                    addUniqueId((short) 96);
                } else if (GameState.items[GameState.activeItemIndex].sockets[0] == 11) {
                    addUniqueId((short) 95);
                } else if (GameState.items[GameState.activeItemIndex].sockets[0] == 12) {
                    addUniqueId((short) 97);
                }
            }
        }
        if (GameScreen.battleMode != 0) {
            // Registers the seventeen ids 400 through 416.
            for (int i = 0; i < 17; i++) {
                addUniqueId((short) (400 + i));
            }
        }
        if (GameScreen.battleMode == 0) {
            addUniqueId((short) 255);
        }
        if (GameScreen.battleMode != 0) {
            addUniqueId((short) 160);
            addUniqueId((short) 397);
        }

        if (GameScreen.waveMode)
        {
            // Index 2 keeps its default of 0, so the table holds 0..4 once each and shuffling
            // keeps it a permutation. GameScreen.normalTypeCount and GameScreen.bossTypeCount must not
            // exceed 5.
            byte[] monsterOrder = new byte[5];
            monsterOrder[0] = 3;
            monsterOrder[1] = 2;
            monsterOrder[3] = 4;
            monsterOrder[4] = 1;
            // order is the same array as monsterOrder, not a copy. The second shuffle therefore
            // starts from the order the first one left.
            byte[] order = monsterOrder;

            shuffle(monsterOrder);
            // Normal types become 6 plus the shuffled values, so they fall in 6..10. addRelatedIds
            // then pulls in their companion ids, for example 7 also registers 72.
            for (int i = 0; i < GameScreen.normalTypeCount; i++)
            {
                GameScreen.normalTypes[i] = (byte) (6 + order[i]);
                addRelatedIds((short) (6 + order[i]));
            }
            shuffle(order);
            for (int i = 0; i < GameScreen.bossTypeCount; i++)
            {
                // Boss types fall in 26..30, taken from the order left by the second shuffle.
                GameScreen.bossTypes[i] = (byte) (26 + order[i]);
                addRelatedIds((short) (26 + order[i]));
            }
            // Index 2 is again 0, making a permutation of 0..3. GameScreen.eliteTypeCount must not exceed 4.
            byte[] eliteOrder = new byte[4];
            eliteOrder[0] = 3;
            eliteOrder[1] = 2;
            eliteOrder[3] = 1;
            order = eliteOrder;

            shuffle(eliteOrder);
            for (int i = 0; i < GameScreen.eliteTypeCount; i++)
            {
                // Elite types fall in 16..19.
                GameScreen.eliteTypes[i] = (byte) (16 + order[i]);
                addRelatedIds((short) (16 + order[i]));
            }
        }

        // The id list reaches idSet only here, after every entry has been read. findSpecialSprites
        // runs after sortSprites so that the indexes it records match the sorted array.
        // resolveLinks works on sprite fields, so the sort does not affect it.
        ObjectPool.reset();
        this.tileMap.finishBuild();
        this.idSet.update(this.idCount, this.ids);
        sortSprites();
        resolveLinks();
        findSpecialSprites();
    }

    /**
     * Registers the helper ids tied to certain types, then the type itself. For 272 the calls are
     * 395, 96, 394, 96 again (dropped as a duplicate), then 272. Only 280 also adds 396.
     */
    private void addRelatedIds(short typeId)
    {
        switch (typeId)
        {
            case 7:
                addUniqueId((short) 72);
                break;
            case 10:
                addUniqueId((short) 70);
                break;
            case 16:
                addUniqueId((short) 71);
                break;
            case 26:
                addUniqueId((short) 73);
                break;
            case 28:
                addUniqueId((short) 74);
                addUniqueId((short) 75);
                addUniqueId((short) 80);
                break;
            case 29:
                addUniqueId((short) 76);
                break;
            case 30:
                addUniqueId((short) 78);
                addUniqueId((short) 79);
                break;
            case 31:
                addUniqueId((short) 79);
                addUniqueId((short) 81);
                break;
            // 272 and 277 fall through to also pull in the ids of the cases below
            case 272:
                addUniqueId((short) 395);
            case 277:
                addUniqueId((short) 96);
            case 280:
                addUniqueId((short) 394);
                addUniqueId((short) 96);
                if (typeId == 280)
                {
                    addUniqueId((short) 396);
                }
                break;
            case 293:
                addUniqueId((short) 392);
                break;
            default:
                break;
        }

        // The type's own id is always registered, after its related ids.
        addUniqueId(typeId);
    }

    /**
     * Makes five swaps between two indexes from RenderUtil.randomBelow(data.length). The two
     * indexes may be equal, and swapping never changes which values the array holds.
     */
    private static void shuffle(byte[] data) {
        for (int j = 0; j < 5; j++) {
            int first = RenderUtil.randomBelow(data.length);
            int second = RenderUtil.randomBelow(data.length);
            byte tmp = data[first];

            data[first] = data[second];
            data[second] = tmp;
        }
    }

    /**
     * Scans from the end, so when several sprites qualify, the lowest index is the one left in
     * playerIndex and companionIndex. Category 0 is forced on the player.
     */
    private void findSpecialSprites() {
        int j = this.spriteCount - 1;
        while (j >= 0) {
            if (this.sprites[j].typeId <= 0) {
                this.playerIndex = j;
                this.sprites[j].kind = 0;
                this.keyIndexes[0] = this.playerIndex;
            }
            if (this.sprites[j].typeId == 98) {
                this.companionIndex = j;

                this.keyIndexes[1] = this.companionIndex;
            }

            j--;
        }

        // The level must contain a sprite with typeId <= 0; otherwise playerIndex is still -1
        // here.
        this.sprites[this.playerIndex].stateParam = 100;
    }

    /**
     * Replaces each path's nextScriptId and each sprite's pathIndex, which hold ids, with the index in
     * paths of the path carrying that id. An id with no match is left as it was.
     */
    private void resolveLinks()
    {
        // Linear search, so the first path carrying a matching scriptId wins. With path scriptIds
        // {5, 9}, a nextScriptId of 9 becomes 1.
        for (int j = 0; j < this.pathCount; j++) {
            short target = 0;
            do {
                if (this.paths[j].nextScriptId == this.paths[target].scriptId) break;
                target++;
            }
            while (target != this.pathCount);

            if (target != this.pathCount) {
                this.paths[j].nextScriptId = target;
            }

        }

        for (int j = 0; j < this.spriteCount; j++)
        {
            // Sprites whose pathIndex is -1 or lower have no path and are left alone.
            if (!(this.sprites[j].pathIndex > -1))
            {
                continue;
            }
            short target = 0;
            do {
                if (this.sprites[j].pathIndex == this.paths[target].scriptId) break;
                target++;
            }
            while (target != this.pathCount);

            if (target != this.pathCount) {
                this.sprites[j].pathIndex = target;
            }

        }
    }

    /**
     * Exchange sort in ascending order, by startX when the map is at least as wide as it is tall
     * and by startY otherwise. Sprites with equal keys may change relative order.
     */
    private void sortSprites()
    {
        int k;
        if (this.mapWidth >= this.mapHeight)
        {
            for (int j = 0; j < this.spriteCount - 1; j++) {
                for (k = j + 1; k < this.spriteCount; k++) {
                    if (this.sprites[j].startX > this.sprites[k].startX)
                    {
                        Sprite2 temp = this.sprites[j];
                        this.sprites[j] = this.sprites[k];
                        this.sprites[k] = temp;
                    }
                }
            }
            return;
        }
        for (int j = 0; j < this.spriteCount - 1; j++)
            for (k = j + 1; k < this.spriteCount; k++)
                if (this.sprites[j].startY > this.sprites[k].startY)
                {
                    Sprite2 temp = this.sprites[j];
                    this.sprites[j] = this.sprites[k];
                    this.sprites[k] = temp;
                }
    }

    /**
     * The checks run in order, so the 36..40 and 392..395 ranges win over the switch below (393
     * gives 7, not 9). Types 180..185 and 1790 up give 10. Nonzero types below 85, negatives
     * included, give 2. Types in 85..1789 give the listed value or 9, for example 98 gives 1, 272
     * gives 2 and 200 gives 9.
     */
    public static byte getSpriteCategory(short typeId)
    {
        if (typeId == 0)
        {
            return 0;
        }
        if ((typeId >= 36) && (typeId <= 40) || (typeId >= 392) && (typeId <= 395))
        {
            return 7;
        }
        if ((typeId >= 180) && (typeId <= 185))
        {
            return 10;
        }
        if (typeId < 1790)
        {
            if (typeId >= 85)
            {
                switch (typeId)
                {
                    case 87:
                    case 88:
                    case 102:
                    case 103:
                    case 107:
                    case 116:
                    case 117:
                    case 118:
                    case 120:
                    case 272:
                    case 273:
                    case 274:
                    case 275:
                    case 276:
                    case 277:
                    case 278:
                    case 279:
                    case 280:
                    case 281:
                        return 2;
                    case 98:
                        return 1;
                    case 165:
                    case 250:
                    case 251:
                    case 252:
                    case 253:
                    case 254:
                    case 255:
                    case 256:
                        return 3;
                    case 213:
                    case 290:
                    case 292:
                    case 293:
                    case 294:
                        return 5;
                    case 291:
                        return 4;
                    default:
                        return 9;
                }
            }
            return 2;
        }
        return 10;
    }

    /**
     * Applies one keyed attribute of a map entry. Paths (180) and scripts (183) receive only ids,
     * kinds, base indexes, arguments, links and trigger codes. Any other entry writes into
     * sprites[spriteCount].
     */
    private void readAttribute(int entry, int attr) {
        switch (this.tileMap.attrIds[entry][attr]) {
            case -31871:
                if (this.tileMap.types[entry] == 180) {
                    this.paths[this.pathCount].scriptId = this.tileMap.shortValues[entry][attr];
                } else if (this.tileMap.types[entry] == 183) {
                    this.tmpScript.scriptId = this.tileMap.shortValues[entry][attr];
                } else {
                    this.sprites[this.spriteCount].stateParam = this.tileMap.shortValues[entry][attr];
                }
                break;
            case -26776:
                this.sprites[this.spriteCount].lifetime = this.tileMap.shortValues[entry][attr];
                // Difficulty 1 scales by 120% and difficulty 2 by 150%, with integer division. A
                // lifetime of 50 at difficulty 2 becomes 75.
                if (GameCanvas.stageDifficulty == 1) {
                    this.sprites[this.spriteCount].lifetime = ((short) (this.sprites[this.spriteCount].lifetime * 120 / 100));
                } else if (GameCanvas.stageDifficulty == 2) {
                    this.sprites[this.spriteCount].lifetime = ((short) (this.sprites[this.spriteCount].lifetime * 150 / 100));
                }
                break;
            case -25787:
                this.sprites[this.spriteCount].box[2] = this.tileMap.longValues[entry][attr];
                break;
            case -25040:
                this.sprites[this.spriteCount].scratch[5] = this.tileMap.shortValues[entry][attr];
                break;
            case -24263:
                this.sprites[this.spriteCount].scratch[2] = this.tileMap.shortValues[entry][attr];
                break;
            case -23797:
                this.sprites[this.spriteCount].scratch[3] = this.tileMap.shortValues[entry][attr];
                break;
            case -21779:
                this.sprites[this.spriteCount].scratch[0] = this.tileMap.shortValues[entry][attr];
                break;
            case -18591:
                if (this.tileMap.types[entry] == 180) {
                    this.paths[this.pathCount].kind = (byte) this.tileMap.intValues[entry][attr];
                } else if (this.tileMap.types[entry] == 183) {
                    this.tmpScript.kind = (byte) this.tileMap.intValues[entry][attr];
                } else if (this.sprites[this.spriteCount].typeId != 256) {
                    this.sprites[this.spriteCount].script.kind = (byte) this.tileMap.intValues[entry][attr];
                }

                break;
            case -18295:
                this.sprites[this.spriteCount].spawnState = this.tileMap.intValues[entry][attr];
                break;
            case -15469:
                this.sprites[this.spriteCount].scratch[1] = this.tileMap.shortValues[entry][attr];
                break;
            case -15479:
                if (this.tileMap.types[entry] == 180) {
                    this.paths[this.pathCount].baseIndex = this.tileMap.shortValues[entry][attr];
                } else if (this.tileMap.types[entry] == 183) {
                    this.tmpScript.baseIndex = this.tileMap.shortValues[entry][attr];
                } else {
                    this.sprites[this.spriteCount].script.baseIndex = this.tileMap.shortValues[entry][attr];
                }

                break;
            // Variant 3 also sets phase 1 and dir 2, variant 2 sets dir 1, and any other value
            // sets dir 0.
            case -3378:
                this.sprites[this.spriteCount].variant = this.tileMap.intValues[entry][attr];
                if (this.sprites[this.spriteCount].variant == 3) {
                    this.sprites[this.spriteCount].phase = 1;
                    this.sprites[this.spriteCount].dir = 2;
                } else if (this.sprites[this.spriteCount].variant == 2) {
                    this.sprites[this.spriteCount].dir = 1;
                } else {
                    this.sprites[this.spriteCount].dir = 0;
                }

                break;
            case -2574:
                if (this.tileMap.types[entry] == 180)
                    this.paths[this.pathCount].argument = this.tileMap.longValues[entry][attr];
                else if (this.tileMap.types[entry] == 183)
                    this.tmpScript.argument = this.tileMap.longValues[entry][attr];
                else
                    this.sprites[this.spriteCount].script.argument = this.tileMap.longValues[entry][attr];

                break;
            case -1016:
                if (this.tileMap.types[entry] == 180) {
                    this.paths[this.pathCount].nextScriptId = this.tileMap.shortValues[entry][attr];
                } else if (this.tileMap.types[entry] == 183) {
                    this.tmpScript.nextScriptId = this.tileMap.shortValues[entry][attr];
                } else if (this.tileMap.types[entry] != 181) {
                    this.sprites[this.spriteCount].pathIndex = this.tileMap.shortValues[entry][attr];
                }

                break;
            case 10155:
                this.sprites[this.spriteCount].layerIndex = this.tileMap.intValues[entry][attr];
                break;
            case 12615:
                this.sprites[this.spriteCount].box[3] = this.tileMap.longValues[entry][attr];
                break;
            case 15318:
                this.sprites[this.spriteCount].speed = this.tileMap.shortValues[entry][attr];
                // The same scaling as lifetime, for example speed 7 at difficulty 1 becomes 840 /
                // 100 = 8. baseSpeed is then copied from the scaled value.
                if (GameCanvas.stageDifficulty == 1) {
                    this.sprites[this.spriteCount].speed = (this.sprites[this.spriteCount].speed * 120 / 100);
                } else if (GameCanvas.stageDifficulty == 2) {
                    this.sprites[this.spriteCount].speed = (this.sprites[this.spriteCount].speed * 150 / 100);
                }
                this.sprites[this.spriteCount].baseSpeed = this.sprites[this.spriteCount].speed;
                break;
            case 16407:
                // Uses the variant already set, so it depends on attribute order: with variant 3
                // read earlier, counter becomes 15, and without it the value is 5 times whatever
                // variant holds.
                this.sprites[this.spriteCount].counter = ((byte) (5 * this.sprites[this.spriteCount].variant));
                this.sprites[this.spriteCount].stateParam = this.tileMap.intValues[entry][attr];
                break;
            case 16685:
                this.sprites[this.spriteCount].linkIndex = this.tileMap.intValues[entry][attr];
                break;
            case 18019:
                this.sprites[this.spriteCount].moveSpeed = this.tileMap.shortValues[entry][attr];
                if (GameCanvas.stageDifficulty == 1) {
                    this.sprites[this.spriteCount].moveSpeed = ((short) (this.sprites[this.spriteCount].moveSpeed * 120 / 100));
                } else if (GameCanvas.stageDifficulty == 2) {
                    this.sprites[this.spriteCount].moveSpeed = ((short) (this.sprites[this.spriteCount].moveSpeed * 150 / 100));
                }
                break;
            case 20966:
                this.sprites[this.spriteCount].scratch[4] = this.tileMap.shortValues[entry][attr];
                break;
            case 23775:
                this.sprites[this.spriteCount].variant = this.tileMap.intValues[entry][attr];
                break;
            case 31150:
                this.sprites[this.spriteCount].facing = this.tileMap.intValues[entry][attr];
                this.sprites[this.spriteCount].sideFacing = this.tileMap.intValues[entry][attr];
                // Types 290 to 293 always face 1, whatever the map says. The case then falls
                // through into 6196, which only breaks.
                switch (this.sprites[this.spriteCount].typeId) {
                    case 293:
                    case 292:
                    case 291:
                    case 290:
                        this.sprites[this.spriteCount].facing = 1;
                        this.sprites[this.spriteCount].sideFacing = 1;
                }

            // These four attribute ids are recognised and deliberately have no effect.
            case 6196:
                break;
            case -21831:
                break;
            case 14303:
                break;
            case 23658:
                break;

            case 32340:
                if (this.tileMap.types[entry] == 180) {
                    this.paths[this.pathCount].triggerCode = this.tileMap.longValues[entry][attr];
                } else if (this.tileMap.types[entry] == 183) {
                    this.tmpScript.triggerCode = this.tileMap.longValues[entry][attr];
                } else {
                    this.sprites[this.spriteCount].script.triggerCode = this.tileMap.longValues[entry][attr];
                }
                break;

            // For ordinary sprites an unknown attribute still sets stateParam from its short
            // value. The key is then printed for every entry type.
            default:
                if (this.tileMap.types[entry] == 180) {
                    System.out.println(new StringBuffer().append("path[pathNum].id=").append(this.paths[this.pathCount].scriptId).toString());
                } else if (this.tileMap.types[entry] == 183) {
                    System.out.println(new StringBuffer().append("tmp_script.id =").append(this.tmpScript.scriptId).toString());
                } else {
                    this.sprites[this.spriteCount].stateParam = this.tileMap.shortValues[entry][attr];
                    System.out.println(new StringBuffer().append("sprite[spriteNum].typeName=").append(this.sprites[this.spriteCount].typeId).toString());
                }

                System.out.println(new StringBuffer().append("Attribute ID (").append(this.tileMap.attrIds[entry][attr]).append(") not found.").toString());
        }
    }

    /**
     * Adds one id at run time. idSet is updated and pending images are loaded at once rather than
     * through activateStage.
     */
    public final void registerId(short typeId) {
        addUniqueId(typeId);
        this.idSet.update(this.idCount, this.ids);
        GameCanvas.imageCache.loadPending();
    }

    /**
     * When idSet finds the id, ids and idCount shrink by one. idSet is then refreshed and unused
     * images are flushed.
     */
    public final void removeId(short typeId) {
        int j = this.idSet.indexOf(typeId);

        if (j != -1) {
            // Copies everything except position j into an array one shorter. With length 5 and j =
            // 2, entries 0..1 stay and 3..4 move to 2..3. The array's capacity drops by one with
            // each removal.
            short[] tmp = new short[this.ids.length - 1];

            if (j != 0) {
                System.arraycopy(this.ids, 0, tmp, 0, j);
                System.arraycopy(this.ids, j + 1, tmp, j, this.ids.length - 1 - j);
            } else {
                System.arraycopy(this.ids, j + 1, tmp, 0, this.ids.length - 1);
            }

            this.ids = tmp;
            this.idCount--;
        }

        this.idSet.update(this.idCount, this.ids);
        ImageCache.flushUnused();
    }
}
