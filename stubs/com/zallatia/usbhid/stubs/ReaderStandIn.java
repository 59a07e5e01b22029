/*
 * Robolectric shadow of UsbDeviceConnection built on static queues: a SET_REPORT stores the
 * command and arms the queued reply, GET_REPORT hands that reply out in buffer-sized blocks, and
 * the interrupt read pops one queued swipe.
 */
package com.zallatia.usbhid.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stand-in for the USB-HID card reader under Robolectric; the device itself is not rebuilt.
 * A shadow of the UsbDeviceConnection that the SDK opens: HID feature reports carry commands
 * and replies, the interrupt IN endpoint carries card swipes. The static members play the host
 * (plug, unplug, permission dialog) and the reader's answers.
 */
@Implements(UsbDeviceConnection.class)
public class ReaderStandIn {

	private static final String ACTION_USB_PERMISSION = "com.zallatia.usbhid.USB_PERMISSION";

	private static byte[] queuedReply;
	private static byte[] reply;
	private static int replyOffset;
	private static byte[] lastCommand;
	private static final ArrayDeque<byte[]> swipes = new ArrayDeque<>();

	/** Clears the reader's state; tests call it before each test. */
	public static synchronized void reset() {
		queuedReply = null;
		reply = null;
		replyOffset = 0;
		lastCommand = null;
		swipes.clear();
	}

	/** Builds a reader whose HID interface 0 has one interrupt IN endpoint and plugs it in. */
	public static UsbDevice plugIn(Context context, int vendorId, int productId, boolean permitted) {
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1);
		UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
		hid.setEndpoints(new UsbEndpoint[] {in});
		UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
		config.setInterfaces(new UsbInterface[] {hid});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
				"Card reader maker", "Card reader", "1.0", new UsbConfiguration[] {config}, "SN1",
				false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "SN1";
					}
				});
		shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, permitted);
		return device;
	}

	public static void unplug(Context context, UsbDevice device) {
		shadowOf(usbManager(context)).removeUsbDevice(device);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	/** The user's answer to the USB permission dialog, as Android records and broadcasts it. */
	public static void answerPermission(Context context, UsbDevice device, boolean granted) {
		shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, granted);
		context.sendBroadcast(new Intent(ACTION_USB_PERMISSION)
				.putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
	}

	/** The reader's reply to the next command. */
	public static synchronized void reply(byte[] frame) {
		queuedReply = frame;
	}

	/** The next card swipe. */
	public static synchronized void swipe(byte[] report) {
		swipes.add(report);
	}

	public static synchronized byte[] lastCommand() {
		return lastCommand;
	}

	private static UsbManager usbManager(Context context) {
		return (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
			int length, int timeout) {
		synchronized (ReaderStandIn.class) {
			if (requestType == 0x21 && request == 0x09) {
				lastCommand = Arrays.copyOf(buffer, length);
				reply = queuedReply;
				queuedReply = null;
				replyOffset = 0;
				return length;
			}
			if (requestType == 0xa1 && request == 0x01 && reply != null) {
				// Once all is out, the last block is handed out again.
				int start = Math.min(replyOffset, (reply.length - 1) / length * length);
				Arrays.fill(buffer, 0, length, (byte) 0);
				System.arraycopy(reply, start, buffer, 0, Math.min(length, reply.length - start));
				replyOffset = start + length;
				return length;
			}
			return 0;
		}
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		synchronized (ReaderStandIn.class) {
			// Returns -1 at once when nothing is queued and ignores endpoint and timeout, unlike
			// Android, whose bulkTransfer waits up to the timeout.
			byte[] report = swipes.poll();
			if (report == null)
				return -1;
			// Like a real read, only the report's bytes are written.
			System.arraycopy(report, 0, buffer, 0, report.length);
			return report.length;
		}
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		return true;
	}

	/**
	 * Does nothing here, whereas Android's close releases the connection.
	 */
	@Implementation
	protected void close() {
	}
}
