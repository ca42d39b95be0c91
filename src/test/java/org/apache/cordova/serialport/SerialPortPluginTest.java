/*
 * Tests showToast, init and alarmCall through Host. init is pointed at a JDK HttpServer on a free
 * port, or at a port nothing listens on. The alarmCall tests rely on Host making every sound last
 * 500 ms and loop the main looper past its end before the speech is checked.
 */
package org.apache.cordova.serialport;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.speech.tts.TextToSpeech;

import com.calbedor.ydh.Host;
import com.calbedor.ydh.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SerialPortPluginTest {

    @Test
    public void showToastShowsTheMessageAndRefusesAnEmptyOne() throws Exception {
        Host host = new Host(null);
        // The plugin answers with the message itself, and with an error text for an empty one.
        assertEquals(List.of("hello"), host.run("showToast", "hello", 1, 1000));
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Expected one non-empty string argument."), host.run("showToast", "", 1, 1000));
    }

    @Test
    public void initSendsTheBodyOrFalse() throws Exception {
        // Port 0 picks a free port; the real one is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/check", exchange -> {
            byte[] body = "{\"open\":1}".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int closed;
        // A port that was free and has been closed again, so connecting to it is refused and init
        // answers false.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        try {
            // init requests domain + checkurl and passes the response body through as its result.
            assertEquals(List.of("{\"open\":1}"), new Host(null).run("init",
                    "{\"domain\":\"http://127.0.0.1:" + server.getAddress().getPort() + "\",\"checkurl\":\"/check\"}", 1, 5000));
            assertEquals(List.of("false"), new Host(null).run("init",
                    "{\"domain\":\"http://127.0.0.1:" + closed + "\",\"checkurl\":\"/check\"}", 1, 5000));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void alarmCallPlaysTheSoundThenSpeaksTheNumber() throws Exception {
        Host host = new Host(null);
        // The result comes before the sound ends, so nothing has been spoken yet.
        assertEquals(List.of("{\"result\":\"1\"}"), host.run("alarmCall", "{\"callno\":\"A012\",\"mp3file\":\"pay\"}", 1, 5000));
        assertNull(host.spoken());
        // Every sound lasts 500 ms under Host, so 1 s of looping passes its end, and the number is
        // spoken after that.
        host.loop(1000);
        assertEquals("A012", host.spoken());
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        host.run("alarmCall", "{\"callno\":\"A013\",\"mp3file\":\"pay\"}", 1, 5000);
        host.loop(1000);
        assertEquals("A013", host.spoken());
        // The second call reuses the same speech engine rather than creating another.
        assertSame(engine, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void alarmCallPlaysOrderWhenNoSoundIsNamed() throws Exception {
        Host host = new Host(null);
        List<DataSource> played = new CopyOnWriteArrayList<>();
        // Turns each file-descriptor source into a string holding its offset, so the sources
        // played can be compared by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        // Replaces the provider that Host set, recording each source while keeping the 500 ms
        // length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        assertEquals(List.of("{\"result\":\"1\"}"), host.run("alarmCall", "{\"callno\":\"\",\"mp3file\":\"\"}", 1, 5000));
        // The start offset of R.raw.order becomes the same string through the transform above, so
        // equality shows that order was the sound played.
        long order = host.activity.getResources().openRawResourceFd(R.raw.order).getStartOffset();
        // Exactly one source is prepared: an empty callno adds nothing else to play.
        assertEquals(List.of(DataSource.toDataSource("offset " + order)), played);
    }

    @Test
    public void alarmCallAnswersZeroForAnUnknownSound() throws Exception {
        // An unknown sound name answers 0 rather than 1.
        assertEquals(List.of("{\"result\":\"0\"}"),
                new Host(null).run("alarmCall", "{\"callno\":\"A012\",\"mp3file\":\"nosuchsound\"}", 1, 5000));
    }
}
