/**
 * Relations between factions, given as small ids. A negative id is "no faction": it is neither
 * ally nor enemy of anyone. Sprites of the same faction are allies; two different factions are
 * hostile to each other.
 */
public final class Factions {
    public static boolean isAlly(int a, int b) {
        return a >= 0 && a == b;
    }

    public static boolean isHostile(int a, int b) {
        return a >= 0 && b >= 0 && a != b;
    }
}
