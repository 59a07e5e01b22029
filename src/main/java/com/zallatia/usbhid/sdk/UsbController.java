/*
 * Drives one USB HID reader, matched by vendor and product ID, through Android's UsbManager: it
 * opens the device, claims interface 0 and keeps an interrupt IN endpoint. Card swipes are polled
 * on SwipeDataReceiver, which reads that endpoint. Commands go out as HID SET_REPORT control
 * transfers, and CommandDataReceiver gathers their replies in 8-byte GET_REPORT blocks. The
 * waitingForResult flag is shared by both threads and the public calls, so only one swipe or
 * command runs at a time. Permission requests use the PendingIntent made in registerReceiver, and
 * results reach the app through IDTechUsbHidMsg and UsbControllerMsg.
 */
package com.zallatia.usbhid.sdk;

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

import java.util.HashMap;
import java.util.Iterator;

public final class UsbController {

	private static final String TAG = "IDTECH USB-HID SDK: USB Controller";
	
	private static final String ACTION_USB_PERMISSION = "com.zallatia.usbhid.USB_PERMISSION";
	
	private static final int PAUSE_SWIPE_READ = 1000;// in ms
	private static final int PAUSE_COMMAND_READ = 30;// in ms
	private static final int PAUSE_BEFORE_READ_BUFFER = 500;// in ms
	private static final int PAUSE_BEFORE_READ_BUFFER_LONGER = 1000;// in ms
	
	/**
	 * Vendor and product IDs that a device must both match to be opened, or to count as detached.
	 */
	private final int VID;
	private final int PID;
	private UsbManager mManager = null;
	/**
	 * Set only by registerReceiver; the permission requests made by the listeners in init and
	 * initWithThread pass it.
	 */
	private PendingIntent pi;
	private UsbDevice usbDevice = null;
	private UsbInterface usbInterface = null;
	private UsbDeviceConnection connection = null;
	private UsbEndpoint epIn = null;
	
	private Context ctx = null;
	
	private IDTechUsbHidMsg _msg = null;
	private UsbControllerMsg _usbMsg = null;
	
	private IPermissionListener mlistener = null;
	private IntentFilter mUsbFilter = null;
	
	private CheckDeviceThread checkThread;
	
	/**
	 * True while a swipe poll or a command reply poll owns the device; enableSwipe and sendCommand
	 * refuse to start while it is set, and the receiver threads clear it when done.
	 */
	private boolean waitingForResult = false;
	
	/**
	 * Counts poll passes, not exact seconds: each pass with no data waits up to 300 ms for a read
	 * and then sleeps 1000 ms, so the default of 20 lasts at least about 20 s.
	 */
	private int swipeTimeoutSec;
	
	private int swipeCount = 0;
	private SwipeDataReceiver swipeThread;
	private CommandDataReceiver commandThread;
	private int cmdID = -1;
	
	/**
	 * Swipe reads land in the 1024-byte buffer; command replies arrive 8 bytes per control
	 * transfer in cmdBuffer.
	 */
	private byte[] swipeBuffer ;
	private byte[] cmdBuffer ;
	
	/**
	 * Command poll state: the pass count, the reply so far as a hex string, and the last 8-byte
	 * block seen; sendCommand resets all three.
	 */
	private int dataCount = 0;
	private String cmdBufferRet = "";
	private byte[] previousCmdBuffer = null;
	
    public UsbController(Context context, IDTechUsbHidMsg msg, UsbControllerMsg usbMsg, int vid, int pid) {

		this.ctx = context;
		this.VID = vid;
		this.PID = pid;
		this._msg = msg;
		this._usbMsg = usbMsg;
		
		swipeBuffer = new byte[1024];
		cmdBuffer = new byte[8];
		
		swipeTimeoutSec = 20;
		mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }
    
	/**
	 * The listener requests permission when the matching device lacks it; unlike initWithThread, a
	 * miss is also reported through onDeviceNotFound.
	 */
	public boolean init()
	{
		mlistener = new IPermissionListener() {

			@Override
			public void onPermissionDenied(UsbDevice d) {
				SDKLog.i(TAG, "Asking a permission for accessing USB-HID device");
				mManager.requestPermission(d, pi);
			}
		};
		
		
		if(findUsbHidDevice(mlistener)){
			SDKLog.i(TAG,"USB-HID device is found.");
			return true;
		}else{
			SDKLog.i(TAG,"USB-HID device is not found.");
			_usbMsg.onDeviceNotFound();
			return false;
		}

	}
	
