// Stand-in for the RXOP SDK's installed app, written from this project's callers.
package ricoh.rxop.rxinst;

/** An app installed on the device. */
public class RicohJavaDeviceApp {

    private final String[] _app;

    /** @param app productId, version, active, autorun */
    RicohJavaDeviceApp(String[] app) {
        _app = app;
    }

    /** @return The product ID. */
    public String getProductID() {
        return _app[0];
    }

    /** @return The installed version. */
    public String getVersion() {
        return _app[1];
    }

    /** @return Whether the app runs. */
    public boolean isActive() {
        return Boolean.parseBoolean(_app[2]);
    }

    /** @return Whether the app starts when the device boots. */
    public boolean isAutoRun() {
        return Boolean.parseBoolean(_app[3]);
    }
}
