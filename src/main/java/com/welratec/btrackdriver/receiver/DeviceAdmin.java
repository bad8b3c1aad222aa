package com.welratec.btrackdriver.receiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver that Splash and Otp ask the user to activate; the manifest registers it
 * with res/xml/device_admin.xml.
 */
public class DeviceAdmin extends DeviceAdminReceiver {
}
