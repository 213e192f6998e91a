import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Top10StandIn;

/**
 * ScoreClient and ApiRequestThread inside MicroEmulator against the top-10 stand-in of stubs/, reached through
 * the top10.url setting on this machine.
 */
public class RankingTest {
    private static Top10StandIn server;
    private ScoreClient client;

    @BeforeClass
    public static void emulatorAndServer() throws Exception {
        MidpTestSupport.start(MidpTestSupport.EmptyMidlet.class);
        // start(0) is given port 0, and the address actually used is read back through url().
        server = Top10StandIn.start(0);
        System.setProperty("top10.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void board() {
        client = new ScoreClient();
        client.init(new String[] {"B\u1ea3ng x\u1ebfp h\u1ea1ng"});
    }

    private void fetch() throws InterruptedException {
        // Clearing error first keeps an error from an earlier fetch from passing this fetch's
        // checks.
        client.error = null;
        client.refresh();
        // refresh does not finish the request itself; busy turning false marks its end, and
        // waitFor fails the test after ten seconds.
        MidpTestSupport.waitFor(() -> !client.busy, 10000);
    }

    @Test
    public void fetchFillsRowsFromTheServerBestLast() throws Exception {
        server.add("0911111111", 300);
        server.add("0922222222", 900);
        fetch();
        assertTrue(client.statusOk);
        assertNull(client.error);
        List<Top10StandIn.Row> rows = server.rows();
        String[] pairs = client.getRow(0);
        // Ten pairs are flattened into 20 strings: the score of pair p is at index 2p and its
        // number at 2p+1.
        assertEquals(20, pairs.length);
        // The last pair is rank 1, the pair before it rank 2, and so on.
        for (int rank = 0; rank < rows.size(); rank++) {
            // The best row (rank 0) lands in pair 9, at indexes 18 and 19, which
            // uploadReachesTheServer reads directly.
            int pair = 9 - rank;
            assertEquals(String.valueOf(rows.get(rank).score), pairs[pair << 1]);
            assertEquals(rows.get(rank).mobileNumber, pairs[(pair << 1) + 1]);
        }
        // Pairs below the filled ranks stay null; for example, with two rows these are pairs 0 to
        // 7.
        for (int pair = 0; pair < 10 - rows.size(); pair++) {
            assertNull(pairs[pair << 1]);
        }
    }

    @Test
    public void aFullBoardTakesOnlyAScoreAboveItsTenth() throws Exception {
        for (int i = 0; i < 12; i++) {
            server.add("09000000" + (10 + i), 1000 + i * 10);
        }
        fetch();
        assertTrue(client.statusOk);
        // A score equal to the tenth does not count as above it; one point more does.
        int tenth = server.rows().get(9).score;
        assertFalse(client.hasScoreBelow(0, tenth));
        assertTrue(client.hasScoreBelow(0, tenth + 1));
    }

    @Test
    public void uploadReachesTheServer() throws Exception {
        // The returned value is the board's row index 0, and busy stays set while the upload runs.
        int row = client.requestUpdate("0987654321", 5000000);
        assertEquals(0, row);
        assertTrue(client.busy);
        MidpTestSupport.waitFor(() -> !client.busy, 10000);
        assertTrue(client.uploadAccepted);
        assertNull(client.message);
        Top10StandIn.Row best = server.rows().get(0);
        assertEquals("0987654321", best.mobileNumber);
        assertEquals(5000000, best.score);
        // The next fetch shows it as rank 1.
        fetch();
        String[] pairs = client.getRow(0);
        assertEquals("5000000", pairs[18]);
        assertEquals("0987654321", pairs[19]);
    }

    @Test
    public void aRefusedUploadKeepsTheServersMessage() throws Exception {
        client.requestUpdate("12345", 10);
        MidpTestSupport.waitFor(() -> !client.busy, 10000);
        assertFalse(client.uploadAccepted);
        assertNotNull(client.message);
    }

    @Test
    public void noServerGivesAnErrorAndEndsTheFetch() throws Exception {
        String url = System.getProperty("top10.url");
        // A second server is started and then stopped, to get an address whose server is gone.
        Top10StandIn other = Top10StandIn.start(0);
        String deadUrl = other.url();
        other.stop();
        System.setProperty("top10.url", deadUrl);
        try {
            fetch();
            assertFalse(client.statusOk);
            assertNotNull(client.error);
        } finally {
            // The live URL is restored even when an assertion fails, because the other tests read
            // the same property.
            System.setProperty("top10.url", url);
        }
    }
}
