package com.velmetia.umllab.ui;

import com.velmetia.obf.ui.ImageCache;
import com.velmetia.obf.ui.PluginImageRegistry;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.emf.util.BundleJob;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class UmlLabPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.velmetia.umllab.ui";

	public static final String ICON_PATH = "icons/";

	public static final String WINDOW_CONTEXT_ID = "com.velmetia.umllab.window.context";

	// The shared instance
	private static UmlLabPlugin instance;

	private ImageCache sharedResources;

	private IPersistentPreferenceStore persistentPreferenceStore;

	/**
	 * The constructor
	 */
	public UmlLabPlugin() {
		super();
	}
	
	public static UmlLabPlugin getDefault() {
		return instance;
	}

	/**
	 * A shell on the {@linkplain #getStandardDisplay() standard display}, shared by
	 * callers that have no shell of their own.
	 * 
	 * @see #getSharedShell()
	 */
	private static Shell sharedShell;

	/**
	 * Guarded by the com.velmetia.uml.messages.UmlLabPlugin class lock together with sharedShell. Once true, getSharedShell
	 * never retries and returns whatever sharedShell holds, null included.
	 */
	private static volatile boolean sharedShellReady;

	/**
	 * The adapter of {@link Shell}s and my default shell provider.
	 */
	private static final ShellAdapter shellAdapter = new ShellAdapter();

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Published only after super.start, so getDefault() returns null until the plug-in has
		// started and again after stop.
		instance = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Jobs owned by this plug-in are cancelled before the image cache and preferences they may
		// use are released.
		BundleJob.cancelJobs(this);
		
		super.stop(context);
		
		if (sharedResources != null) {
			sharedResources.dispose();
			sharedResources = null;
		}
		
		if (persistentPreferenceStore != null) {
			// Flushes preference changes on shutdown. Because the field is cleared, a later
			// getPersistentPreferenceStore call would create a fresh store.
			persistentPreferenceStore.save();
			persistentPreferenceStore = null;
		}
		
		sharedShell = null;
		
		instance = null;
	}

	public IPersistentPreferenceStore getPersistentPreferenceStore() {
		if (persistentPreferenceStore == null) {
			// Created on first use. The instance-scope node is "com.velmetia.umllab", which
			// is not PLUGIN_ID.
			persistentPreferenceStore = new ScopedPreferenceStore(new InstanceScope(), "com.velmetia.umllab");
		}
		
		return persistentPreferenceStore;
	}
	
	/**
	 * Determines if the current session is {@linkplain Platform#isRunning() running} as an
	 * interactive
	 * {@linkplain PlatformUI#isWorkbenchRunning() workbench-like
	 * application}.  This is determined by not being run in the {@code <noninteractive>} mode.
	 *
	 * @return whether the user can be interacted with in this session
	 */
	public static boolean isInteractive() {
		// Setting the system property com.velmetia.umllab.noninteractive to "true" (any
		// case) forces non-interactive mode even under a running workbench.
		return Platform.isRunning() && PlatformUI.isWorkbenchRunning() && ! Boolean.getBoolean("com.velmetia.umllab.noninteractive");
	}

	/**
	 * Checks if the workbench is running and initialized.
	 *
	 * @return whether the workbench is currently available (running and neither starting or closing)
	 */
	public static boolean isWorkbenchAvailable() {
		boolean result = false;
				
		if (Platform.isRunning() && PlatformUI.isWorkbenchRunning()) {
			IWorkbench workbench = PlatformUI.getWorkbench();
			// A workbench that is still starting or already closing counts as unavailable.
			result = (workbench != null)
					&& !(workbench.isStarting() || workbench.isClosing());
		}

		return result;
	}

	public ImageCache getSharedResources() {
		if (sharedResources == null) {
			sharedResources = new ImageCache();
		}
		return sharedResources;
	}

	@Override
	protected ImageRegistry createImageRegistry() {
		PluginImageRegistry result = null;

		// A display on the current thread is tried first, but a running workbench's display
		// replaces it. The error is thrown only when neither exists.
		Display device = Display.getCurrent();
		if (device != null) {
			result = new PluginImageRegistry(this, ICON_PATH, device);
		}

		if (PlatformUI.isWorkbenchRunning()) {
			result = new PluginImageRegistry(this, ICON_PATH, PlatformUI
					.getWorkbench().getDisplay());
		}
		
		if (result != null) {
			return result;
		}
		
		// If we get here, then there's no display to bind this plugin resource registry to!
		throw new SWTError(SWT.ERROR_THREAD_INVALID_ACCESS);
	}

	/**
	 * Queries the suggested display from which the specified {@code adaptable} object adapts
	 * to other types, or else the {@link #getStandardDisplay() default Display} if that
	 * fails to discover a {@code Display} object for the {@code adaptable}.
	 *
	 * @param adaptable may be anything, although some {@linkplain IAdaptable adaptables}
	 * are able to provide a {@code Display} or some sort of {@code IShellProvider}
	 * or {@code Shell}. The object may be {@code null} in which case
	 * the {@linkplain #getStandardDisplay() default Display} is returned
	 *
	 * @return the requested display, as best as this method can discover, or the {@link #getStandardDisplay() default Display} if necessary
	 */
	public static Display getDisplay(IAdaptable adaptable) {
			// optimize for the common case
			if (adaptable == null) {
				return getStandardDisplay();
			}
			
			// Tries a Display adapter, then a Shell, then an IShellProvider. A provider that
			// yields no shell falls back to the standard display.
			Display result = AdapterUtil.adapt(adaptable, Display.class);
			
			if (result == null) {
				Shell shell = AdapterUtil.adapt(adaptable, Shell.class);
				if (shell != null) {
					result = shell.getDisplay();
				} else {
					IShellProvider provider = AdapterUtil.adapt(adaptable, IShellProvider.class);
					if (provider != null) {
						shell = provider.getShell();
						if (shell != null) {
							result = shell.getDisplay();
						} else {
							result = getStandardDisplay();
						}
					} else {
						result = getStandardDisplay();
					}
				}
			}
			
			return result;
	}

	/**
	 * The standard display of the plugin: the current thread's display, or else
	 * the workbench display if a workbench is running.
	 *
	 * @return the best display to be used, or {@code null} if there is none
	 * @see #getSharedShell()
	 */
	public static Display getStandardDisplay() {
		Display result = Display.getCurrent();

		synchronized (Device.class) {
			result = Display.getCurrent();
			if ((result == null) && PlatformUI.isWorkbenchRunning()) {
				result = PlatformUI.getWorkbench().getDisplay();
			}
		}

		// Null when this thread has no display and no workbench is running.
		return result;
	}

	/**
	 * Gets the shared shell on my {@linkplain #getStandardDisplay() standard display}.
	 * This is a means of opening a modal dialog or such for a user that doesn't
	 * have any specific {@linkplain Shell shell} in mind.  Beware that this should
	 * <em>rarely</em> be required, because we should be able to obtain a relevant
	 * shell from the objects involved with the control that the user is interacting
	 * with.
	 *
	 * @return the shared shell, or {@code null} if it could not be created
	 * @see #isWorkbenchAvailable()
	 */
	public static Shell getSharedShell() {
		// Unsynchronized check; initSharedShell checks the flag again under the lock.
		if (!sharedShellReady) {
			initSharedShell();
		}
		
		return sharedShell;
	}

	/**
	 * Initializes my shared shell object, if it is not yet determined.  We do this
	 * on the initial display, if it is available.  If it is not available, then
	 * we cannot initialize the shell.
	 */
	private static void initSharedShell() {
		// The lock is not held across syncExec, which blocks until the UI thread has created the
		// shell. Two callers may therefore both create one, and the later one disposes its own.
		synchronized (com.velmetia.uml.messages.UmlLabPlugin.class) {
			if (sharedShellReady) {
				return;
			}
		}

		// The flag stays false here, so a later call tries again once the workbench is available.
		if (!isWorkbenchAvailable()) {
			return;
		}

		final Shell[] shells = new Shell[1];
		final Display shellDisplay = getStandardDisplay();
		
		if ((shellDisplay != null) && !shellDisplay.isDisposed()) {
			shellDisplay.syncExec(
				new Runnable() {
					@Override
				public void run() {
						// SWT shells must be created on their display's thread, hence syncExec.
						shells[0] = new Shell(shellDisplay);
					}
			});
		}
		
		synchronized (com.velmetia.uml.messages.UmlLabPlugin.class) {
			// The first thread to reach this point wins, even with a null shell. Clearing
			// shells[0] marks that this caller's shell was kept.
			if (!sharedShellReady) {
				sharedShell = shells[0];
				sharedShellReady = true;
				shells[0] = null;
			}
		}
		
		// A shell still held here lost the race and is disposed on its own UI thread.
		if ((shells[0] != null) && !shellDisplay.isDisposed()) {
			// it was already initialized for this display, so dispose ours
			shellDisplay.asyncExec(
				new Runnable() {
					@Override
				public void run() {
						shells[0].dispose();
					}
				});
		}
	}

	/**
	 * Access to the workbench window that is currently active, it being no more
	 * authoritative than that one which last received user input
	 * @return the most recently active workbench window, or {@code null} if it cannot be obtained
	 */
	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		try {
			return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		} catch (IllegalStateException e) {
			// PlatformUI.getWorkbench throws IllegalStateException when no workbench has been
			// created.
			return null;
		}
	}

	/**
	 * Access to the workbench page that is currently active, it being no more
	 * authoritative than that one which last received user input
	 * @return the most recently active workbench page, or {@code null} if it cannot be obtained
	 */
	public static IWorkbenchPage getActivePage() {
		IWorkbenchPage result = null;
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		if (window != null) {
			result = window.getActivePage();
		}
		return result;
	}

	/**
	 * Finds and returns the application's active shell, if possible.  Otherwise,
	 * returns {@code null}.
	 *
	 * @return the active {@code Shell}
	 */
	public static Shell findActiveShell() {
		Display _default = Display.getCurrent();

		// avoid redundant inter-thread communications to a foreign Display
		if (_default != null) {
			return getActiveShell();
		}
		
		_default = getStandardDisplay();
		
		// implies not running within a workbench
		if ((_default == null) || (_default == Display.getCurrent()) || _default.isDisposed()) {
			return null;
		}

		try {
			final Shell[] result = new Shell[1];
			
			_default.syncExec(
				new Runnable() {
					@Override
				public void run() {
						result[0] = getActiveShell();
					}
				});
	
			// The shell may be disposed after syncExec returns, so it is checked again here.
			return ((result[0] == null) || result[0].isDisposed())
					? null
					: result[0];
		} catch (SWTException s) {
			// A display disposed during syncExec just means there is no shell; other SWT errors
			// propagate.
			if (s.code == SWT.ERROR_DEVICE_DISPOSED) {
				return null;
			}

			throw s;
		}		
	}

	private static Shell getActiveShell() {
		Shell result = null;

		IWorkbenchWindow window = UmlLabPlugin.getActiveWorkbenchWindow();
		if (window != null) {
			result = window.getShell();
			
			// Assumes the window always has a shell; a disposed one is reported as null.
			if (result.isDisposed()) {
				result = null;
			}
		}

		return result;
	}

	/**
	 * Finds and returns the application's active shell, if possible. Failing
	 * that, returns the shared shell.
	 *
	 * @return the shell discovered from some source, or the shared shell if no better one is available
	 *
	 * @see #findActiveShell()
	 * @see #getSharedShell()
	 */
	public static Shell getShellOrDefault() {
		Shell result = findActiveShell();
			
		// The shared shell may itself be null if the workbench was never available.
		return (result != null)
				? result
				: getSharedShell();
	}

	/**
	 * Obtains an adapter to the workbench for solicting default things like the active or default shell.
	 * @return the workbench adapter
	 *
	 * @see #getShellProvider()
	 */
	public static IAdaptable getShellAdapter() {
		return shellAdapter;
	}

	/**
	 * Obtains an adapter to the workbench for solicting default things like the active or default shell.
	 * @return the workbench adapter
	 *
	 * @see #getShellAdapter()
	 */
	public static IShellProvider getShellProvider() {
		return shellAdapter;
	}

	/**
	 * Instructs me to run a {@link ShellRunnable} asynchronously, but with access to
	 * a {@code Shell}, which I take from the workbench's modal dialog shell provider.
	 * 
	 * @param runnable a shell runnable to run asynchronously
	 */
	public static void runAsync(ShellRunnable runnable) {
		runWithShell(runnable, true);
	}

	/**
	 * Instructs me to run a {@link ShellRunnable} synchronously, but with access to
	 * a {@code Shell}, which I take from the workbench's modal dialog shell provider.
	 * 
	 * @param runnable a shell runnable to run synchronously
	 */
	public static void runSync(ShellRunnable runnable) {
		runWithShell(runnable, false);
	}

	private static void runWithShell(final ShellRunnable runnable, final boolean async) {
		// The task is posted to the standard display, which must be non-null here. If it is the
		// caller's own display, syncExec runs it inline.
		Display display1 = getStandardDisplay();
		final Display standardDisplay = display1;
		
		Runnable task =
			new Runnable() {
				@Override
			public void run() {
					Shell shell;

					// If there's a modal dialog open, it may be tied to a different
					// display than that to which we were asked to post
					shell = getModalShell();
					runnable.setShell(shell);
					
					// Ensure that we post to the display on which this shell resides
					Display display2 = shell.getDisplay();
					
					// When the modal shell lives on the standard display, the runnable runs inside
					// this task. Otherwise it is reposted to the shell's display with the same
					// sync or async mode.
					if (standardDisplay != display2) {
						if (async) {
							display2.asyncExec(runnable);
						} else {
							display2.syncExec(runnable);
						}
					} else {
						runnable.run();
					}
				}
			};

		if (async) {
			display1.asyncExec(task);
		} else {
			display1.syncExec(task);
		}
	}

	/**
	 * Access to the default shell that should be used for opening modal dialogs.
	 *
	 * @return the shell of the workbench's modal dialog shell provider
	 */
	public static Shell getModalShell() {
		// Throws IllegalStateException if no workbench has been created.
		return PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
	}

	private static class ShellAdapter
			implements IAdaptable, IShellProvider {

		@Override
		public Object getAdapter(Class adapter) {
			// Only Shell is adapted; every other type yields null.
			return adapter == Shell.class
				? getShell()
				: null;
		}

		@Override
		public Shell getShell() {
			// Interactive sessions get only the active shell, which may be null. Non-interactive
			// ones fall back to the shared shell.
			return isInteractive()
				? findActiveShell()
				: getShellOrDefault();
		}
	}
}
