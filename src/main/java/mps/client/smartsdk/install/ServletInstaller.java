/*
 * Makes sure the servlet that fits the device type is installed and current on a SmartSDK device,
 * or removes it. install() reads the device's app list and device kind, retrying if that fails. It
 * then picks one of two product IDs and finds the matching app zip in the working directory. It
 * installs the servlet if absent, updates it if the version differs, and applies device-specific
 * checks when the versions match. The returned flag tells the caller whether to call reboot(). An
 * authentication failure ends the process with a dedicated exit code instead of throwing.
 */
package mps.client.smartsdk.install;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxcommon.StatusCode;
import ricoh.rxop.rxinst.AppZipFile;
import ricoh.rxop.rxinst.AppZipFileException;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;

public class ServletInstaller {

    private final String _rxspServletProductID = "33817044";
    private final String _rxspServletSOPProductID = "1711276222";
    private DeviceManager _device;
    private final PackageHelper _packageHelper = new PackageHelper();

    /**
     * App list saved by install(); startApp reads it. It stays an empty array until a read
     * succeeds, so startApp finds nothing before then.
     */
    private RicohJavaDeviceApp[] _installedApps = new RicohJavaDeviceApp[0];
    private boolean _isFullNativeDevice = false;

    /**
     * Constructor.
     *
     * @param device - Manager of the SmartSDK device.
     * @throws RxopException SmartSDK device error
     */
    public ServletInstaller(DeviceManager device) throws RxopException {
        _device = device;
    }

