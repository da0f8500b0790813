/*
 * Runs DRtalk's fetching methods against a Python guide server that is started once for the whole
 * class as a child process, with the sample guide file and a fixed current date. startServer picks
 * a free port, launches the server on it, waits until it accepts connections, and only then points
 * DRtalk at it through the webreader.host and webreader.port properties. Every test relies on that
 * order. The default time zone is set to UTC, so the expected start and stop texts come out the
 * same on any machine.
 */
package webreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// DRtalk's fetching jobs against the stand-in guide server with the sample stubs/guide.json.
public class GuideServerTest {

    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        int port;
        // The port comes from a socket bound to port 0 and closed at once, so the server is handed
        // a port the system had just reported as free.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder("python3", "stubs/guide_server.py", String.valueOf(port), "stubs/guide.json", "2026-12-17")
                .inheritIO().start();
        // Tries at most 101 connections, 100 ms apart, for about ten seconds in all; the last
        // IOException is rethrown, which fails the class in setup.
        for (int tries = 0; ; tries++) {
            try (Socket probe = new Socket("localhost", port)) {
                break;
            } catch (IOException notYet) {
                if (tries == 100) throw notYet;
                Thread.sleep(100);
            }
        }
        System.setProperty("webreader.host", "localhost");
        System.setProperty("webreader.port", String.valueOf(port));
    }

    @AfterClass
    public static void stopServer() {
        // Ends the server process so it does not outlive the test run.
        server.destroy();
    }

    @Test
    public void getParsedChannelsGivesTheTvChannels() {
        LinkedList<channelData> channels = new DRtalk().getParsedChannels("tv");
        assertEquals(2, channels.size());
        assertEquals("Kanal 1", channels.get(0).name);
        assertEquals("kanal1", channels.get(0).source);
        assertEquals("1", channels.get(0).id);
        assertEquals("Kanal 2", channels.get(1).name);
    }

    @Test
    public void printChannelsPrintsEachNameAndSource() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The buffer autoflushes, and the finally block restores the real System.out even if
        // printChannels throws.
        System.setOut(new PrintStream(printed, true));
        try {
            new DRtalk().printChannels();
        } finally {
            System.setOut(out);
        }
        // Each tv channel is printed as "name: source" on its own line, and the radio channel must
        // not appear.
        assertTrue(printed.toString().contains("Kanal 1: kanal1\nKanal 2: kanal2\n"));
        assertFalse(printed.toString().contains("Radio 1"));
    }

    @Test
    public void getUsefulBroadcastDatesStartsAtToday() {
        // The list starts at the date given to the server at launch.
        assertEquals(Arrays.asList("2026-12-17", "2026-12-18"), new DRtalk().getUsefulBroadcastDates());
    }

    @Test
    public void fillScheduleListParsesOneChannelsDay() {
        LinkedList<tvInfo> list = new LinkedList<tvInfo>();
        new DRtalk().fillScheduleList(list, "2026-12-17", "kanal1");

        // The program without a title and the one that stops before it starts are left out.
        assertEquals(5, list.size());
        tvInfo news = list.get(0);
        assertEquals("Nyheder", news.Program);
        assertEquals(2, news.EpisodeNo);
        assertEquals(10, news.EpisodeMax);
        assertEquals("20261217060000", news.StartTime);
        assertEquals("20261217063000", news.StopTime);
        assertEquals("kanal1", news.Channel);
        assertEquals("Dagens nyheder", news.ProgramInfo);
        assertFalse(news.repeat);
        tvInfo crime = list.get(1);
        assertEquals("Krimi", crime.Program);
        assertEquals(4, crime.EpisodeNo);
        assertEquals(0, crime.EpisodeMax);
        assertTrue(crime.repeat);
        assertEquals("En film om en lang rejse. Originaltitel: The Film", list.get(3).ProgramInfoExt);
        assertEquals("Tom &amp; Jerry &lt;live&gt;", list.get(4).Program);
        assertEquals("Kat &amp; mus", list.get(4).ProgramInfo);
    }
}
