package com.zallatia.usbhid.sdk;

import android.content.Context;

import java.io.File;

public class IDTechUsbHid {

	private static final String LOG_PREFIX = "IDT_USB_HID_Log_Txt_";
	private static final String SDK_VER_STRING = "ID TECH USB-HID SDK Ver 1.0";
	private static final int VID = 0xACD;
	//Product IDs of ID TECH USB-HID readers
	//Add more PID as needed...
	private static final int PID_SecureMag = 0x2010;
	private static final int PID_EasyMag = 0x2010;
	private static final int PID_MiniMagII = 0x500;
	private static final int PID_ValueMag = 0x2110;

	private UsbController _usb = null; 
    private Context _context = null; 

    //ReaderType indicates the type of ID TECH USB-HID reader in order
    //to let SDK know the Product IDs of USB-HID reader. SDK invokes 
    //appropriate methods that fit the type of USB-HID reader 
    //according to the Product ID. Don't use Product ID of other reader to mislead SDK.
    //For different reader type, fill the type with appropriate Product ID.
	public enum ReaderType{SecureMag, MiniMagII, ValueMag, EasyMag};
	private ReaderType readerType = ReaderType.SecureMag; 
	
	/**
	 * EasyMag shares the SecureMag product ID. Any other value, including null, also falls back to
	 * the SecureMag ID, so the controller always gets a valid PID.
	 */
	private int getPID(ReaderType readerType){
		if (readerType == ReaderType.SecureMag || readerType == ReaderType.EasyMag)
			return PID_SecureMag;		
		else if (readerType == ReaderType.MiniMagII)
			return PID_MiniMagII;		
		else if (readerType == ReaderType.ValueMag)
			return PID_ValueMag;		
		else
			return PID_SecureMag;						
	}
		
	private final IDTechUsbHidMsg _msg;
	/**
	 * Volatile because the USB callbacks write this flag while the app reads it through
	 * isReaderConnected, possibly on another thread.
	 */
	private volatile boolean _state_isConnected = false;

	private static final String TAG = "ID TECH USB-HID SDK";


	/**
	 * Nothing is registered here. The connected flag stays false until registerListen or an attach
	 * callback brings up the reader.
	 */
	public IDTechUsbHid(IDTechUsbHidMsg msg, Context context, ReaderType readerType){
		_msg = msg;
		_context = context;
		this.readerType = readerType;
		// The same message sink goes to the controller directly, and attach/detach events come
		// back through UsbControllerMsgImpl.
		_usb = new UsbController(context,_msg, new UsbControllerMsgImpl(), VID, getPID(readerType));
		_state_isConnected = false;
	}

	public static String getSDKVersionInfo(){
		return SDK_VER_STRING;
	}

	/**
	 * This method is to set SDK to save log to a text file, or not.
	 * @param enableLog  > true -> write LOG file, > false -> not write LOG file.
	 */
	public void setSaveLogEnable(boolean enableLog){

		// If no writable directory is found, no log file is opened, but verbose logging is still
		// switched on below.
		if(enableLog){
            File dir = Common.getDir_externalOrSandbox(_context);
            if(dir!=null){

                SDKLog.open(dir, LOG_PREFIX);

            }

		}else{
			SDKLog.close();
		}
		SDKLog.setEnableVerbose(enableLog);
	}

	/**
	 * Only files starting with LOG_PREFIX are removed, and the method returns whatever
	 * SDKLog.deleteLogs reports. It returns 0 when no root path is available.
	 */
	public int deleteLogs(){
        String path = Common.getSDRootFilePath();
        if(path == null)
            return 0;
        File rootFilePath = new File(path);
        if(rootFilePath == null)
            return 0;

		return SDKLog.deleteLogs(rootFilePath,LOG_PREFIX);
	}
	
	
	
	/**
	 * <p>Register broadcast listener for USB-HID reader.</p>
	 * <p>* BroadcastReceiver is for monitoring connection state of USB-HID reader.</p>
	 * <p>* UsbController controls USB-HID reader with callback methods that specified by IDTechUsbHidMsg.</p>
	 */	
	public void registerListen(){
		// The receiver is registered first. Then init is tried at once, so a reader that is
		// already plugged in is reported without waiting for an attach event.
		_usb.registerReceiver();
        // If init fails, the flag stays false and no connected callback is sent.
        if(_usb.init()){
            _state_isConnected = true;
            _msg.onReceiveMsgConnected();
        }
	}

	/**
	 * Unregister broadcast listener. 
	 */
	public void unregisterListen(){
        // The connected flag is left untouched, so isReaderConnected keeps its last value after
        // unregistering.
        _usb.unregisterReceiver();
	}

	

