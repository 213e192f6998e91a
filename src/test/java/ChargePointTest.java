import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import stubs.SmsBillingStandIn;
import stubs.Top10StandIn;

/**
 * The SMS charge points as the game reaches them from the menu's shop (jobs J35 to J39) and the
 * top-10 upload from the score prompt (J34), against the stand-ins of stubs/. The billing
 * stand-in answers unpaid, so everything paid stays locked; only the tests named "paid" switch to
 * a gateway written here that answers paid. One game run, the tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChargePointTest {
    private static final int L = GameDriver.LEFT_SOFT;
    private static final int R = GameDriver.RIGHT_SOFT;
    private static final int F = GameDriver.FIRE;
    private static final int DOWN = GameDriver.DOWN;
    private static final String ACTIVATE_FIRST = "H\u00e3y k\u00edch ho\u1ea1t b\u1ea3n ch\u00ednh";

    private static SmsBillingStandIn billing;
    private static Top10StandIn top10;
    private static HttpServer paid;

    @BeforeClass
    public static void town() throws Exception {
        billing = SmsBillingStandIn.start(0);
        System.setProperty("sms.gateway.url", billing.url());
        top10 = Top10StandIn.start(0);
        System.setProperty("top10.url", top10.url());
        PlaySupport.toTown();
    }

    @AfterClass
    public static void stopStandIns() {
        billing.stop();
        top10.stop();
        if (paid != null) {
            paid.stop(0);
        }
    }

    /** From play: the menu, its shop page, the specials (category 3) and the row of the special. */
    private static void special(int id) throws Exception {
        WorldSupport.clearNotices();
        for (int i = 0; i < 4 && GameCanvas.currentScreen != -7; i++) {
            WorldSupport.key(R);
        }
        PlaySupport.waitScreen(-7);
        WorldSupport.key(L);
        PlaySupport.waitScreen(5);
        for (int i = 0; i < 8 && GameCanvas.currentScreen != 9; i++) {
            WorldSupport.key(GameDriver.RIGHT);
        }
        PlaySupport.keys(DOWN, 3);
        WorldSupport.key(F);
        for (int i = 0; i < 4 && GameCanvas.canvasRef.itemIds[GameCanvas.scrollList.selected] != id; i++) {
            WorldSupport.key(DOWN);
        }
        assertEquals(id, GameCanvas.canvasRef.itemIds[GameCanvas.scrollList.selected]);
    }

    /** Selects the shop row, which opens the charge point's screen, and sends its SMS ("Gửi"). */
    private static void sendChargePoint(int point) throws Exception {
        WorldSupport.frames(1);
        MidpTestSupport.press(F);
        PlaySupport.waitBilling(point);
        MidpTestSupport.press(L);
        MidpTestSupport.waitFor(() -> GameCanvas2.getState(GameCanvas.forumClient) == 3, 10000);
    }

    private static String billingText() throws Exception {
        Field view = GameCanvas2.class.getDeclaredField("textView");
        view.setAccessible(true);
        Field text = RichTextView.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(view.get(GameCanvas.forumClient));
    }

    /** From here on the SMS gateway answers paid (code of this test only). */
    private static void payFromNowOn() throws Exception {
        if (paid == null) {
            paid = BillingTest.startPaidGateway();
        }
        System.setProperty("sms.gateway.url", "http://localhost:" + paid.getAddress().getPort() + "/sms");
    }

    /** J35, J36: the shop's activation shows charge point 0; its SMS is sent and answered unpaid: still locked. */
    @Test
    public void j35_activationFromTheShopIsSentAndStaysLockedUnpaid() throws Exception {
        special(47);
        int sent = billing.received().size();
        sendChargePoint(0);
        assertTrue(billingText(), billingText().contains("Ki\u1ec3m tra l\u1ea1i c\u00fa ph\u00e1p b\u00ean d\u01b0\u1edbi"));
        assertEquals(sent + 1, billing.received().size());
        assertEquals("SOCO KH", billing.received().get(sent).text);
        PlaySupport.leaveBilling(9);
        assertEquals(0, GameConfig.unlockD);
        assertFalse(GameCanvas.forumClient.isSuccess(0));
    }

    /** J37: buying silver by SMS needs the full version; short of silver, the game offers charge point 1, unpaid gives nothing. */
    @Test
    public void j37_silverBySmsNeedsTheFullVersionAndShortageOffersIt() throws Exception {
        special(46);
        WorldSupport.key(F);
        assertEquals(ACTIVATE_FIRST, PlaySupport.takeNotice());
        WorldSupport.key(R);
        WorldSupport.key(R);
        PlaySupport.waitScreen(-7);

        GameState.gold = 0;
        GameCanvas.nextScreen = 21; // Cong Ton Yen Ngoc's screen, as talking to her opens it
        PlaySupport.waitScreen(21);
        int sent = billing.received().size();
        sendChargePoint(1);
        assertEquals("SOCO NL", billing.received().get(sent).text);
        PlaySupport.leaveBilling(21);
        assertEquals(0, GameState.gold);
    }

    /** J38: the bonus by SMS needs the full version. */
    @Test
    public void j38_bonusNeedsTheFullVersion() throws Exception {
        special(49);
        WorldSupport.key(F);
        assertEquals(ACTIVATE_FIRST, PlaySupport.takeNotice());
        assertFalse(GameCanvas.bonusUnlocked);
    }

    /** J39: without any SMS credit there is nothing to redeem. */
    @Test
    public void j39_redeemWithoutCreditSaysSo() throws Exception {
        special(48);
        WorldSupport.key(F);
        assertEquals("Kh\u00f4ng th\u1ec3 \u0111\u1ed5i", PlaySupport.takeNotice());
    }

    /** J36 paid: with a gateway that answers paid, the activation unlocks the full version and gives 5000 silver. */
    @Test
    public void j50_paidActivationUnlocksTheFullVersion() throws Exception {
        payFromNowOn();
        int gold = GameState.gold;
        special(47);
        sendChargePoint(0);
        assertTrue(billingText(), billingText().contains("\u0110\u00e3 g\u1eedi, quay l\u1ea1i game"));
        PlaySupport.leaveBilling(9);
        assertEquals(1, GameConfig.unlockD);
        assertEquals(gold + 5000, GameState.gold);
        assertEquals(1, new RecordStorage("Item").loadRecord(1)[3]);
        special(47);
        WorldSupport.key(F);
        assertEquals("\u0110\u00e3 k\u00edch ho\u1ea1t", PlaySupport.takeNotice());
    }

    /** J37 paid: silver by SMS, once activated. */
    @Test
    public void j51_paidSilver() throws Exception {
        int gold = GameState.gold;
        special(46);
        sendChargePoint(1);
        PlaySupport.leaveBilling(9);
        assertEquals(gold + 50000, GameState.gold);
    }

    /** J38 paid: the bonus, once activated. */
    @Test
    public void j52_paidBonus() throws Exception {
        special(49);
        sendChargePoint(3);
        PlaySupport.leaveBilling(9);
        assertTrue(GameCanvas.bonusUnlocked);
        assertEquals(1, GameConfig.unlockB);
    }

    /** J39: the credit of the paid SMS is redeemed once for the reward tiers it reaches. */
    @Test
    public void j53_creditIsRedeemedOnce() throws Exception {
        int credit = GameCanvas.forumClient.getBalance();
        assertTrue(credit >= 8 * 200);
        int potions = PlaySupport.held(2);
        int gold = GameState.gold;
        special(48);
        WorldSupport.key(F);
        WorldSupport.clearNotices();
        assertEquals(potions + 10 + 10 + 15 + 25, PlaySupport.held(2));
        assertEquals(Math.min(gold + 2500 + 10000 + 5000, 999999), GameState.gold);
        assertEquals(credit, GameCanvas.redeemedBalance);
        WorldSupport.key(F);
        assertEquals("\u0110\u00e3 \u0111\u1ed5i", PlaySupport.takeNotice());
    }

    /** J34: the score prompt sends a record score with the phone number to the top-10 server. */
    @Test
    public void j60_scorePromptUploadsToTheTop10() throws Exception {
        WorldSupport.clearNotices();
        for (int i = 0; i < 4 && GameCanvas.currentScreen != -7; i++) {
            WorldSupport.key(R);
        }
        PlaySupport.waitScreen(-7);
        GameScreen.battleStats[2] = 4321;
        GameCanvas.gameWorld.requestedState = 61; // the score prompt, as the end of a run opens it
        GameDriver.waitForState(61, 5000);
        WorldSupport.frames(1);
        MidpTestSupport.press(F);
        MidpTestSupport.waitFor(() -> MidpTestSupport.display().getCurrent() instanceof Form, 5000);
        Form form = (Form) MidpTestSupport.display().getCurrent();
        ((TextField) form.get(1)).setString("0987654321");
        Field ok = GameCanvas2.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        GameCanvas.forumClient.commandAction((Command) ok.get(GameCanvas.forumClient), form);
        MidpTestSupport.waitFor(() -> GameCanvas2.getState(GameCanvas.forumClient) == 3, 10000);
        assertTrue(billingText(), billingText().contains("Upload th\u00e0nh c\u00f4ng"));
        assertEquals("0987654321", top10.rows().get(0).mobileNumber);
        assertEquals(4321, top10.rows().get(0).score);
        MidpTestSupport.press(R);
        MidpTestSupport.waitFor(() -> MidpTestSupport.display().getCurrent() instanceof GameCanvas, 5000);
        MidpTestSupport.waitFor(() -> GameCanvas.gameWorld.gameState == 42, 10000); // back to the end of the run
    }
}
