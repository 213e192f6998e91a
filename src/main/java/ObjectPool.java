/**
 * The level's objects are allocated per level: GameLevel.reset drops the last level's sprites,
 * paths and effects, and buildLevel creates the new ones. reset() runs once the new level's
 * objects exist and before its animation data and images are loaded, and reclaims the dropped
 * ones so that the load finds the memory free.
 */
public final class ObjectPool {
    public static void reset() {
        System.gc();
    }
}
