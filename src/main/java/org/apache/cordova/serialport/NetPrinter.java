/*
 * Converts a list of marker-prefixed receipt lines into printer control bytes and sends them to a
 * network printer on TCP port 9100 from a background thread. PrintfData builds the buffer with
 * getprintbyte, keeps the reprint flag and callback, and starts WriteThread. WriteThread pings the
 * host, connects, writes the buffer and closes, and then reports a JSON status through
 * CordovaResult. connect() opens the socket and its output stream, write() uses them and close()
 * releases them. The job fields are shared between the caller and the thread.
 */
package org.apache.cordova.serialport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class NetPrinter {
    private Socket mMyWifiSocket = null;
    private BufferedReader BufReader = null;
    private OutputStream PriOut = null;
    private String mstrIp = "192.168.123.100";
    private int mPort = 9100;
    int TimeOut = 1300;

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


    public NetPrinter(String ip) {
        mPort = 9100;
        this.mstrIp = ip;
    }

    /**
     * isreprint is used twice: getprintbyte adds the reprint heading when it is "1", and SetState
     * echoes it back with the result.
     */
    public void PrintfData(String[] data, String isreprint, CallbackContext callback) {
        this.printcontent = getprintbyte(data, isreprint,"GBK");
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
            close();
            return false;
        }
    }

    /**
     * Needs more than three consecutive successes within time attempts. With time 5 the host must
     * answer four pings in a row, which allows one miss, and only on the first try.
     */
    public boolean pingHost(int time) {
        Runtime runtime = Runtime.getRuntime();
        int count = 0;
        int offset = 0;
        try {
            while(offset<time) {
                Process process = runtime.exec(new String[]{"ping", "-c", "1", "-w", "1", mstrIp});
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
     * Writes the whole buffer from getprintbyte in one call. It returns false if connect() did not
     * succeed or if the write threw.
     */
    public boolean write() {
        if (null != PriOut) {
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

    /**
     * Each resource is checked for null before closing, so repeated calls, as on the
     * connect-failure path, do nothing extra.
     */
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
         * write() needs the stream from connect(), and close() runs before each report, so the
         * connection has ended when the result arrives.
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
     * Capacity is twice the total character count, plus 16 per item for command bytes (a
     * barcode's header and feed), plus 50. For example, {"11ab", "br"} has 6 characters, giving
     * 94 bytes. The whole buffer is returned, so the zero bytes after the last one written are
     * sent too.
     */
    public byte[] getprintbyte(String[] data, String isreprint, String charset) {
        // lflf holds the same line feed as an array for the arraycopy at the end.
        byte lf = 0x0A;
        byte[] lflf = {lf};
        ByteHEXUtils hexutil = new ByteHEXUtils();
        int linecount = 0;
        for (int i=0; i<data.length; i++) {
            linecount = data[i].length() + linecount;
        }
        byte[] buf = new byte[linecount*2+data.length*16+50];
        int pos = 0;
            // PrintfData always passes GBK, so calls from there take the else branch and encode
            // text as GBK. When this branch is taken, a five-byte setup sequence comes first and
            // writing starts after it.
            if (charset == "SJIS") {
            System.arraycopy(new byte[]{0x1c, 0x43, 0x01, 0x1c, 0x26}, 0, buf, 0, 5);
            pos = 5;
        }
        else {
            charset = "GBK";
        }

        // The reprint heading takes 3 command bytes, 8 GBK bytes for its four characters and a
        // line feed. That is 12 bytes in all, which fits in the 50 spare bytes of the capacity.
        if(isreprint.equalsIgnoreCase("1")) {
            //在缓冲区中加入脚本指令和对应参数
            System.arraycopy(new byte[]{0x1D, 0x21, 0x22}, 0, buf, pos, 3);
            pos = pos+3;
            //设置第一行为"重新打印"标记

            try {
                byte[] b = "重新打印".getBytes(charset);
                int cplen = b.length;
                System.arraycopy(b, 0, buf, pos, cplen);
                pos = pos + cplen;
                buf[pos] = lflf[0];
                pos = pos + 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        boolean hasDrawer = false;
        for (int i=0; i<data.length; i++) {
            // Each item has its own try, so an exception drops only the rest of that item. Bytes
            // it already wrote stay in the buffer, and the loop goes on to the next item.
            try {
                // Items of 0 or 1 characters carry no marker and are skipped.
                if (data[i].length() < 2) {
                    continue;
                }
                // Markers match case-insensitively. br, cu, fm, op and ba are commands, and any
                // other marker styles a text line. Text after cu, fm and op is ignored.
                String maker = data[i].substring(0, 2);

                if (maker.equalsIgnoreCase("br")) {
                    //换行
                    buf[pos] = lf;
                    pos = pos + 1;
                } else if (maker.equalsIgnoreCase("cu")) {
                    //切纸
                    //1D 56 01 执行一次切纸动作
                    buf[pos] = lf;
                    pos = pos + 1;
                    buf[pos] = lf;
                    pos = pos + 1;
                    buf[pos] = lf;
                    pos = pos + 1;
                    buf[pos] = lf;
                    pos = pos + 1;
                    buf[pos] = 0x1D;
                    pos = pos + 1;
                    buf[pos] = 0x56;
                    pos = pos + 1;
                    buf[pos] = 0x01;
                    pos = pos + 1;
                    continue;
                } else if(maker.equalsIgnoreCase("fm")){
                    //进纸
                    buf[pos] = 0x1b;
                    pos = pos + 1;
                    buf[pos] = 0x42;
                    pos = pos + 1;
                    buf[pos] = 0x01;
                    pos = pos+1;
                    buf[pos] = lf;
                    pos = pos+1;
                    continue;
                } else if (maker.equalsIgnoreCase("op")) {
                    //开钱箱命令
                    buf[pos] = 0x1b;
                    pos = pos + 1;
                    buf[pos] = 0x70;
                    pos = pos + 1;
                    buf[pos] = 0x00;
                    pos = pos + 1;
                    buf[pos] = 0x1e;
                    pos = pos + 1;
                    buf[pos] = (byte) 0xff;
                    pos = pos + 1;
                    buf[pos] = 0x00;
                    pos = pos + 1;
                    hasDrawer = true;
                    continue;
                } else if (maker.equalsIgnoreCase("ba")) {
                    //设置条码宽度（Rongta条码格式）
                    buf[pos] = 0x1D;
                    buf[pos+1] = 0x77;
                    buf[pos+2] = 0x02;
                    pos = pos + 3;

                    //设置条码高度（Rongta条码格式）
                    buf[pos] = 0x1D;
                    buf[pos+1] = 0x68;
                    buf[pos+2] = (byte) 0x90;
                    pos = pos + 3;

                    //设置条码是否打印字符（Rongta条码格式）
                    buf[pos] = 0x1D;
                    buf[pos+1] = 0x48;
                    buf[pos+2] = 0x02;
                    pos = pos + 3;

                    //设置条码编码字符集（Rongta条码格式）
                    buf[pos] = 0x1D;
                    buf[pos+1] = 0x6B;
                    buf[pos+2] = 0x49;

                    // Only digits count. Other characters are skipped both when counting and when
                    // packing, so ba12a34 encodes as 1234.
                    String barcodedata = data[i].substring(2).toUpperCase();
                    char[] codechar = barcodedata.toCharArray();
                    int codecount = 0;
                    boolean isOdd = false;
                    for (int k=0; k<codechar.length; k++) {
                        if ('0' <= codechar[k] && codechar[k] <= '9') {
                            codecount = codecount+1;
                        }
                    }
                    // The length byte is the number of packed bytes plus 2 for the {C pair. For
                    // example, 1234 packs into 2 bytes, giving 4, and 12345 packs into 3 bytes,
                    // giving 5.
                    if (codecount % 2 != 0) {
                        buf[pos+3] = (byte) (codecount/2+2+1);
                        isOdd = true;
                    } else {
                        buf[pos+3] = (byte) (codecount/2+2);
                        isOdd = false;
                    }
                    //设置条码标识（Rongta条码格式）
                    buf[pos+4] = '{';
                    buf[pos+5] = 'C';
                    // pos stays at the command start until here, so the six bytes from pos to
                    // pos+5 are the command, the length, { and C.
                    pos = pos + 6;

                    // 奇数位数字时，第一位数字单独成一个字节
                    boolean pairStarted = isOdd;
                    int preData = 0;
                    for (int k=0; k<codechar.length; k++) {
                        if ('0'<=codechar[k] && codechar[k]<='9') {
                            if (!pairStarted) {
                                preData = (codechar[k]-'0')*10;
                                pairStarted = true;
                            } else {
                                buf[pos] = (byte) (preData+codechar[k]-0x30);
                                pairStarted = false;
                                pos=pos+1;
                            }
                        }
                    }
                    //进纸
                    buf[pos] = 0x1b;
                    buf[pos+1] = 0x4a;
                    buf[pos+2] = 0x60;
                    pos+=3;

                    continue;
                } else {

                    // The first byte returned by hexToByte for the marker becomes the parameter of
                    // a three-byte command placed before the text. A line feed then ends the line.
                    byte[] codestartb = hexutil.hexToByte(maker);

                    buf[pos] = 0x1D;
                    buf[pos+1] = 0x21;
                    buf[pos+2] = codestartb[0];
                    pos = pos + 3;

                    // Text is encoded with the chosen charset. In GBK a Chinese character takes
                    // two bytes, which the twice-the-character-count capacity allows for.
                    byte[] b = data[i].substring(2).getBytes(charset);
                    int cplen = b.length;
                    System.arraycopy(b, 0, buf, pos, cplen);
                    pos = pos + cplen;
                    buf[pos] = lflf[0];
                    pos = pos + 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The final line feed is skipped only when the job's single item opened the drawer. This
        // copy does not advance pos, and the buffer is returned at full capacity anyway.
        if (!hasDrawer || (hasDrawer && data.length>1)) {
            System.arraycopy(lflf, 0, buf, pos, 1);
        }
        return buf;
    }
}