	/**
	 * Get state of connection with the USB-HID reader.
	 * @return true -> SDK is connected to reader,
	 *         false -> SDK is disconnected to reader	 
	 */
	public boolean isReaderConnected(){
		return _state_isConnected;
	}

	/**
	 * Send a command to USB-HID reader to enter swipe mode.
	 * @return true -> Successfully sent command the reader.
	 * 	       false -> Failed to send command to the reader.<br>
	 * When the reader enters swipe mode, it will call the callback method, 
	 * {@link IDTechUsbHidMsg#onReceiveMsgToSwipeCard()}, that can be implemented in {@link IDTechUsbHidMsg}.<br>
	 * When Card is swiped, the card information will be returned in the callback method,
	 * {@link IDTechUsbHidMsg#onReceiveMsgCardData(byte[])}, that can be implemented in {@link IDTechUsbHidMsg}.<br>
	 */
	public boolean startSwipeCard(){

		if(!_state_isConnected)return false;
        
		// The prompt callback fires only when enableSwipe succeeds.
		if( _usb.enableSwipe()) {			
				_msg.onReceiveMsgToSwipeCard();			
				return true;
		}
        return false;
	}

	/**
	 * Send a command to USB-HID reader to leave swipe mode.
	 */
	public void stopSwipeCard(){
		_usb.disableSwipe();
	}

	/**
	 * Set the value of timeout for swipe mode.
	 * @return always true.
	 */
	public boolean setTimeoutOfSwipeCard(int timeoutInSec){
        _usb.setTimeoutOfSwipeCard(timeoutInSec);
        return true;
	}	
	
	/**
	 * Sends a command to reader to enable TDES encryption. 
	 * After Reader receives EnableTDES command, SDK will receive the feedback 
	 * of EnableTDES from CDC port. Callback 
	 * {@link IDTechUsbHidMsg#onReceiveMsgCommandResult(int, byte[])} will be invoked.
	 * @return true -> The command is sent successfully, otherwise.
	 */	
	public boolean sendCommandEnableTDES() {		
		SDKLog.i(TAG, "To send EnableTDES command...");
        // In every command array, the last byte is the XOR of all earlier bytes. For example,
        // 0x02^0x53^0x4c^0x01^0x31^0x03 = 0x2e. Changing any byte means recomputing it.
        byte[] cmd = {0x02, 0x53, 0x4c, 0x01, 0x31, 0x03, 0x2e};

		// The command ID sent here comes back as commandID in onReceiveMsgCommandResult, so
		// callers can match each reply to its request.
		return _usb.sendCommand(cmd,IDTechUsbHidMsg.cmdEnableTDES);
    }
	
		/**
		 * Sends a command to reader to enable AES encryption. 
		 * After Reader receives EnableAES command, SDK will receive the feedback 
		 * of EnableAES from CDC. Callback 
		 * {@link IDTechUsbHidMsg#onReceiveMsgCommandResult(int, byte[])} will be invoked.
		 * @return true -> The command is sent successfully, otherwise.
		 */	
		public boolean sendCommandEnableAES() {		
			SDKLog.i(TAG, "To send EnableAES command...");
	        byte[] cmd = {0x02, 0x53, 0x4c, 0x01, 0x32, 0x03, 0x2d};

			return _usb.sendCommand(cmd,IDTechUsbHidMsg.cmdEnableAES);
	    }

		/**
		 * Sends a command to reader to get firmware information. 
		 * After Reader receives GetVersion command, SDK will receive the feedback 
		 * of GetVersion from HID. Callback 
		 * {@link IDTechUsbHidMsg#onReceiveMsgCommandResult(int, byte[])} will be invoked 
		 * and the returned firmware information will be put into param result.
		 * The Firmware information will be returned in ASCII format.
		 * @return true -> The command is sent successfully, otherwise.
		 */	
		public boolean sendCommandGetVersion() {		
			SDKLog.i(TAG, "To send GetVersion command...");
	        byte[] cmd = {0x02, 0x52, 0x22, 0x03, 0x71};
	     
			return _usb.sendCommand(cmd,IDTechUsbHidMsg.cmdGetVersion);
		}		
		
		/**
		 * Returns current reader settings.
		 * After Reader receives GetSettings command, SDK will receive the feedback 
		 * of GetSettings from HID. Callback 
		 * {@link IDTechUsbHidMsg#onReceiveMsgCommandResult(int, byte[])} will be invoked 
		 * and the returned current reader settings will be put into param result.
		 * @return ture -> The command has been sent successfully.
		 */
		public boolean sendCommandGetSettings(){
			SDKLog.i(TAG,  "To send GetSettings command...");
	        byte[] cmd = {0x02, 0x52, 0x1F, 0x03, 0x4C};
	    	
			return _usb.sendCommand(cmd,IDTechUsbHidMsg.cmdGetSettings);			
		}
		
