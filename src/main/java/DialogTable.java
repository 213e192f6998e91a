/**
 * Who says what: for an NPC of a stage (the stage number, 0 for the city, and the NPC's
 * stateParam) the dialogue it speaks, an index into ActorPhysics.scriptTable, and the quests it
 * hands out, as QuestTable.quests indexes (quest id + 1). An NPC may switch to another dialogue
 * once a quest is finished. NPCs without a row are the service NPCs (smith, mage, merchant ...),
 * which GameScreen sends to their screens instead.
 */
public final class DialogTable {
    // {stage, npc, dialogue id or -1, quest id or -1, dialogue once that quest is finished,
    //  quest index ...}
    private static final short[][] NPCS = {
        { 0, 7, 0, 24, 1 },
        { 0, 8, 6, -1, -1 },
        { 0, 9, 7, -1, -1 },
        { 0, 11, 8, -1, -1 },
        { 14, 10, 5, -1, -1 }
    };

    /**
     * The NPC's dialogue, or -1 when it has none.
     */
    public static int findDialogId(int stage, int npc) {
        short[] row = find(stage, npc);
        if (row == null) {
            return -1;
        }
        if (row[3] >= 0 && QuestTable.isFinished(row[3])) {
            return row[4];
        }
        return row[2];
    }

    /**
     * The NPC's talk list: [0] is the number of rows (the talk row plus one per quest), then the
     * quest indexes. Only quests not taken (1), taken (2) or finished (3) are listed. An NPC
     * without a row gets {0}: no talk list at all.
     */
    public static int[] lookupOptions(int stage, int npc) {
        short[] row = find(stage, npc);
        if (row == null) {
            return new int[] { 0 };
        }
        int[] options = new int[row.length - 4];
        int count = 1;
        for (int i = 5; i < row.length; i++) {
            byte status = QuestTable.quests[row[i]].status;
            if (status >= 1 && status <= 3) {
                options[count++] = row[i];
            }
        }
        options[0] = count;
        if (count < options.length) {
            int[] listed = new int[count];
            System.arraycopy(options, 0, listed, 0, count);
            options = listed;
        }
        return options;
    }

    private static short[] find(int stage, int npc) {
        for (int i = 0; i < NPCS.length; i++) {
            if (NPCS[i][0] == stage && NPCS[i][1] == npc) {
                return NPCS[i];
            }
        }
        return null;
    }
}
