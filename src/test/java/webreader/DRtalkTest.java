package webreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;

import org.junit.BeforeClass;
import org.junit.Test;

// DRtalk's parsing on texts of its own, and query on an answer sent here, without the guide server.
public class DRtalkTest {

    @BeforeClass
    public static void fixTimeZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    // A schedule answer of one TimeSection, each program given as the fields inside its braces.
    static String schedule(String... programs) {
        return "{\"TimeSection\":[{\"Programs\":[{" + String.join("},{", programs) + "}]}]}";
    }

    // The fields of a program from start to stop, in epoch milliseconds.
    static String program(String title, long start, long stop) {
        return "\"Title\":\"" + title + "\",\"StartDateTime\":\"/Date(" + start + ")/\",\"EndDateTime\":\"/Date(" + stop + ")/\"";
    }

    static final long MIDNIGHT = 1797465600000L; // 2026-12-17 00:00 UTC
    static final long HALF_HOUR = 1800000L;

    @Test
    public void parseScheduleKeepsGoodProgramsAndDropsStopBeforeStart() {
        LinkedList<tvInfo> list = new LinkedList<tvInfo>();
        new DRtalk().parseSchedule(list, schedule(
                program("Morgen", MIDNIGHT, MIDNIGHT + HALF_HOUR),
                program("Bagud", MIDNIGHT + HALF_HOUR, MIDNIGHT),
                program("Middag", MIDNIGHT + HALF_HOUR, MIDNIGHT + 3 * HALF_HOUR)), "2026-12-17", "kanal1");

        assertEquals(2, list.size());
        assertEquals("Morgen", list.get(0).Program);
        assertEquals("20261217000000", list.get(0).StartTime);
        assertEquals("20261217003000", list.get(0).StopTime);
        assertEquals("kanal1", list.get(0).Channel);
        assertEquals("Middag", list.get(1).Program);
        assertEquals("20261217003000", list.get(1).StartTime);
        assertEquals("20261217013000", list.get(1).StopTime);
        assertEquals("kanal1", list.get(1).Channel);
    }

    @Test
    public void parseScheduleEpisodeFallbackAndBadTexts() {
        DRtalk talk = new DRtalk();
        LinkedList<tvInfo> list = new LinkedList<tvInfo>();
        talk.parseSchedule(list, schedule(
                program("Serie", MIDNIGHT, MIDNIGHT + HALF_HOUR) + ",\"prd_episode_number\":5,\"prd_episode_total_number\":8",
                program("Show (3: 24)", MIDNIGHT, MIDNIGHT + HALF_HOUR)), "2026-12-17", "kanal1");

        assertEquals(2, list.size());
        assertEquals("Serie", list.get(0).Program);
        assertEquals(5, list.get(0).EpisodeNo);
        assertEquals(8, list.get(0).EpisodeMax);
        // parseInt does not trim " 24", so the title stays whole.
        assertEquals("Show (3: 24)", list.get(1).Program);
        assertEquals(0, list.get(1).EpisodeMax);

        talk.parseSchedule(list, "{\"error\":\"no schedule\"}", "2026-12-17", "kanal1");
        assertEquals(2, list.size());
    }

    @Test(timeout = 5000)
    public void createListAddsTheLeavesOfAList() {
        JSON root = new JSON("");
        root.list = new LinkedList<JSON>();
        // No '}' is left after the one that ends the list.
        assertNull(new DRtalk().createList("\"a\":[\"x\",\"y\"]}", root));

        JSON a = root.list.get(0);
        assertEquals("\"a\"", a.name);
        // The text before the comma is a leaf; the rest, up to and with the '}', is the last one.
        assertEquals(2, a.list.size());
        assertEquals("[\"x\"", a.list.get(0).name);
        assertEquals("\"y\"]}", a.list.get(1).name);
    }

    @Test(timeout = 10000)
    public void queryWaitsForTheWholeBodyAndClosesTheSocket() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            System.setProperty("webreader.host", "localhost");
            System.setProperty("webreader.port", String.valueOf(server.getLocalPort()));
            FutureTask<String> answer = new FutureTask<String>(() -> new DRtalk().query("currentBroadcastDate", ""));
            new Thread(answer).start();
            try (Socket client = server.accept()) {
                String body = "{\"result\":\"2026-12-17\"}";
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body.substring(0, 10)).getBytes());
                out.flush();
                Thread.sleep(500);
                out.write(body.substring(10).getBytes());
                out.flush();
                assertEquals(body, answer.get());
                // After the request the stream ends, as query has closed the socket.
                client.setSoTimeout(2000);
                InputStream in = client.getInputStream();
                while (in.read() != -1) { }
            }
        }
    }
}
