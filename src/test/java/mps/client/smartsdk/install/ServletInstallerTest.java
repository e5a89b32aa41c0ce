/*
 * Tests the installer end to end. Each test starts a local HTTP device on a free port, writes any
 * app zips it needs into the working directory, and drives Main or ServletInstaller against that
 * device. It then reads the app list back through a second DeviceManager. tearDown stops the
 * device and deletes the zips after every test.
 */
package mps.client.smartsdk.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import printer.PrinterStub;
import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;

/**
 * Runs the installer against the printer stand-in, with app zips in the working directory.
 */
public class ServletInstallerTest {

    /**
     * Product IDs, each used both as the device's app key and as the zip file name, as in RXSP +
     * ".zip".
     */
    private static final String RXSP = "33817044";
    private static final String SOP = "1711276222";
    private HttpServer _printer;
    private String _address;

    private DeviceManager device(String apps) throws IOException {
        // Port 0 picks a free port. split drops the trailing empty string, so device("") passes
        // only port, user and password, while device(RXSP + ":2.0:true:true") adds one app at
        // version 2.0, active and autorun.
        _printer = PrinterStub.start(("0 admin secret " + apps).split(" "));
        _address = "127.0.0.1:" + _printer.getAddress().getPort();
        return new DeviceManager(_address, "admin", "secret");
    }

    /**
     * Creates productId.zip in the working directory, overwriting any earlier one; tearDown
     * removes it.
     */
    private static void writeZip(String productId, String version) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(productId + ".zip"))) {
            zip.putNextEntry(new ZipEntry("app.properties"));
            zip.write(("productId=" + productId + "\nversion=" + version).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns null when the product is not installed, which the assertNull checks rely on.
     */
    private static RicohJavaDeviceApp find(DeviceManager device, String productId) throws Exception {
        for (RicohJavaDeviceApp app : device.getInstalledApps()) {
            if (app.getProductID().equals(productId)) {
                return app;
            }
        }
        return null;
    }

    @After
    public void tearDown() {
        // Every test calls device() first, so _printer is set here; delete just returns false for
        // a zip the test never wrote.
        _printer.stop(0);
        new File(RXSP + ".zip").delete();
        new File(SOP + ".zip").delete();
    }

    @Test
    public void installRebootsIntoAnActiveServlet() throws Exception {
        writeZip(RXSP, "2.0");
        DeviceManager device = device("");
        // Main uses its own session; the device built above is used only to read the resulting
        // state.
        Main.main(new String[] {"install", _address, "admin", "secret"});
        RicohJavaDeviceApp app = find(device, RXSP);
        assertEquals("2.0", app.getVersion());
        assertTrue(app.isActive() && app.isAutoRun());
    }

    @Test
    public void failedRebootIsNotTakenForDone() throws Exception {
        // The installer is built while the device is up, then the server is stopped so the reboot
        // request cannot connect and must surface as RxopException.
        ServletInstaller installer = new ServletInstaller(device(""));
        _printer.stop(0);
        assertThrows(RxopException.class, installer::reboot);
    }

    @Test
    public void fullNativeDeviceGetsTheSopServlet() throws Exception {
        writeZip(RXSP, "2.0");
        writeZip(SOP, "2.0");
        DeviceManager device = device("full-native");
        Main.main(new String[] {"install", _address, "admin", "secret"});
        // On a full-native device only the SOP servlet may end up installed, even though the RXSP
        // zip is present too.
        assertNull(find(device, RXSP));
        assertTrue(find(device, SOP).isActive());
    }

    @Test
    public void uninstallRemovesTheServlet() throws Exception {
        DeviceManager device = device(RXSP + ":2.0:true:true");
        Main.main(new String[] {"uninstall", _address, "admin", "secret"});
        assertNull(find(device, RXSP));
    }

    @Test
    public void currentActiveAutorunServletIsLeftAlone() throws Exception {
        writeZip(RXSP, "2.0");
        // false means the installer did nothing, which in Main also means no reboot.
        assertFalse(new ServletInstaller(device(RXSP + ":2.0:true:true")).install());
    }

    @Test
    public void otherVersionIsUpdated() throws Exception {
        writeZip(RXSP, "2.0");
        DeviceManager device = device(RXSP + ":2.1:true:true");
        // The test expects the installed 2.1 to be replaced by the zip's older 2.0 as well.
        assertTrue(new ServletInstaller(device).install());
        assertEquals("2.0", find(device, RXSP).getVersion());
    }

    @Test
    public void missingZipEndsTheInstall() throws Exception {
        ServletInstaller installer = new ServletInstaller(device(""));
        // No zip is written, so install must fail with exactly this message.
        assertEquals("RXSP servlet not found.", assertThrows(IOException.class, installer::install).getMessage());
    }

    @Test
    public void wrongPasswordExitsWithInvalidCredentials() throws Exception {
        device(RXSP + ":2.0:true:true");
        // Both commands must end with the InvalidCredentials status when the password is refused.
        for (String command : new String[] {"install", "uninstall"}) {
            // Main runs in a child JVM built from this JVM's java binary and class path, so its
            // exit status can be read with waitFor without ending the test run.
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), Main.class.getName(),
                command, _address, "admin", "wrong").inheritIO().start();
            assertEquals(ExitCode.InvalidCredentials.getValue(), process.waitFor());
        }
    }
}
