/*
 * Drives IDTechUsbHid end to end under Robolectric, with ReaderStandIn shadowing the USB
 * connection. Each test plugs in a device, queues the reader's reply or swipe, calls the SDK, then
 * reads the callbacks that Recorder queues from the SDK's threads. Helpers build reply frames with
 * STX, ETX and an XOR LRC, and connect waits for the connected callback before a test goes on.
 * ReaderStandIn's queues and SDKLog's file are static and outlive one test, so they are reset
 * before and closed after each test.
 */
package com.zallatia.usbhid.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.os.Looper;

import com.zallatia.usbhid.stubs.ReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Robolectric runner supplies the UsbManager, broadcasts and main looper that the SDK and
 * ReaderStandIn use.
 */
@RunWith(RobolectricTestRunner.class)
public class IDTechUsbHidTest {

	private static final int VID = 0x0ACD;
	/**
	 * Framing bytes: ACK or NAK leads a reply, and STX and ETX bracket its text.
	 */
	private static final byte ACK = 6, NAK = 0x15, STX = 2, ETX = 3;

	private final Context context = RuntimeEnvironment.getApplication();
	private final Recorder msg = new Recorder();
	/**
	 * Both are set by connect; reader is used later to unplug or to answer the permission dialog.
	 */
	private IDTechUsbHid sdk;
	private UsbDevice reader;

	@Before
	public void setUp() {
		// A reply or swipe left queued by an earlier test would otherwise answer this test's first
		// command.
		ReaderStandIn.reset();
	}

	@After
	public void tearDown() {
		// A file opened in one test would otherwise collect the next test's lines.
		SDKLog.close();
		SDKLog.setEnableVerbose(false);
	}

	/** The app's callbacks, one line each, in the order they came. */
	static class Recorder implements IDTechUsbHidMsg {
		/**
		 * A blocking queue, because callbacks arrive on SDK threads while the test thread polls.
		 */
		final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

		/** Also lets the SDK's thread, which frees the reader just after its callback, end. */
		String next() throws InterruptedException {
			// Waits up to 5 s; a missing callback becomes "nothing", so assertEquals fails with a
			// readable message rather than comparing against null.
			String e = events.poll(5, TimeUnit.SECONDS);
			Thread.sleep(50);
			return e == null ? "nothing" : e;
		}

		public void onReceiveMsgConnected() { events.add("connected"); }
		public void onReceiveMsgDisconnected() { events.add("disconnected"); }
		public void onReceiveMsgCommandResult(int id, byte[] r) { events.add("result " + id + " " + hex(r)); }
		public void onReceiveMsgToSwipeCard() { events.add("swipe card"); }
		public void onReceiveMsgCardData(byte[] b) { events.add("card " + hex(b)); }
		public void onReceiveMsgSwipeTimeout() { events.add("swipe timeout"); }
		public void onReceiveMsgFailureInfo(int errorCode) { events.add("failure " + errorCode); }
		public void onReceiveMsgCommandTimeout() { events.add("command timeout"); }
	}

	private static String hex(byte... b) {
		return Common.getHexStringFromBytes(b, b.length);
	}

	private static byte[] frame(byte first, String text) {
		// Four bytes beyond the text, which is taken as one byte a character; e.g. frame(ACK, "X")
		// gives 06 02 58 03 59, as 02^58^03 = 59.
		byte[] f = new byte[text.length() + 4];
		f[0] = first;
		f[1] = STX;
		System.arraycopy(text.getBytes(), 0, f, 2, text.length());
		f[f.length - 2] = ETX;
		// The LRC covers STX through ETX, not the leading byte.
		f[f.length - 1] = Common.getLRC(java.util.Arrays.copyOfRange(f, 1, f.length - 1));
		return f;
	}

	/** A swipe report: STX, length, payload, LRC and checksum of the payload, ETX. */
	private static byte[] cardFrame(byte lrcFix, byte sumFix, byte... payload) {
		// Index 2 stays zero; the payload starts at index 3, then LRC, byte sum and ETX follow.
		byte[] f = new byte[payload.length + 6];
		f[0] = STX;
		f[1] = (byte) payload.length;
		System.arraycopy(payload, 0, f, 3, payload.length);
		byte sum = 0;
		for (byte b : payload)
			sum += b;
		// Zero adjustments give a valid frame; 1 spoils that check byte, e.g. payload 41 42 gets
		// LRC 04 instead of 03.
		f[f.length - 3] = (byte) (Common.getLRC(payload) + lrcFix);
		f[f.length - 2] = (byte) (sum + sumFix);
		f[f.length - 1] = ETX;
		return f;
	}

