/*
 * Finds attached USB devices, asks the user for permission on each one, and sets up a connection
 * once the permission broadcast grants access. On a granted device it claims the printer-class
 * interface and stores the connection and bulk OUT endpoint in one of five parallel slots. A print
 * job enters through ThreadPrintfData, where getprintbyte turns tagged text lines into one byte
 * buffer and the connection is checked, with conTest retrying discovery. The job then goes to a
 * single-thread executor, whose PrintThread sends the buffer to every open slot through
 * sendCommand and reports a JSON result to the Cordova callback. The three slot arrays share an
 * index, are filled in order by mUsbPrinterCount, and are emptied together by Closeusb.
 */
package org.apache.cordova.serialport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class UsbPrinter 
{
	private static final String TAG = "UsbPrinter";  
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"; 
	/**
	 * Slot k of mDevice, mConnection and mEndpointOut describes the same printer, and a slot is
	 * only filled after its interface was claimed.
	 */
	private UsbDevice[] mDevice = {null,null,null,null,null}; 
	private UsbDeviceConnection[] mConnection = {null,null,null,null,null}; 
	private UsbEndpoint[] mEndpointOut = {null,null,null,null,null}; 
	
	private byte[] printContent = null;
	/**
	 * Holds the number of filled slots, which is also the index of the next free slot; it ranges
	 * from 0 to 5.
	 */
	private int mUsbPrinterCount = 0;

	/**
	 * This field is static, so each new instance replaces the intent that Openusb passes to
	 * requestPermission.
	 */
	private static PendingIntent mPermissionIntent; 

	private UsbManager mUsbManager;
	private static UsbPrinter instance = null;


	/**
	 * The one worker thread runs print jobs one after another, in the order they were submitted.
	 */
	private ExecutorService printerThreadExecutor = Executors.newSingleThreadExecutor();

	private SerialPortPlugin serialPortPlugin;

	/**
	 * Receives the answer to the permission request made in Openusb. A grant with a device goes to
	 * setDevice, a grant without a device closes every slot, and a denial is only logged.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() 
	{
	  public void onReceive(Context context, Intent intent)
	  {  
	    String action = intent.getAction(); 
	    if (ACTION_USB_PERMISSION.equals(action)) 
	    {
	      synchronized (UsbPrinter.this)
	      {  
	    	  UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE); 
	    	  boolean perm = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false); 
	    	  if(perm)
	    	  {
	    		  if(device != null)
	    			  setDevice(device,"all"); 
	    		  else
	    			  Closeusb();
	    	  }
	    	  else
	    		  Log.d(TAG, "permission denied for device " + device); 
	    }
	   }
	  }
	};

	/**
	 * Each call builds a new UsbPrinter, which registers another receiver and replaces the stored
	 * instance.
	 */
	public static synchronized UsbPrinter getInstance(Context c) {
		instance = new UsbPrinter(c);
		return instance;
	}
	
	public UsbPrinter(Context c)
	{
		this.mUsbManager = ((UsbManager)c.getSystemService(Context.USB_SERVICE)); 
		// The receiver is registered before Openusb sends any request, so the permission answers
		// can reach mUsbReceiver.
		mPermissionIntent = PendingIntent.getBroadcast(c, 0, new Intent(ACTION_USB_PERMISSION), 0); 
		c.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION)); 
		Openusb();
	}

	private void setDevice(UsbDevice device,String mDeviceName) 
	{
		int i = 0,j = 0,interfaceCount = 0,endpointCount = 0; 
	    UsbInterface iface = null; 
	    UsbEndpoint epBulkOut = null;
	    if(device != null) 
		{ 
	    	interfaceCount = device.getInterfaceCount();
	    	// A device whose vendor and product id match a stored device is skipped, so a second
	    	// permission grant does not fill a second slot.
	    	for (int k = 0; k < 5; k++) {
	    		if (this.mDevice[k] != null
	    				&& this.mDevice[k].getVendorId() == device.getVendorId()
	    				&& this.mDevice[k].getProductId() == device.getProductId())
	    		{
	    			return;
	    		}
	    	}
	    	if (this.mUsbPrinterCount > 4){
	    		return;
	    	}
	    	// Scans the interfaces for the printer class, and inside such an interface looks for
	    	// the first endpoint that is both bulk and OUT.
	    	for(i = 0;i < interfaceCount;i++) 
			{
				iface = device.getInterface(i); 
				Log.i(TAG,"接口是:"+ i + "类是:" + iface.getInterfaceClass()); 
				if(iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER)
				{
					endpointCount = iface.getEndpointCount(); 
					for(j = 0;j < endpointCount;j++)
					{
						UsbEndpoint ep = iface.getEndpoint(j);//端点 
						Log.i(TAG,"端点是:"+ j +"方向是:"+ ep.getDirection() +"类型是:"+ ep.getType()); 
						if(ep.getDirection() == UsbConstants.USB_DIR_OUT && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
						{
							Log.i(TAG,"接口是:"+ i + "端点是:"+ j); 
							epBulkOut = ep; 
							break; 
						}
					}
					// j stops short of endpointCount only when a bulk OUT endpoint was found, which
					// ends the interface search with iface still pointing at it.
					if(j != endpointCount)
						break; 
				}
			}
	    	// i reaches interfaceCount when no printer interface has a bulk OUT endpoint. For
	    	// example, a device with two non-printer interfaces leaves i at 2, and nothing is
	    	// opened.
	    	if(i == interfaceCount)
			{
			  Log.i(TAG,"没有打印机接口"); 
			  return; 
			}

            UsbDeviceConnection connection = mUsbManager.openDevice(device); 
			// On failure the count is not advanced, so the slot just cleared is reused by the next
			// device.
			if(connection != null && connection.claimInterface(iface, true))
			{ 
				Log.i(TAG,"打开成功"); 
				this.mConnection[this.mUsbPrinterCount] = connection; 
				this.mDevice[this.mUsbPrinterCount] = device;
				this.mEndpointOut[this.mUsbPrinterCount] = epBulkOut;
				this.mUsbPrinterCount += 1;
			}
	        else
	        { 
	        	 Log.i(TAG,"打开失败"); 
				if(connection != null)
					connection.close();
				this.mConnection[this.mUsbPrinterCount] = null;
				this.mDevice[this.mUsbPrinterCount] = null;
				this.mEndpointOut[this.mUsbPrinterCount] = null;
	        }
	    } 
	}

	public void Openusb()
	{
		// Only requests permission; connections appear later, when the broadcast arrives, so
		// GetUsbStatus called right afterwards can still return false.
		HashMap<String, UsbDevice> deviceList = this.mUsbManager.getDeviceList(); 
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator(); 
		while(deviceIterator.hasNext())
		{  
			UsbDevice device = deviceIterator.next(); 
			mUsbManager.requestPermission(device, mPermissionIntent); 
		}
	}
	    
	// 获得USB的连接状态
	public boolean GetUsbStatus() {
        boolean isState = false;
        for (int i = 0; i < 5; i++) {
	        if(this.mConnection[i]!=null) {
	            isState = true;
	            break;
            }
        }
		return isState;
	}

	/**
	 * Writes cmd to each connected slot in order, with a 10 s timeout. The returned value reflects
	 * only the last connected slot; for example, if slot 0 returns -1 and slot 1 sends its bytes,
	 * the result is true. If a connected slot has no endpoint, the method returns at once and
	 * later slots get nothing.
	 */
	public boolean sendCommand(byte[] cmd) 
	{
		synchronized (this) {
			int q = 0;
            boolean isSuccess = false;
			for (int k = 0; k < 5; k++) {
                if (this.mConnection[k] != null) {
                    if(mEndpointOut[k] == null)
                        return isSuccess;

                    q = this.mConnection[k].bulkTransfer(mEndpointOut[k], cmd, cmd.length, 10000);
                    if (q < 0) {
                        isSuccess = false;
                        Log.i(TAG, "发送失败 " + k);
                    } else {
                        isSuccess = true;
                        Log.i(TAG, k + "发送" + q + "字节数");
                    }
                }
            }
            return isSuccess;
		}
	}

	/**
	 * After this, the count is 0 and setDevice refills the slots starting at slot 0.
	 */
	public void Closeusb()
	{	
		for (int i = 0; i < 5; i++) {
			if(this.mConnection[i]!=null)
			{
				this.mConnection[i].close();
				this.mConnection[i] = null;
			}
			this.mDevice[i] = null;
			this.mEndpointOut[i] = null;
		}
		mUsbPrinterCount = 0;
	}

	/**
	 * The first two characters of each entry pick its bytes: br, cu, fm, op, ba (a barcode built
	 * from the digits that follow), or else two hex characters giving a byte written before the
	 * rest of the line as encoded text. Entries shorter than two characters are skipped. An
	 * exception in one entry is logged, the bytes it already wrote stay, and the next entry
	 * continues from k.
	 */
	public byte[] getprintbyte(String[] str, String isreprint, String encode)
	{
		byte[]  bt3 = {0x0A};

		boolean hasDrawerOrBarcode = false;

		ByteHEXUtils byteHEXUtils = new ByteHEXUtils();


		int strtotallength=0;
		for(int i=0;i<str.length;i++){
			strtotallength+=str[i].length();
		}

		// Worst case is two bytes per character plus up to 16 command bytes per line (a barcode's
		// header and feed) plus fixed headers. The 50 spare bytes cover the SJIS and reprint
		// prefixes and the final line feed. The whole array is returned, including the zero bytes
		// past k.
		byte[] printContent = new byte[strtotallength*2+str.length*16+50];

	    int k=0;

		// Any encoding other than SJIS is replaced by GBK, which then encodes both the reprint
		// header and the text lines.
		if("SJIS".equals(encode)){
			byte[] bt2 = {0x1C,0x43,01,0x1C,0x26};
			System.arraycopy(bt2, 0, printContent, 0, 5);
			k=5;
		}
	    else
	    	encode = "GBK";
		if(isreprint.equalsIgnoreCase("1")){
			byte[] bt3aa = {0x1D,0x21,0x22};
			System.arraycopy(bt3aa, 0, printContent, k, 3);
			k=k+3;

			try {
				byte[] bt4 = "重新打印".getBytes(encode);
				int tempa = bt4.length;
				System.arraycopy(bt4, 0, printContent, k, tempa);
				k+=tempa;
				printContent[k] = 0x0A;
				k++;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		for(int i=0;i<str.length;i++){

			try {
				if ( str[i].length()<2)
					continue;
				String printflag = str[i].substring(0, 2);
				if (printflag.equalsIgnoreCase("br")) {
					printContent[k] = 0x0A;
					k++;
				} else if (printflag.equalsIgnoreCase("cu")) {
					printContent[k] = 0x0A;
					k++;
					printContent[k] = 0x0A;
					k++;
					printContent[k] = 0x0A;
					k++;
					printContent[k] = 0x0A;
					k++;
					printContent[k] = 0x1D;
					k++;
					printContent[k] = 0x56;
					k++;
					printContent[k] = 0x01;
					k++;
				} else if (printflag.equalsIgnoreCase("fm")) {
					printContent[k] = 0x1B;
					k++;
					printContent[k] = 0x42;
					k++;
					printContent[k] = 0x01;
					k++;
					printContent[k] = 0x0A;
					k++;
				} else if (printflag.equalsIgnoreCase("op")) {
					printContent[k] = 0x1B;
					k++;
					printContent[k] = 0x70;
					k++;
					printContent[k] = 0x00;
					k++;
					printContent[k] = 0x1E;
					k++;
					printContent[k] = (byte) 0xff;
					k++;
					printContent[k] = 0x00;
					k++;
					hasDrawerOrBarcode = true;
				} else {
					if (printflag.equalsIgnoreCase("ba")) {
						// set before any write so a failed barcode still counts
						hasDrawerOrBarcode = true;
						printContent[k] = 0x1D;
						k++;
						printContent[k] = 0x77;
						k++;
						printContent[k] = 0x03;
						k++;
						printContent[k] = 0x1D;
						k++;
						printContent[k] = 0x68;
						k++;
						printContent[k] = 0x3C;
						k++;
						printContent[k] = 0x1D;
						k++;
						printContent[k] = 0x48;
						k++;
						printContent[k] = 0x02;
						k++;

						printContent[k] = 0x1D;
						printContent[k + 1] = 0x6B;
						printContent[k + 2] = 0x49;

						// Only the digits are counted. For example, ba12345 gives the data 12345
						// and a datalen of 5, which is odd.
						char[] ba_data = str[i].substring(2).toUpperCase().toCharArray();
						int datalen = 0;

						for (int c = 0; c < ba_data.length; c++) {

							if ('0' <= ba_data[c] && ba_data[c] <= '9') {
								datalen++;
							}
						}
						boolean flage_1 = false;
						if (datalen % 2 != 0) {
							flage_1 = true;
						}

						// This sets the length byte. For an even count it is two selector bytes
						// plus one byte per digit pair: 1234 gives 2 + 2 = 4. For an odd count it
						// also covers the trailing bytes: 12345 gives 5 + 2 = 7, made of 2
						// selector bytes, 2 pair bytes, 2 extra bytes and the last character.
						if (flage_1) {
							printContent[k + 3] = (byte) (0x05 + datalen / 2);
						} else
							printContent[k + 3] = (byte) (0x02 + datalen / 2);


						if (flage_1 == false) {
							printContent[k + 4] = 0x7b;
							printContent[k + 5] = 0x43;
							k += 6;
							byte hex = 0;
							boolean b = false;
							for (int c = 0; c < ba_data.length; c++) {

								if ('0' <= ba_data[c] && ba_data[c] <= '9') {

									if (b == false) {
										// Each pair of digits is packed into one byte holding its
										// decimal value, so 12 and 34 become 12 and 34.
										hex = (byte) ((ba_data[c] - '0') * 10);
										b = true;
									} else {

										hex += (ba_data[c] - '0');
										printContent[k] = hex;
										k++;
										b = false;
									}
								}
							}

						} else {

							printContent[k + 4] = 0x7b;
							printContent[k + 5] = 0x43;
							k += 6;
							byte hex = 0;
							boolean b = true;
							// With an odd count, every character except the last is paired, and
							// the last character is written raw after two more bytes. For example,
							// 12345 gives the bytes 12, 34, then 0x7b, 0x41 and the character 5.
							for (int c = 0; c < ba_data.length - 1; c++) {

								if ('0' <= ba_data[c] && ba_data[c] <= '9') {

									if (b) {
										hex = (byte) ((ba_data[c] - '0') * 10);
										b = false;
									} else {

										hex += (ba_data[c] - '0');
										printContent[k] = hex;
										k++;
										b = true;
									}
								}
							}
							printContent[k] = 0x7b;
							k++;
							printContent[k] = 0x41;
							k++;
							printContent[k] = (byte) ba_data[ba_data.length - 1];
						}

						// Steps past the trailing character written by the odd branch; after the
						// even branch it leaves one zero byte before the next three bytes.
						k++;

						printContent[k] = 0x1b;
						k++;
						printContent[k] = 0x4a;
						k++;
						printContent[k] = 0x60;
						k++;
					} else {
						// The first byte that hexToByte returns for the flag becomes the value
						// that follows 0x1D 0x21.
						byte[] bt3aa = byteHEXUtils.hexToByte(printflag);
						printContent[k] = 0x1D;
						k++;
						printContent[k] = 0x21;
						k++;
						printContent[k] = bt3aa[0];
						k++;
						byte[] bt4 = str[i].substring(2).getBytes(encode);
						int tempa = bt4.length;
						System.arraycopy(bt4, 0, printContent, k, tempa);
						k += tempa;
						printContent[k] = 0x0A;
						k++;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// A closing line feed is added unless the only entry was a drawer or barcode entry. For
		// example, {"op"} gets none, while {"op","br"} gets one.
		if(hasDrawerOrBarcode == false || (hasDrawerOrBarcode==true && str.length>1)){
			System.arraycopy(bt3, 0, printContent, k, 1);
		}


		return printContent;
	}

	/**
	 * Asks for permission again, waits 500 ms for the broadcast, asks once more, and then reports
	 * the status. An interrupted sleep returns false.
	 */
	public boolean conTest(){
    	Openusb();
        boolean isState = GetUsbStatus();
	    if(isState==false){

	    	try {
				Thread.sleep(500);
			} catch (Exception e) {
				return false;
			}
	    	Openusb();
	    	return GetUsbStatus();
	    }
		return true;
    }

	/**
	 * 打印方法
	 * 
	 * @param str  打印字符串
	 * @param isreprint 是否重新打印
	 * @param callback 返回Cordova回调
	 */
	public void ThreadPrintfData(String[] str, String isreprint,
			CallbackContext callback) 
	{
		String strresult = "";
		String strcontent = "";
		// The buffer is built before the connection check, whatever that check later decides.
		byte[] printbyte = getprintbyte(str, isreprint, "GBK");

		try {

			if (!GetUsbStatus() && !conTest()) {
				strresult = "fail";
				strcontent = "usb connect fail!";
			}else{
				strresult ="success";
			}
			new ByteHEXUtils().toHexString(printbyte);
		} catch (Exception e) {
			e.printStackTrace();
			strresult = "fail";
			strcontent = e.toString();
		}
		// The job is queued even when the result is fail, so the callback always gets an answer.
		printerThreadExecutor.execute(new PrintThread(strresult, strcontent,
				printbyte, isreprint, callback));
	}
	/**
	 * The executor runs this only as a Runnable; it is never started as a thread of its own.
	 */
	private class PrintThread extends Thread 
	{

		String result;
		String content;
		String isreprint;
		CallbackContext callback;
		byte[] data;
		JSONObject jsonObject;
		String allprinter;

		public PrintThread(String res, String error, byte[] databyte,
				String isreprint, CallbackContext callback) 
		{
			jsonObject = new JSONObject();
			this.result = res;
			content = error;
			data = databyte;
			this.isreprint = isreprint;
			this.callback = callback;
		}

		@Override
		public void run()
		{
			// Only a success result is sent. A failed send becomes error, which, unlike fail,
			// leaves the connections open.
			if (result.equals("success")) 
			{
				if(sendCommand(data)==false){
					result="error";
					content="print jobs fail";
				}else{
					result = "success";
					content = "print jobs success";
				}
			}
			if(result.equals("fail"))
			{
				Closeusb();
			}

			// A failed put is only logged, and any fields already put are still sent.
			try {
				jsonObject.put("result", result);
				jsonObject.put("content", content);
				jsonObject.put("isreprint", isreprint);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 发出消息
			CordovaResult.sendResultMessage(callback, jsonObject.toString());
		}
	}
}
