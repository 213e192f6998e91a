import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MIDlets inside MicroEmulator's headless mode (memory record store, 240x320 screen, the attributes of game.jad),
 * one emulator a JVM: surefire forks a JVM for each test class.
 */
public final class MidpTestSupport {
    /** A MIDlet that does nothing, for tests that need only the emulator's services. */
    public static class EmptyMidlet extends MIDlet {
        protected void startApp() {}
        protected void pauseApp() {}
        protected void destroyApp(boolean unconditional) {}
    }

    private MidpTestSupport() {}

    /** Starts the MIDlet class in the headless emulator and waits until it is the current MIDlet. */
    public static MIDlet start(Class<? extends MIDlet> midlet) throws InterruptedException {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system",
                    midlet.getName(), "--propertiesjad", "game.jad"});
        }
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
        return MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key on the current displayable. */
    public static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(60);
        display().keyReleased(keyCode);
        Thread.sleep(60);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to millis for the condition; fails the test when it never holds. */
    public static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception ignored) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }
}
