/**
 * A path node of a level (entry type 180). GameLevel links the nodes through nextScriptId,
 * which holds the index of the next node once resolveLinks has run. A node is also a script:
 * a sprite walking the path runs it on arrival when its triggerCode allows.
 */
public class PathData extends SpriteFrameData {
    public int x;
    public int y;
}
