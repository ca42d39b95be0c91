/*
 * Exposes a Cordova plugin whose execute method maps action names to handlers, each fed the first
 * argument string, which every handler but showToast parses as JSON. init runs a scheduler that
 * every 30 seconds starts an httpThread GET, and each run sends its body to whatever initCallback
 * holds at that moment. alarmCall plays a raw sound and then speaks a number through one shared
 * TextToSpeech engine. multi485 keeps one SerialPortUtils in a field and opens its port on demand
 * before sending commands, while the print actions decode Gson arrays and pass them to printer
 * helpers. Most handlers run on Cordova's thread pool and report through
 * CordovaResult.sendResultMessage, turning exceptions into error JSON.
 */
package org.apache.cordova.serialport;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SerialPortPlugin extends CordovaPlugin {

    private final String TAG = "SerialPortPlugin"; // 打印日说明信息
    private Context mContext;
    private TextToSpeech tts;
    /**
     * Read by each httpThread when it finishes, not captured when it starts, so a result that
     * arrives after a newer init goes to the newer callback.
     */
    private CallbackContext initCallback;
    /**
     * Held so that a later init can shut down the earlier schedule before starting its own.
     */
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Created by the first multi485 call and then kept, so the port and baud rate of that first
     * call stay in use even if later calls name others.
     */
    public SerialPortUtils serialPortUtils = null;
    /**
     * Set only when a usbPrint call carries isrenewobj "1"; every other usbPrint call reuses
     * whatever instance is held.
     */
    private UsbPrinter usbPrinter = null;

    private static final String ACTION_SHOW_TOAST = "showToast";
    private static final String ACTION_INIT = "init";
    private static final String ACTION_ALARM_CALL = "alarmCall";
    private static final String ACTION_MULTI_485 = "multi485";
    private static final String ACTION_USB_PRINT = "usbPrint";
    private static final String ACTION_NET_PRINT = "netPrint";
    private static final String ACTION_CODE_PRINT = "codePrint";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals(ACTION_SHOW_TOAST)) {
            String message = args.getString(0);
            showToast(message, callbackContext);
            return true;
        }
        if(action.equals(ACTION_INIT)){
            String message = args.getString(0);
            init(message, callbackContext);
            return true;
        }
        if(action.equals(ACTION_ALARM_CALL)){
            String message = args.getString(0);
            alarmCall(message, callbackContext);
            return true;
        }
        if(action.equals(ACTION_MULTI_485)){
            String message = args.getString(0);
            multi485(message, callbackContext);
            return true;
        }
        if(action.equals(ACTION_USB_PRINT)){
            String message = args.getString(0);
            usbPrint(message, callbackContext);
            return true;
        }
        if(action.equals(ACTION_NET_PRINT)){
            String message = args.getString(0);
            netPrint(message, callbackContext);
            return true;
        }
        if(action.equals(ACTION_CODE_PRINT)){
            String message = args.getString(0);
            codePrint(message, callbackContext);
            return true;
        }
        return false;
    }

    private void showToast(String message, CallbackContext callbackContext) {
        // A null or empty message gets an error reply and no toast.
        if (message != null && message.length() > 0) {
            Toast.makeText(cordova.getContext(), message, Toast.LENGTH_SHORT).show();
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Polls domain + checkurl every 30 seconds, starting at once, and sends every response body,
     * or "false" on failure, to the callback given here. A second init stops the earlier poll and
     * replaces initCallback, so only the newest poll runs.
     */
    private void init(String message, CallbackContext callbackContext) throws JSONException {
        // The callback is stored before the JSON is parsed, so input missing domain or checkurl
        // still replaces initCallback, while the JSONException leaves the old schedule running and
        // reporting to the new callback.
        initCallback = callbackContext;
        JSONObject obj = new JSONObject(message);
        String domain = obj.getString("domain");
        String checkurl = obj.getString("checkurl");
        if (scheduledExecutorService != null) {
            // shutdown stops further runs of the old task but lets a run already under way finish.
            scheduledExecutorService.shutdown();
        }
        // 创建一个固定大小为3的线程池
        scheduledExecutorService = Executors.newScheduledThreadPool(3);
        // 每隔30秒执行一次任务，初始延迟为0秒
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The two parts are joined with nothing between them, so any slash separating host
                // and path must already be in one of the two strings.
                String urlstr=domain+checkurl;
                // Each tick starts its own thread, so the scheduler thread never waits on the
                // network.
                new httpThread(urlstr); //调用httpThread线程
            }
        }, 0, 30, TimeUnit.SECONDS);
    }

    // 封装一个内部类，继承Thread类，并重写run方法，实现线程中的任务
    public class httpThread extends Thread{
        private String uri;
        public httpThread(String uri){
            //在构造函数中传入uri参数，用于存储请求地址
            this.uri=uri;
            this.start(); //启动线程
        }
        @Override
        public void run() {
            HttpURLConnection connection = null;
            // Stays "false" unless the whole body is read, so any failure to connect or read is
            // reported as that string.
            String result = "false";
            try {
                URL url = new URL(uri);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(8000);//连接超时设置
                connection.setReadTimeout(8000);//读取超时设置
                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine())!=null){
                    // readLine strips line breaks, so a multi-line body arrives as one joined
                    // line.
                    response.append(line);
                }
                result = response.toString();
            }catch (MalformedURLException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }finally {
                if (connection != null) {
                    connection.disconnect();//关闭连接
                }
                //得到的是服务器返回的数据
                CordovaResult.sendResultMessage(initCallback, result);
            }
        }
    }

    private void alarmCall(String message, CallbackContext callbackContext) throws JSONException {
        JSONObject obj = new JSONObject(message);
        String callno = obj.getString("callno");
        String mp3file = obj.getString("mp3file");
        // An empty mp3file falls back to the raw resource named "order".
        if(mp3file.equals("")){
            mp3file = "order";
        }
        final String nmp3file = mp3file;
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    MediaPlayer player = new MediaPlayer();
                    mContext = cordova.getContext();
                    // One engine, created by the first call and reused. Its startup is asynchronous,
                    // so the first speech relies on it being ready by the time the sound ends. Pitch
                    // and rate are only set when startup succeeds.
                    if (tts == null) {
                        tts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
                            @Override
                            public void onInit(int status) {
                                if (status == TextToSpeech.SUCCESS) {
                                    // 设置说话人的音调（默认为1.0）
                                    tts.setPitch(1.0f);
                                    // 设置语速（默认为1.0）
                                    tts.setSpeechRate(1.0f);
                                }
                            }
                        });
                    }
                    String packageName = mContext.getPackageName();
                    // getIdentifier returns 0 when no raw resource has that name;
                    // openRawResourceFd then throws, which lands in the last catch and answers
                    // result 0.
                    int resID = mContext.getResources().getIdentifier(nmp3file, "raw",packageName);
                    AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(resID);
                    //afd.getLength()里面存的是文件的长度。
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),afd.getLength());
                    afd.close();
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                        @Override
                        public void onPrepared(MediaPlayer mp){
                            // Playback starts only here, after prepareAsync has finished
                            // preparing, not on the pool thread.
                            player.start();
                        }
                    });
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            //播放完毕以后要做的事情
                            if(callno.length() > 0) { // 播报流水号
                                // QUEUE_FLUSH drops any speech still queued from an earlier call,
                                // so the newest number is spoken at once.
                                tts.speak(callno, TextToSpeech.QUEUE_FLUSH, null);
                            }
                            // Each call creates its own player, and it is released here once its
                            // sound has finished.
                            player.release();
                        }
                    });
                    player.prepareAsync(); //准备
                    // Result 1 is sent as soon as preparation is queued, before the sound plays,
                    // so it confirms setup only; problems during playback send no further reply.
                    String resdata = "{\"result\":\"1\"}"; // 播放成功
                    CordovaResult.sendResultMessage(callbackContext, resdata);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    String resdata = "{\"result\":\"0\"}"; // 播放失败
                    CordovaResult.sendResultMessage(callbackContext, resdata);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    String resdata = "{\"result\":\"0\"}"; // 播放失败
                    CordovaResult.sendResultMessage(callbackContext, resdata);
                } catch (Exception e) {
                    e.printStackTrace();
                    String resdata = "{\"result\":\"0\"}"; // 播放失败
                    CordovaResult.sendResultMessage(callbackContext, resdata);
                }
            }
        });
    }

    public void multi485(String message, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String nport = null;
                    int nbaudrate = 0;
                    String ncommand = null;
                    // All four keys are required. A missing one throws here and is answered as an
                    // error before any helper is made. The value of "close" is never used.
                    try {
                        JSONObject json = new JSONObject(message);
                        nport = json.getString("port");
                        nbaudrate = json.getInt("baudrate");
                        json.getInt("close");
                        ncommand = json.getString("command");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        throw e;
                    }
                    if(serialPortUtils == null){
                        serialPortUtils = new SerialPortUtils(nport, nbaudrate);
                    }
                    // An open port is reused; otherwise it is opened first, and when the open
                    // result is not "success" that JSON is passed back unchanged.
                    if(serialPortUtils.serialPortStatus){
                        // sendSerialPort only starts a sending thread, so the replies for each
                        // command arrive later on this same callback.
                        serialPortUtils.sendSerialPort(ncommand, callbackContext);
                    }else{
                        String openResult = serialPortUtils.openSerialPort();
                        JSONObject json = new JSONObject(openResult);
                        String result = json.getString("result");
                        if(result.equals("success")){
                            serialPortUtils.sendSerialPort(ncommand, callbackContext);
                        }
                        else{
                            CordovaResult.sendResultMessage(callbackContext, openResult);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String resdata = "{\"result\":\"error\",\"id\":\"0\",\"msg\":\"" + e.toString() + "\"}";
                    CordovaResult.sendResultMessage(callbackContext, resdata);
                }
            }
        });
    }

    public void usbPrint(String message, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(message);
                    String content = json.getString("content");
                    String isreprint = json.getString("isreprint");
                    String isrenewobj = json.getString("isrenewobj");
                    Gson gson = new Gson();
                    // content is itself JSON text, an array of strings such as ["line1","line2"],
                    // which Gson decodes into the rows to print.
                    String[] data =  gson.fromJson(content, String[].class);
                    // Only "1" fetches a fresh UsbPrinter instance; with any other value and no
                    // instance held yet, the call below throws and is answered as an error.
                    if(isrenewobj.equals("1")) {
                        usbPrinter = UsbPrinter.getInstance(cordova.getContext());
                    }
                    usbPrinter.ThreadPrintfData(data, isreprint, callbackContext);
                } catch (Exception e) {
                    e.printStackTrace();
                    String resdata = "{\"result\":\"error\",\"msg\":\"" + e.toString() + "\"}";
                    CordovaResult.sendResultMessage(callbackContext, resdata);
                }
            }
        });
    }

    public void netPrint(String message, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(message);
                    String content = json.getString("content");
                    String ip = json.getString("ip");
                    String isreprint = json.getString("isreprint");
                    Gson gson = new Gson();
                    String[] data =  gson.fromJson(content, String[].class);
                    // A new NetPrinter is built for the given ip on every call, and none is kept
                    // between calls.
                    NetPrinter netPrinter = new NetPrinter(ip);
                    netPrinter.PrintfData(data, isreprint, callbackContext);
                } catch (Exception e) {
                    e.printStackTrace();
                    String resdata = "{\"result\":\"error\",\"msg\":\"" + e.toString() + "\"}";
                    CordovaResult.sendResultMessage(callbackContext, resdata);
                }
            }
        });
    }

    public void codePrint(String message, CallbackContext callbackContext){
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(message);
                    String content = json.getString("content");
                    String ip = json.getString("ip");
                    String pagesize = json.getString("pagesize");
                    String isreprint = json.getString("isreprint");
                    Gson gson = new Gson();
                    // content decodes to rows of strings and pagesize to an int array, for example
                    // [40,30]; both go to CodePrinter with isreprint unchanged.
                    String[][] data =  gson.fromJson(content, String[][].class);
                    int[] datalen = gson.fromJson(pagesize, int[].class);
                    CodePrinter codePrinter = new CodePrinter(ip);
                    codePrinter.PrintfData(data, datalen, isreprint, callbackContext);
                } catch (Exception e) {
                    e.printStackTrace();
                    String resdata = "{\"result\":\"error\",\"msg\":\"" + e.toString() + "\"}";
                    CordovaResult.sendResultMessage(callbackContext, resdata);
                }
            }
        });
    }

}
