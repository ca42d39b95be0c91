/*
 * Exercises the multi485 action over a pty pair made by socat, which must be on the PATH. A device
 * thread answers each 8-byte frame with a fixed reply. The tests check ids, the echoed second
 * field, CRCs and the error messages, and also call getComByte directly.
 */
package org.apache.cordova.serialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.ydh.Host;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Multi485Test {
    /**
     * Kept so that unplug can end socat after each test; the ptys go with it.
     */
    private Process socat;

    /** A pty pair from socat stands in for the RS-485 cable: the app opens one end, the device the other. */
    private File[] cable() throws Exception {
        File dir = Files.createTempDirectory("rs485").toFile();
        File app = new File(dir, "app");
        File device = new File(dir, "device");
        // raw,echo=0 passes bytes unaltered and stops the pty echoing the app's own writes back as
        // if they were a reply.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + app, "pty,raw,echo=0,link=" + device).start();
        // socat creates the links asynchronously, so this waits up to 100 × 50 ms = 5 s for both
        // and then carries on regardless; a missing link surfaces later as an open failure.
        for (int i = 0; i < 100 && !(app.exists() && device.exists()); i++) {
            Thread.sleep(50);
        }
        return new File[]{app, device};
    }

    @After
    public void unplug() {
        if (socat != null) {
            socat.destroy();
        }
    }

    private static String multi485(File port, String command) {
        // command is a JSON array string of [id, number, hex] entries; the number is parsed as an
        // integer, so "soon" fails.
        return new JSONObject(Map.of("port", port.getPath(), "baudrate", 9600, "close", 0, "command", command)).toString();
    }

    @Test
    public void multi485SendsEachCommandWithItsCrcAndAnswersTheReplies() throws Exception {
        File[] cable = cable();
        List<String> requests = new CopyOnWriteArrayList<>();
        Thread device = new Thread(() -> {
            try (DataInputStream in = new DataInputStream(new FileInputStream(cable[1]));
                 FileOutputStream out = new FileOutputStream(cable[1])) {
                // Each request is 6 command bytes plus 2 CRC bytes. readFully blocks until all 8
                // arrive, so a shorter frame gets no reply.
                for (byte[] request = new byte[8]; ; ) {
                    in.readFully(request);
                    requests.add(new ByteHEXUtils().toHexString(request));
                    // The same 7-byte reply answers every request; the success messages echo these
                    // bytes as hex separated by spaces.
                    out.write(new byte[]{0x01, 0x03, 0x02, 0x00, 0x2a, 0x39, (byte) 0x9b});
                }
            } catch (IOException unplugged) {
            }
        });
        // A daemon, so a thread still blocked in readFully never keeps the JVM alive; the pty
        // closing in unplug ends its loop with an IOException.
        device.setDaemon(true);
        device.start();
        // Results come in command order, each id as a number and the second field echoed as Time;
        // run stops after 2 results.
        assertEquals(List.of("{\"result\":\"success\",\"id\":1,\"msg\":\"01 03 02 00 2a 39 9b Time:0\"}",
                        "{\"result\":\"success\",\"id\":2,\"msg\":\"01 03 02 00 2a 39 9b Time:500\"}"),
                new Host(null).run("multi485", multi485(cable[0],
                        "[[\"1\",\"0\",\"01 03 00 00 00 01\"],[\"2\",\"500\",\"01 03 00 01 00 01\"]]"), 2, 10000));
        // CRCs as CRC16Util computes them: 01 03 00 00 00 01 gets 84 0a, and changing one register
        // byte gives d5 ca.
        assertEquals(List.of("010300000001840a", "010300010001d5ca"), requests);
    }

    @Test
    public void commandsAreHexWithSpacesOrLowercaseAndGetTheModbusCrc() {
        // The /dev/null path works because getComByte needs no open port.
        SerialPortUtils utils = new SerialPortUtils("/dev/null", 9600);
        byte[] frame = {0x01, 0x03, 0x00, 0x00, 0x00, 0x01, (byte) 0x84, 0x0a};
        // Spaces are optional and case is ignored; the two CRC bytes come last, low byte first.
        assertArrayEquals(frame, utils.getComByte("01 03 00 00 00 01"));
        assertArrayEquals(frame, utils.getComByte("010300000001"));
        assertArrayEquals(new byte[]{0x01, 0x06, 0x00, 0x0a, (byte) 0xab, (byte) 0xcd, 0x17, 0x6d}, utils.getComByte("01 06 00 0a ab cd"));
    }

    @Test
    public void multi485ErrorPaths() throws Exception {
        File[] cable = cable();
        // Opening a missing path fails before any command runs, so id is the string "0", unlike
        // the numeric ids of per-command results.
        List<String> open = new Host(null).run("multi485", multi485(new File(cable[0] + "-missing"), "[]"), 1, 5000);
        assertTrue(open.toString(), open.get(0).startsWith("{\"result\":\"error\",\"id\":\"0\",\"msg\":\"fail open "));
        // A non-numeric second field fails that command, and the message carries the exception's
        // simple name.
        assertEquals(List.of("{\"result\":\"error\",\"id\":1,\"msg\":\"fail:NumberFormatException\"}"),
                new Host(null).run("multi485", multi485(cable[0], "[[\"1\",\"soon\",\"01 03 00 00 00 01\"]]"), 1, 5000));
        long start = System.currentTimeMillis();
        // No device thread answers here, so the read times out; the assertion below requires at
        // least 4 s to have passed first.
        assertEquals(List.of("{\"result\":\"error\",\"id\":1,\"msg\":\"fail read timeout\"}"),
                new Host(null).run("multi485", multi485(cable[0], "[[\"1\",\"0\",\"01 03 00 00 00 01\"]]"), 1, 10000));
        assertTrue(System.currentTimeMillis() - start >= 4000);
        List<String> unopened = new CopyOnWriteArrayList<>();
        // Sending on a port that was never opened reports fail:outputStream. The loop below polls
        // up to 100 × 20 ms for that result.
        new SerialPortUtils(cable[0].getPath(), 9600).sendSerialPort("[[\"1\",\"0\",\"01 03 00 00 00 01\"]]",
                new CallbackContext("unopened", null) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        unopened.add(result.getStrMessage());
                    }
                });
        for (int i = 0; i < 100 && unopened.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(List.of("{\"result\":\"error\",\"id\":1,\"msg\":\"fail:outputStream\"}"), unopened);
    }
}
