public final class GameScreen
{

    public FloatTextPanel canvas;
    public int bulletCount;
    private int lastScreenId;
    public GameCanvas game;
    public GameLevel world;
    public static byte lastState = -1;
    public static short comboTimer;
    public static int frameCounter2;
    public static byte[] activeTimers;
    public static boolean allIdle;
    public static boolean paused;
    public static byte[] buffer;
    public static byte difficulty;
    public static byte difficulty2;
    public static short attackRange;
    public static short coins;
    public static int lastAction;
    private int clickCount = 0;
    private int cutsceneActive = 0;
    private int listOffset = 0;
    private int dragOffset = 0;
    private int linkCategory = -1;
    private int linkTarget = -1;
    public static int frameCounter;
    public static int bannerIcon;
    public int gameState;
    public int idleTimer;
    public int prevState;
    public static short currentLevel;
    public static short comboTimer2;
    public static int pendingAction;
    public static byte[] moveDir;
    private int dialogueId;
    private int dragX;
    public int[] dialogOptions;
    public int hoveredOption;
    public short scriptTarget;
    public static int pendingCount;
    public static byte menuTab;
    public static byte battleFlags;
    public byte dialogPhase;
    public int dialogArg;
    public int dialogDelta;
    public static boolean attackQueued;
    public static byte exitState;
    private int[] cooldowns;
    private int cooldownTimer;
    private int cooldownMax;
    public int prevLevel = 0;
    public static boolean flashActive;
    public byte hudMode = 0;
    public static int[] battleStats;
    public int elapsedTime = 0;
    public int destX;
    public int activeTurn = -1;
    public int flashAlpha = 100;
    public int flashColors[] = {16711680, 16777215};

