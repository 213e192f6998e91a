/**
 * One inventory entry. GameState saves and loads inUse, attack, forgeCount, category, count,
 * itemId, slot, quality, status, sockets and enchantLevels in this order; level is read from the
 * item table. For weapons (category 15 and 16) forgeCount is shown as "+N", and quality and
 * status are the critical and evasion bonuses.
 */
public class ActionEntry {
    /** Sockets of a weapon. */
    private static final int SOCKETS = 6;

    /** 1 marks the weapon in use (GameState.findActiveItemIndex). */
    public int inUse;
    public int attack;
    public byte forgeCount;
    /** Effect kind of the item (GameConfig.actionTable column 1). */
    public byte category;
    public byte count;
    public byte itemId;
    /** 0 for an entry the player may sell or equip. */
    public byte slot;
    public byte quality;
    public byte status;
    /** Effect id held by each socket; -1 an open socket, -2 a socket not yet punched. */
    public byte[] sockets;
    /** Level of each enchant effect, by effect id. */
    public byte[] enchantLevels;
    /** Weapon tier (GameConfig.actionTable column 4). */
    public byte level;

    /** An empty entry, filled field by field (GameState.loadGame). */
    public ActionEntry() {
        sockets = new byte[SOCKETS];
        enchantLevels = new byte[GameConfig.effectTable.length];
        itemId = -1;
    }

    /** count of item itemId, with the per-type fields of a new item. */
    public ActionEntry(byte itemId, int count) {
        this();
        this.itemId = itemId;
        this.count = (byte) count;
        category = (byte) GameConfig.actionTable[itemId][1];
        level = (byte) GameConfig.actionTable[itemId][4];
        attack = GameConfig.actionTable[itemId][5];
        // A weapon comes with its first two sockets open (socket 0 takes the Vo song effects);
        // the others must be punched at the blacksmith.
        for (int i = 0; i < SOCKETS; i++) {
            sockets[i] = (byte) (level > 0 && i < 2 ? -1 : -2);
        }
    }

    /**
     * Orders entries by item id, then by the fields that tell two entries of one item apart. 0
     * only for entries that are alike in all of them, so equal entries stack.
     */
    public static byte compare(ActionEntry a, ActionEntry b) {
        int d = a.itemId - b.itemId;
        if (d == 0) {
            d = a.forgeCount - b.forgeCount;
        }
        if (d == 0) {
            d = a.attack - b.attack;
        }
        if (d == 0) {
            d = a.quality - b.quality;
        }
        if (d == 0) {
            d = a.status - b.status;
        }
        for (int i = 0; d == 0 && i < a.sockets.length; i++) {
            d = a.sockets[i] - b.sockets[i];
        }
        for (int i = 0; d == 0 && i < a.enchantLevels.length; i++) {
            d = a.enchantLevels[i] - b.enchantLevels[i];
        }
        if (d < 0) {
            return -1;
        }
        return (byte) (d > 0 ? 1 : 0);
    }
}
