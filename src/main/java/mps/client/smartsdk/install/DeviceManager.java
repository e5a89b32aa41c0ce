/*
 * Wraps one DeviceSession, built from an address, user and password, and forwards each device call
 * to it, letting any RxopException reach the caller. The credentials are kept so forceRecreate can
 * swap in a fresh session, and every later call then goes to that new one. install and update
 * share installOrUpdate and differ only in the update flag passed on. Both send the current lock
 * setting, so setAllowDeviceLock must be called before the install it is meant to govern. Trace
 * lines go to standard output, with + on entry and - on exit.
 */
package mps.client.smartsdk.install;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxinst.AppZipFile;
import ricoh.rxop.rxinst.DeviceSession;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;

/**
 * Manages one SmartSDK device through a session of the RXOP SDK.
 */
public class DeviceManager {

    /**
     * Kept only so forceRecreate can build a new session for the same device and credentials.
     */
    private final String _address;
    private final String _user;
    private final String _password;
    /**
     * Not final because forceRecreate replaces it; the old session is never used again.
     */
    private DeviceSession _session;
    /**
     * Starts false, so installs and updates ask not to lock the device until
     * setAllowDeviceLock(true) is called.
     */
    private boolean _allowDeviceLock = false;

    /**
     * Constructor.
     *
     * @param address The device's host:port.
     * @param user The device user.
     * @param password The user's password.
     */
    public DeviceManager(String address, String user, String password) {
        _address = address;
        _user = user;
        _password = password;
        _session = new DeviceSession(address, user, password);
    }

    /** @return The apps installed on the device. */
    public RicohJavaDeviceApp[] getInstalledApps() throws RxopException {
        return _session.getInstalledApps();
    }

    /** @return Whether the device is full native. */
    public boolean isFullNativeDevice() throws RxopException {
        return _session.isFullNativeDevice();
    }

    /** Drops the session and opens a new one. */
    public void forceRecreate() {
        System.out.println("+DeviceManager::forceRecreate()");
        _session = new DeviceSession(_address, _user, _password);
        System.out.println("-DeviceManager::forceRecreate()");
    }

    /** @param allowDeviceLock Whether installs and updates may lock the device. */
    public void setAllowDeviceLock(boolean allowDeviceLock) {
        _allowDeviceLock = allowDeviceLock;
    }

    /** Installs an app that the device lacks, rebooting straight after if asked. */
    public void install(AppZipFile app, boolean reboot) throws RxopException {
        installOrUpdate(app, false, reboot);
    }

    /** Replaces an installed app with the zip's version, rebooting straight after if asked. */
    public void update(AppZipFile app, boolean reboot) throws RxopException {
        installOrUpdate(app, true, reboot);
    }

    private void installOrUpdate(AppZipFile app, boolean update, boolean reboot) throws RxopException {
        System.out.println("+DeviceManager::installOrUpdate()");
        // If this throws, the reboot below is skipped and the closing trace line is not printed,
        // so a failed install never reboots the device.
        _session.install(app, update, _allowDeviceLock);
        if (reboot) {
            reboot();
        }
        System.out.println("-DeviceManager::installOrUpdate()");
    }

    /** Removes an app from the device. */
    public void uninstall(String productId) throws RxopException {
        _session.uninstall(productId);
    }

    /** Starts an installed app. */
    public void startApplication(String productId) throws RxopException {
        _session.start(productId);
    }

    /** Reboots the device. */
    public void reboot() throws RxopException {
        System.out.println("+DeviceManager::reboot()");
        _session.reboot();
        System.out.println("-DeviceManager::reboot()");
    }
}