		/**
		 * This command resets all options under 0x81 and 0x82  to factory default settings.
		 * After Reader receives SetDefaultSettings command, SDK will receive the feedback 
		 * of SetDefaultSettings. Callback 
		 * {@link IDTechUsbHidMsg#onReceiveMsgCommandResult(int, byte[])} will be invoked 
		 * which tells the state of the computation.
		 * @return true -> The command was sent to the reader successfully, otherwise.
		 */	
		public boolean sendCommandDefaultGeneralSettings() {		
			SDKLog.i(TAG, "To send SetDefaultSettings command...");
	        byte[] cmd = {0x02, 0x53, 0x18, 0x03, 0x4a};
			return _usb.sendCommand(cmd,IDTechUsbHidMsg.cmdDefaultGeneralSetting);
		}		
		
		/**
		 * Returns device serial number.
		 * After Reader receives GetSerialNumber command, SDK will receive the feedback 
		 * of GetSerialNumber from HID. Callback 
		 * {@link IDTechUsbHidMsg#onReceiveMsgCommandResult(int, byte[])} will be invoked 
		 * and the returned serial number will be put into param result.
		 * The device serial number will be returned in ASCII format.
		 * @return ture -> The command is sent successfully, otherwise.
		 */
		public boolean sendCommandGetSerialNumber(){
			SDKLog.i(TAG, "To send GetSerialNumber command...");
	        byte[] cmd = {0x02, 0x52, 0x4E, 0x03, 0x1D};
			return _usb.sendCommand(cmd,IDTechUsbHidMsg.cmdGetSerialNumber);			
		}
	
		/**
		 * Return next KSN. 
		 * After Reader receives GetNextKSN command, SDK will receive the 
		 * feedback of GetNextKSN from HID. Callback 
		 * {@link IDTechUsbHidMsg#onReceiveMsgCommandResult(int, byte[])} will be invoked 
		 * and the Next KSN will be put into param result.
		 * The response of GetNextKSN is back in ASCII format.  
		 * @return ture -> The command is sent successfully, otherwise.
		 */
		public boolean sendCommandGetNextKSN(){	
			SDKLog.i(TAG, "To send GetNextKSN command...");
	        byte[] cmd = {0x02, 0x52, 0x51, 0x03, 0x02};
			return _usb.sendCommand(cmd,IDTechUsbHidMsg.cmdGetNextKSN);			
		}
	
		/**
		 * Sends a command to reader to enable Tag 0xDF69. 
		 * After Reader receives EnableErrorNotification command, SDK will receive the 
		 * feedback of EnableErrorNotification . Callback 
		 * {@link IDTechUsbHidMsg#onReceiveMsgCommandResult(int, byte[])} will be invoked.
		 * @return true -> The command is sent successfully, otherwise.
		 */	
		public boolean sendCommandEnableErrNotification() {		
			SDKLog.i(TAG,  "To send EnableErrorNotification command...");
	        byte[] cmd = {0x02, 0x53, 0x19, 0x01, 0x34, 0x03, 0x7e};
			return _usb.sendCommand(cmd,IDTechUsbHidMsg.cmdEnableErrorNotification);
	    }		
		
		/**
		 * Sends a command to reader to disable Tag 0xDF69. 
		 * After Reader receives DisableErrorNotification command, SDK will receive the 
		 * feedback of DisableErrorNotification . Callback 
		 * {@link IDTechUsbHidMsg#onReceiveMsgCommandResult(int, byte[])} will be invoked.
		 * @return true -> The command is sent successfully, otherwise.
		 */	
		public boolean sendCommandDisableErrNotification() {		
			SDKLog.i(TAG,  "To send DisableErrorNotification command...");
	        byte[] cmd = {0x02, 0x53, 0x19, 0x01, 0x30, 0x03, 0x7a};
			return _usb.sendCommand(cmd,IDTechUsbHidMsg.cmdDisableErrorNotification);
	    }
	
		/**
		 * Sends a command to reader to enable Tag 0xDF7C. 
		 * After Reader receives EnableExpirationDate command, SDK will receive the 
		 * feedback of EnableExpirationDate . Callback 
		 * {@link IDTechUsbHidMsg#onReceiveMsgCommandResult(int, byte[])} will be invoked.
		 * @return true -> The command is sent successfully, otherwise.
		 */	
		public boolean sendCommandEnableExpDate() {		
			SDKLog.i(TAG,  "To send EnableExpirationDate command...");
	        byte[] cmd = {0x02, 0x53, 0x50, 0x01, 0x31, 0x03, 0x32};
			return _usb.sendCommand(cmd,IDTechUsbHidMsg.cmdEnableExpDate);
	    }
	
