/**
 * A destroyed type-290 object, kept in GameScreen.destroyedObjects so that the object stays destroyed
 * when its level is entered again in the same battle mode.
 */
public class SpriteFrame {
    public short typeId;
    public int x;
    public int y;
    public short battleMode;

    /**
     * The screen argument is the GameScreen the record is created in; the record itself only keeps
     * the type, start position and battle mode.
     */
    public SpriteFrame(GameScreen screen, short typeId, int startX, int startY, short battleMode) {
        this.typeId = typeId;
        x = startX;
        y = startY;
        this.battleMode = battleMode;
    }
}