	/**
	 * Permission is already granted, so the SDK can open the reader during registerListen; the
	 * test blocks until the connected callback arrives.
	 */
	private void connect(IDTechUsbHid.ReaderType type, int pid) throws InterruptedException {
		reader = ReaderStandIn.plugIn(context, VID, pid, true);
		sdk = new IDTechUsbHid(msg, context, type);
		sdk.registerListen();
		assertEquals("connected", msg.next());
	}

	private void connect() throws InterruptedException {
		connect(IDTechUsbHid.ReaderType.SecureMag, 0x2010);
	}

	private static void idle() {
		// Robolectric delivers the detach and permission broadcasts only when the main looper
		// runs, so the SDK's receiver sees nothing until this is called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void version() {
		assertEquals("ID TECH USB-HID SDK Ver 1.0", IDTechUsbHid.getSDKVersionInfo());
	}

	@Test
	public void connectsToTheChosenReaderType() throws InterruptedException {
		connect();
		assertTrue(sdk.isReaderConnected());
		sdk.unregisterListen();
		connect(IDTechUsbHid.ReaderType.MiniMagII, 0x500);
		sdk.unregisterListen();
		connect(IDTechUsbHid.ReaderType.ValueMag, 0x2110);
		sdk.unregisterListen();
		connect(IDTechUsbHid.ReaderType.EasyMag, 0x2010);
	}

	@Test
	public void otherReaderIsNotConnected() throws InterruptedException {
		// A MiniMagII product id while SecureMag is wanted: nothing opens, commands and swipes are
		// refused and no callback fires.
		ReaderStandIn.plugIn(context, VID, 0x500, true);
		sdk = new IDTechUsbHid(msg, context, IDTechUsbHid.ReaderType.SecureMag);
		sdk.registerListen();
		assertFalse(sdk.isReaderConnected());
		assertFalse(sdk.startSwipeCard());
		assertFalse(sdk.sendCommandGetVersion());
		Thread.sleep(500);
		assertTrue(msg.events.isEmpty());
		// The SDK keeps checking every 2 s, and opens a reader plugged in later.
		ReaderStandIn.plugIn(context, VID, 0x2010, true);
		// Just over one 2 s check; the queried reader has no reply queued, so the query times out
		// and the SDK then reports no connected reader.
		Thread.sleep(2200);
		assertTrue(sdk.sendCommandGetVersion());
		assertEquals("command timeout", msg.next());
		assertFalse(sdk.isReaderConnected());
	}

	@Test
	public void unplugAndPlugBack() throws InterruptedException {
		connect();
		ReaderStandIn.unplug(context, reader);
		idle();
		assertEquals("disconnected", msg.next());
		assertFalse(sdk.isReaderConnected());
		// Nothing else, such as a failure, follows the disconnect.
		assertTrue(msg.events.isEmpty());

		ReaderStandIn.plugIn(context, VID, 0x2010, false);
		// The new device is not kept; the answers name the first reader object, built with the
		// same ids and device path.
		ReaderStandIn.answerPermission(context, reader, false);
		idle();
		assertFalse(sdk.isReaderConnected());
		ReaderStandIn.answerPermission(context, reader, true);
		idle();
		assertEquals("connected", msg.next());
		assertTrue(sdk.isReaderConnected());
	}

	@Test
	public void unregisterListenStopsBroadcasts() throws InterruptedException {
		connect();
		sdk.unregisterListen();
		assertFalse(sdk.sendCommandGetVersion());
		ReaderStandIn.unplug(context, reader);
		idle();
		Thread.sleep(200);
		// After unregisterListen, commands are refused and the detach broadcast reaches no
		// receiver of the SDK.
		assertTrue(msg.events.isEmpty());
	}

	@Test
	public void unregisterListenStopsChecking() throws InterruptedException {
		sdk = new IDTechUsbHid(msg, context, IDTechUsbHid.ReaderType.SecureMag);
		sdk.registerListen();
		sdk.unregisterListen();
		ReaderStandIn.plugIn(context, VID, 0x2010, true);
		Thread.sleep(2500);
		// Plugged in after unregistering and waited past a 2 s check, the reader is still not
		// opened.
		assertFalse(sdk.sendCommandGetVersion());
	}

