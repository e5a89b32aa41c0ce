// Stand-in for the RXOP SDK's device session, written from this project's callers. It talks plain
// HTTP, with basic auth, to the printer stand-in printer.PrinterStub.
package ricoh.rxop.rxinst;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxcommon.StatusCode;

/** A session with the device at host:port. */
public class DeviceSession {

    private final String _address;
    private final String _authorization;

    /** Constructor. */
    public DeviceSession(String address, String user, String password) {
        _address = address;
        _authorization = "Basic " + Base64.getEncoder().encodeToString(
            (user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** @return The installed apps. */
    public RicohJavaDeviceApp[] getInstalledApps() throws RxopException {
        List<RicohJavaDeviceApp> apps = new ArrayList<>();
        for (String line : send("apps")) {
            apps.add(new RicohJavaDeviceApp(line.split(":")));
        }
        return apps.toArray(new RicohJavaDeviceApp[0]);
    }

    /** @return Whether the device is full native. */
    public boolean isFullNativeDevice() throws RxopException {
        return send("type").contains("full-native");
    }

    /** Installs the zip's app, or updates it when {@code update} is set. */
    public void install(AppZipFile app, boolean update, boolean allowDeviceLock) throws RxopException {
        send((update ? "update/" : "install/") + app.getProductID() + "/" + app.getVersion()
            + "?allowDeviceLock=" + allowDeviceLock);
    }

    /** Removes an app. */
    public void uninstall(String productId) throws RxopException {
        send("uninstall/" + productId);
    }

    /** Starts an app. */
    public void start(String productId) throws RxopException {
        send("start/" + productId);
    }

    /** Reboots the device. */
    public void reboot() throws RxopException {
        send("reboot");
    }

    private List<String> send(String command) throws RxopException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://" + _address + "/" + command).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", _authorization);
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new RxopException(StatusCode.AUTHENTICATION_EXCEPTION, "credentials refused");
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new RxopException(StatusCode.DEVICE_EXCEPTION, command + ": HTTP " + status);
            }
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null;) {
                    lines.add(line);
                }
            }
            return lines;
        } catch (IOException ex) {
            throw new RxopException(StatusCode.DEVICE_EXCEPTION, command + ": " + ex);
        }
    }
}