    /**
     * Determines whether required servlet is installed and installed version is
     * current. If not, it installs the servet.
     *
     * @return True if a reboot is required; false if not.
     * @throws RxopException SmartSDK device error
     * @throws AppZipFileException Error opening zip tiper file.
     * @throws java.io.IOException Thrown by any/all of the lower level installation methods
     */
    public boolean install() throws RxopException, AppZipFileException, IOException {
        System.out.println("+ServletInstaller::install()");

        // At most six attempts. Each failure waits 60000 ms and then recreates the device
        // connection, so the worst case is about six minutes of waiting. If all six fail, the loop
        // ends without a break and installation continues anyway.
        int retry = 0;
        int SLEEP_TIME_MS = 60000;
        while (retry < 6) {
            try {
                _installedApps = _device.getInstalledApps();
                _isFullNativeDevice = _device.isFullNativeDevice();
                break;
            } catch (RxopException rxex) {
                // A credentials failure is not retried: System.exit stops the JVM, so the code
                // after this if runs only for other status codes.
                if (rxex.getStatusCode() == StatusCode.AUTHENTICATION_EXCEPTION) {
                    System.err.println("Device credentials were invalid.");
                    System.exit(ExitCode.InvalidCredentials.getValue());
                }
                retry++;
                System.err.println("RXOP exception thrown (retry=" + retry + ")");
                rxex.printStackTrace();
                // If the sleep is interrupted, forceRecreate is skipped for that attempt, but the
                // failure still counts toward the six retries.
                try {
                    Thread.sleep(SLEEP_TIME_MS);
                    _device.forceRecreate();
                } catch (InterruptedException ex) {
                    Logger.getLogger(ServletInstaller.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        // Device locking is allowed before any install or update call below.
        _device.setAllowDeviceLock(true);
        boolean result = false;
        // The device type is queried again here rather than read from _isFullNativeDevice.
        if (_device.isFullNativeDevice()) {
            result = this.installServlet(_rxspServletSOPProductID, "RXSP-SOP");
        } else {
            result = this.installServlet(_rxspServletProductID, "RXSP");
        }

        System.out.println("-ServletInstaller::install()");
        return result;
    }

    /**
     * Throws IOException when no matching zip is found. Otherwise it returns true after a fresh
     * install or update, and for an existing up-to-date servlet it returns whatever the
     * device-specific handler decides. The loop checks the device's live app list, not
     * _installedApps; if several entries share the ID, the last one sets the result.
     */
    private boolean installServlet(String productId, String description) throws AppZipFileException, RxopException, IOException {
        System.out.println("+ServletInstaller::installServlet()");
        boolean shouldReboot = false;
        AppZipFile servlet = loadApp(productId);
        if (servlet != null) {
            boolean appExists = false;
            System.out.println(
                "found servlet " + description + " in zip file "
                + servlet.getFileName());

            for (RicohJavaDeviceApp app : this._device.getInstalledApps()) {

                if (app.getProductID().equals(productId)) {
                    appExists = true;
                    System.out.println(description + " already installed.");
                    System.out.println(
                        "Installed " + description + " verion is "
                        + app.getVersion());
                    // Versions are compared as plain strings, so any difference, including a lower
                    // zip version, leads to an update. For example, "1.1.0" and "1.10" count as
                    // different.
                    if (app.getVersion().equals(servlet.getVersion())) {
                        System.out.println(description + " is current.");
                        System.out.println(
                            description + " autorun = " + app.isAutoRun());
                        System.out.println(
                            description + " active = " + app.isActive());
                        if (_device.isFullNativeDevice()) {
                            shouldReboot = handleRxspSopServlet(app, servlet, description);
                        } else {
                            shouldReboot = handleRxspServlet(app, servlet, description);
                        }
                    } else {
                        shouldReboot = updateServlet(servlet, description);
                    }
                }
            }
            // No installed entry matched the ID, so a first install always reports that a reboot
            // is needed.
            if (!appExists) {
                shouldReboot = true;
                System.out.println(
                    "installing " + description + "servlet");
                this._device.install(servlet, false);
                System.out.println(description + " servlet installed");
            }
            System.out.println("-ServletInstaller::installServlet()");
        } else {
            System.err.println(
                "Error, " + description + " servlet not found.");
            throw new IOException(description + " servlet not found.");
        }
        return shouldReboot;
    }

    /**
     * Full-native rule: when autorun is set, the result is false whatever the active state;
     * otherwise the servlet is reinstalled through updateServlet and the result is true.
     */
    private boolean handleRxspSopServlet(RicohJavaDeviceApp app, AppZipFile servlet, String description) throws RxopException, AppZipFileException {
        if (app.isAutoRun()) {
            System.out.println(description + " is configured for autorun and "
                + "currently in sleep mode. Reboot skipped.");
            return false;
        }
        return updateServlet(servlet, description);
    }

    /**
     * Checks whether the installed RXSP servlet is active and configured for
     * auto-run. If it is not, it updates the servlet.
     *
     * @param app The installed servlet.
     * @param servlet Pointer to the servelet's App file.
     * @param description Description of servelet (for error messages).
     * @return True if the servlet needed to and was updated. False if the installed an active servelt required no upadte.
     * @throws RxopException Thrown byt update()
     * @throws AppZipFileException Thrown by update()
     */
    private boolean handleRxspServlet(RicohJavaDeviceApp app, AppZipFile servlet, String description) throws RxopException, AppZipFileException {
        // Both flags are required. An app that is active but not set to autorun still gets updated
        // and returns true.
        if (app.isActive() && app.isAutoRun()) {
            System.out.println(description + " is active and set to autorun. "
                + "No action is required.");
            return false;
        }
        return updateServlet(servlet, description);
    }

    /**
     * Returns true once update returns; an update failure comes back as an exception, not as
     * false.
     */
    private boolean updateServlet(AppZipFile servlet, String description) throws RxopException, AppZipFileException {
        System.out.println("Updating " + description + ".");
        _device.update(servlet, false);
        return true;
    }

    /**
     * Uninstalls installed servlet based on MFP device type.
     *
     * @throws RxopException SmartSDK or authentication error
     * @throws AppZipFileException File Error
     */
    public void uninstall() throws RxopException, AppZipFileException {
        // Removes the servlet chosen by device type. An authentication failure exits the process
        // the same way install() does; any other RxopException is rethrown to the caller.
        System.out.println("+ServletInstaller::uninstall():\t" + System.currentTimeMillis());
        try {
            if (_device.isFullNativeDevice()) {
                uninstallApp(_rxspServletSOPProductID, "RXSP-SOP");
            } else {
                uninstallApp(_rxspServletProductID, "RXSP");
            }

        } catch (RxopException rxe) {
            if (rxe.getStatusCode() == StatusCode.AUTHENTICATION_EXCEPTION) {
                System.err.println("Device credentials were invalid.");
                System.exit(ExitCode.InvalidCredentials.getValue());
            }
            throw rxe;
        }
        System.out.println("-ServletInstaller::uninstall():\t" + System.currentTimeMillis());
    }

    /**
     * Returns null when nothing matches, and installServlet turns that into an IOException. Only
     * the working directory is searched, not subfolders. The order of listFiles is unspecified, so
     * if several files carry the same ID, which one is found can vary.
     */
    private AppZipFile loadApp(String productId) {
        System.out.println("+ServletInstaller::loadApp():\t" + System.currentTimeMillis());
        AppZipFile targetApp = null;
        File[] files = new File(".").listFiles();
        if (files != null && files.length > 0) {
            AppZipFile[] azf = null;
            for (File f : files) {
                try {
                    azf = AppZipFile.Load(f);
                    // Only the first entry returned by Load is checked against the product ID.
                    if (productId.equals(azf[0].getProductID())) {
                        targetApp = azf[0];
                        break;
                    }
                } catch (AppZipFileException ex) {
                    // not an app zip file; skip it
                }
            }
        }

        System.out.println("-ServletInstaller::loadApp():\t" + System.currentTimeMillis());
        return targetApp;
    }

    /**
     * Works from the saved _installedApps snapshot, not a fresh query, so it sees the state from
     * the start of install(). It starts the app only if it is inactive, and stops at the first ID
     * match.
     */
    private void startApp(String appPid) throws Exception {
        System.out.println("+ServletInstaller::startApp():\t" + System.currentTimeMillis());
        for (RicohJavaDeviceApp app : this._installedApps) {
            if (appPid.equals(app.getProductID())) {
                if (!app.isActive()) {
                    _device.startApplication(appPid);
                }
                break;
            }
        }
        System.out.println("-ServletInstaller::startApp():\t" + System.currentTimeMillis());
    }

    private void uninstallApp(String productId, String description) throws RxopException {
        System.out.println("+ServletInstaller::uninstallApp():\t" + System.currentTimeMillis());
        System.out.println("Uninstalling " + description + " servlet." + System.currentTimeMillis()); //$NON-NLS-1$ //$NON-NLS-2$
        this._device.uninstall(productId);
        System.out.println(description + " servlet uninstalled." + System.currentTimeMillis());
        System.out.println("-ServletInstaller::uninstallApp():\t" + System.currentTimeMillis());
    }

    /**
     * Package-private, with no check of its own; callers decide based on the flag returned by
     * install().
     */
    void reboot() throws RxopException {
        System.out.println("+ServletInstaller::reboot" + System.currentTimeMillis());
        this._device.reboot();
        System.out.println("-ServletInstaller::reboot" + System.currentTimeMillis());
    }
}