    // Moves a sprite toward (toX, toY) by at most step pixels; a negative step moves it by (toX, toY) instead.
    public final boolean moveSprite(int index, int toX, int toY, int step, boolean animate)
    {
    	 // While clickCount is 1, which cases -36 and -37 toggle, a typeId 0 sprite cannot be sent
    	 // outside the 240 by 320 window that starts at the event handler's origin.
    	 if(clickCount == 1 && world.sprites[index].typeId == 0)
         {
             toX = Math.min(toX, world.eventHandler.originX + 240);
             toX = Math.max(toX, world.eventHandler.originX);
             toY = Math.min(toY, world.eventHandler.originY + 320);
             toY = Math.max(toY, world.eventHandler.originY);
         }
        if(step >= 0 && world.sprites[index].posX == toX && world.sprites[index].posY == toY)
            return false;
        // The player in animState 21 moves one pixel further per step than its nominal speed.
        if(index == world.playerIndex && world.sprites[index].animState == 21)
            step++;
        if(animate && world.sprites[index].action != 3)
            setUnitAction(index, (byte)3);
        // The box from getBox(50) is handed to limitMove with a direction: 0 is up, 1 right, 2
        // down, 3 left. The same numbering is stored in dir.
        cooldowns = world.sprites[index].getBox(50);
        if(step >= 0)
        {
            if(world.sprites[index].posX == toX)
            {
                cooldownTimer = 0;
                cooldownMax = step;
            } else
            if(world.sprites[index].posY == toY)
            {
                cooldownTimer = step;
                cooldownMax = 0;
            } else
            {
                // The step is split between the axes in proportion to the distance left on each,
                // with the Y share rounded down and the remainder going to X. Example: from (0,0)
                // to (30,10) with step 8, Y gets 10*8/40 = 2 and X gets 6.
                cooldownMax = Math.abs(toY - world.sprites[index].posY) * step / (Math.abs(toX - world.sprites[index].posX) + Math.abs(toY - world.sprites[index].posY));
                cooldownTimer = step - cooldownMax;
            }
            if(cooldownMax != 0)
                if(world.sprites[index].posY > toY)
                {
                    // Math.max and Math.min keep the sprite from stepping past the target on each
                    // axis.
                    world.sprites[index].posY = Math.max(toY, world.sprites[index].posY - world.limitMove(cooldowns, 0, cooldownMax, world.sprites[index].accel));
                    if(animate && world.sprites[index].dir != 0)
                    {
                        world.sprites[index].dir = 0;
                        setUnitAction(index, world.sprites[index].action);
                    }
                } else
                if(world.sprites[index].posY < toY)
                {
                    world.sprites[index].posY = Math.min(toY, world.sprites[index].posY + world.limitMove(cooldowns, 2, cooldownMax, world.sprites[index].accel));
                    if(animate && world.sprites[index].dir != 2)
                    {
                        world.sprites[index].dir = 2;
                        setUnitAction(index, world.sprites[index].action);
                    }
                }
            // For moveMode below 3, once Y already sits on the sprite's targetY but X does not,
            // the whole step goes to X. This check runs after the Y move, so such sprites finish
            // their vertical leg first and then slide horizontally at full speed.
            if(world.sprites[index].moveMode < 3 && world.sprites[index].posX != toX && world.sprites[index].posY == world.sprites[index].targetY)
            {
                cooldownTimer = step;
                cooldownMax = 0;
            }
            if(cooldownTimer != 0)
                if(world.sprites[index].posX > toX)
                {
                    world.sprites[index].posX = Math.max(toX, world.sprites[index].posX - world.limitMove(cooldowns, 3, cooldownTimer, world.sprites[index].accel));
                    if(animate && world.sprites[index].dir != 3)
                    {
                        world.sprites[index].dir = 3;
                        setUnitAction(index, world.sprites[index].action);
                    }
                } else
                if(world.sprites[index].posX < toX)
                {
                    world.sprites[index].posX = Math.min(toX, world.sprites[index].posX + world.limitMove(cooldowns, 1, cooldownTimer, world.sprites[index].accel));
                    if(animate && world.sprites[index].dir != 1)
                    {
                        world.sprites[index].dir = 1;
                        setUnitAction(index, world.sprites[index].action);
                    }
                }
        } else
        {
            // With a negative step, toX and toY are relative offsets rather than a destination.
            // Each sign picks the direction and nothing stops the move at a target point.
            cooldownTimer = toX;
            cooldownMax = toY;
            if(cooldownTimer > 0)
                world.sprites[index].posX += world.limitMove(cooldowns, 1, cooldownTimer, world.sprites[index].accel);
            else
            if(cooldownTimer < 0)
                world.sprites[index].posX -= world.limitMove(cooldowns, 3, -cooldownTimer, world.sprites[index].accel);
            if(cooldownMax > 0)
                world.sprites[index].posY += world.limitMove(cooldowns, 2, cooldownMax, world.sprites[index].accel);
            else
            if(cooldownMax < 0)
                world.sprites[index].posY -= world.limitMove(cooldowns, 0, -cooldownMax, world.sprites[index].accel);
        }
        // false means the sprite has arrived, either at the requested point or at its own targetX
        // and targetY. true means it is still travelling.
        if(step >= 0 && world.sprites[index].posX == toX && world.sprites[index].posY == toY)
            return false;
        if(world.sprites[index].posX == world.sprites[index].targetX && world.sprites[index].posY == world.sprites[index].targetY)
            return false;
        return true;
    }

    private boolean walkSprite(int index)
    {
        if(world.sprites[index].targetIndex == -1)
        {
            // With no path target, the sprite walks in its facing direction toward a point one
            // pixel past a full step. A dir outside 0 to 3 leaves it in place and reports no
            // movement.
            switch(world.sprites[index].dir)
            {
            default:
                return false;

            case 0:
                return moveSprite(index, world.sprites[index].posX, world.sprites[index].posY - world.sprites[index].speed - 1, world.sprites[index].speed, true);

            case 1:
                return moveSprite(index, world.sprites[index].posX + world.sprites[index].speed + 1, world.sprites[index].posY, world.sprites[index].speed, true);

            case 2:
                return moveSprite(index, world.sprites[index].posX, world.sprites[index].posY + world.sprites[index].speed + 1, world.sprites[index].speed, true);

            case 3:
                return moveSprite(index, world.sprites[index].posX - world.sprites[index].speed - 1, world.sprites[index].posY, world.sprites[index].speed, true);
            }
        } else
        {
            return moveSprite(index, world.paths[world.sprites[index].targetIndex].x, world.paths[world.sprites[index].targetIndex].y, world.sprites[index].speed, true);
        }
    }

