/*
 * Deserializes objects, resolving each class through registered OSGi bundles before the default
 * lookup. Bundles must be added before reading starts.
 */
package com.velmetia.obf.ast;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;

public class BundleObjectInputStream extends ObjectInputStream {

	private final List<Bundle> bundles = new ArrayList<Bundle>();

	public BundleObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	public void addBundle(Bundle bundle) {
		this.bundles.add(bundle);
	}

	@Override
	public Class<?> resolveClass(ObjectStreamClass desc)
			throws IOException, ClassNotFoundException {
		// Bundles are tried in the order they were added. The first bundle that loads the name
		// wins; otherwise the default resolution at the end applies.
		for (Bundle b : this.bundles) {
			try {
				Class cl = b.loadClass(desc.getName());
				if (cl != null) {
					return cl;
				}
			} catch (ClassNotFoundException e) {
				// try the next bundle
			}
		}
		return super.resolveClass(desc);
	}

}
