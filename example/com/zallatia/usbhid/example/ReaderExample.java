package com.zallatia.usbhid.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.zallatia.usbhid.sdk.Common;
import com.zallatia.usbhid.sdk.IDTechUsbHid;
import com.zallatia.usbhid.sdk.IDTechUsbHidMsg;
import com.zallatia.usbhid.stubs.ReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the SDK, against the reader stand-in: connect, ask the version, read a
 * swipe, unplug. Run with: mvn -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

	private final IDTechUsbHidMsg msg = new IDTechUsbHidMsg() {
		public void onReceiveMsgConnected() { System.out.println("Reader connected"); }
		public void onReceiveMsgDisconnected() { System.out.println("Reader disconnected"); }
		public void onReceiveMsgCommandResult(int commandID, byte[] result) {
			String text = result.length > 4 ? new String(result, 2, result.length - 4) : "";
			System.out.println("Command " + commandID + " result: "
					+ Common.getHexStringFromBytes(result, result.length) + " \"" + text + "\"");
		}
		public void onReceiveMsgToSwipeCard() { System.out.println("Please swipe a card"); }
		public void onReceiveMsgCardData(byte[] buff) { System.out.println("Card data: " + new String(buff)); }
		public void onReceiveMsgSwipeTimeout() { System.out.println("Swipe timed out"); }
		public void onReceiveMsgFailureInfo(int errorCode) { System.out.println("Failure " + errorCode); }
		public void onReceiveMsgCommandTimeout() { System.out.println("Command timed out"); }
	};

	@Test
	public void run() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		System.out.println(IDTechUsbHid.getSDKVersionInfo());
		UsbDevice reader = ReaderStandIn.plugIn(context, 0x0ACD, 0x2010, true);
		IDTechUsbHid sdk = new IDTechUsbHid(msg, context, IDTechUsbHid.ReaderType.SecureMag);
		sdk.registerListen();

		byte[] version = "\u0006\u0002V1.00 SecureMag\u0003\u0000".getBytes();
		version[version.length - 1] = Common.getLRC(java.util.Arrays.copyOfRange(version, 1, version.length - 1));
		ReaderStandIn.reply(version);
		System.out.println("GetVersion sent: " + sdk.sendCommandGetVersion());
		Thread.sleep(1000);

		System.out.println("Swipe started: " + sdk.startSwipeCard());
		ReaderStandIn.swipe("%B4111111111111111^DOE/JOHN^2512101?".getBytes());
		Thread.sleep(1500);

		ReaderStandIn.unplug(context, reader);
		shadowOf(Looper.getMainLooper()).idle();
		sdk.unregisterListen();
		System.out.println("Listening stopped");
	}
}
