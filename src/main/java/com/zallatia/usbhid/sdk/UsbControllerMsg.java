/*
 * Callbacks for permission granted, device detached, and device not found.
 */
package com.zallatia.usbhid.sdk;

public interface UsbControllerMsg {
	void onDeviceAttached();
	void onDeviceDetached();
	void onDeviceNotFound();
}