    private static boolean checkSpriteFlags(int code, int arg)
    {
        // Negative codes other than -1 fall through to the bit tests below.
        if(code < 0)
            switch(code)
            {
            case -1: 
                if(exitState == 1)
                    return true;
                else
                    return false;
            }
        // Code 5 with arg 5 passes only through this shortcut, since 5 & 3 is 1 and can never
        // equal 5 below.
        if(code == 5 && arg == 5 && attackQueued)
            return true;
        if(code == 7)
            if(arg == 7)
                return true;
            else
                return false;
        // For codes 0 and up, the low two bits must equal arg, bit 2 demands attackQueued, and the
        // bits above select the quest whose status must be 4. Example: code 21 needs arg 1,
        // attackQueued, and quest 2 at status 4.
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
        // A baseIndex below -1 skips the search and returns spriteIndex unchanged.
        if(frame.baseIndex >= 0)
        {
            // The search runs from the highest index down, so with duplicate ids the last sprite
            // in the array wins. No match returns spriteIndex.
            for(int i = world.spriteCount - 1; i >= 0; i--)
                if(world.sprites[i].stateParam == frame.baseIndex)
                    return i;

            return spriteIndex;
        }
        return spriteIndex;
    }

    public final void runScriptCommand(SpriteFrameData frame, int sourceIndex, int actorIndex)
    {
        switch(frame.kind)
        {
        default:
            // Kinds 1 to 24 mark quest kind as status 4. Other kinds with no case do nothing here.
            if(frame.kind > 0 && frame.kind < 25)
               QuestTable.quests[frame.kind].status = 4;
            break;
            
        case -51: 
            if(frame.frameIndices != null)
            {
                // offsets is read in step with frameIndices, so it must be at least as long. Only
                // the first sprite matching each id is changed.
                for(int i = 0; i < frame.frameIndices.length; i++)
                {
                    for(int s = 0; s < world.spriteCount; s++)
                        if(world.sprites[s].stateParam == frame.frameIndices[i])
                        {
                            world.sprites[s].holdTimer = frame.offsets[i];
                            break;
                        }

                }

            }
            break;

        case -50: 
            if(frame.frameIndices != null)
            {
                for(int i = 0; i < frame.frameIndices.length; i++)
                {
                    int s = 0;
                    while(s < world.spriteCount) 
                        if(world.sprites[s].stateParam != frame.frameIndices[i])
                        {
                            s++;
                        } else {
                            world.sprites[s].posX = world.sprites[s].startX;
                            world.sprites[s].posY = world.sprites[s].startY;
                            world.sprites[s].action = 2;
                            setUnitAction(s, world.sprites[s].action);
                            break;
                        }
                }
            }
            break;
        case -49: 
            // Each pass adds one upgrade cost to health[0], then spends whole costs while they
            // fit. The cost is read again after every upgrade, and any remainder stays in
            // health[0].
            for(int i = 0; i < frame.startTime; i++)
            {
            	GameState.health[0] += GameState.getUpgradeCost();
                while(GameState.health[0] >= GameState.getUpgradeCost())
                {
                	GameState.health[0] -= GameState.getUpgradeCost();
                    clearPlayerState();
                }
            }

            break;

        case -48: 
            if(frame.startTime == 0)
            {
                for(int s = 0; s < world.spriteCount; s++)
                    if(world.sprites[s].team != 2 && world.sprites[s].moveMode == 2 && world.sprites[s].typeId != 0 && world.sprites[s].typeId != 98 && world.sprites[s].action != 0)
                    {
                        world.sprites[s].action = 0;
                        setUnitAction(s, world.sprites[s].action);
                    }

            }
            // Slots from spriteCount up to spriteCount + extraSprites are cleared on every call,
            // even when startTime is not 0. The sprites array must be that long.
            for(int s = world.spriteCount; s < world.spriteCount + GameConfig.extraSprites; s++)
                if(world.sprites[s].action != 0)
                    world.sprites[s].action = 0;

            break;

        case -47: 
            // The grid cell is set to 2 only while it still holds -1, so a later value is never
            // overwritten.
            if(GameState.grid[frame.startTime][1] == -1)
                GameState.grid[frame.startTime][1] = 2;
            break;

        case -46: 
            // Values of 32 and up name the reward directly. Smaller values reward the first
            // equipped slot instead.
            if(frame.startTime >= 32)
            {
                claimReward(frame.startTime);
            } else
            {
                claimReward(GameState.equippedIndices[0]);
            }
            break;

        case -45: 
            setSlotDone(GameState.equippedIndices[0]);
            break;

        case -44: 
        	// The byte cast means startTime must stay below 104 for the index to remain positive.
        	GameState.equippedIndices[0] = (byte)(frame.startTime + 24);
            break;

        case -43: 
        	GameState.consumeItemAt(frame.baseIndex, frame.startTime);
            break;

        case -42: 
        	ActionEntry entry = new ActionEntry((byte)frame.baseIndex, frame.startTime);
            // Items 26 to 39 are flagged special only while weaponB is -1.
            if(frame.baseIndex >= 26 && frame.baseIndex <= 39 && GameState.weaponB == -1)
                entry.special = 1;
            GameState.addItem(entry);
            break;

        case -41: 
            idleTimer = 55;
            Notifier.showNotice(GameStrings.dialogLines[frame.startTime]);
            if(frame.startTime == 313)
            {
            	GameState.items[GameState.weaponB].counts[0] = 9;
            	GameState.items[GameState.weaponB].flags[9] = 1;
            }
            break;

        case -40: 
            listOffset = frame.startTime;
            break;

        case -39: 
            if(frame.frameIndices != null)
            {
                for(int i = 0; i < frame.frameIndices.length; i++)
                {
                    for(int s = 0; s < world.spriteCount; s++)
                        if(world.sprites[s].stateParam == frame.frameIndices[i])
                        {
                            world.sprites[s].actionState = (byte)frame.offsets[i];
                            break;
                        }

                }

            } else
            {
                for(int s = 0; s <= world.spriteCount - 1; s++)
                    if(world.sprites[s].stateParam == frame.baseIndex)
                    {
                        world.sprites[s].actionState = (byte)frame.startTime;
                        break;
                    }

            }
            break;

        case -38: 
            dragOffset = 1;
            linkCategory = frame.baseIndex;
            linkTarget = frame.startTime;
            break;

        case -37: 
            clickCount = 0;
            break;

        case -36: 
            clickCount = 1;
            break;

        case -34: 
            cutsceneActive = 0;
            break;

        case -33: 
            cutsceneActive = 1;
            break;

        case -32: 
            lastAction = frame.startTime;
            break;

        case -31: 
            for(int s = world.spriteCount - 1; s >= 0; s--)
            {
                if(world.sprites[s].stateParam != frame.baseIndex)
                    continue;
                System.err.println((new StringBuffer()).append("AFFAIR_SCREEN_MOVETOscene.sprite[i].id=").append(world.sprites[s].stateParam).toString());
                world.eventHandler.scrollToSprite(s);
                lastScreenId = ScriptScheduler.getCurrentSlot();
                idleTimer = 54;
                break;
            }

            break;

        case -29: 
            frame.repeatCount = 0;
            idleTimer = 47;
            hudMode = 1;
            break;

        case -28: 
            int followX = 0;
            int followY = 0;
            byte followDir = 0;
            for(int s = world.spriteCount - 1; s >= 0; s--)
                if(world.sprites[s].stateParam == 2)
                {
                    // The follow point lies 80 pixels to one side of the stateParam 2 sprite,
                    // chosen by its facing, and is kept 10 pixels inside the map width. The loop
                    // counts down, so with several matches the lowest index wins. With none, the
                    // stateParam 3 sprites go to (0,0) facing 0.
                    followX = world.sprites[s].posX + (world.sprites[s].getFacing() == 0 ? -80 : 80);
                    followY = world.sprites[s].posY;
                    followDir = world.sprites[s].dir;
                    if(followX < 10)
                        followX = 10;
                    else
                    if(followX > world.scrollX * world.mapWidth - 10)
                        followX = world.scrollX * world.mapWidth - 10;
                }

            for(int s = world.spriteCount - 1; s >= 0; s--)
                if(world.sprites[s].stateParam == 3)
                {
                    world.sprites[s].dir = followDir;
                    world.sprites[s].posX = followX;
                    world.sprites[s].posY = followY;
                }

            ScriptScheduler.activateScript(40);
            break;

        case -27: 
            if(coins >= frame.startTime)
            {
                for(int s = world.spriteCount - 1; s >= 0; s--)
                    if(world.sprites[s].stateParam == 2)
                        world.sprites[s].posX = world.eventHandler.originX + 240;

                for(int p = world.pathCount - 1; p >= 0; p--)
                    if(world.paths[p].id == 1)
                        world.paths[p].x = world.eventHandler.originX + 160;

                ScriptScheduler.activateScript(3);
            }
            break;
            
        case -26: 
            // startTime packs two values: the hundreds give the script id and the last two digits
            // give the coin threshold. Example: 705 runs script 7 when coins is at least 5.
            if(coins >= frame.startTime % 100)
                ScriptScheduler.activateScript(frame.startTime / 100);

            break;
        
        case -25: 
            // The flash restarts from the same values the fields are declared with.
            activeTurn = 0;
            flashAlpha = 100;
            flashColors[0] = 0xff0000;
            flashColors[1] = 0xffffff;
            flashActive = true;
            // This loop walks the whole sprites array and skips null slots, rather than stopping
            // at spriteCount.
            for(int s = 0; s < world.sprites.length; s++)
                if(world.sprites[s] != null && world.sprites[s].action != 0 && world.sprites[s].typeId >= 6 && world.sprites[s].typeId <= 35)
                {
                    world.sprites[s].holdTimer = 0;
                    setUnitAction(s, (byte)11);
                }

            // Vibration runs only when menuTab is 1. A RuntimeException from the display is
            // ignored so the command still completes.
            if(menuTab == 1){
                try{
                    GameCanvas.display.vibrate(2000);
                }   
                catch(RuntimeException ignored){ }
            }
            break;

        case -24: 
            idleTimer = 50;
            break;

        case -21: 
            for(int s = world.spriteCount - 1; s >= 0; s--)
            {
                if(world.sprites[s].stateParam != frame.baseIndex)
                    continue;
                for(int p = world.pathCount - 1; p >= 0; p--)
                {
                    // Every sprite with the given id is moved to the first path whose id is
                    // startTime, found by searching from the highest path index down.
                    if(frame.startTime != world.paths[p].id)
                        continue;
                    world.sprites[s].posX = world.paths[p].x;
                    world.sprites[s].posY = world.paths[p].y;
                    break;
                }

            }

            break;

        case -19: 
             if(dialogPhase == 1)
             {
                 dialogPhase = 2;
                 dialogDelta = 7;
                 dialogArg = frame.startTime;
                 ScriptScheduler.setSlotTimer(8);
             } else
             if(dialogPhase == 2)
             {
                 dialogPhase = 1;
                 dialogDelta = -7;
                 dialogArg = frame.startTime;
                 ScriptScheduler.setSlotTimer(8);
             }
            break;

        case -18: 
            // A baseIndex of -1 takes the target id from the acting sprite itself.
            if(frame.baseIndex == -1)
                scriptTarget = world.sprites[actorIndex].stateParam;
            else
                scriptTarget = frame.baseIndex;
            hoveredOption = actorIndex;
            dialogOptions = DialogTable.lookupOptions(currentLevel, scriptTarget);
            // When the first option is 1, only the dialog lookup runs. If no dialog id is found,
            // nothing else happens.
            if(dialogOptions[0] == 1)
            {
                dialogueId = DialogTable.findDialogId(currentLevel, scriptTarget);
                if(dialogueId > -1)
                {
                    dragX = -1;
                    idleTimer = 45;
                    setUnitAction(world.playerIndex, (byte)2);
                }
                break;
            }
            setUnitAction(world.playerIndex, (byte)2);
            // A hovered sprite that was walking (action 3) is stopped so both sides face the
            // conversation standing.
            if(world.sprites[hoveredOption].action == 3)
                setUnitAction(hoveredOption, (byte)2);
            // For targets 7 and up, unless the actor's typeId is 256, no interaction is run. State
            // 48 is entered only when the player's typeId is 0.
            if(scriptTarget >= 7 && world.sprites[actorIndex].typeId != 256)
            {
                if(world.sprites[world.playerIndex].typeId == 0)
                    idleTimer = 48;
                break;
            }
            interactWith(actorIndex);
            break;

        case -17: 
            QuestTable.questDone[frame.startTime] = 1;
            break;

        case -16: 
            if(frame.offsets != null)
            {
                // When offsets is given, frameIndices is read with the same index, so it must not
                // be null and must be at least as long as offsets.
                for(int i = 0; i < frame.offsets.length; i++)
                {
                    for(int s = world.spriteCount - 1; s >= 0; s--)
                        if(world.sprites[s].stateParam == frame.frameIndices[i])
                        {
                            world.sprites[s].dir = (byte)frame.offsets[i];
                            setUnitAction(s, world.sprites[s].action);
                            break;
                        }

                }

            } else
            {
                for(int s = world.spriteCount - 1; s >= 0; s--)
                    if(world.sprites[s].stateParam == frame.baseIndex)
                    {
                        world.sprites[s].dir = (byte)frame.startTime;
                        setUnitAction(s, world.sprites[s].action);
                        break;
                    }

            }
            break;

        case -15: 
            if(frame.offsets != null)
            {
                // frameIndices must be present and at least as long as offsets here as well.
                for(int i = 0; i < frame.offsets.length; i++)
                {
                    for(int s = world.spriteCount - 1; s >= 0; s--)
                        if(world.sprites[s].stateParam == frame.frameIndices[i])
                        {
                            setUnitAction(s, (byte)frame.offsets[i]);
                            break;
                        }

                }

            } else
            {
                setUnitAction(sourceIndex, (byte)frame.startTime);
            }
            break;

        case -14: 
            for(int p = world.pathCount - 1; p >= 0; p--)
            {
                if(frame.startTime != world.paths[p].id)
                    continue;
                // A maxIndex of -100 first moves the path point to the player's current Y, so the
                // sprite walks level with the player.
                if(frame.maxIndex == -100)
                    world.paths[p].y = world.sprites[world.playerIndex].posY;
                // Setting targetIndex makes walkSprite head for this path point instead of walking
                // by facing.
                world.sprites[sourceIndex].targetIndex = (short)p;
                if(world.sprites[sourceIndex].moveMode <= 3)
                    setUnitAction(sourceIndex, (byte)3);
                break;
            }

            break;

        case -13: 
            for(int s = world.spriteCount - 1; s >= 0; s--)
            {
                if(world.sprites[s].stateParam != frame.baseIndex)
                    continue;
                world.eventHandler.followSprite(s);
                break;
            }

            break;

        case -12: 
            pendingCount = 5;
            break;

        case -11: 
            // The previous player is closed and dropped before the new one is built. screenId2
            // changes only if the track loaded.
            if(GameCanvas.dialogRenderer != null)
            {
                GameCanvas.dialogRenderer.close();
                GameCanvas.dialogRenderer = null;
            }
            System.gc();
            GameCanvas.dialogRenderer = new MidiPlayer();
            if(GameCanvas.dialogRenderer.loadTrack(1, frame.startTime))
                GameCanvas.screenId2 = 2;
            break;

        case -10: 
            frame.repeatCount = 0;
            idleTimer = 47;
            hudMode = 0;
            break;

        case -9: 
            addMessage(GameStrings.emptyStrings[frame.startTime]);
            break;

        case -8: 
        	dialogueId = frame.startTime;
            dragX = ScriptScheduler.getCurrentSlot();
            idleTimer = 45;
            break;

        case -7: 
        	ScriptScheduler.setSlotTimer(frame.startTime);
            break;

        case -6: 
            ScriptScheduler.activateScript(frame.startTime);
            break;

        case -5: 
            idleTimer = 41;
            world.sprites[world.playerIndex].actionState = 1;
            lastAction = 0;
            break;

        case -4: 
            idleTimer = 46;
            break;

        case -3: 
            // The level change runs only if the player's holdTimer is at least 1, or if
            // comboTimer2 is currently 2.
            if(world.sprites[world.playerIndex].holdTimer < 1 && comboTimer2 != 2)
                break;
            // The old value is kept before comboTimer2 is overwritten, because the reward checks
            // below key on the level being left.
            prevLevel = comboTimer2;
            comboTimer2 = (short)frame.startTime;
            if(comboTimer2 == -100)
            {
                GameCanvas.exitRequested = false;
                GameCanvas.nextScreen = -6;
                GameConfig.resetFlag = 0;
            } else       
            	if(comboTimer2 == -1)
                {
                    System.out.println((new StringBuffer()).append("aaaaaaaaaaaaa=").append(comboTimer2).toString());
                    if(frame.baseIndex == -100)
                        GameCanvas.exitRequested = false;
                    GameCanvas.nextScreen = 58;
                    pendingAction = -1;
                    for(int i = 0; i < 3; i++)
                        moveDir[i] = -1;

                    setUnitAction(world.playerIndex, (byte)2);
                } else
                           if(comboTimer2 == -3)
                            {
                                System.out.println((new StringBuffer()).append("bbbbbbbbbbbbb=").append(comboTimer2).toString());
                                GameState.stageIndex++;
                                // For the first stages, comboTimer2 follows stageIndex directly,
                                // so stage 3 gives 103. From stage 5 on it is 101 plus
                                // randomBelow(5).
                                if(GameState.stageIndex < 5)
                                    comboTimer2 = (short)(100 + GameState.stageIndex);
                                else
                                    comboTimer2 = (short)(RenderUtil.randomBelow(5) + 101);
                                if(GameState.stageIndex > 5)
                                {
                                    showTextBox(16);
                                }
                                pendingAction = -1;
                                for(int i = 0; i < 3; i++)
                                    moveDir[i] = -1;

                                setUnitAction(world.playerIndex, (byte)2);
                                // showTextBox sets idleTimer to 55 when it shows an unlock. In
                                // that case state 40 is parked in prevState so the notice is not
                                // replaced straight away.
                                if(idleTimer != 55)
                                {
                                    idleTimer = 40;
                                } else
                                {
                                    prevState = 40;
                                }
                            } else
                            {
                                switch(prevLevel)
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
                                if(battleFlags == 2 && prevLevel != 2)
                                {
                                    if(prevLevel == 90 && elapsedTime <= 180000)
                                    {
                                        showTextBox(5);
                                    }
                                    // All thresholds that are met fire, highest first. showTextBox
                                    // clears its slot, so each unlock appears at most once no
                                    // matter how often the level is left.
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
                                    if(GameState.bonus >= 5000)
                                    {
                                        showTextBox(15);
                                    }
                                    if(GameState.bonus >= 2000)
                                    {
                                        showTextBox(14);
                                    }
                                    if(GameState.bonus >= 200)
                                    {
                                        showTextBox(13);
                                    }
                                    // These counters are cleared only after the threshold checks
                                    // above have read them.
                                    battleStats[0] = 0;
                                    battleStats[1] = 0;
                                    battleStats[2] = 0;
                                    if(GameCanvas.lastStageLevel == 1)
                                    {
                                    	GameState.deathCount++;
                                        // The counter is capped at 100 so repeated exits cannot
                                        // grow it without bound.
                                        if(GameState.deathCount > 100)
                                        	GameState.deathCount = 100;
                                        if(GameState.deathCount > 10)
                                        {
                                            showTextBox(11);
                                        }
                                    }
                                    if(GameCanvas.lastStageLevel == 2)
                                    {
                                    	GameState.hitCount++;
                                        if(GameState.hitCount > 100)
                                        	GameState.hitCount = 100;
                                        if(GameState.hitCount > 10)
                                        {
                                            showTextBox(12);
                                        }
                                    }
                                }
                                pendingAction = frame.baseIndex;
                                // The same rule applies here: if an unlock notice has just set
                                // idleTimer to 55, state 40 is deferred through prevState.
                                if(idleTimer != 55)
                                {
                                    if(comboTimer2 == 14 && GameConfig.checkFlag == 0)
                                    {
                                        destX = actorIndex;
                                        GameCanvas.loadState = 1;
                                        GameCanvas.dialogState = 0;
                                        GameCanvas.dialogBox.open(0, game);
                                    } else
                                    {
                                        idleTimer = 40;
                                    }
                                } else
                                {
                                    prevState = 40;
                                }
                                System.out.println((new StringBuffer()).append("newLevelaaaaaaaaaaaaa:").append(comboTimer2).toString());
                            }
            break;

        case -2: 
            idleTimer = 43;
            break;

        case -1:
        	return;
        }
        // A frame at repeatCount 1 is marked 2 and the method returns. A frame at 3 goes back to
        // 0. Case -1 returns before this step, so its repeatCount is left alone.
        if(frame.repeatCount == 1)
        {
            frame.repeatCount = 2;
            return;
        }
        if(frame.repeatCount == 3)
            frame.repeatCount = 0;
    }

