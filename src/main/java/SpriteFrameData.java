/**
 * Fields stay at -1 (argument at -2) until assigned; repeatCount defaults to 1.
 * One script: the level's type-183 entries, a sprite's own script and every path node
 * (PathData) are of this class. scriptId is the id that starts it, kind the command, argument
 * its main operand, triggerCode the trigger code (-1: exitState 1; otherwise code >>> 3 is the
 * quest that must be at status 4), nextScriptId and altNextScriptId the scripts started after it
 * (-1: none).
 */
public class SpriteFrameData {
    public short scriptId = -1;
    public short maxIndex = -1;
    public byte kind = -1;
    public short baseIndex = -1;
    public int argument = -2;
    public int triggerCode = -1;

    public short[] targetParams;

    public int[] targetValues;

    public byte repeatCount = 1;

    public short nextScriptId = -1;

    // Followed instead of nextScriptId by a kind -6 branch whose quest is at status 4.
    public short altNextScriptId = -1;
}