	@Test
	public void swipesFramedAndUnframed() throws InterruptedException {
		connect();
		// Gives 02 03 00 41 42 43 40 C6 03: LRC 41^42^43 = 40, sum 41+42+43 = C6.
		byte[] good = cardFrame((byte) 0, (byte) 0, (byte) 0x41, (byte) 0x42, (byte) 0x43);
		byte[] plain = "%B4111^DOE/J^2512?".getBytes();
		// A shorter swipe after a longer one; an all-zero report counts as no data.
		byte[][] swipes = {plain, good, cardFrame((byte) 1, (byte) 0, (byte) 0x41, (byte) 0x42),
				cardFrame((byte) 0, (byte) 1, (byte) 0x41, (byte) 0x42)};
		String[] expected = {"card " + hex(plain), "card " + hex(good),
				"failure " + IDTechUsbHidMsg.ERROR_CARD_DATA, "failure " + IDTechUsbHidMsg.ERROR_CARD_DATA};
		// The queue is first in, first out, so this report is read before the plain swipe, which
		// passes only if the SDK skips it.
		ReaderStandIn.swipe(new byte[8]);
		for (int i = 0; i < swipes.length; i++) {
			assertTrue(sdk.startSwipeCard());
			assertEquals("swipe card", msg.next());
			// Only the report's own bytes are written, so a shorter swipe lands over what the
			// SDK's buffer held before, yet the card data must be exactly this swipe.
			ReaderStandIn.swipe(swipes[i]);
			assertEquals(expected[i], msg.next());
		}
	}

	@Test
	public void swipeTimesOutOrStops() throws InterruptedException {
		connect();
		// A 1 s timeout gives the swipe-timeout callback once and then nothing more.
		assertTrue(sdk.setTimeoutOfSwipeCard(1));
		assertTrue(sdk.startSwipeCard());
		assertEquals("swipe card", msg.next());
		assertEquals("swipe timeout", msg.next());
		Thread.sleep(200);
		assertTrue(msg.events.isEmpty());

		sdk.setTimeoutOfSwipeCard(2);
		assertTrue(sdk.startSwipeCard());
		assertEquals("swipe card", msg.next());
		// Stopping before the 2 s timeout suppresses its callback; the 2.5 s wait passes the
		// moment it would have fired.
		sdk.stopSwipeCard();
		Thread.sleep(2500);
		assertTrue(msg.events.isEmpty());
	}

	@Test
	public void queryGivesTrimmedReply() throws InterruptedException {
		connect();
		byte[] reply = frame(ACK, "V1.23 ABC");
		// The frame is followed by 7F 00 00, which must not show in the result.
		byte[] padded = java.util.Arrays.copyOf(reply, reply.length + 3);
		padded[reply.length] = 0x7F;
		ReaderStandIn.reply(padded);
		assertTrue(sdk.sendCommandGetVersion());
		// While the version query waits for its reply, other commands and swipes are refused.
		assertFalse(sdk.sendCommandGetSettings());
		assertFalse(sdk.startSwipeCard());
		// STX, 'R', 22, ETX and their XOR: 02^52^22^03 = 71.
		assertArrayEquals(new byte[] {0x02, 0x52, 0x22, 0x03, 0x71}, ReaderStandIn.lastCommand());
		assertEquals("result " + IDTechUsbHidMsg.cmdGetVersion + " " + hex(reply), msg.next());
	}

	@Test
	public void queryReplyRules() throws InterruptedException {
		connect();
		// Only the ACK or NAK when no STX follows.
		ReaderStandIn.reply(new byte[] {NAK, 0x41});
		assertTrue(sdk.sendCommandGetSerialNumber());
		assertEquals("result " + IDTechUsbHidMsg.cmdGetSerialNumber + " 15", msg.next());
		// A wrong LRC gives the whole reply.
		byte[] bad = frame(ACK, "KSN");
		bad[bad.length - 1]++;
		ReaderStandIn.reply(bad);
		assertTrue(sdk.sendCommandGetNextKSN());
		assertEquals("result " + IDTechUsbHidMsg.cmdGetNextKSN + " " + hex(bad), msg.next());
		// An LRC that is itself ETX.
		ReaderStandIn.reply(new byte[] {ACK, STX, 0x41, 0x43, ETX, ETX, 0x7F});
		assertTrue(sdk.sendCommandGetSettings());
		assertEquals("result " + IDTechUsbHidMsg.cmdGetSettings + " 060241430303", msg.next());
		// An LRC that is zero, like the padding after it.
		ReaderStandIn.reply(new byte[] {ACK, STX, 0x31, 0x30, ETX, 0});
		assertTrue(sdk.sendCommandGetVersion());
		assertEquals("result " + IDTechUsbHidMsg.cmdGetVersion + " 060231300300", msg.next());
	}

