import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.SmsBillingStandIn;

/**
 * The SMS charge-point screens of GameCanvas2 (with RecordStoreSettings, SmsSender, GameLoop, RichTextView and
 * /soco.bin) inside MicroEmulator, against the billing stand-in of stubs/ (always unpaid), reached through the
 * sms.gateway.url setting on this machine. Only the paid-path test answers "paid", from a gateway written here.
 */
public class BillingTest {
    /**
     * Key codes given to the GameCanvas2 constructor and pressed through MidpTestSupport: left
     * sends the SMS, right cancels or leaves.
     */
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    private static MIDlet midlet;
    private static Display display;
    private static GameCanvas2 canvas;
    private static SmsBillingStandIn billing;
    /**
     * The Form that showChargePoint makes current before the charge point opens; leaving must
     * bring the display back to this same object.
     */
    private static Form previous;

    @BeforeClass
    public static void emulatorAndGateway() throws Exception {
        midlet = MidpTestSupport.start(MidpTestSupport.EmptyMidlet.class);
        billing = SmsBillingStandIn.start(0);
        System.setProperty("sms.gateway.url", billing.url());
        display = Display.getDisplay(midlet);
        canvas = new GameCanvas2(midlet, display, 240, 320, LEFT_SOFT, RIGHT_SOFT, 0);
    }

    @AfterClass
    public static void stopGateway() {
        billing.stop();
    }

    /** The screen text as last set on GameCanvas2's RichTextView. */
    private static String screenText() throws Exception {
        // Reflection on private fields: renaming textView or text in the game code breaks this
        // helper with NoSuchFieldException.
        Field view = GameCanvas2.class.getDeclaredField("textView");
        view.setAccessible(true);
        Field text = RichTextView.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(view.get(canvas));
    }

    private static void showChargePoint(int point) throws Exception {
        previous = new Form("game");
        display.setCurrent(previous);
        // Display.setCurrent does not take effect at once, so each switch is polled until it shows
        // before the next step.
        MidpTestSupport.waitFor(() -> display.getCurrent() == previous, 5000);
        canvas.showResult(point, null);
        MidpTestSupport.waitFor(() -> display.getCurrent() == canvas, 5000);
    }

    @Test
    public void activationShowsItsDescriptionAndAfterSendTheUnpaidAnswer() throws Exception {
        showChargePoint(0);
        assertEquals(4, GameCanvas2.getState(canvas));
        assertTrue(screenText(), screenText().contains("K\u00edch ho\u1ea1t b\u1ea3n \u0111\u1ea7y \u0111\u1ee7"));

        // The counts and credit are taken first and checked relative to them, because earlier
        // tests on the shared gateway and canvas may already have sent messages.
        int before = billing.received().size();
        int credit = canvas.getBalance();
        MidpTestSupport.press(LEFT_SOFT);
        // Ten seconds, longer than the other waits, because the SMS round trip to the gateway
        // happens before the state becomes 3.
        MidpTestSupport.waitFor(() -> GameCanvas2.getState(canvas) == 3, 10000);
        assertTrue(screenText(), screenText().contains("Ki\u1ec3m tra l\u1ea1i c\u00fa ph\u00e1p b\u00ean d\u01b0\u1edbi"));
        assertEquals(before + 1, billing.received().size());
        // The message this test sent is the one at index before, just after all earlier ones.
        SmsBillingStandIn.Message sms = billing.received().get(before);
        assertEquals("8785", sms.to);
        assertEquals("SOCO KH", sms.text);
        // Unpaid: the full version stays locked.
        assertFalse(RecordStoreSettings.fetchDone);
        // Entry 0 still reads 1 while unpaid; the paid test expects a paid entry to drop to 0.
        assertEquals(1, GameCanvas2.getGameData(canvas).getRecordByte(0));
        assertFalse(canvas.isSuccess(0));
        assertEquals(credit, canvas.getBalance());

        MidpTestSupport.press(RIGHT_SOFT);
        MidpTestSupport.waitFor(() -> GameCanvas2.getState(canvas) == 0 && display.getCurrent() == previous, 5000);
    }

    @Test
    public void cancelGoesBackWithoutSending() throws Exception {
        showChargePoint(1);
        assertTrue(screenText(), screenText().contains("50000"));
        int before = billing.received().size();
        MidpTestSupport.press(RIGHT_SOFT);
        MidpTestSupport.waitFor(() -> GameCanvas2.getState(canvas) == 0 && display.getCurrent() == previous, 5000);
        assertEquals(before, billing.received().size());
        assertFalse(canvas.isSuccess(1));
    }

    @Test
    public void aChargePointWithoutDescriptionShowsError401() throws Exception {
        // Charge point 7 has no description, so the screen goes straight to state 3 with the error
        // text, skipping state 4.
        showChargePoint(7);
        assertEquals(3, GameCanvas2.getState(canvas));
        assertTrue(screenText(), screenText().contains("Error 401"));
        MidpTestSupport.press(RIGHT_SOFT);
        MidpTestSupport.waitFor(() -> GameCanvas2.getState(canvas) == 0, 5000);
    }

    /** Starts a gateway that answers "paid": test code only; the stand-in of stubs/ never does. */
    static HttpServer startPaidGateway() throws java.io.IOException {
        // Loopback with port 0, so the system picks a free port; callers read it back from
        // getAddress().getPort().
        HttpServer paid = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        paid.createContext("/sms", exchange -> {
            // The request body is read in full before the answer is sent.
            exchange.getRequestBody().readAllBytes();
            // This status body is the answer the game treats as paid.
            byte[] body = "<status>0</status>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        paid.start();
        return paid;
    }

    @Test
    public void aPaidMessageCountsTheEntryDownAndKeepsTheCredit() throws Exception {
        HttpServer paid = startPaidGateway();
        String url = System.getProperty("sms.gateway.url");
        System.setProperty("sms.gateway.url", "http://localhost:" + paid.getAddress().getPort() + "/sms");
        try {
            int credit = canvas.getBalance();
            showChargePoint(2);
            MidpTestSupport.press(LEFT_SOFT);
            MidpTestSupport.waitFor(() -> GameCanvas2.getState(canvas) == 3, 10000);
            assertTrue(screenText(), screenText().contains("\u0110\u00e3 g\u1eedi, quay l\u1ea1i game"));
            assertTrue(RecordStoreSettings.fetchDone);
            assertTrue(canvas.isSuccess(2));
            // For charge point 2, a paid answer adds 5000 to the credit, checked against the value
            // taken before the send.
            assertEquals(credit + 5000, canvas.getBalance());
            // The record was written back: a new reader of the store sees the credit and the paid entry.
            RecordStoreSettings reread = new RecordStoreSettings(midlet);
            assertEquals(credit + 5000, reread.credit);
            assertEquals(0, reread.getRecordByte(2));
            assertEquals(1, reread.getRecordByte(0));
            MidpTestSupport.press(RIGHT_SOFT);
            MidpTestSupport.waitFor(() -> GameCanvas2.getState(canvas) == 0 && display.getCurrent() == previous, 5000);
            assertSame(previous, display.getCurrent());
        } finally {
            System.setProperty("sms.gateway.url", url);
            // Stops at once with no grace delay; the finally block runs even when an assertion
            // fails.
            paid.stop(0);
        }
    }
}
