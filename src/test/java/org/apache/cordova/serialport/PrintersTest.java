package org.apache.cordova.serialport;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.ydh.Host;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PrinterUsbManager.class)
public class PrintersTest {
    private static final String HELLO = "[\"11Hello\",\"br\",\"cu\"]";
    // GS ! 0x11 "Hello" LF, br's LF, cu's four LFs and GS V 1, the final LF
    private static final String HELLO_BYTES = "1d211148656c6c6f0a" + "0a" + "0a0a0a0a1d5601" + "0a";

    /** Runs a network print against a listener on 127.0.0.1:9100 and returns what it got. */
    private static byte[] printed(String action, String arg, String reply) throws Exception {
        // Port 9100 is fixed, so these tests fail if something else already listens there; a
        // backlog of 1 is enough for one job.
        try (ServerSocket printer = new ServerSocket(9100, 1, InetAddress.getLoopbackAddress())) {
            // accept waits at most 5 s, so a missing connection becomes a SocketTimeoutException
            // rather than a hang.
            printer.setSoTimeout(5000);
            // The plugin connects and writes while run waits; the backlog queues that connection,
            // so accept after run still finds it.
            assertEquals(List.of(reply), new Host(null).run(action, arg, 1, 15000));
            try (Socket job = printer.accept()) {
                // readAllBytes returns only once the plugin closes its socket.
                return job.getInputStream().readAllBytes();
            }
        }
    }

    private static void assertStartsWith(String hex, byte[] bytes) {
        // Compares only the first hex.length() / 2 bytes; copyOf pads a shorter array with zeros.
        assertEquals(hex, new ByteHEXUtils().toHexString(Arrays.copyOf(bytes, hex.length() / 2)));
    }

    @Test
    public void netPrintWritesTheBytesToThePrinter() throws Exception {
        // Only the prefix is checked, not any bytes that follow it.
        assertStartsWith(HELLO_BYTES, printed("netPrint",
                "{\"ip\":\"127.0.0.1\",\"content\":" + JSONObject.quote(HELLO) + ",\"isreprint\":\"0\"}",
                "{\"result\":\"success\",\"isreprint\":\"0\"}"));
    }

    @Test
    public void netPrintAnswersConnectErrorWhenNothingListens() throws Exception {
        // Nothing listens on 9100 here, so the connect fails; run returns as soon as that one
        // reply arrives.
        assertEquals(List.of("{\"result\":\"connect error\",\"isreprint\":\"0\"}"), new Host(null).run("netPrint",
                "{\"ip\":\"127.0.0.1\",\"content\":\"[\\\"br\\\"]\",\"isreprint\":\"0\"}", 1, 15000));
    }

    @Test
    public void codePrintWritesTheLabel() throws Exception {
        // Each label row holds size-prefixed text and a BA barcode entry; pagesize gives width,
        // height and gap in mm, as the SIZE and GAP lines show.
        byte[] label = printed("codePrint", "{\"ip\":\"127.0.0.1\",\"content\":\"[[\\\"22Hi\\\",\\\"BA03123\\\"]]\","
                + "\"pagesize\":\"[40,30,2]\",\"isreprint\":\"1\"}", "{\"result\":\"success\",\"isreprint\":\"1\"}");
        // Prefix 22 appears as the multipliers 2,2 in TEXT, and the two digits after BA don't
        // appear in the Code 128 data "123".
        assertEquals("SIZE 40mm,30mm\nGAP 2mm,0\nCLS\nSPEED 4\nDENSITY 14\nDIRECTION 1\n"
                + "TEXT 20,20,\"TSS24.BF2\",0,2,2,\"Hi\"\nBARCODE 90,75,\"128\",70,0,0,2,4,\"123\"\n"
                + "PRINT 1,1\nSET TEAR ON\nCLS\n", new String(label, UTF_8));
        // A row with nothing printable makes no bytes: the plugin still connects, sends nothing
        // and answers write error.
        assertEquals(0, printed("codePrint", "{\"ip\":\"127.0.0.1\",\"content\":\"[[\\\"1\\\"]]\","
                + "\"pagesize\":\"[40,30,2]\",\"isreprint\":\"1\"}", "{\"result\":\"write error\",\"isreprint\":\"1\"}").length);
    }

    @Test
    public void labelRules() {
        CodePrinter printer = new CodePrinter("127.0.0.1");
        int[] size = {40, 30, 2};
        // Prefix 19 is refused and its line dropped, so 31big starts at y 20 with multipliers 3,1
        // and the next line moves down 30 dots.
        String text = new String(printer.getprintbyte(new String[][]{{"19no", "31big", "11a"}}, size, "GBK"), UTF_8);
        assertTrue(text, text.contains("TEXT 20,20,\"TSS24.BF2\",0,3,1,\"big\"\nTEXT 20,50,\"TSS24.BF2\",0,1,1,\"a\"\nPRINT"));
        // A selftest row replaces the whole label with SELFTEST, even when other rows come before
        // it.
        assertEquals("SELFTEST\n", new String(printer.getprintbyte(new String[][]{{"11a"}, {"selftest"}}, size, "GBK"), UTF_8));
        // A size prefix with no text gives an empty array.
        assertEquals(0, printer.getprintbyte(new String[][]{{"1"}}, size, "GBK").length);
    }

