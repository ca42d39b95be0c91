/*
 * Stand-in for the app's serial port driver, whose JNI library can't load on this JVM. It opens the
 * device file for real with plain streams and sets no line settings, so baudrate and flags are not
 * applied; a pty pair from socat, set raw, stands in for the cable.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    /**
     * Throws SecurityException when the device can't be read and written, and IOException when it
     * can't be opened.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        // Throws at once when access is missing; the library's class first tries su to chmod the
        // device to 666 and only then throws.
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("no read and write access to " + device);
        }
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }
}
