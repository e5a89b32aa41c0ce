// Stand-in for the RXOP SDK's app zip reader, written from this project's callers. Each entry
// named app.properties in the zip describes one app by its productId and version.
package ricoh.rxop.rxinst;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** An app held in an app zip file. */
public class AppZipFile {

    private final String _fileName;
    private final Properties _properties = new Properties();

    private AppZipFile(String fileName) {
        _fileName = fileName;
    }

    /**
     * @return One entry for each app.properties in the zip.
     * @throws AppZipFileException The file is no zip or holds no app.
     */
    public static AppZipFile[] Load(File file) throws AppZipFileException {
        List<AppZipFile> apps = new ArrayList<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (("/" + entry.getName()).endsWith("/app.properties")) {
                    AppZipFile app = new AppZipFile(file.getName());
                    try (InputStream in = zip.getInputStream(entry)) {
                        app._properties.load(in);
                    }
                    apps.add(app);
                }
            }
        } catch (IOException | RuntimeException ex) {
            throw new AppZipFileException(file + " is no app zip: " + ex);
        }
        if (apps.isEmpty()) {
            throw new AppZipFileException(file + " holds no app.properties");
        }
        return apps.toArray(new AppZipFile[0]);
    }

    /** @return The name of the zip file. */
    public String getFileName() {
        return _fileName;
    }

    /** @return The product ID. */
    public String getProductID() {
        return _properties.getProperty("productId");
    }

    /** @return The app's version. */
    public String getVersion() {
        return _properties.getProperty("version");
    }
}
