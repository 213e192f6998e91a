/**
 * One row of a ScrollList: textSlots holds, per column, the slot of the cell's text in ScrollList's
 * shared text store (ScrollList.drawItem takes that slot). clear() drops the row's cells.
 */
public abstract class ListItem {
    public int[] textSlots;

    public abstract void clear();
}
