/*
 * Bundle activator for the QVTo UI plug-in. It keeps a static reference to the running instance
 * and offers a method that runs a workspace .qvto file on one UML element. That method loads the
 * transformation and runs it only if loading reached at most warning severity. Any error or cancel
 * diagnostic is turned into an exception.
 */
package com.velmetia.plugin;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ModelManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.m2m.qvt.oml.BasicModelExtent;
import org.eclipse.m2m.qvt.oml.ExecutionContextImpl;
import org.eclipse.m2m.qvt.oml.TransformationExecutor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.uml2.uml.Element;
import org.osgi.framework.BundleContext;

public class QvtoPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.velmetia.qvto.ui"; //$NON-NLS-1$

	// The shared instance
	private static QvtoPlugin plugin;
	
	/**
	 * The constructor
	 */
	public QvtoPlugin() {
	}

	/**
	 * Returns null before start and after stop.
	 */
	public static QvtoPlugin getDefault(){
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The instance is published only after the super class has finished starting.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The reference is cleared before the super class shuts down.
		plugin = null;
		super.stop(context);
	}

	/**
	 * The file's workspace path becomes a platform resource URI, with the true flag encoding its
	 * segments.
	 */
	public void applyTransformation(IFile file, Element element) {
		TransformationExecutor executor = new TransformationExecutor(
				URI.createPlatformResourceURI(file.getFullPath().toString(), true), 
				((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet().getPackageRegistry());
		BasicModelExtent inputExtent = new BasicModelExtent();
		inputExtent.add(element);
		Diagnostic result = executor.loadTransformation();
		// Diagnostic severities are OK 0, INFO 1, WARNING 2, ERROR 4 and CANCEL 8, so execution is
		// skipped only when loading reports an error or a cancel.
		if (result.getSeverity() <= Diagnostic.WARNING) {
			result = executor.execute(new ExecutionContextImpl(), inputExtent);
		}
		// This check covers either the load result or the execution result. For example, a load
		// ERROR of 4 skips execution and is thrown here with the load message.
		if (result.getSeverity() > Diagnostic.WARNING) {
			throw new IllegalStateException(result.getMessage());
		}
	}
}
