package com.zallatia.usbhid.sdk;

/**
 * The app implements this and passes it to the constructor. All connection, swipe and command
 * results are delivered through these callbacks.
 */
public interface IDTechUsbHidMsg {

    /**
     * <p>When the USB-HID reader is plugged in, this callback method will be invoked to tell 
     * that the reader is connected to device.</p>
     */
    void onReceiveMsgConnected();

    /**
     * <p>When the USB-HID reader is plugged out, this callback method will be invoked to tell 
     * that the reader is disconnected from device.</p>
     */
    void onReceiveMsgDisconnected();

	/**
	 * @param commandID > The commandID indicates the command sent to ID TECH USB-HID reader.
	 * @param result > The returned result of executing command sent to ID TECH USB-HID reader, 
	 * 				Some commands may return values in byte streams.
	 */
	void onReceiveMsgCommandResult(int commandID, byte[] result);

    /**
     * Called only after the reader has accepted the enable-swipe command.
     */
    void onReceiveMsgToSwipeCard();

    /**
     * This callback method will be invoked when the response of swipe reports 
     * a valid card was swiped. Typically, returned buff contains information of 
     * a swiped card.
     * @param buff > The buff contains information of a swiped card.
     */
    void onReceiveMsgCardData(byte buff[]);

    void onReceiveMsgSwipeTimeout();

    void onReceiveMsgFailureInfo(int errorCode);
    
    void onReceiveMsgCommandTimeout();	
  
    /**
     * Interface fields are implicitly public static final. Each command ID must stay unique,
     * because it is the only way to match a result to its command.
     */
    final int cmdUnknown                    = 0x00;//0x00
    final int cmdEnableTDES      			= 0x01;//0x01
    final int cmdEnableAES      			= 0x02;//0x02
    final int cmdGetVersion      			= 0x03;//0x03
    final int cmdGetSettings     			= 0x04;//0x04
    final int cmdSwipeCard   				= 0x05;//0x05
    final int cmdDefaultGeneralSetting 		= 0x06;//0x06
    final int cmdGetSerialNumber   		    = 0x07;//0x07
    final int cmdGetNextKSN   		    	= 0x08;//0x08
    final int cmdEnableErrorNotification	= 0x09;//0x09
    final int cmdDisableErrorNotification	= 0x0A;//0x0A
    final int cmdEnableExpDate	= 0x0B;//0x0B
    final int cmdDisableExpDate	= 0x0C;//0x0C
    final int cmdEnableForceEncryption	= 0x0D;//0x0D
    final int cmdDisableForceEncryption   		    	= 0x0E;//0x0E
    final int cmdSetPrePAN   		    	= 0x0F;//0x0F
    
    /**
     * Error codes start at 101, so they never overlap the command IDs 0x00 to 0x0F.
     */
    final int ERROR_PERMISSION_DENIED   				= 101;//0x65
    final int ERROR_DATA_FORMAT							= 102;//0x66
    final int ERROR_CARD_DATA							= 103;//0x67
}
