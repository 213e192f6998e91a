/*
 * Checks that KeyMapper.mapKey turns the emulated device's raw key codes into the game's key
 * numbers. Digits keep their value, -6 and -7 give 10 and 11, the direction and fire actions give
 * 2, 8, 4, 6 and 5, and an unknown code gives -1.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The key numbers every screen of GameCanvas switches on, from the emulated device's raw codes.
 */
public class KeyMapperTest {
    @BeforeClass
    public static void emulator() throws Exception {
        MidpTestSupport.start(MidpTestSupport.EmptyMidlet.class);
    }

    @Test
    public void rawCodesBecomeTheGameKeys() {
        assertEquals(0, KeyMapper.mapKey(Canvas.KEY_NUM0));
        assertEquals(7, KeyMapper.mapKey(Canvas.KEY_NUM7));
        assertEquals(10, KeyMapper.mapKey(-6));
        assertEquals(11, KeyMapper.mapKey(-7));
        // getKeyCode is an instance method, so an empty Canvas subclass is built only to ask the
        // emulator which raw code each game action uses.
        Canvas device = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        assertEquals(2, KeyMapper.mapKey(device.getKeyCode(Canvas.UP)));
        assertEquals(8, KeyMapper.mapKey(device.getKeyCode(Canvas.DOWN)));
        assertEquals(4, KeyMapper.mapKey(device.getKeyCode(Canvas.LEFT)));
        assertEquals(6, KeyMapper.mapKey(device.getKeyCode(Canvas.RIGHT)));
        assertEquals(5, KeyMapper.mapKey(device.getKeyCode(Canvas.FIRE)));
        assertEquals(-1, KeyMapper.mapKey(1000));
    }
}