	/**
	 * Same search as init but silent on a miss, since CheckDeviceThread calls it every 2 s until
	 * the device turns up.
	 */
	public boolean initWithThread()
	{
		mlistener = new IPermissionListener() {

			@Override
			public void onPermissionDenied(UsbDevice d) {
				SDKLog.i(TAG, "Asking a permission for accessing USB-HID device");
				mManager.requestPermission(d, pi);
			}
		};
		
		if(findUsbHidDevice(mlistener)){
			SDKLog.i(TAG,"USB-HID device is found.");
			return true;
		}else{
			return false;
		}

	}

	/**
	 * Each call starts a new thread; it stops once a device is found or after unregisterReceiver
	 * clears the manager.
	 */
	public void startCheckingConnection()
	{
		SDKLog.i(TAG,"SDK starts monitoring if reader is connected.");
		
		checkThread = new CheckDeviceThread();
		checkThread.start();
	}
	
	public void registerReceiver() {
		SDKLog.i(TAG,"Register a Broadcast receiver to get UsbManager.ACTION_USB_DEVICE_DETACHED.");

		if (mUsbFilter == null) {
			mUsbFilter = new IntentFilter();
			mUsbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		}

		// Detach events go to mUsbReceiver, and replies to the permission PendingIntent built
		// below go to mPermissionReceiver.
		ctx.registerReceiver(mUsbReceiver, mUsbFilter);

		pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
		ctx.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
	}

	public void unregisterReceiver() {
		SDKLog.i(TAG,"A Broadcast receiver unregistered.");
		
		ctx.unregisterReceiver(mUsbReceiver);
		ctx.unregisterReceiver(mPermissionReceiver);

		// Ends CheckDeviceThread before the close; findUsbHidDevice fetches the manager again.
		mManager = null;
		close();
		mUsbFilter = null;
	}

	/**
	 * Starts nothing and returns false when no connection is open or a swipe or command is
	 * pending; otherwise the pass count restarts from zero.
	 */
	public boolean enableSwipe()
	{
		if(connection == null || waitingForResult)
			return false;
		
		SDKLog.i(TAG,"SDK starts polling card data from reader.");
		
		swipeThread = new SwipeDataReceiver();
		waitingForResult = true;
		swipeCount = 0;
		swipeThread.start();
		
		return true;
	}
	
	public void disableSwipe()
	{
		SDKLog.i(TAG,"SDK stops polling card data from reader.");
		
		// The thread sees the cancel only at its next loop check, so a read already under way can
		// still deliver card data; the flag is cleared here at once.
		if(swipeThread != null){
			swipeThread.close();
		}
		
		waitingForResult = false;
	}
	
	public void setTimeoutOfSwipeCard(int timeoutInSec)
	{
		SDKLog.i(TAG,"Timeout for card swipe changed to "+timeoutInSec+" seconds.");
		
		// A running swipe thread reads this value afresh on every pass, so a change also affects a
		// swipe in progress.
		swipeTimeoutSec = timeoutInSec;
	}
	
	public boolean findUsbHidDevice(IPermissionListener listener) {

		if(mManager == null){
			mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		}
		
		// Only the first device matching both IDs is used; a device lacking permission is still
		// chosen after the listener is told.
		usbDevice = null;
        HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();

            if (device.getVendorId() == VID && device.getProductId() == PID) {
            	if(!mManager.hasPermission(device)){
                	listener.onPermissionDenied(device);
                }
                
            	usbDevice = device;
                break;
            }
        }
        if(usbDevice == null) return false;