		/**
		 * Sends a command to reader to disable Tag 0xDF7C. 
		 * After Reader receives DisableExpirationDate command, SDK will receive the 
		 * feedback of DisableExpirationDate . Callback 
		 * {@link IDTechUsbHidMsg#onReceiveMsgCommandResult(int, byte[])} will be invoked.
		 * @return true -> The command is sent successfully, otherwise.
		 */	
		public boolean sendCommandDisableExpDate() {		
			SDKLog.i(TAG,  "To send DisableExpirationDate command...");
	        byte[] cmd = {0x02, 0x53, 0x50, 0x01, 0x30, 0x03, 0x33};
			return _usb.sendCommand(cmd,IDTechUsbHidMsg.cmdDisableExpDate);
	    }
		
		/**
		 * Sends a command to reader to enable Tag 0xDF83. 
		 * After Reader receives EnableForceEncryption command, SDK will receive the 
		 * feedback of EnableForceEncryption . Callback 
		 * {@link IDTechUsbHidMsg#onReceiveMsgCommandResult(int, byte[])} will be invoked.
		 * @return true -> The command is sent successfully, otherwise.
		 */	
		public boolean sendCommandEnableForceEncryption() {		
			SDKLog.i(TAG,  "To send EnableForceEncryption command...");
	        // Values above 0x7F need a (byte) cast to fit a Java byte literal.
	        byte[] cmd = {0x02, 0x53, (byte)0x84, 0x01, 0x33, 0x03, (byte)0xe4};
			return _usb.sendCommand(cmd,IDTechUsbHidMsg.cmdEnableForceEncryption);
	    }		

		/**
		 * Sends a command to reader to disable Tag 0xDF83. 
		 * After Reader receives DisableForceEncryption command, SDK will receive the 
		 * feedback of DisableForceEncryption . Callback 
		 * {@link IDTechUsbHidMsg#onReceiveMsgCommandResult(int, byte[])} will be invoked.
		 * @return true -> The command is sent successfully, otherwise.
		 */	
		public boolean sendCommandDisableForceEncryption() {		
			SDKLog.i(TAG,  "To send DisableForceEncryption command...");
	        byte[] cmd = {0x02, 0x53, (byte)0x84, 0x01, 0x30, 0x03, (byte)0xe7};
			return _usb.sendCommand(cmd,IDTechUsbHidMsg.cmdDisableForceEncryption);
	    }		
	
		/**
		 * This command sets values of Tag 0xDF55, to a value of 
		 * 0 through 6. If value is set to 0, the complete PAN field 
		 * is in Tag 0x5A. If value is set to 1, the remaining PAN 
		 * characters are left truncated to make the length of the 
		 * PAN divisible by 4 (meaning, no pad character is sent). 
		 * Values outside 0 through 6 are clamped into that range.
		 * After Reader receives SetPrePAN command, SDK will receive the 
		 * feedback of SetPrePAN . Callback 
		 * {@link IDTechUsbHidMsg#onReceiveMsgCommandResult(int, byte[])} will be invoked.
		 * @return true -> The command is sent successfully, otherwise.
		 */	
		public boolean sendCommandSetPrePAN(int value ) {		
			SDKLog.i(TAG,  "To send SetPrePAN command...");
	     	if (value < 0x00)
	     		value = 0x00;	     	
	     	if (value > 0x06)
	     		value = 0x06;		
	     	byte val = (byte) value;		
	        byte[] cmd = {0x02, 0x53, 0x49, 0x01, 0x00, 0x03, 0x00};
	        cmd[4] = val;
	        // 0x1a is the XOR of all fixed bytes of the command
	        cmd[6] = (byte) (val ^ 0x1a);            	
			return _usb.sendCommand(cmd,IDTechUsbHidMsg.cmdSetPrePAN);
	    }

		/**
		 * Bridges controller events into the SDK's connection flag and the app's callbacks.
		 */
		private class UsbControllerMsgImpl implements UsbControllerMsg{

			@Override
			public void onDeviceAttached() {
                // A new attach counts as connected only if init succeeds. Otherwise the flag keeps
                // its previous value.
                if(_usb.init()){
                    _state_isConnected = true;
                    _msg.onReceiveMsgConnected();
                }
			}

			@Override
			public void onDeviceDetached() {
                // The flag is cleared before notifying, so the disconnect callback already sees
                // isReaderConnected() return false.
                _state_isConnected = false;
                _msg.onReceiveMsgDisconnected();
                // Connection checking restarts so that the next plug-in can be picked up.
                if(_usb != null)
                    _usb.startCheckingConnection();
			}

			@Override
			public void onDeviceNotFound() {
                // No reader was found, so the controller keeps checking instead of giving up.
                if(_usb != null)
                    _usb.startCheckingConnection();
			}
		}
}
