/**
 * One quest record of QuestTable.quests. status: 1 not taken, 2 accepted, 3 goal reached or
 * rewarded, 4 marked done by a script (command kinds 1..24). kind: 1 talk, 2 kill, 3 deliver.
 */
public class Quest {
    public byte status;
    /** {target sprite type or -1 for none, kills needed, kills made}. */
    public int[] killGoal;
    public byte kind;
    /** Nonzero: the quest is not handed in by just talking to its giver. */
    public int requirement;
    /** World-map area (GameCanvas.currentLevel) where a kill counts. */
    public int level;
    /** Lowest GameCanvas.stageDifficulty + 1 at which a kill counts. */
    public int stage;
    public int gold;
    public int exp;
    /** 3: rewardItems are handed out with the money and experience. */
    public byte rewardType;
    /** Reward items; an entry with itemId -1 is an empty place. */
    public ActionEntry[] rewardItems;
}
