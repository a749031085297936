package com.velmetia.obf.workbench;

import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.obf.ui.ImageCache;
import com.velmetia.obf.ui.PluginImageRegistry;

import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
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

public class UmlLabPlugin extends AbstractUIPlugin {
    public static final String ICONS_PATH = "icons/"; //$NON-NLS-1$
    // window context id
    public static final String WINDOW_CONTEXT_ID = "com.velmetia.umllab.window.context"; //$NON-NLS-1$
    public static final String UI_PLUGIN_ID = "com.velmetia.umllab.ui"; //$NON-NLS-1$

    public static final String LEGACY_PLUGIN_ID = "de.ixveza.umllab"; //$NON-NLS-1$
    // singleton instance of plugin
    private static UmlLabPlugin instance;

    public static UmlLabPlugin getInstance() {
        return instance;
    }

    // Overrides
    /**
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext
     *      )
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Published only after super.start succeeds, so getInstance returns null before start and
        // again after stop.
        instance = this;
    }

    /**
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext
     *      )
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // stop clears everything created lazily, so a later getter call creates a fresh instance.
        BundleJob.cancelJobs(this);
        super.stop(context);
        if (modelManager != null) {
            modelManager.dispose();
            modelManager = null;
        }
        if (preferenceStore != null) {
            // Persists pending changes before the store is dropped; a later
            // getPersistentPreferenceStore call builds a new store.
            preferenceStore.save();
            preferenceStore = null;
        }
        if (cleanupJob != null) {
            cleanupJob.cancel();
            cleanupJob = null;
        }
        sharedShell = null;
        instance = null;
    }

    /**
     * Lazily gets the preference store on the {@link InstanceScope}.
     * 
     * @return the preference store
     */
    public IPersistentPreferenceStore getPersistentPreferenceStore() {
        // Created on first use, not in start, so it is rebuilt on demand after stop.
        if (preferenceStore == null) {
            preferenceStore = new ScopedPreferenceStore(new InstanceScope(),
                    "com.velmetia.umllab"); //$NON-NLS-1$
        }
        return preferenceStore;
    }

    private ImageCache modelManager;
    private IPersistentPreferenceStore preferenceStore;

    // Utility methods
    /**
     * Queries whether I am running in interactive mode.
     * 
     * @return whether I am interactive
     */
    public static boolean isInteractive() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case;
        // an absent or other value keeps interactive mode.
        if (Platform.isRunning() && PlatformUI.isWorkbenchRunning()
                && !Boolean.getBoolean("com.velmetia.umllab.noninteractive")) { //$NON-NLS-1$
            return true;
        }

