/*
 * A command-line entry point run as a test. Maven properties pick the action, its argument and the
 * wait, and nothing is asserted.
 */
package com.calbedor.ydh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: mvn -q test -Dtest=RunAction -Daction=ACTION -Darg='ARG' [-Dwait=SECONDS]. It starts
 * the app, runs one action for SECONDS (5 by default) and prints each result, then what the device
 * showed, said or printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PrinterUsbManager.class)
public class RunAction {
    @Test
    public void run() throws Exception {
        // Without -Daction this is null, and the equals call below throws NullPointerException.
        String action = System.getProperty("action");
        Host host = new Host(System.out);
        if (action.equals("usbPrint")) {
            host.attachUsbPrinter();
        }
        // Integer.MAX_VALUE results never arrive, so run always waits the whole time. wait may be
        // fractional: 0.5 gives 500 ms.
        host.run(action, System.getProperty("arg"), Integer.MAX_VALUE, (long) (Double.parseDouble(System.getProperty("wait", "5")) * 1000));
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("toast: " + toast);
        }
        String spoken = host.spoken();
        if (spoken != null) {
            System.out.println("spoken: " + spoken);
        }
        if (action.equals("usbPrint")) {
            System.out.println("usb printer received: " + host.usbPrinterReceived());
        }
    }
}
