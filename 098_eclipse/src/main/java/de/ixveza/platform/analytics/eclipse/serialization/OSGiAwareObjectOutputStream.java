/*
 * Serializes objects and writes the symbolic name of the defining bundle after each class
 * descriptor, or NOBUNDLE_MARKER when the class has no bundle. OSGiAwareObjectInputStream reads
 * this name back.
 */
package de.ixveza.platform.analytics.eclipse.serialization;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class OSGiAwareObjectOutputStream extends ObjectOutputStream {

	public static final String NOBUNDLE_MARKER = "%nobundle%";

	public OSGiAwareObjectOutputStream(OutputStream out) throws IOException {
		super(out);
	}

	@Override
	protected void annotateClass(Class<?> cl) throws IOException {
		Bundle bundle = FrameworkUtil.getBundle(cl);
		if (bundle != null) {
			writeUTF(bundle.getSymbolicName());
		} else {
			writeUTF(NOBUNDLE_MARKER);
		}
	}

}
