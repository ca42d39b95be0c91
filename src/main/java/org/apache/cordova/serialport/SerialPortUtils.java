/*
 * Drives one serial device: the constructor stores the device path and baud rate, openSerialPort
 * opens it and keeps its streams in public fields with serialPortStatus set, and closeSerialPort
 * closes those streams. sendSerialPort decodes a JSON array of rows and hands it to a
 * SendingThread. That thread waits until each row's time offset, writes the row's hex command with
 * a CRC appended, polls for a reply and sends the reply as space-separated hex. Any failure closes
 * the streams, answers an error for that row's id and ends the run.
 */
package org.apache.cordova.serialport;

import android.util.Log;

import android_serialport_api.SerialPort;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;

public class SerialPortUtils {

    private final String TAG = "SerialPortUtils"; // 打印日说明信息
    /**
     * The only constructor shown overwrites both defaults.
     */
    private String path = "/dev/ttyS1"; // 串口设备性
    private int baudrate = 19200; // 波特率
    /**
     * Set true only after the SerialPort constructor returns, and cleared only when both streams
     * close without error.
     */
    public boolean serialPortStatus = false; //是否打开串口标志
    public SerialPort serialPort; // 串口
    public InputStream inputStream; // 读取
    public OutputStream outputStream;// 发送


    public SerialPortUtils(String path,int baudrate){
        this.path = path;
        this.baudrate = baudrate;
    }

    public String openSerialPort(){
        String jsondata;
        try {
            serialPort = new SerialPort(new File(path), baudrate, 0); // 打开串口
            serialPortStatus = true;
            inputStream = serialPort.getInputStream(); // 读取
            outputStream = serialPort.getOutputStream();// 发送
            // Callers parse this JSON and check result for "success", as multi485 does.
            jsondata = "{\"result\":\"success\",\"id\":0,\"msg\":\"\"}";
        } catch (SecurityException secE) {
            jsondata = "{\"result\":\"error\",\"id\":\"0\",\"msg\":\"" + "fail open SecurityException:"+ secE.toString() + "\"}";
        } catch (IOException e) {
            jsondata = "{\"result\":\"error\",\"id\":\"0\",\"msg\":\"" + "fail open IOException:"+ e.toString() + "\"}";
        }
        return jsondata;
    }

    public void closeSerialPort(){
        try {
            // The streams are null when the port was never opened.
            if (inputStream != null) inputStream.close(); // 关闭输入流
            if (outputStream != null) outputStream.close();// 关闭输出流
            // Reached only when both closes succeed; if either throws, the flag stays true.
            serialPortStatus = false;
        } catch (IOException e) {
            Log.e(TAG, "closeSerialPort: 关闭串口异常：" + e.toString());
            return;
        }
        Log.d(TAG, "closeSerialPort: 关闭串口成功");
    }

    /**
     * sendData is a JSON array of rows, each [id, time in ms, hex command], for example
     * [["1","0","01 03 00 00 00 01"],["2","500","01 06 00 01 00 05"]]. A new thread sends the rows
     * in order, so this method returns at once.
     */
    public void sendSerialPort(String sendData, CallbackContext callbackContext){
        Log.d(TAG, sendData);
        Gson gson = new Gson();
        String[][] data =  gson.fromJson(sendData, String[][].class);
        new SendingThread(data, callbackContext).start();
    }

