/*
 * Searches a fixed sequence of sources for a floating license backup and returns the first value
 * found. findLicense tries each source only while the result is still null, so earlier sources
 * win. File-system locations and the test bundle resolve an entry named floating.license and feed
 * it through readFile or a stream reader into readFirstLine. Every failure along the way yields
 * null instead of an exception, so a null from findLicense means no source produced a usable line.
 */
package com.velmetia.obf.settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import com.velmetia.uml.messages.UmlLabPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * This class locates floating license files of a floating license backup file.
 * The locator looks for the files in the following ordering:
 * <ol>
 * <li>System property or environment variable "ixveza.floating.license".
 * <li>Eclipse instance location - floating.license inside workspace
 * <li>User home - floating.license
 * <li>Eclipse configuration location - floating.license inside config dir
 * <li>Eclipse installation location
 * <li>Eclipse home location
 * <li>test bundle resource
 * </ol>
 */
public class LicenseFileLocator {

    private static final String PROPERTY_NAME = "ixveza.floating.license";

    private static final String FILE_NAME = "floating.license";

    /**
     * Finds a floating license backup file, using the order specified in class description.
     *
     * @return The found floating licenes backup, or null if not found
     */
    public static String findLicense() {
        String encodedLicense = null;
        // use property, if set
        encodedLicense = readPropertyLicense();
        // The instance location needs a running platform; the user home file is read regardless,
        // so outside the platform only the property and user home are tried.
        if (Platform.isRunning() && encodedLicense == null) {
            encodedLicense = readFromLocation(Platform.getInstanceLocation());
        }
        if (encodedLicense == null) {
            encodedLicense = readFile(new File(System.getProperty("user.home"), FILE_NAME));
        }
        // the remaining locations need a running platform
        if (Platform.isRunning()) {
            if (encodedLicense == null) {
                encodedLicense = readFromLocation(Platform.getConfigurationLocation());
            }
            if (encodedLicense == null) {
                encodedLicense = readFromLocation(Platform.getInstallLocation());
            }
            if (encodedLicense == null) {
                // use home
                try {
                    // Eclipse home locations are found as OSGi services matching the home filter;
                    // any exception here, including one from a null reference array, leaves the
                    // result null.
                    BundleContext context = UmlLabPlugin.getInstance().getBundle().getBundleContext();
                    ServiceReference<?>[] refs = context.getServiceReferences(Location.class.getName(),
                            Location.ECLIPSE_HOME_FILTER);
                    // The loop does not stop at a hit: every non-null location reassigns the
                    // result, so the last location read decides.
                    for (ServiceReference<?> ref : refs) {
                        Location homeLoc = (Location) context.getService(ref);
                        if (homeLoc != null) {
                            encodedLicense = readFromLocation(homeLoc);
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
            if (encodedLicense == null) {
                // used for tests
                Bundle bundle = Platform.getBundle("com.velmetia.umllab.license.tests");
                // readFromBundle returns null when the test bundle is not installed, so this step
                // is harmless in normal runs.
                encodedLicense = readFromBundle(bundle);
            }

        }
        return encodedLicense;
    }

    private static String readPropertyLicense() {
        String val = SystemSettings.getPropertyOrEnv(LicenseFileLocator.PROPERTY_NAME);
        if (val == null) return null;
        return val;
    }

    private static String readFromLocation(Location location) {
        if (location == null) return null;
        URL url = location.getURL();
        // Only file URLs can be turned into a File, so locations with any other protocol are
        // skipped.
        if (!"file".equalsIgnoreCase(url.getProtocol())) return null;
        try {
            URI baseUri = url.toURI();
            // URI resolution appends to a base ending in a slash, turning file:/ws/ into
            // file:/ws/floating.license; without the slash it replaces the last segment, so
            // file:/ws gives file:/floating.license.
            URI licenseUri = baseUri.resolve(FILE_NAME);
            File licenseFile = new File(licenseUri);
            if (licenseFile.exists() && licenseFile.isFile()) {
                return readFile(licenseFile);
            }
            return null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private static String readFromBundle(Bundle bundle) {
        if (bundle == null) return null;
        // getEntry looks only inside the bundle itself; getResource is the fallback that searches
        // through the bundle's class loader.
        URL url = bundle.getEntry(FILE_NAME);
        if (url == null) {
            url = bundle.getResource(FILE_NAME);
        }
        if (url == null) return null;
        try {
            // The stream is decoded with the platform default charset, since no charset is given.
            Reader reader = new InputStreamReader(url.openStream());
            return readFirstLine(reader);
        } catch (IOException e) {
            return null;
        }
    }

    private static String readFile(File file) {
        Reader fileReader = null;
        try {
            fileReader = new FileReader(file);
            return readFirstLine(fileReader);
        } catch (IOException e) {
            return null;
        } finally {
            // Closed in finally so the file handle is released on success and on a read error
            // alike; a failure while closing does not change the result.
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    private static String readFirstLine(Reader reader) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(reader);
            String line = br.readLine();
            if (line == null) return null;
            // Only the first line counts, and it must be one or more ASCII letters, digits or
            // colons. For example, ab12:CD passes, while an empty line or one with a space or
            // trailing blank yields null.
            if (!line.matches("[a-zA-Z0-9:]+")) return null;
            return line;
        } catch (IOException e) {
            return null;
        }
    }
}