	@Test
	public void queryWrongFormatAndTimeout() throws InterruptedException {
		connect();
		// A reply led by STX instead of ACK or NAK is a format failure; the next query finds no
		// reply queued and times out.
		ReaderStandIn.reply(frame(STX, "X"));
		assertTrue(sdk.sendCommandGetVersion());
		assertEquals("failure " + IDTechUsbHidMsg.ERROR_DATA_FORMAT, msg.next());
		assertTrue(sdk.sendCommandGetVersion());
		assertEquals("command timeout", msg.next());
	}

	@Test
	public void settingsSendTheirBytes() throws InterruptedException {
		connect();
		ReaderStandIn.reply(new byte[] {ACK});
		assertTrue(sdk.sendCommandEnableForceEncryption());
		// STX, 'S', 84, length 1, value '3', ETX, and LRC 02^53^84^01^33^03 = E4.
		assertArrayEquals(new byte[] {0x02, 0x53, (byte) 0x84, 0x01, 0x33, 0x03, (byte) 0xe4},
				ReaderStandIn.lastCommand());
		assertEquals("result " + IDTechUsbHidMsg.cmdEnableForceEncryption + " 06", msg.next());
	}

	@Test
	public void setPrePANClampsIntoRange() throws InterruptedException {
		connect();
		// Above the range gives 6 and below gives 0; the LRC is 02^53^49^01^03 = 1A XOR the value
		// byte.
		int[][] cases = {{200, 6}, {-3, 0}};
		for (int[] c : cases) {
			ReaderStandIn.reply(new byte[] {ACK});
			assertTrue(sdk.sendCommandSetPrePAN(c[0]));
			byte v = (byte) c[1];
			assertArrayEquals(new byte[] {0x02, 0x53, 0x49, 0x01, v, 0x03, (byte) (0x1a ^ v)},
					ReaderStandIn.lastCommand());
			assertEquals("result " + IDTechUsbHidMsg.cmdSetPrePAN + " 06", msg.next());
		}
	}

	@Test
	public void logFileOnExternalStorage() throws Exception {
		// Mounted storage makes the log go to the external root.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		File other = new File(root, "other.txt");
		assertTrue(other.createNewFile());
		sdk = new IDTechUsbHid(msg, context, IDTechUsbHid.ReaderType.SecureMag);
		sdk.setSaveLogEnable(true);
		sdk.registerListen();
		sdk.setSaveLogEnable(false);
		// The second registerListen runs with logging off, so its not-found line must not reach
		// the file, leaving one occurrence.
		sdk.registerListen();
		File[] logs = root.listFiles((d, n) -> n.startsWith("IDT_USB_HID_Log_Txt_"));
		assertEquals(1, logs.length);
		String text = new String(Files.readAllBytes(logs[0].toPath()));
		assertTrue(text, text.contains("USB-HID device is not found."));
		assertEquals(text.indexOf("not found"), text.lastIndexOf("not found"));
		// Only the file with the log prefix is deleted; other.txt stays.
		assertEquals(1, sdk.deleteLogs());
		assertFalse(logs[0].exists());
		assertTrue(other.exists());
	}

	@Test
	public void logFileWithoutExternalStorage() {
		// Unmounted storage puts the log in getFilesDir; deleteLogs then returns 0 and leaves that
		// file in place.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		sdk = new IDTechUsbHid(msg, context, IDTechUsbHid.ReaderType.SecureMag);
		sdk.setSaveLogEnable(true);
		File[] logs = context.getFilesDir().listFiles((d, n) -> n.startsWith("IDT_USB_HID_Log_Txt_"));
		assertEquals(1, logs.length);
		assertEquals(0, sdk.deleteLogs());
		assertTrue(logs[0].exists());
	}
}
