/**
 * Fields stay at -1 (startTime at -2) until assigned; repeatCount defaults to 1.
 */
public class SpriteFrameData {
    public short minIndex = -1;
    public short maxIndex = -1;
    public byte kind = -1;
    public short baseIndex = -1;
    public int startTime = -2;
    public int delay = 0;

    public short[] frameIndices;

    public int[] offsets;

    public byte repeatCount = 1;
}