        return false;
    }

    /**
     * Queries whether the workbench is <em>ready</em>. That is, it exists,
     * it is not {@link IWorkbench#isStarting() starting} and it is not
     * {@link IWorkbench#isClosing() closing}.
     * 
     * @return whether the workbench is ready for all the things we may want
     *         to do with a workbench
     */
    public static boolean isWorkbenchReady() {
        // getWorkbench is only reached after isWorkbenchRunning, so it does not throw here.
        if (Platform.isRunning() && PlatformUI.isWorkbenchRunning()) {
            IWorkbench workbench = PlatformUI.getWorkbench();
            if (workbench != null && !workbench.isStarting()
                    && !workbench.isClosing()) {
                return true;
            }
        }

        return false;
    }

    public ImageCache getModelManager() {
        if (modelManager == null) {
            modelManager = new ImageCache();
        }
        return modelManager;
    }

    @Override
    protected ImageRegistry createImageRegistry() {
        PluginImageRegistry result = null;

        // When both displays are available, the workbench display set below replaces this one.
        if (Display.getCurrent() != null) {
            result = new PluginImageRegistry(this, ICONS_PATH,
                    Display.getCurrent());
        }

        if (PlatformUI.isWorkbenchRunning()) {
            result = new PluginImageRegistry(this, ICONS_PATH, PlatformUI
                    .getWorkbench().getDisplay());
        }

        // Neither the current thread nor a running workbench supplied a display, so no registry
        // can be built.
        if (result == null) {
            throw new SWTError(SWT.ERROR_THREAD_INVALID_ACCESS);
        }

        return result;
    }

    /**
     * Gets the display on which the specified <tt>adaptable</tt> operates.
     * If the <tt>adaptable</tt> adapts to a {@link Display}, that display is
     * used; otherwise the display of the {@link Shell} or
     * {@link IShellProvider} it adapts to.
     * If the <tt>adaptable</tt> is
     * <code>null</code>
     * , or none of these is available, then the
     * {@linkplain #getDefaultDisplay() default display} is provided.
     * 
     * @param adaptable
     *            an <tt>IAdaptable</tt>. Can be provided as
     *            <tt>null</tt>
     * @return the associated
     *         <tt>Display</tt>
     * @see #getShellAdapter()
     */
    public static Display getDisplay2(IAdaptable adaptable) {
        // The lookup order is a Display adapter, then a Shell adapter, then an IShellProvider
        // adapter, then the default display.
        if (adaptable == null) {
            return getDefaultDisplay();
        }

        Display display = AdapterUtil.adapt(adaptable,
                Display.class);

        if (display != null) {
            return display;
        }

        Shell shell = AdapterUtil.adapt(adaptable, Shell.class);

        if (shell != null) {
            return shell.getDisplay();
        }

        IShellProvider shellProvider =
                AdapterUtil.adapt(adaptable,
                        IShellProvider.class);

        if (shellProvider != null) {
            shell = shellProvider.getShell();

            if (shell != null) {
                return shell.getDisplay();
            }
        }

        return getDefaultDisplay();
    }

    /**
     * Gets the default <tt>{@link Display}</tt> on which I have available
     * workbench state.
     * 
     * @return the default <tt>Display</tt>
     */
    public static Display getDefaultDisplay() {
        // The current thread's display wins; otherwise the workbench display is used; null when
        // neither exists, for example on a plain thread before the workbench runs.
        Display result = Display.getCurrent();

        synchronized (Device.class) {
            result = Display.getCurrent();

            if ((result == null) && PlatformUI.isWorkbenchRunning()) {
                result = PlatformUI.getWorkbench().getDisplay();
            }
        }

        return result;
    }

    /**
     * Gets a shared shell for any client that requires one when there is
     * otherwise no shell to be accessible.
     * 
     * @return the shared shell, or <code>null</code> if the workbench is not
     *         ready
     * @see #isWorkbenchReady()
     */
    public static Shell getSharedShell() {
        // Once an attempt has been recorded, this returns the stored shell even if it is null,
        // because the display was unusable at that time.
        if (!sharedShellCreated) {
            initSharedShell();
        }
        return sharedShell;
    }

    private static void initSharedShell() {
        // Fast exit when another thread has already recorded a shell; it uses the same lock as the
        // recording step below.
        synchronized (com.velmetia.uml.messages.UmlLabPlugin.class) {
            if (sharedShellCreated) {
                return;
            }
        }

        // Returns without setting the flag, so a later call tries again once the workbench is
        // ready.
        if (!isWorkbenchReady()) {
            return;
        }

        // the shell must be created on the display's thread
        final Shell[] shells = new Shell[1];
        final Display display = getDefaultDisplay();

        if ((display != null) && !display.isDisposed()) {
            // Blocks until the UI thread has created the shell; shells[0] stays null if the
            // display was unusable.
            display.syncExec(new Runnable() {
                public void run() {
                    shells[0] = new Shell(display);
                }
            });
        }

        // Re-checked under the lock because several threads can reach this point; only the first
        // records its shell, even a null one.
        synchronized (com.velmetia.uml.messages.UmlLabPlugin.class) {
            if (!sharedShellCreated) {
                sharedShell = shells[0];
                sharedShellCreated = true;
                shells[0] = null; // will set the global shell or dispose it
            }
        }

        // display is non-null here, because shells[0] can only be set when the display was usable.
        if ((shells[0] != null) && !display.isDisposed()) {
            // another thread already set the shared shell; dispose this one
            display.asyncExec(new Runnable() {
                public void run() {
                    shells[0].dispose();
                }
            });
        }
    }

    /**
     * Gets the active workbench window if any and if accessing it is safe
     * in the current context.
     * 
     * @return the active
     *         <tt>IWorkbenchWindow</tt>, or
     *         <tt>null</tt> if the workbench is busy starting or stopping or
     *         there is no workbench window active
     */
    public static IWorkbenchWindow getActiveWorkbenchWindow2() {
        try {
            // PlatformUI.getWorkbench throws IllegalStateException when no workbench exists; that
            // case is reported as no window.
            return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Gets the active page in the active workbench if any and if accessing
     * it
     * is safe in the current context.
     * 
     * @return the active workbench page, or
     *         <tt>null</tt> if there isn't one
     */
    public static IWorkbenchPage getActivePage() {
        IWorkbenchWindow window = getActiveWorkbenchWindow2();

        if (window != null) {
            return window.getActivePage();
        }

        return null;
    }

    /**
     * Gets the best shell available at the moment. The client must not
     * depend on having a shell being available.
     * 
     * @return the current best shell, or
     *         <code>null</code> if there is no shell available
     */
    public static Shell getActiveShell() {
        // On a UI thread the active window's shell is returned directly, even if null, and no
        // other display is tried.
        final Display display = Display.getCurrent();

        if (display != null) {
            return getWorkbenchWindowShell();
        }

        final Display fallbackDisplay = getDefaultDisplay();

        if ((fallbackDisplay != null) && (fallbackDisplay != display)
                && !fallbackDisplay.isDisposed()) {
            try {
                final Shell[] shells = new Shell[1];

                // this is safe here because it is only performed on another
                // display;
                // if
                // this were from the UI thread we would have already been
                // satisfied earlier
                fallbackDisplay.syncExec(new Runnable() {
                    public void run() {
                        shells[0] = getWorkbenchWindowShell();
                    }
                });

                // A shell disposed between the query and this check is reported as null.
                return (((shells[0] == null) || shells[0].isDisposed()) ? null
                    : shells[0]);
            } catch (SWTException e) {
                // a disposed display yields no shell
                if (e.code != SWT.ERROR_DEVICE_DISPOSED) {
                    throw e;
                }
            }
        }

        return null;
    }

    private static Shell getWorkbenchWindowShell() {
        IWorkbenchWindow window = getActiveWorkbenchWindow2();

        if (window != null) {
            Shell shell = window.getShell();

            // A window can outlive its disposed shell; callers get null instead of a disposed
            // shell.
            if (!shell.isDisposed()) {
                return shell;
            }
        }

        return null;
    }

    /**
     * Obtains a shell that can be used as a parent for a dialog. It attempts
     * to provide the best known modal shell, but if none is available then
     * the
     * shared shell is provided as a backstop. The client must always be ready
     * to handle a
     * <code>null</code> result code as an indication that there are just no
     * good options for a dialog shell
     * at the moment
     * 
     * @return the current best dialog shell, or
     *         <code>null</code> if no dialog shells are available
     */
    public static Shell getDialogShell() {
        // The shared shell is the last fallback, so the result is null only if the workbench is
        // not ready or no display was usable.
        final Shell result = getActiveShell();

        return (result != null) ? result : getSharedShell();
    }

    /**
     * Gets an adapter that by the {@link IAdaptable#getAdapter(Class)}
     * protocol
     * can provide the best known modal shell. It
     * is important that clients query the shell adapter each time they want to
     * access it, as a point in time query is not safe.
     * 
     * @return an adapter on the best modal shell available at the moment
     * @see IAdaptable#getAdapter(Class)
     */
    public static IAdaptable getShellAdapter() {
        // One stateless instance serves as both adapter and provider; each getShell call
        // recomputes the shell.
        return shellProvider;
    }

    /**
     * Gets a shell provider that can provide the best known modal shell.
     * It
     * is important that clients query the shell provider each time they want
     * to access it, as a point in time query is not safe.
     * 
     * @return an
     *         <tt>IShellProvider</tt> on the best modal shell available at
     *         the moment
     * @see #getShellAdapter()
     */
    public static IShellProvider getShellProvider() {
        return shellProvider;
    }

    /**
     * Run a command with a shell context.
     * 
     * @param runnable to be run
     */
    public static void asyncRunWithShell(final ShellRunnable runnable) {
        runWithShell(runnable, true);
    }

    /**
     * Runs a command with a shell context in a synchronous manner.
     * 
     * @param runnable to perform as a synchronous job
     */
    public static void syncRunWithShell(ShellRunnable runnable) {
        runWithShell(runnable, false);
    }

    private static void runWithShell(final ShellRunnable runnable,
            final boolean async) {
        // Runs in two hops: the modal shell is fetched on the default display, then the runnable
        // moves to that shell's display if it differs; the sync variant blocks the caller through
        // both hops.
        final Display display = getDefaultDisplay();
        Runnable runOnDefaultDisplay = new Runnable() {
            public void run() {
                final Shell shell = getModalShell();
                runnable.setShell(shell);
                Display realDisplay = shell.getDisplay();
                if (display != realDisplay) {
                    if (async) {
                        realDisplay.asyncExec(runnable);
                    } else {
                        realDisplay.syncExec(runnable);
                    }
                } else {
                    runnable.run();
                }
            }
        };

        if (async) {
            display.asyncExec(runOnDefaultDisplay);
        } else {
            display.syncExec(runOnDefaultDisplay);
        }
    }

    private static final long TWO_HOURS_MILLIS = TimeUnit.HOURS.toMillis(2);

    /**
     * Gets a context shell to use as a parent for modal operations and
     * dialogs.
     * This returns the best known shell context for the current operation.
     * 
     * @return a modal shell
     */
    public static Shell getModalShell() {
        // Requires a running workbench, because PlatformUI.getWorkbench throws
        // IllegalStateException otherwise.
        return (PlatformUI.getWorkbench().getModalDialogShellProvider()
                .getShell());
    }

    // Inner classes
    private static class ShellProvider implements IAdaptable, IShellProvider {
        /**
         * Only Shell is answered; every other adapter type, including IShellProvider, yields null.
         */
        public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
            if (adapter == Shell.class) {
                return getShell();
            }

            return null;
        }

        public Shell getShell() {
            // Interactive mode uses only the active shell and may return null; otherwise the
            // shared shell is the fallback.
            return isInteractive() ? getActiveShell() : getDialogShell();
        }
    }

    private Job cleanupJob;

    private static final ShellProvider shellProvider =
            new ShellProvider();

    private static Shell sharedShell;

    /**
     * Set after the first completed creation attempt, even one that produced no shell; it is
     * written only while holding the com.velmetia.uml.messages.UmlLabPlugin.class lock.
     */
    private static volatile boolean sharedShellCreated;

}
