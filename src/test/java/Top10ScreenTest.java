import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Top10StandIn;

/**
 * GameCanvas2's top-10 screens (with ScoreClient, ApiRequestThread, GameLoop and RichTextView) inside
 * MicroEmulator against the top-10 stand-in of stubs/, reached through the top10.url setting on this machine.
 */
public class Top10ScreenTest {
    /**
     * Passed to the canvas as its back key and pressed by back() to leave any top-10 screen.
     */
    private static final int RIGHT_SOFT = -7;
    private static final String[] BOARDS = {"B\u1ea3ng x\u1ebfp h\u1ea1ng"};

    private static Display display;
    private static GameCanvas2 canvas;
    private static Top10StandIn server;
    private Form previous;

    @BeforeClass
    public static void emulatorAndServer() throws Exception {
        MIDlet midlet = MidpTestSupport.start(MidpTestSupport.EmptyMidlet.class);
        server = Top10StandIn.start(0);
        // Set before the canvas is built; the retry test swaps it between uploads, so it must be
        // read again for each request.
        System.setProperty("top10.url", server.url());
        display = Display.getDisplay(midlet);
        // The 320 is the screen height that the viewport check below starts from; -6 is the key
        // that the retry test presses to send again.
        canvas = new GameCanvas2(midlet, display, 240, 320, -6, RIGHT_SOFT, 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void gameScreen() throws Exception {
        // A fresh form each time gives back() a known screen to wait for when the canvas hands the
        // display back.
        previous = new Form("game");
        display.setCurrent(previous);
        MidpTestSupport.waitFor(() -> display.getCurrent() == previous, 5000);
    }

    /**
     * Primitive fields come back boxed, hence the Byte, Long and Boolean casts in the tests.
     */
    private static Object field(String name) throws Exception {
        Field f = GameCanvas2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    private static String screenText() throws Exception {
        Field text = RichTextView.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(field("textView"));
    }

    private void back() throws Exception {
        MidpTestSupport.press(RIGHT_SOFT);
        MidpTestSupport.waitFor(() -> GameCanvas2.getState(canvas) == 0 && display.getCurrent() == previous, 5000);
    }

    /** Waits for the phone form, types the number into its item and presses OK. */
    private void sendPhoneNumber(int item) throws Exception {
        // The phone form is any Form other than the game one.
        MidpTestSupport.waitFor(() -> display.getCurrent() instanceof Form && display.getCurrent() != previous, 5000);
        Form form = (Form) display.getCurrent();
        ((TextField) form.get(item)).setString("0987654321");
        // OK goes straight to commandAction, without a key press.
        canvas.commandAction((Command) field("okCommand"), form);
    }

    private void showTable() throws Exception {
        canvas.setRanking(BOARDS);
        canvas.showRanking();
        // State 9 alone is not enough; rankingLoaded also has to be true, which means the rows
        // have arrived.
        MidpTestSupport.waitFor(() -> GameCanvas2.getState(canvas) == 9 && (Boolean) field("rankingLoaded"), 10000);
    }

    @Test
    public void theTableFillsItsRowsFromTheServer() throws Exception {
        server.add("0911111111", 300);
        server.add("0922222222", 900);
        showTable();
        String[] rows = (String[]) field("rankRows");
        Top10StandIn.Row best = server.rows().get(0);
        Top10StandIn.Row second = server.rows().get(1);
        // Display row 0 (rank 1) is the last pair.
        assertEquals(String.valueOf(best.score), rows[18]);
        assertEquals(best.mobileNumber, rows[19]);
        assertEquals(String.valueOf(second.score), rows[16]);
        assertEquals(second.mobileNumber, rows[17]);
        // The table reserves four lines: header, title, column header and footer.
        assertEquals(320 - ((Byte) field("lineHeight") << 2) - 8, field("viewportHeight"));
        back();
    }

    @Test
    public void aRecordScoreIsUploadedFromThePhoneForm() throws Exception {
        canvas.setRanking(BOARDS);
        canvas.checkRanking(0, 7777777);
        sendPhoneNumber(1);
        MidpTestSupport.waitFor(() -> GameCanvas2.getState(canvas) == 3, 10000);
        assertTrue(screenText(), screenText().contains("Upload th\u00e0nh c\u00f4ng, quay l\u1ea1i game"));
        Top10StandIn.Row best = server.rows().get(0);
        assertEquals("0987654321", best.mobileNumber);
        assertEquals(7777777, best.score);
        back();
    }

    /** A retried upload counts its 30 seconds from the retry, not from the slow upload before it. */
    @Test
    public void aRetriedUploadCountsItsTimeFromTheRetry() throws Exception {
        // A backlog of one on loopback; each connection is held 2.5 s and closed unanswered, so
        // the first upload fails slowly.
        ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread answer = new Thread(() -> {
            while (!slow.isClosed()) {
                try (Socket s = slow.accept()) {
                    Thread.sleep(2500); // then closes without an answer; the client may send again
                } catch (Exception e) {
                    return; // the test ends the server
                }
            }
        });
        answer.start();
        System.setProperty("top10.url", "http://localhost:" + slow.getLocalPort() + "/top10");
        canvas.setRanking(BOARDS);
        canvas.checkRanking(0, 6666666);
        sendPhoneNumber(1);
        MidpTestSupport.waitFor(() -> GameCanvas2.getState(canvas) == 4, 10000);
        slow.close();
        System.setProperty("top10.url", server.url());
        // The retry's form takes the number in item 0, whereas the first form takes it in item 1.
        MidpTestSupport.press(-6); // send again: the phone form
        sendPhoneNumber(0);
        MidpTestSupport.waitFor(() -> GameCanvas2.getState(canvas) == 3, 10000);
        // The slow attempt alone took at least 2500 ms, so a count under 2000 ms shows that
        // timeoutStart was reset by the retry.
        long counted = (Long) field("lastTickTime") - (Long) field("timeoutStart");
        assertTrue("counted " + counted + " ms", counted < 2000);
        back();
    }

    @Test
    public void aScoreBelowAFullBoardIsTurnedAway() throws Exception {
        for (int i = 0; i < 10; i++) {
            // This fills the board with ten scores from 100000 to 100009.
            server.add("09100000" + (10 + i), 100000 + i);
        }
        showTable();
        back();
        // 5 is below all ten, so the not-a-record message (state 8) shows with no phone form.
        canvas.checkRanking(0, 5);
        MidpTestSupport.waitFor(() -> GameCanvas2.getState(canvas) == 8, 5000);
        assertTrue(screenText(), screenText().contains("B\u1ea1n ch\u01b0a ph\u00e1 \u0111\u01b0\u1ee3c k\u1ef7 l\u1ee5c"));
        back();
    }
}
