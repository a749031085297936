/*
 * Deserializes objects whose class descriptors carry a bundle name written by
 * OSGiAwareObjectOutputStream. Each class is first resolved the default way. Only when that fails
 * is the bundle name used to pick a ClassdefinitionProvider from the map given at construction,
 * and that provider then loads the class.
 */
package de.ixveza.platform.analytics.eclipse.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OSGiAwareObjectInputStream extends ObjectInputStream {

	private static final Log log = LogFactory.getLog(OSGiAwareObjectInputStream.class);
	/**
	 * Keyed by bundle symbolic name, and checked to be non-null in the constructor.
	 */
	private Map<String, ClassdefinitionProvider> bundleNamesToClassdefinitions;

	public OSGiAwareObjectInputStream(Map<String, ClassdefinitionProvider> bundleNamesToClassdefinitions,
			InputStream in) throws IOException {
		super(in);
		if (bundleNamesToClassdefinitions == null) {
			throw new IllegalArgumentException("null is not allowed for bundleNamesToClassdefinitions");
		}
		this.bundleNamesToClassdefinitions = bundleNamesToClassdefinitions;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		// the bundle annotation written by OSGiAwareObjectOutputStream precedes the class data
		String bundleInformation = readUTF();
		// The annotation is read before any resolution attempt, so the stream stays in position
		// whether or not the default lookup succeeds.
		try {
			return super.resolveClass(desc);
		} catch (ClassNotFoundException e) {
			// fall back to manually loading the class
			if (OSGiAwareObjectOutputStream.NOBUNDLE_MARKER.equals(bundleInformation)) {
				// Classes written outside any bundle have no provider to try, so the original
				// failure is rethrown.
				throw e;
			}
			ClassdefinitionProvider classdefinitionProvider = bundleNamesToClassdefinitions.get(bundleInformation);
			// An unknown bundle name is logged, and the original exception is rethrown.
			if (classdefinitionProvider == null) {
				log.error("Bundle "
						+ bundleInformation
						+ " was specified for class "
						+ desc.getName()
						+ " but could not be found via any ClassdefinitionProvider extension. Falling back to default classloader.");
				throw e;
			}
			// A ClassNotFoundException from the provider propagates to the caller.
			return classdefinitionProvider.provideClassdefinition(desc.getName());
		}
	}

}
