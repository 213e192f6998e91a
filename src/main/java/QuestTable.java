/**
 * The quest records. The record of quest id n is quests[n + 1] (the names in
 * GameStrings.questNames and questDescriptions are indexed by n). Ids 0..23 are the soldier's
 * side quests and 24..31 the main quests, both described by GameConfig.missionTable; ids 32..39
 * are rewards that scripts hand out directly (script command -46).
 */
public final class QuestTable {
    private static final int COUNT = 40;

    public static Quest[] quests;
    /** By quest id: 1 once a script marked the quest's task done (script command -17). */
    public static byte[] questDone;

    /** Rewards of ids 32..39: {money, experience, item id, item count}. */
    private static final int[][] scriptRewards = {
        { 2000, 1000, 1, 5 },
        { 3000, 1500, 4, 5 },
        { 4000, 2000, 2, 3 },
        { 5000, 2500, 5, 3 },
        { 6000, 3000, 7, 1 },
        { 7000, 3500, 8, 1 },
        { 8000, 4000, 6, 1 },
        { 10000, 5000, 9, 1 }
    };

    /** Items given with each main quest 24..31: {item id, count} pairs. */
    private static final int[][] mainRewards = {
        { 0, 5, 3, 5 },
        { 1, 3, 4, 3 },
        { 1, 5, 4, 5 },
        { 2, 2, 5, 2 },
        { 2, 3, 5, 3 },
        { 12, 2, 21, 3 },
        { 2, 5, 5, 5 },
        { 6, 1, 2, 5 }
    };

    /** Rebuilds every record: nothing taken, no progress. */
    public static void init() {
        quests = new Quest[COUNT + 1];
        questDone = new byte[COUNT];
        for (int i = 0; i < quests.length; i++) {
            quests[i] = new Quest();
            quests[i].status = 1;
            quests[i].stage = 1;
            quests[i].killGoal = new int[] { -1, 0, 0 };
        }
        // quests[0] is no quest: a script trigger code below 8 (no quest condition) always holds.
        quests[0].status = 4;
        for (int id = 0; id < GameConfig.missionTable.length; id++) {
            short[] row = GameConfig.missionTable[id];
            Quest q = quests[id + 1];
            q.gold = row[6];
            if (row[4] != -1) {
                // A side quest: kill row[5] sprites of type row[4] in the area the offer belongs to.
                q.kind = 2;
                q.killGoal[0] = row[4];
                q.killGoal[1] = row[5];
                q.level = Math.max(row[1], 1);
                q.exp = row[6] / 2 + 100;
            } else {
                // A main quest of area id - 23, finished by the story scripts.
                q.kind = 1;
                q.requirement = 1;
                q.level = id - 23;
                q.exp = row[6];
                q.rewardType = 3;
                q.rewardItems = new ActionEntry[mainRewards[id - 24].length / 2];
                for (int n = 0; n < q.rewardItems.length; n++) {
                    q.rewardItems[n] = new ActionEntry((byte) mainRewards[id - 24][n * 2], mainRewards[id - 24][n * 2 + 1]);
                }
            }
        }
        for (int n = 0; n < scriptRewards.length; n++) {
            Quest q = quests[GameConfig.missionTable.length + n + 1];
            q.gold = scriptRewards[n][0];
            q.exp = scriptRewards[n][1];
            q.rewardType = 3;
            q.rewardItems = new ActionEntry[1];
            q.rewardItems[0] = new ActionEntry((byte) scriptRewards[n][2], scriptRewards[n][3]);
        }
    }

    /**
     * True once quest id is done: its status is 3 or more, its kill count reached the goal, or,
     * for a quest without a kill goal, a script marked it done.
     */
    public static boolean isFinished(int id) {
        Quest q = quests[id + 1];
        if (q.status >= 3) {
            return true;
        }
        if (q.killGoal[0] != -1) {
            return q.killGoal[2] >= q.killGoal[1];
        }
        return questDone[id] == 1;
    }

    /** Starts quest id afresh; the caller then marks it accepted (status 2). */
    public static void open(int id) {
        quests[id + 1].killGoal[2] = 0;
        questDone[id] = 0;
    }
}