    public final boolean showTextBox(int i)
    {
        // Each slot fires once: a non-zero state is cleared as it is shown, and later calls return
        // false.
        if(GameState.slotStates[i] != 0)
        {
        	GameState.slotStates[i] = 0;
        	Notifier.showUnlock(GameStrings.weaponNames[i], (byte)1, (short)i);
            gameState = 55;
            idleTimer = 55;
            return true;
        } else
        {
            return false;
        }
    }

    public static void clearPlayerState()
    {
    	GameState.upgradeItem((byte)0);
    }

    // Spawns the next wave once no timers are running and no other fighter is busy.
    private void updateIdleState(int i)
    {
        allIdle = true;
        for(int j = 0; j < activeTimers.length; j++)
            if(activeTimers[j] > 0)
            {
                allIdle = false;
                break;
            }

        // Sprite i is left out so the caller does not hold back its own wave.
        for(int k = 0; k < world.sprites.length; k++)
            if(world.sprites[k] != null && i != k && world.sprites[k].action != 0 && world.sprites[k].typeId >= 6 && world.sprites[k].typeId <= 35 && (world.sprites[k].holdTimer > 0 || world.sprites[k].pauseTimer > 0))
            {
                allIdle = false;
                break;
            }

        if(paused && allIdle)
        {
            // difficulty2 stops at 127, the largest byte value, instead of wrapping to -128.
            if(difficulty2 < 127)
                difficulty2++;
            spawnWaveMonsters();
            // allIdle is reset straight after spawning so one idle moment spawns only one wave.
            allIdle = false;
        }
    }
}
