import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start of the game and its title menu as a player meets them (jobs J1, J2, J6, J7, J8 and
 * J10's quit). One game run, the tests in name order; the last one ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleJobsTest {
    private static final int L = GameDriver.LEFT_SOFT;
    private static final int R = GameDriver.RIGHT_SOFT;
    private static final int F = GameDriver.FIRE;
    private static final int UP = GameDriver.UP;
    private static final int DOWN = GameDriver.DOWN;
    private static final int LEFT = GameDriver.LEFT;
    private static final int RIGHT = GameDriver.RIGHT;

    /** Moves the title's selection to the row of GameStrings.menuItems given. */
    private static void toRow(int row) throws Exception {
        for (int i = 0; i < 8 && GameCanvas.canvasRef.titleMenuOrder[GameCanvas.canvasRef.titleMenuIndex] != row; i++) {
            WorldSupport.key(RIGHT);
        }
        assertEquals(row, GameCanvas.canvasRef.titleMenuOrder[GameCanvas.canvasRef.titleMenuIndex]);
    }

    /** J1: the opening, the logos, the sound question (answered "no"), the loading and the title. */
    @Test
    public void j01_startShowsTheLogosTheSoundQuestionAndTheTitle() throws Exception {
        final List<Integer> seen = new ArrayList<>();
        Thread watch = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                int s = GameCanvas.currentScreen;
                if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
                    seen.add(s);
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watch.setDaemon(true);
        watch.start();
        GameDriver.start();
        MidpTestSupport.waitFor(() -> GameCanvas.currentScreen == -3 && GameCanvas.transitionTimer == 0, 30000);
        WorldSupport.key(R);
        PlaySupport.waitScreen(-5);
        WorldSupport.key(R);
        PlaySupport.waitScreen(-6);
        watch.interrupt();
        assertEquals("[-2, -4, -3, -19, -5, -6]", seen.subList(seen.indexOf(-2), seen.size()).toString());
        assertFalse(GameCanvas.soundEnabled);
    }

    /** J2: left and right go round the title's entries; continue without a save says so. */
    @Test
    public void j02_titleMenuGoesRoundItsEntries() throws Exception {
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 7}, GameCanvas.canvasRef.titleMenuOrder);
        assertEquals(0, GameCanvas.canvasRef.titleMenuIndex);
        WorldSupport.key(LEFT);
        assertEquals(5, GameCanvas.canvasRef.titleMenuIndex);
        WorldSupport.key(RIGHT);
        WorldSupport.key(RIGHT);
        assertEquals(1, GameCanvas.canvasRef.titleMenuIndex);
        WorldSupport.key(F);
        assertEquals("Ch\u01b0a c\u00f3 d\u1eef li\u1ec7u l\u01b0u", PlaySupport.takeNotice());
        assertEquals(-6, GameCanvas.currentScreen);
    }

    /** J6: help shows its pages and back returns to the title. */
    @Test
    public void j06_helpTurnsItsPagesAndGoesBack() throws Exception {
        toRow(3);
        WorldSupport.key(F);
        PlaySupport.waitScreen(1);
        assertTrue(PlaySupport.dialogText().contains("Ph\u00edm 5"));
        assertTrue(GameCanvas.dialog.pageCount() > 1);
        WorldSupport.key(DOWN);
        assertEquals(1, GameCanvas.canvasRef.stateCounter);
        WorldSupport.key(UP);
        assertEquals(0, GameCanvas.canvasRef.stateCounter);
        WorldSupport.key(R);
        PlaySupport.waitScreen(-6);
    }

    /** J7: the publisher's notice shows; back returns to the title (accepting is tested in MenuJobsTest). */
    @Test
    public void j07_publisherNoticeShowsAndGoesBack() throws Exception {
        toRow(4);
        WorldSupport.key(F);
        PlaySupport.waitScreen(4);
        assertTrue(PlaySupport.dialogText().contains("Acme Studio"));
        WorldSupport.key(R);
        PlaySupport.waitScreen(-6);
    }

    /** J8: the settings turn the sound (and its music) on, set the volume and switch vibration on. */
    @Test
    public void j08_settingsSwitchSoundVolumeAndVibration() throws Exception {
        toRow(2);
        WorldSupport.key(F);
        PlaySupport.waitScreen(2);
        WorldSupport.key(RIGHT);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(1, GameCanvas.musicState); // the title music plays
        WorldSupport.key(DOWN);
        int volume = GameCanvas.musicVolume;
        WorldSupport.key(RIGHT);
        assertEquals(volume + 1, GameCanvas.musicVolume);
        WorldSupport.key(LEFT);
        WorldSupport.key(LEFT);
        assertEquals(volume - 1, GameCanvas.musicVolume);
        WorldSupport.key(DOWN);
        assertEquals(0, GameScreen.vibrationOn);
        WorldSupport.key(RIGHT);
        assertEquals(1, GameScreen.vibrationOn);
        WorldSupport.key(R);
        PlaySupport.waitScreen(-6);
    }

    /** J10: quit asks first; back keeps the game, select ends the MIDlet. */
    @Test
    public void j10_quitAsksAndEndsTheGame() throws Exception {
        toRow(7);
        WorldSupport.key(F);
        PlaySupport.waitScreen(-8);
        WorldSupport.key(R);
        PlaySupport.waitScreen(-6);
        toRow(7);
        WorldSupport.key(F);
        PlaySupport.waitScreen(-8);
        assertTrue(GameCanvas.canvasRef.running);
        PlaySupport.keyToEnd(F);
    }
}