    /**
     * All messages for one run go to a single callback: a success per row whose reply is read, or
     * one error that ends the run.
     */
    private class SendingThread extends Thread{
        String[][] sendData;
        CallbackContext callbackContext;
        public SendingThread(String[][] sendData, CallbackContext callback){
            this.sendData = sendData;
            this.callbackContext = callback;
        }
        @Override
        public void run() {
            // Times are offsets in milliseconds from the start of the run, tracked by
            // lastdelaytime, and a row whose time has not been reached sleeps the difference and
            // loops again on the same index. With rows at 0, 500, 500 and 1200 ms, the first is
            // sent at once, the second after a 500 ms sleep, the third without sleeping and the
            // fourth after 700 ms. Time spent writing and waiting for replies is added on top, not
            // subtracted.
            int delaytime = 0;
            int lastdelaytime = 0;
            int index = 0;
            int len = sendData.length;
            while (index < len){
                String[] line = sendData[index];
                try {
                    // line[1] must parse as an integer; otherwise the port is closed and the run
                    // ends with an error naming line[0].
                    delaytime = Integer.parseInt(line[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Log.d(TAG, "closeSerialPort1");
                    closeSerialPort(); // 报错就关闭串口
                    String resdata = "{\"result\":\"error\",\"id\":" + line[0] + ",\"msg\":\"" + "fail:NumberFormatException"+"\"}";
                    CordovaResult.sendResultMessage(callbackContext, resdata);
                    return;
                }
                if(delaytime<=lastdelaytime){
                    try {
                        if (outputStream != null && inputStream != null && line[2] != null) {
                            // Locking the output stream keeps another SendingThread on this port
                            // from writing between this write and its reply read.
                            synchronized (outputStream) {
                                outputStream.write(getComByte(line[2])); // 发送数据
                                Thread.sleep(100);//延时测试待定
                                int tryNum = 0; // 尝试读取次数
                                // Waits up to 20 polls 200 ms apart, about 4 seconds after the
                                // first 100 ms pause.
                                while (tryNum++ < 20) { // 20次不回复退出，时间过长？？
                                    int available = inputStream.available(); // 等待接收字符个数
                                    if (available > 0) {
                                        // Ten spare bytes let one read take a little more than was
                                        // counted as available.
                                        int MAX_BUFFER=available+10;
                                        byte[] buffer = new byte[MAX_BUFFER];
                                        int size = 0;
                                        try {
                                            size = inputStream.read(buffer);
                                            if (size > 0) { // 回复的数据进行打印处理
                                                String nrep = "";
                                                for (int i = 0; i < size; i++) {
                                                    // Each byte is masked to 0..255 and zero-padded to
                                                    // two digits, so bytes 0x01 and 0xA3 become "01 a3",
                                                    // in lower case as toHexString writes it.
                                                    String result = Integer.toHexString(buffer[i] & 0xFF);
                                                    if(nrep.length()>0) nrep = nrep + " ";
                                                    if(result.length()<2){
                                                        nrep = nrep + "0";
                                                    }
                                                    nrep = nrep + result;
                                                }
                                                String resdata = "{\"result\":\"success\",\"id\":" + line[0] + ",\"msg\":\"" + nrep + " Time:"+ line[1] + "\"}";
                                                CordovaResult.sendResultMessage(callbackContext, resdata);
                                                break;
                                            }
                                            // 没有读到数据，结束等待
                                            break;
                                        }catch (IOException e){}

                                        // Reached only when read throws IOException, since every
                                        // other path in the try breaks; size is still 0 then.
                                        Log.d(TAG, "closeSerialPort2");
                                        closeSerialPort(); // 读取失败就关闭串口
                                        String resdata = "{\"result\":\"error\",\"id\":" + line[0] + ",\"msg\":\"" + "read size:"+ Integer.toString(size) + "\"}";
                                        CordovaResult.sendResultMessage(callbackContext, resdata);
                                        return;
                                    }else{
                                        Thread.sleep(200);//延时测试待定
                                    }
                                }
                                // When all 20 polls find nothing, the post-increment leaves tryNum
                                // at 21, while a break leaves it at 20 or less, so this test
                                // separates a timeout from a reply.
                                if(tryNum>20){
                                    Log.d(TAG, "closeSerialPort3");
                                    closeSerialPort(); // 超过最大读取次数
                                    String resdata = "{\"result\":\"error\",\"id\":" + line[0] + ",\"msg\":\"" + "fail read timeout" + "\"}";
                                    CordovaResult.sendResultMessage(callbackContext, resdata);
                                    return;
                                }
                            }
                        }else{
                            // Reached when either stream is null, as before the port is opened, or
                            // when the row has no command.
                            Log.d(TAG, "closeSerialPort4");
                            closeSerialPort(); // 串口流没打开
                            String resdata = "{\"result\":\"error\",\"id\":"+ line[0] + ",\"msg\":\"fail:outputStream\"}";
                            CordovaResult.sendResultMessage(callbackContext, resdata);
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d(TAG, "closeSerialPort5");
                        closeSerialPort(); // 发送失败
                        String resdata = "{\"result\":\"error\",\"id\":" + line[0] + ",\"msg\":\"fail:sendException\"}";
                        CordovaResult.sendResultMessage(callbackContext, resdata);
                        return;
                    }catch (InterruptedException e){
                        e.printStackTrace();
                        Log.d(TAG, "closeSerialPort6");
                        closeSerialPort(); // 发送失败
                        String resdata = "{\"result\":\"error\",\"id\":" + line[0] + ",\"msg\":\"fail:InterruptedException\"}";
                        CordovaResult.sendResultMessage(callbackContext, resdata);
                        return;
                    }
                    // Only a row that was sent advances index, and a 100 ms gap follows every row
                    // but the last.
                    index++;
                    if(index<len){
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Log.d(TAG, "closeSerialPort7");
                            closeSerialPort(); // 发送失败
                            // index has already moved on, so this error names the next row's id.
                            String resdata = "{\"result\":\"error\",\"id\":" + sendData[index][0] + ",\"msg\":\"fail:InterruptedException\"}";
                            CordovaResult.sendResultMessage(callbackContext, resdata);
                            return;
                        }
                    }
                }else{
                    // 等到该指令的时间点后，下一轮再发送同一条指令
                    try {
                        Thread.sleep(delaytime - lastdelaytime);
                        // lastdelaytime moves up to this row's time, so the next loop sends the
                        // same row without sleeping.
                        lastdelaytime = delaytime;
                    } catch (InterruptedException ec) {
                        ec.printStackTrace();
                        Log.d(TAG, "closeSerialPort8");
                        closeSerialPort(); // 发送失败
                        String resdata = "{\"result\":\"error\",\"id\":" + line[0] + ",\"msg\":\"fail:InterruptedException\"}";
                        CordovaResult.sendResultMessage(callbackContext, resdata);
                        return;
                    }
                }
            }
            return;
        }
    }

    /**
     * Appends two CRC bytes to the decoded command, so "01 03 00 00 00 01" decodes to 6 bytes and
     * is sent as 8. Only the first two bytes of the CRC16Util.calcCrc16 result are used, in the
     * order it returns them.
     */
    public byte[] getComByte(String sendCom) {
        byte[] btCmd = hexStringToBytes(sendCom); //  发送数据
        byte[] crcBuffer = CRC16Util.calcCrc16(btCmd); // crc校验运算
        byte[] sendBuff = new byte[btCmd.length + 2];
        System.arraycopy(btCmd, 0, sendBuff, 0, btCmd.length);
        System.arraycopy(crcBuffer, 0, sendBuff, btCmd.length, 2);
        return sendBuff;
    }

    private byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        // All whitespace is removed and letters are upper-cased to match charToByte's table, so
        // "0a ff" becomes "0AFF" and then the bytes 0x0A and 0xFF.
        String srcstr = hexString.replaceAll("\\s*", "");
        srcstr = srcstr.toUpperCase();
        // An odd digit count drops the last digit, since only whole pairs are read.
        int length = srcstr.length() / 2;
        char[] hexChars = srcstr.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // The high digit is shifted four bits left and ORed with the low digit, so "A3" gives
            // 0xA0 | 0x03 = 0xA3.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    private static byte charToByte(char c) {
        // A digit's position in this table is its value.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

}
