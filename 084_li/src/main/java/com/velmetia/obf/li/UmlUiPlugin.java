/*
 * Manages the plugin's life cycle and connects UML selection tracking and task activation to the
 * context framework. start stores the shared instance, which LazyStartup and ExtensionFactory
 * need. So start must run before either of them is used. lazyStart finds the "uml2" structure
 * bridge, uses a UmlStructureBridge for it, and adds a selection monitor. ExtensionFactory returns
 * one activation listener, created only when first asked for. That listener removes itself when a
 * task is about to be activated. stop removes the monitor and the listener before clearing the
 * instance.
 */
package com.velmetia.obf.li;

import com.velmetia.mylyn.uml.UmlStructureBridge;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExecutableExtensionFactory;
import org.eclipse.mylyn.context.core.AbstractContextStructureBridge;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.ui.IContextUiStartup;
import org.eclipse.mylyn.internal.context.core.ContextCorePlugin;
import org.eclipse.mylyn.internal.context.ui.ContextUiPlugin;
import org.eclipse.mylyn.monitor.ui.MonitorUi;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITaskActivationListener;
import org.eclipse.mylyn.tasks.core.TaskActivationAdapter;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class UmlUiPlugin extends AbstractUIPlugin {

	private static UmlUiPlugin instance;

	public static final String PLUGIN_ID = "com.velmetia.mylyn.ui";

	private UmlSelectionMonitor selectionMonitor;

	/**
	 * This field is shared between getActivationListener and clearActivationListener, and both
	 * read and write it only while holding this object's lock.
	 */
	ITaskActivationListener activationListener;

	public static UmlUiPlugin getInstance() {
		return instance;
	}

	/**
	 * Repeated calls return the same adapter until clearActivationListener resets the field. After
	 * that, the next call creates a new adapter.
	 */
	synchronized ITaskActivationListener getActivationListener() {
		if (activationListener == null) {
			activationListener = new ActivationAdapter();
		}
		return activationListener;
	}

	void clearActivationListener() {
		ITaskActivationListener temp = null;
		// The field is taken and set to null while the lock is held. A second or concurrent call
		// then sees null and does nothing, so each listener is removed once, and that removal runs
		// outside the lock.
		synchronized (this) {
			if (activationListener != null) {
				temp = activationListener;
				activationListener = null;
			}
		}
		if (temp != null) {
			TasksUi.getTaskActivityManager().removeActivationListener(temp);
		}
	}

	/**
	 * The constructor.
	 */
	public UmlUiPlugin() {
		super();
	}

	/**
	 * This method is called upon plug-in activation
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;
	}

	private void lazyStart() {
		// If no bridge is registered under "uml2", no monitor is created, and lazyStop then has no
		// monitor to remove.
		AbstractContextStructureBridge bridge = ContextCore.getStructureBridge("uml2");
		if (bridge != null) {
			AbstractContextStructureBridge umlStructureBridge = resolveBridge(bridge);
			selectionMonitor = new UmlSelectionMonitor(umlStructureBridge);
			MonitorUi.getSelectionMonitors().add(selectionMonitor);
		}
	}

	private AbstractContextStructureBridge resolveBridge(AbstractContextStructureBridge bridge) {
		// keep the bridge if it is already the UML bridge, otherwise register a new one
		if (bridge instanceof UmlStructureBridge) {
			return bridge;
		} else {
			// When the bridge under that key is some other type, a new UmlStructureBridge is
			// registered with the context core, and the monitor gets the new bridge.
			UmlStructureBridge replacement = new UmlStructureBridge();
			ContextCorePlugin.getDefault().addStructureBridge(replacement);
			return replacement;
		}
	}

	private void lazyStop() {
		if (selectionMonitor != null) {
			MonitorUi.getSelectionMonitors().remove(selectionMonitor);
		}
		clearActivationListener();
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// The monitor and listener are removed while instance is still set, and before super.stop
		// runs.
		lazyStop();
		super.stop(context);
		instance = null;
	}

	public static class LazyStartup implements IContextUiStartup {
		public void lazyStartup() {
			// Relies on start having set instance. Before that, getInstance returns null and this
			// call throws a NullPointerException.
			UmlUiPlugin.getInstance().lazyStart();
		}
	}

	public static class ExtensionFactory implements IExecutableExtensionFactory {
		public Object create() throws CoreException {
			return UmlUiPlugin.getInstance().getActivationListener();
		}
	}

	private static final class ActivationAdapter extends TaskActivationAdapter {

		@Override
		public void preTaskActivated(ITask task) {
			ContextUiPlugin.getDefault();
			// Removes the listener on its first preTaskActivated, so it does not react to later
			// activations.
			UmlUiPlugin.getInstance().clearActivationListener();
		}

		@Override
		public void preTaskDeactivated(ITask task) {
			// ignore
		}

		@Override
		public void taskActivated(ITask task) {
			// ignore
		}

		@Override
		public void taskDeactivated(ITask task) {
			// ignore
		}
	}

}
