/*
 * Constructing a Host starts the activity first, through the field initializer, and only then
 * finds the plugin, so each Host gets a new activity and plugin. run captures results through its
 * own CallbackContext and then calls loop until enough have arrived. loop is also the only place
 * the USB permission grant is sent, and only after attachUsbPrinter has set printer and the plugin
 * has registered its receiver. PrinterUsbManager must be named in the test's @Config shadows, or
 * opened is never set and usbPrinterReceived answers empty. spoken reads the TextToSpeech shadow
 * without touching the plugin.
 */
package com.calbedor.ydh;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.serialport.ByteHEXUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Does the host's part, under Robolectric: starts MainActivity, hands the plugin that Cordova
 * loaded from config.xml one action as the page's cordova.exec would, and keeps the main looper
 * running while replies come from other threads. It can attach a stand-in USB printer and grants
 * its permission as the user's tap would.
 */
public class Host {
    /**
     * loop only sends the grant once a receiver for this action exists, so the plugin must
     * register for exactly this string.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Field initializers run before the constructor body, so the activity and Cordova's plugin
     * manager already exist when the constructor looks up the plugin.
     */
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final CordovaPlugin plugin;
    /**
     * Callbacks may add results from other threads while run reads them. run clears this same list
     * at the start of each call, so a list that run returned changes on the next run.
     */
    public final List<String> results = new CopyOnWriteArrayList<>();
    private final PrintStream echo;
    private UsbDevice printer;
    /**
     * Set once the grant broadcast is sent, so each Host grants the permission at most once.
     */
    private boolean granted;

    /** echo, when given, prints each result as it arrives. */
    public Host(PrintStream echo) throws ReflectiveOperationException {
        this.echo = echo;
        // Reads Cordova's web view by reflection; getDeclaredField throws NoSuchFieldException if
        // CordovaActivity has no such field.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        // Looked up by service name once, so every run on this Host reaches the same plugin
        // instance and any state it keeps.
        plugin = ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin("SerialPortPlugin");
        // Robolectric's MediaPlayer decodes nothing: every sound plays for 500 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Runs action with [arg] until count results have arrived or millis have passed. */
    public List<String> run(String action, String arg, int count, long millis) throws JSONException {
        results.clear();
        // A CallbackContext with no web view: overriding sendPluginResult captures every result
        // the plugin sends, however many, without a page.
        plugin.execute(action, new JSONArray().put(arg), new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result.getStrMessage());
                if (echo != null) {
                    echo.println("result: " + result.getStrMessage());
                }
            }
        });
        // Polls until count results or the deadline. With Integer.MAX_VALUE, as RunAction passes,
        // it always waits the full millis; results arriving after it returns are still appended.
        for (long end = System.currentTimeMillis() + millis; results.size() < count && System.currentTimeMillis() < end; ) {
            loop(10);
        }
        return results;
    }

    /** Runs the main looper for about millis, in device and in real time. */
    public void loop(long millis) {
        // Each pass idles the Robolectric main looper for 5 ms of device time, then sleeps 5 ms of
        // real time. Posted and delayed work therefore runs while background threads get real time
        // to answer.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            // The grant waits until the plugin has registered a receiver for it; a broadcast sent
            // earlier would reach no one.
            if (printer != null && !granted) {
                Intent grant = new Intent(ACTION_USB_PERMISSION);
                if (shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(grant)) {
                    granted = true;
                    activity.sendBroadcast(grant.putExtra(UsbManager.EXTRA_DEVICE, printer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
                }
            }
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Turns interruption into an unchecked error so that callers need not declare it.
                throw new IllegalStateException(e);
            }
        }
    }

    public String spoken() {
        // Null when no engine has been created yet; otherwise the shadow's last spoken text, which
        // is null until something is spoken.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? null : shadowOf(tts).getLastSpokenText();
    }

    /** Attaches the stand-in printer: one printer-class interface with one bulk OUT endpoint. */
    public void attachUsbPrinter() {
        // Endpoint address 0x01 has its direction bit (0x80) clear, which makes it an OUT endpoint
        // from host to device.
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface iface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        iface.setEndpoints(new Parcelable[]{out});
        UsbConfiguration config = new UsbConfiguration(1, "printer", 0, 0);
        config.setInterfaces(new Parcelable[]{iface});
        printer = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "stand-in", "printer",
                "1.0", new UsbConfiguration[]{config}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // The second argument makes the shadow report permission for the device; loop still
        // broadcasts the grant to a plugin that waits for one.
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(printer, true);
    }

    /** The bytes that the stand-in printer got, as hex. */
    public String usbPrinterReceived() throws IOException {
        // Empty when no device has been opened through the shadow.
        if (PrinterUsbManager.opened == null) {
            return "";
        }
        // The shadow connection collects what was written to it; reading only available() bytes
        // takes what is buffered now without blocking for more.
        InputStream in = shadowOf(PrinterUsbManager.opened).getOutgoingDataStream();
        return new ByteHEXUtils().toHexString(in.readNBytes(in.available()));
    }

    /** Robolectric's UsbManager, keeping the connection that the plugin opened last. */
    @Implements(UsbManager.class)
    public static class PrinterUsbManager extends ShadowUsbManager {
        /**
         * Static because Robolectric creates the shadow instance itself; nothing here clears it
         * between Hosts.
         */
        static UsbDeviceConnection opened;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Only records the connection; Robolectric's shadow still does the opening, and its
            // result, null included, is kept and returned unchanged.
            return opened = super.openDevice(device);
        }
    }
}