    @Test
    public void usbPrintSendsTheBytesToTheGrantedPrinter() throws Exception {
        // One Host for both attach and run, since the granted printer and the plugin's receiver
        // both live in this Host's activity.
        Host host = new Host(null);
        host.attachUsbPrinter();
        assertEquals(List.of("{\"result\":\"success\",\"content\":\"print jobs success\",\"isreprint\":\"0\"}"),
                host.run("usbPrint", "{\"content\":" + JSONObject.quote(HELLO) + ",\"isreprint\":\"0\",\"isrenewobj\":\"1\"}", 1, 15000));
        // Only the prefix is compared; anything the USB path adds after it is not checked.
        assertTrue(host.usbPrinterReceived().startsWith(HELLO_BYTES));
    }

    @Test
    public void usbPrintFailsWithoutAPrinter() throws Exception {
        // With no device attached, the plugin fails at once instead of waiting for a grant.
        assertEquals(List.of("{\"result\":\"fail\",\"content\":\"usb connect fail!\",\"isreprint\":\"0\"}"),
                new Host(null).run("usbPrint", "{\"content\":\"[\\\"br\\\"]\",\"isreprint\":\"0\",\"isrenewobj\":\"1\"}", 1, 15000));
    }

    @Test
    public void escPosRules() {
        NetPrinter net = new NetPrinter("127.0.0.1");
        UsbPrinter usb = new UsbPrinter(RuntimeEnvironment.getApplication());
        // Reprint "1" puts a double-size line (GS ! 0x22) of GBK text in front of the content.
        String reprint = "1d2122" + "d6d8d0c2b4f2d3a1" + "0a";
        // Expected bytes for BR (case is ignored), cu, fm and op, in that order; both printers
        // then give 0a 00.
        String prefixes = "0a" + "0a0a0a0a1d5601" + "1b42010a" + "1b70001eff00";
        String[] lines = {"BR", "cu", "fm", "op", "x", "zzskipped"};
        // Both printers must produce the same start for these lines.
        for (byte[] bytes : List.of(net.getprintbyte(lines, "1", "GBK"), usb.getprintbyte(lines, "1", "GBK"))) {
            assertStartsWith(reprint + prefixes + "0a00", bytes);
        }
        // a lone op or, on USB, a lone ba gets no final line feed
        assertStartsWith("1b70001eff0000", net.getprintbyte(new String[]{"op"}, "0", "GBK"));
        assertStartsWith("1b70001eff0000", usb.getprintbyte(new String[]{"op"}, "0", "GBK"));
        // ESC/POS barcode setup for the network printer: width 2, height 0x90, HRI below, then GS
        // k 73 (Code 128); the next byte is the data length.
        String netBarcode = "1d77021d68901d48021d6b49";
        // An odd digit count on the network printer sends the leading 1 as byte 01, then the pairs
        // 23 and 45. With {C that makes five bytes, so the count is 05; ESC J 0x60 then feeds.
        assertStartsWith(netBarcode + "05" + "7b43" + "01172d" + "1b4a60" + "0a", net.getprintbyte(new String[]{"ba12345"}, "0", "GBK"));
        // An even count packs every pair: 12 and 34 become 0c 22, so with {C the count is 04.
        assertStartsWith(netBarcode + "04" + "7b43" + "0c22" + "1b4a60", net.getprintbyte(new String[]{"ba1234"}, "0", "GBK"));
        // The USB printer uses width 3 and height 0x3c.
        String usbBarcode = "1d77031d683c1d48021d6b49";
        // USB keeps the leading pairs and sends the odd last digit in code set A ({A then "5"), so
        // the count is 2 + 2 + 3 = 7.
        assertStartsWith(usbBarcode + "07" + "7b43" + "0c22" + "7b4135" + "1b4a60" + "00", usb.getprintbyte(new String[]{"ba12345"}, "0", "GBK"));
        assertStartsWith(usbBarcode + "04" + "7b43" + "0c22", usb.getprintbyte(new String[]{"ba1234"}, "0", "GBK"));
        // Twenty cuts and then a text line, checking that the USB path keeps all twenty cuts and
        // the line after them.
        String[] cuts = new String[21];
        Arrays.fill(cuts, "cu");
        cuts[20] = "11end";
        assertStartsWith("0a0a0a0a1d5601".repeat(20) + "1d2111656e640a" + "0a", usb.getprintbyte(cuts, "0", "GBK"));
    }
}