		// Any earlier connection is closed before the new one is opened, so repeated searches do
		// not stack open handles.
		usbInterface = usbDevice.getInterface(0);
		if (connection != null)
			connection.close();
		connection = mManager.openDevice(usbDevice);
		if (connection == null)
			return false;
		connection.claimInterface(usbInterface, true);
		// When several interrupt IN endpoints exist, the last one in the interface is kept.
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			if (usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT
					&& usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN)
				epIn = usbInterface.getEndpoint(i);
		}
		if (epIn == null)
			return false;
		return true;

	}

	public boolean sendCommand(byte[] command, int commandID)
	{
		if(connection == null || waitingForResult)
		{
			SDKLog.i(TAG,"Failed to send a command: ");
			return false;
		}
		
		if(commandThread != null && commandThread.isAlive())
		{
			SDKLog.i(TAG,"Failed to send a command: ");
			return false; 
		}
		
		cmdID = commandID;
		// HID SET_REPORT (request 0x09) from host to interface, with feature report type and
		// report ID 0 in wValue.
		connection.controlTransfer(0x21, 0x09, 0x0300, 0, command, command.length, 0);
		
		// DefaultGeneralSettings gets a longer pause before its reply is polled. Both pauses block
		// the calling thread.
		if(commandID == IDTechUsbHidMsg.cmdDefaultGeneralSetting){
			try {Thread.sleep(PAUSE_BEFORE_READ_BUFFER_LONGER);} catch (InterruptedException e1) {e1.printStackTrace();}
		}else{
			try {Thread.sleep(PAUSE_BEFORE_READ_BUFFER);} catch (InterruptedException e1) {e1.printStackTrace();}
		}
		
		// State is reset before the thread starts, because the thread builds the reply from
		// cmdBufferRet and previousCmdBuffer.
		commandThread = new CommandDataReceiver();
		waitingForResult = true;
		cmdBufferRet = "";
		dataCount = 0;
		previousCmdBuffer = null;
		commandThread.start();
		
		return true;
	}
	
	private int readCommandBuffer() {
		if (connection == null)
			return 0;
		// HID GET_REPORT (request 1) for the same feature report; it fills cmdBuffer with one
		// 8-byte block and returns the byte count, or a negative value on failure.
		return connection.controlTransfer(0xa1, 1, 0x0300, 0, cmdBuffer, 8, 0);
	}
	
	private int readBuffer(byte[] buffer) {
		if (connection == null)
			return 0;
		// Waits up to 300 ms on the interrupt IN endpoint and returns the byte count, or a
		// negative value when nothing arrived.
		return connection.bulkTransfer(epIn, buffer,buffer.length, 300);
	}

	/**
	 * Unlike the listener in init, this one only logs a denial, so a refused request is not asked
	 * again from here.
	 */
	private BroadcastReceiver mPermissionReceiver = new PermissionReceiver(new IPermissionListener() {

		@Override
		public void onPermissionDenied(UsbDevice d) {
			SDKLog.i(TAG,"Permission denied on "+d.getDeviceId());
		}
	});

	public class PermissionReceiver extends BroadcastReceiver {

		private final IPermissionListener mPermissionListener;

		public PermissionReceiver(IPermissionListener permissionListener) {
			mPermissionListener = permissionListener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_USB_PERMISSION)) {
				SDKLog.i(TAG,"ACTION_USB_PERMISSION received, asking permission to user");
				UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// A grant only notifies the app; the device is not reopened here.
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,false)) {
					SDKLog.i(TAG,"User granted permission");
					_usbMsg.onDeviceAttached();
				} else {
					SDKLog.i(TAG,"User denied permission");
					mPermissionListener.onPermissionDenied(dev);
				}
			}
		}
	}

	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {

				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device != null) {
					if (device.getVendorId() == VID && device.getProductId() == PID) {
						SDKLog.i(TAG,"USB device detached: "+ device.getVendorId());
						// The app is told once, through onDeviceDetached; the connection itself is not
						// closed here.
						if(_usbMsg != null && _msg != null){
							_usbMsg.onDeviceDetached();
						}
					}
				}
			}
		}
	};

	public class CheckDeviceThread extends Thread{

		boolean res = false;
		
		private CheckDeviceThread() {}
		
		public void run()
		{
			// After a short first pause it makes one attempt every 2 s; res stays true after a
			// find, which ends the loop.
			try {sleep(300);} catch (InterruptedException e1) {e1.printStackTrace();}
			
			while(!res && mManager != null){
				res = initWithThread();
				
				try {sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
			}
		}
	}
	
	public interface IPermissionListener {

		void onPermissionDenied(UsbDevice d);
	}
	
	/**
	 * Null before a successful find and after close.
	 */
	public UsbDeviceConnection getConnection() {
		return connection;
	}
	
	public UsbEndpoint getEndpoint() {
		return epIn;
	}
	
	/**
	 * The first call only stores the block; any block that differs replaces the stored copy before
	 * false is returned, so only two equal reads in a row return true.
	 */
	private boolean isDataRepeated(){
		
		if(previousCmdBuffer == null){
			previousCmdBuffer = new byte[8];
			System.arraycopy(cmdBuffer, 0, previousCmdBuffer, 0, 8);
			return false;
		}else{
			for(int i = 0; i<8; i++){
				if(previousCmdBuffer[i] != cmdBuffer[i]){
					System.arraycopy(cmdBuffer, 0, previousCmdBuffer, 0, 8);
					return false;
				}
			}
			return true;// Duplicated!!!!
		}
	}
	
	/**
	 * Example: for 06 02 41 03 L 00 00 00, with L from Common.getLRC over 02 41 03, the padding is
	 * stripped, ETX is found at index 3, and a matching L gives 06 02 41 03 L.
	 */
	private byte[] trimCommandResponse(byte[] receivedData)
	{
		int i;
		
		if(receivedData[0] != 6 && receivedData[0] != 0x15)
			return null;// Invalid ACK & NOT ACK
		
		if(receivedData.length > 1 && (receivedData[0] == 6 || receivedData[0] == 0x15) && receivedData[1] != 2){
			return new byte[]{receivedData[0]};// No STX: only the ACK/NAK byte is returned
		}
		
		// Strip trailing zero padding
		for(i = receivedData.length -1; i>=0; i--){
			if(receivedData[i] != 0){
				break;
			}
		}
		
		byte[] temp = new byte[i+1];
		System.arraycopy(receivedData, 0, temp, 0, i+1);
		// Find the last ETX
		for(;i>=0; i--){
			if(receivedData[i] == 0x03){
				break;
			}
		}
		
		// With two 0x03 bytes at the end, such as an ETX followed by an LRC equal to 0x03, i steps
		// back to the first, so it points at the ETX.
		if(i > 0 && receivedData[i-1] == 0x03){
			i--;
		}
		
		if(temp[0] == 6 || temp[0] == 0x15){//ACK or NAK
			if(temp[1] == 2) {//STX
				// Needs the ETX past index 2, so ACK, STX and at least one data byte come before
				// it; when no 0x03 was found, i is -1 and the data comes back whole.
				if(i>2){
					byte[] LRCtemp = new byte[i];
					System.arraycopy(temp, 1, LRCtemp, 0, i);//Bytes used to calculate LRC, excluding ACK/NAK
					byte LRC = Common.getLRC(LRCtemp); //Calculating LRC
					// Read from receivedData, since a zero LRC was stripped with the padding.
					if(i+1 < receivedData.length && LRC == receivedData[i+1]){
						byte[] temp2 = new byte[i+2];
						System.arraycopy(receivedData, 0, temp2, 0, i+2);
						return temp2;// Data up to and including the LRC byte
					}else{
						return temp;// LRC is wrong, return whole data that was received
					}
				}else{
					return temp;// return whole data that was received since data is invalid
				}			
			}else{
				return temp;// return whole data that was received since data doesn't have STX, LRC and ETX
			}
		}else{
			return temp;//it will probably never come to this line of code since the command should always has ACK, NAK or STX
		}	
	}
	
	/**
	 * Releasing the interface is tried up to 3 times, 500 ms apart; if all tries fail it returns
	 * false and leaves the connection open, though epIn is already cleared.
	 */
	public boolean close() {

		if(epIn != null){
			epIn = null;
		}
		
		if (connection != null) {
			
			int i = 0;
			boolean res = false;
			for (i = 0; i < 3; i++) {
				res = connection.releaseInterface(usbInterface);
				if (res)
					break;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (i >= 3)
				return false;

			connection.close();

			usbInterface = null;
			connection = null;
		}
		
		System.gc();
		return true;
		
	}
	
	public class SwipeDataReceiver extends Thread{
		
		private boolean swipeCancelled = false;
		
		private SwipeDataReceiver() {}
		
		public void run()
		{
			int length;
			byte[] ret;
			
			// Ends on data, on cancel, or when the pass count reaches swipeTimeoutSec; a read that
			// holds only padding still uses up a pass, with no sleep.
			while(swipeCount < swipeTimeoutSec && !swipeCancelled){
				
				length = readBuffer(swipeBuffer);// Read any data available
				
				if(length<=0){
					try {Thread.sleep(PAUSE_SWIPE_READ);} catch (InterruptedException e) {e.printStackTrace();}
				}else{
					
					ret = parseCardData(java.util.Arrays.copyOf(swipeBuffer, length));
					
					if(ret != null){
						// Data framed by STX and ETX is checked before delivery; other data goes
						// to the app unchecked.
						if(ret[0] == 0x02 && ret[ret.length-1] == 0x03){
							if(checkLRCAndChecksum(ret)){
								SDKLog.i(TAG,"Card data received: "+Common.getHexStringFromBytes(ret, ret.length));
								_msg.onReceiveMsgCardData(ret);
							}else{
								SDKLog.e(TAG,"Card data error: "+Common.getHexStringFromBytes(ret, ret.length));
								_msg.onReceiveMsgFailureInfo(IDTechUsbHidMsg.ERROR_CARD_DATA);
							}
						}else{
							SDKLog.i(TAG,"Card data received: clean text cannot shown shown in Log");
							_msg.onReceiveMsgCardData(ret);
						}
						
						break;// Stop waiting for data
					}
					
				}
				
				swipeCount++;
			}
			
			// Only a run that used up all its passes reports a timeout; a delivered swipe breaks
			// out early with the count below the limit.
			if(swipeCount >= swipeTimeoutSec){
				_msg.onReceiveMsgSwipeTimeout();
			}
			
			// disableSwipe already released it for a cancelled swipe, maybe to a command since.
			if(!swipeCancelled)
				waitingForResult = false;// Release control tranfer
		}
		
		public void close()
		{
			swipeCancelled = true;
		}
		
		/**
		 * Bytes 0 to 2 are left out, and both values cover index 3 up to the LRC; for the payload
		 * 01 02 03 04, the LRC is 04 (XOR) and the checksum is 0A (sum, wrapping at 256).
		 */
		private boolean checkLRCAndChecksum(byte[] data){
			byte LRC = data[data.length - 3];
			byte checkSum = data[data.length-2];
			if(LRC == calculateLRC(data) && checkSum == calculateCheckSum(data)){
				return true;
			}else{
				return false;
			}	
		}
		
		private byte calculateCheckSum(byte[] data){
			byte result = 0;
			for(int i=3; i<data.length-3; i++)
				result += data[i];
			return result;
		}
		
		private byte calculateLRC(byte[] data){
			byte result = 0;
			for(int i=3; i<data.length-3; i++)
				result ^= data[i];
			return result;
		}
			
		private byte[] parseCardData(byte[] data){
			
			int i;
			for(i = data.length -1; i>=0; i--){
				if(data[i] != 0)
					break;
			}
			
			// An all-zero buffer, or one whose only nonzero byte is the first, counts as no data.
			if(i <= 0) return null;
			
			byte[] temp = new byte[i+1];
			System.arraycopy(data, 0, temp, 0, i+1);
			
			return temp;
		}
		
	}
	
	public class CommandDataReceiver extends Thread{
		
		private CommandDataReceiver() {}
		
		public void run()
		{
			byte[] ret;
			int length;
			
			// Each of up to 40 passes is a 30 ms pause and one read; a reply ends when a block
			// repeats, or when a read comes back empty after at least one block (16 hex chars) was
			// gathered.
			while (dataCount < 40) {
				
				try {Thread.sleep(PAUSE_COMMAND_READ);} catch (InterruptedException e) {e.printStackTrace();}
				
				length = readCommandBuffer();
				if (length > 0) {
					if(isDataRepeated()){// The same data read from the control transfer buffer twice in a row
						// The repeated block is not appended again, so the reply is what was
						// collected before it.
						ret = trimCommandResponse(Common.getBytesFromHexString(cmdBufferRet));
						if(ret == null){
							SDKLog.i(TAG,"Wrong command response received: "+cmdBufferRet);
							_msg.onReceiveMsgFailureInfo(IDTechUsbHidMsg.ERROR_DATA_FORMAT);
						}else{
							SDKLog.i(TAG,"Command response received: "+Common.getHexStringFromBytes(ret, ret.length));
							_msg.onReceiveMsgCommandResult(cmdID, ret);
						}
						break;
					}else{// The data is different in the control transfer buffer
						cmdBufferRet += Common.getHexStringFromBytes(cmdBuffer, 8);
					}
					
				}else{// There's no data in the control transfer buffer
					if(cmdBufferRet.length() >= 16){// One or more control blocks received in cmdBufferRet
						ret = trimCommandResponse(Common.getBytesFromHexString(cmdBufferRet));
						if(ret == null){
							SDKLog.i(TAG,"Wrong command response received: "+cmdBufferRet);
							_msg.onReceiveMsgFailureInfo(IDTechUsbHidMsg.ERROR_DATA_FORMAT);
						}else{
							SDKLog.i(TAG,"Command response received: "+Common.getHexStringFromBytes(ret, ret.length));
							_msg.onReceiveMsgCommandResult(cmdID, ret);
						}
						break;
					}
				}
				dataCount++;
			}
			// With no reply after 40 passes, the count is reset and the app is told of the
			// timeout; the flag is released in every case.
			if(dataCount >= 40){
				dataCount = 0;
				_msg.onReceiveMsgCommandTimeout();
			}
			waitingForResult = false;// Release control tranfer
		}
	}

}
