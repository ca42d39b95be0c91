/*
 * Turns rows of marker-prefixed strings into a GBK-encoded label script and sends it to a network
 * printer on TCP port 9100 from a background thread. PrintfData builds the bytes on the caller's
 * thread, stores them with the reprint flag and callback, and starts WriteThread. WriteThread
 * pings the host, connects, writes and closes, in that order, and then sends one JSON status back
 * through the callback. connect() opens PriOut, which write() needs. close() releases the socket
 * and stream and nulls them, so calling it again does nothing.
 */
package org.apache.cordova.serialport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class CodePrinter {
    private Socket mMyWifiSocket = null;
    private BufferedReader BufReader = null;
    private OutputStream PriOut = null;
    private String mstrIp = "192.168.123.100";
    private int mPort = 9100;
    /**
     * Connect timeout in milliseconds for Socket.connect; a host that does not accept within it
     * makes connect() return false.
     */
    int TimeOut = 1300;

    /**
     * These job fields are set by PrintfData and read by WriteThread, so they must be assigned
     * before the thread starts.
     */
    private String isreprint;
    private CallbackContext callback;
    private byte[] printcontent;

    // 消息常量定义

    /**
     * 连接成功
     */
    public static final boolean MESSAGE_CONNECTED = true;
    /**
     * 连接失败
     */
    public static final boolean MESSAGE_CONNECTED_ERROR = false;
    /**
     * 写入成功
     */
    public static final boolean MESSAGE_WRITE_SUCCESS = true;
    /**
     * 写入失败
     */
    public static final boolean MESSAGE_WRITE_ERROR = false;


    /**
     * Only the host comes from the caller and the port stays 9100; nothing is contacted until
     * PrintfData starts the thread.
     */
    public CodePrinter(String ip) {
        mPort = 9100;
        this.mstrIp = ip;
    }

    public void PrintfData(String[][] data, int[] size,String isreprint, CallbackContext callback) {
        this.printcontent = getprintbyte(data, size,"GBK");
        this.isreprint = isreprint;
        this.callback = callback;
        new WriteThread();
    }

    public boolean connect() {
        try {
            mMyWifiSocket = new Socket();
            //使用timeout 连接到主机，超时未连接成功则异常。
            mMyWifiSocket.connect(new InetSocketAddress(mstrIp, mPort), TimeOut);
            PriOut = mMyWifiSocket.getOutputStream();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Clearing the half-open socket here leaves the fields null, so the later close() in
            // WriteThread has nothing left to do.
            close();
            return false;
        }
    }

    /**
     * Passes only after more than three consecutive successful single pings within time attempts,
     * and any failure resets the streak. With time 5, SSSS and FSSSS pass but SSSFS fails. A
     * failure to launch ping also ends in false.
     */
    public boolean pingHost(int time) {
        Runtime runtime = Runtime.getRuntime();
        int count = 0;
        int offset = 0;
        try {
            while(offset<time) {
                Process process = runtime.exec(new String[]{"ping", "-c", "1", "-w", "2", mstrIp});
                int status = process.waitFor();
                process.destroy();
                if (status == 0) {
                    count++;
                    if (count > 3) {
                        return true;
                    }
                } else {
                    count = 0;
                }
                offset++;
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }


    /**
     * Returns false when connect() did not succeed or the job is empty, as getprintbyte returns
     * for a bad item. Otherwise the whole job is sent in one write and then flushed.
     */
    public boolean write() {
        if (null != PriOut && printcontent.length > 0) {
            try {
                PriOut.write(printcontent);
                PriOut.flush();
            } catch (IOException e) {
                e.printStackTrace();
                return MESSAGE_WRITE_ERROR;
            }
            return MESSAGE_WRITE_SUCCESS;
        }
        return MESSAGE_WRITE_ERROR;
    }

    public void close() {
        if (null != mMyWifiSocket) {
            try {
                mMyWifiSocket.close();
                mMyWifiSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (null != BufReader) {
            try {
                BufReader.close();
                BufReader = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (null != PriOut) {
            try {
                PriOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            PriOut = null;
        }

    }
    /**
     * Sends JSON with keys result and isreprint through the callback stored by PrintfData.
     */
    public void SetState(String state) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("result", state);
            obj.put("isreprint", isreprint);
        } catch(Exception e) {
            e.printStackTrace();
        }
        CordovaResult.sendResultMessage(callback, obj.toString());
    }
    private class WriteThread extends Thread {
        public WriteThread() {
            start();
        }

        /**
         * Each failing step reports its own result and stops. The socket is closed before every
         * report, so the job is over by the time the callback receives it.
         */
        public void run() {
            //检查ip
            if (pingHost(5) == false) {
                SetState("network error");
                return;
            }
            if (!connect()) {
                close();
                SetState("connect error");
                return;
            }
            //写数据
            if (write()) {
                close();
                SetState("success");
            } else {
                close();
                SetState("write error");
            }
        }
    }


    /**
     * size needs at least three values, used in the SIZE and GAP lines. Each data row becomes one
     * label: height restarts at 20, and the row ends with PRINT. Any exception, including an item
     * shorter than two characters, returns an empty array, which write() refuses.
     */
    public byte[] getprintbyte(String[][] data, int[] size, String charset) {
        String temp = "SIZE " + size[0] + "mm," + size[1] + "mm\nGAP " + size[2] + "mm,0\nCLS\nSPEED 4\nDENSITY 14\nDIRECTION 1\n";
        byte[] result = new byte[0];
        try {
            for (int i=0; i<data.length; i++) {
                int height = 20;
                for (int k=0; k<data[i].length; k++) {
                    // A SELFTEST item anywhere replaces the whole job, including rows already
                    // built, with that one command.
                    if (data[i][k].equalsIgnoreCase("SELFTEST")) {
                        temp = "SELFTEST\n";
                        // 自检指令单独发送，不再处理其余内容
                        return temp.getBytes("GBK");
                    }
                    String maker = data[i][k].substring(0, 2);
                    String text = data[i][k].substring(2);
                    char fontx, fonty;
                    if (maker.equalsIgnoreCase("BA")) {
                        // The two digits after BA give x in steps of 30. For example, BA05123
                        // gives x 150 and content 123, and the next item starts 75 lower.
                        int barcodeX = Integer.parseInt(text.substring(0,2))*30;
                        text = text.substring(2);
                        temp += "BARCODE " + barcodeX + "," + height + ",\"128\",70,0,0,2,4,\"" + text + "\"\n";
                        height +=75;
                    } else {
                        fontx = maker.charAt(0);
                        fonty = maker.charAt(1);
                        // Only markers made of two digits from 1 to 8 print, and others are
                        // dropped without error. For 21Hello at height 20, TEXT gets x 20, y 20
                        // and sizes 2 and 1, and height becomes 50.
                        if ('0'<fontx && fontx <'9' && '0'<fonty && fonty<'9') {
                            temp += "TEXT 20," + height + ",\"TSS24.BF2\",0," + fontx + "," + fonty + ",\"" + text + "\"\n";
                            // Only a second digit of 1, 2 or 3 moves the height. Digits 4 to 8
                            // print, but the next line keeps the same y.
                            if (fonty == '1') {
                                height += 30;
                            } else if (fonty == '2') {
                                height += 55;
                            } else if (fonty == '3') {
                                height += 80;
                            }
                        }
                    }
                }
                temp += "PRINT 1,1\nSET TEAR ON\nCLS\n";
            }
            result = temp.getBytes("GBK");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
