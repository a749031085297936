package com.velmetia.uml.messages;

import java.nio.file.Files;
import java.util.Map;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * The core plug-in started in an OSGi framework, as the program starts it: its HTTP clients ask
 * the framework for the proxy service (there is none here, so requests go direct), the platform
 * for the installed features, and the configuration preferences are kept in the framework's
 * storage folder.
 */
public final class RunningCore implements AutoCloseable {

	private final Framework framework;
	private final UmlLabPlugin core = new UmlLabPlugin();

	public RunningCore() throws Exception {
		framework = new EquinoxFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE,
				Files.createTempDirectory("osgi").toString(), Constants.FRAMEWORK_STORAGE_CLEAN, "onFirstInit"));
		framework.start();
		// the platform (installed features) and the preference service, whose scopes (configuration,
		// instance) are the framework's areas
		InternalPlatform.getDefault().start(framework.getBundleContext());
		new org.eclipse.core.internal.preferences.Activator().start(framework.getBundleContext());
		core.start(framework.getBundleContext());
	}

	public UmlLabPlugin plugin() {
		return core;
	}

	@Override
	public void close() throws Exception {
		core.stop(framework.getBundleContext());
		InternalPlatform.getDefault().stop(framework.getBundleContext());
		framework.stop();
		framework.waitForStop(10000);
	}
}
