/*
 * Answers license-manager callbacks with UI: a terms-acceptance dialog, a dialog when no license
 * is available, and an expiry reminder for the first notice of a product change. Reminder
 * throttling state lives in instance-scope preferences, in one node per product and serial number.
 * shouldShowReminder reads it, showExpiryReminder updates it, and pruneOldNodes keeps the number
 * of nodes bounded. Two atomic flags keep the terms dialog and the background license check from
 * running twice at once. isSuspended remembers whether workbench shutdown has been seen.
 */
package com.velmetia.licensing.expiry;

import com.velmetia.obf.listener.FloatingLicenseListener;
import com.velmetia.licensing.dialogs.ExpiryDialog;
import com.velmetia.licensing.dialogs.NeedLicenseDialog;
import com.velmetia.licensing.dialogs.TermsDialog;
import com.velmetia.obf.model.License;
import com.velmetia.obf.notice.LicenseNotice;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.obf.provider.LicenseDataFlag;
import com.velmetia.obf.provider.LicenseProvider;
import com.velmetia.obf.workbench.ShellRunnable;
import com.velmetia.obf.workbench.UmlLabPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.osgi.service.prefs.BackingStoreException;

public class LicenseExpiryNotifier implements FloatingLicenseListener
{
    private static final String lastShownKey = "lastShown"; //$NON-NLS-1$

    private static final String askAgainKey = "askAgain"; //$NON-NLS-1$

    private static final String expiryDialogNodeId = "com.velmetia.umllab.ui.showLicenseExpiryDialog"; //$NON-NLS-1$

    /**
     * Set while a terms dialog is pending, so concurrent requests return false instead of opening
     * a second one.
     */
    private final AtomicBoolean dialogShowing = new AtomicBoolean(false);

    /**
     * Set from scheduling until the job's license check finishes, so at most one check job is
     * pending.
     */
    private final AtomicBoolean checkScheduled = new AtomicBoolean(false);

    @Override
    public boolean isInteractive()
    {
        return UmlLabPlugin.isInteractive();
    }

    @Override
    public boolean onRequest(LicenseManager features, LicenseProvider terms, LicenseDataFlag licenseRequest)
    {
        // getAndSet tests and claims the flag in one step, so two threads cannot both get past
        // this point.
        if (dialogShowing.getAndSet(true))
        {
            return false;
        }

        // When all three legal settings are already recorded as accepted, no dialog is shown and
        // false is returned.
        if (isEulaAccepted())
        {
            return false;
        }

        // The one-element array lets the anonymous Runnable hand its answer back. It stays false
        // if the dialog throws.
        final boolean[] result = new boolean[1];
        try
        {
            // syncExec blocks the calling thread until the dialog has run on the UI thread, so
            // result[0] is set before it is read.
            UmlLabPlugin.getDefaultDisplay().syncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    Shell shell = UmlLabPlugin.getModalShell();
                    TermsDialog dialog = new TermsDialog(shell, licenseRequest, terms);
                    dialog.open();
                    result[0] = dialog.isAccepted();
                }
            });
        }
        finally
        {
            // Released in finally, so an exception in the dialog does not leave later requests
            // refused.
            dialogShowing.set(false);
        }
        return result[0];
    }

    private boolean isEulaAccepted()
    {
        try
        {
            // Reads java.util.prefs user preferences, not the Eclipse store used for reminders. A
            // missing key defaults to 0 and counts as not accepted.
            Preferences settings = Preferences.userRoot().node("de/ixveza/legal"); //$NON-NLS-1$

            int eula = settings.getInt("eula", 0); //$NON-NLS-1$
            int privacy = settings.getInt("privacy", 0); //$NON-NLS-1$
            int terms = settings.getInt("terms", 0); //$NON-NLS-1$

            if (eula == 1 && privacy == 1 && terms == 1)
            {
                return true;
            }
            return false;
        }
        catch (Exception ex)
        {
            // Any failure while reading the store counts as not accepted.
            return false;
        }
    }

    public void scheduleCheck(final LicenseManager registry, LicenseNotice request)
    {
        // A call made while a check is pending is dropped rather than queued.
        if (checkScheduled.getAndSet(true))
        {
            return;
        }
        Job job = new Job("Check configured license preferences") //$NON-NLS-1$
        {
            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
                try
                {
                    try
                    {
                        // Runs in a background job, off the UI thread. The flag is cleared once
                        // this call returns or throws, so the next call can schedule again.
                        registry.obtainLicense(null, false);
                    }
                    finally
                    {
                        checkScheduled.set(false);
                    }
                }
                finally
                {
                    checkScheduled.set(false);
                }
                return Status.OK_STATUS;
            }
        };
        // A system job at short priority, started after a 30000 ms (30 second) delay.
        job.setSystem(true);
        job.setPriority(Job.SHORT);
        job.schedule(30000);
    }

    @Override
    public void onStateChanged(LicenseManager registry, boolean noProvider, String message)
    {
        // setBlockOnOpen(true) makes open wait until the dialog closes, so syncExec holds the
        // caller's thread for as long as the dialog is shown.
        UmlLabPlugin.getDefaultDisplay().syncExec(() -> {
            Shell shell = UmlLabPlugin.getModalShell();
            Dialog dialog = new NeedLicenseDialog(shell);
            dialog.setBlockOnOpen(true);
            dialog.open();
        });
    }

    @Override
    public void onProductsChanged(List<LicenseNotice> events)
    {
        // Only the first notice in the list produces a reminder. Later ones are skipped.
        for (LicenseNotice event : events)
        {
            if (event instanceof LicenseNotice)
            {
                showExpiryReminder(event);
                break;
            }
        }
    }

    private void showExpiryReminder(LicenseNotice info)
    {
        // Looking up the node also prunes old sibling nodes under the same product.
        final org.osgi.service.prefs.Preferences prefs = expiryPreferences(info);
        if (shouldShowReminder(info, prefs))
        {
            // Stamped before the dialog is queued, so a notice arriving while the dialog is
            // pending is judged against this time.
            prefs.putLong(lastShownKey, System.currentTimeMillis());
            UmlLabPlugin.asyncRunWithShell(new ShellRunnable()
            {
                @Override
                public void run()
                {
                    // get state of the current license
                    License current = com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState().getLicense();
                    // show alert; a license that is no longer valid counts as expired
                    new ExpiryDialog(current == null, getShell(), info, prefs).open();
                    // Flushed after the dialog closes, which persists lastShown together with
                    // anything written to prefs while the dialog was open.
                    flushPreferences(prefs);
                }

            });
        }
    }

    private void flushPreferences(org.osgi.service.prefs.Preferences prefs)
    {
        try
        {
            prefs.flush();
        }
        catch (BackingStoreException ex)
        {
            // ignore, only means these settings may be lost after restart
        }
    }

    /**
     * Returns false when the global switch is off or this product node says not to ask again. A
     * product that has never been shown a reminder always gets one. After the first showing,
     * reminders stop while expiry is more than 7 days away.
     */
    private boolean shouldShowReminder(LicenseNotice info, org.osgi.service.prefs.Preferences prefs)
    {
        IEclipsePreferences instancePreferences = instanceScopePreferences();
        boolean dialogActive = instancePreferences.getBoolean(expiryDialogNodeId, true);
        if (!dialogActive)
        {
            // remember a new "dialog off" state per product/version
            instancePreferences.remove(expiryDialogNodeId);
            // The global off switch becomes an off switch for this product and serial. The global
            // key is removed, so it reads true again on later calls, but askAgain false keeps this
            // node silent.
            prefs.putBoolean(askAgainKey, false);
        }
        else
        {
            dialogActive = prefs.getBoolean(askAgainKey, true);
            if (dialogActive)
            {
                long lastShown = prefs.getLong(lastShownKey, 0);
                // lastShown 0 means a reminder was never shown, so one goes out whatever the
                // expiry.
                if (lastShown != 0)
                {
                    Duration durationToExpiry = new Duration(System.currentTimeMillis(), info.getExpiry().getMillis());
                    if (!durationToExpiry.isLongerThan(Duration.standardDays(7)))
                    {
                        Duration durationSinceLast = new Duration(lastShown, System.currentTimeMillis());
                        // Throttling applies only when the reminder was shown under a day ago and
                        // expiry is under a day away. In the final hour it also requires the last
                        // showing to be at most 4 hours ago; an expiry already past gives a
                        // negative duration and counts as the final hour. Example: expiry in 3
                        // days and shown 2 hours ago fails the second test, so the reminder is
                        // shown. Expiry in 30 minutes and shown 5 hours ago fails the third test,
                        // so it is shown too.
                        if (durationSinceLast.isShorterThan(Duration.standardDays(1))
                            && durationToExpiry.isShorterThan(Duration.standardDays(1))
                            && (!durationToExpiry.isShorterThan(Duration.standardHours(1)) || !durationSinceLast.isLongerThan(Duration.standardHours(4))))
                        {
                            // never spam the user
                            DateTime now = new DateTime();
                            DateTime last = new DateTime(lastShown);
                            // Compares the day-of-month values. Shown at 09:00 on the 14th with
                            // now 20:00 on the 14th gives false; once the date moves to the 15th,
                            // the reminder is shown again.
                            dialogActive = !last.dayOfMonth().equals(now.dayOfMonth());
                        }
                    }
                    else
                    {
                        // Expiry is more than 7 days away and a reminder was already shown once,
                        // so no further reminder.
                        dialogActive = false;
                    }
                }
            }
        }
        return dialogActive;
    }

    public static final String LICENSE_PROPERTY_PAGE = "com.velmetia.umllab.ui.licensing.preferences.LicensePropertyPage"; //$NON-NLS-1$

    public static final String ACADEMIC_ACTIVATION_PAGE = "com.velmetia.umllab.ui.licensing.preferences.AcademicLicenseActivationPage"; //$NON-NLS-1$

    /**
     * Get a preferences node for a product
     * 
     * <p>
     * Use this to query and remember decisions about whether to display the alert dialog or not.
     * </p>
     *
     * @param info
     *            the license or null for the global node
     * @return preferences node to query for product specific values
     */
    private org.osgi.service.prefs.Preferences expiryPreferences(LicenseNotice info)
    {
        // Path is plugin node / expiryDialogNodeId / product / serial number. Without info the "global"
        // node is used directly, with no version level.
        org.osgi.service.prefs.Preferences productPrefs = instanceScopePreferences().node(expiryDialogNodeId).node(info == null ? "global" : String.valueOf(info.getLicense().getProductCode())); //$NON-NLS-1$
        org.osgi.service.prefs.Preferences prefs = info == null ? productPrefs : productPrefs.node(Long.toString(info.getLicense().getSerialNumber()));
        // Pruning runs on every lookup and never removes the node that is returned.
        pruneOldNodes(productPrefs, prefs);
        return prefs;
    }

    private IEclipsePreferences instanceScopePreferences()
    {
        // All callers address the instance-scope node named by this plugin id.
        return new InstanceScope().getNode("com.velmetia.umllab.ui"); //$NON-NLS-1$
    }

    /**
     * Scan for old stale preference nodes and remove them.
     *
     * <p>
     * In order to avoid continuous growth of preferences the oldest nodes are removed as soon as their number exceeds 10. No values in preferences will be touched.
     * </p>
     *
     * @param parentNode
     *            containing node of nodes
     * @param protectedDescendant
     *            a descendant of parentNode that won't be pruned
     */
    private void pruneOldNodes(org.osgi.service.prefs.Preferences parentNode, org.osgi.service.prefs.Preferences protectedDescendant)
    {
        try
        {
            String[] names = parentNode.childrenNames();
            // Up to 10 children are left alone; pruning starts at 11.
            if (names.length > 10)
            {
                // The protected node is kept out of the list, so it can never be sorted to the
                // front and removed.
                List<org.osgi.service.prefs.Preferences> nodes = new ArrayList<>(names.length);
                for (int i = 0; i < names.length; ++i)
                {
                    String name = names[i];
                    if (!name.equals(protectedDescendant.name()))
                    {
                        nodes.add(parentNode.node(name));
                    }
                }
                Collections.sort(nodes, new Comparator()
                {
                    public int compareNodes(org.osgi.service.prefs.Preferences node1, org.osgi.service.prefs.Preferences node2)
                    {
                        boolean dialogActive1 = node1.getBoolean(askAgainKey, true);
                        boolean dialogActive2 = node2.getBoolean(askAgainKey, true);
                        // 1209600000 ms is 14 days, so nodes that will still ask again rank as if
                        // shown two weeks later, and silenced nodes are removed first. Example: a
                        // silenced node shown today sorts before an active node shown 10 days ago,
                        // which ranks 4 days ahead.
                        long last1 = node1.getLong(lastShownKey, 0) + (dialogActive1 ? 1209600000 : 0);
                        long last2 = node2.getLong(lastShownKey, 0) + (dialogActive2 ? 1209600000 : 0);
                        return last1 < last2 ? -1 : last1 == last2 ? 0 : 1;
                    }

                    @Override
                    public int compare(Object o1, Object o2)
                    {
                        return compareNodes((org.osgi.service.prefs.Preferences)o1, (org.osgi.service.prefs.Preferences)o2);
                    }
                });
                // Removes from the oldest end while more than 9 remain, leaving 9 plus the
                // protected node. With 12 children including the protected one, 11 are listed and
                // the 2 oldest go.
                for (Iterator<org.osgi.service.prefs.Preferences> iter = nodes.iterator(); iter.hasNext() && nodes.size() > 9;)
                {
                    org.osgi.service.prefs.Preferences node = iter.next();
                    iter.remove();
                    node.removeNode();
                }
            }
        }
        catch (@SuppressWarnings("unused") BackingStoreException e)
        {
            // ignore, but don't prune any further node
        }
    }

    /**
     * Remembers that a closing workbench was seen, so isSuspended stays true after the workbench
     * stops running.
     */
    private boolean workbenchClosing = false;

    @Override
    public boolean isSuspended()
    {
        try
        {
            // Once the workbench no longer runs, the last observed state is reported: true if
            // closing was seen, otherwise false.
            if (!PlatformUI.isWorkbenchRunning())
            {
                return workbenchClosing;
            }
            IWorkbench workbench = PlatformUI.getWorkbench();
            if (workbench == null)
            {
                return workbenchClosing;
            }
            if (workbench.isClosing())
            {
                workbenchClosing = true;
                return true;
            }
            workbenchClosing = false;
            return false;
        }
        catch (Exception ex)
        {
            // Any failure while querying the workbench reports not suspended.
            return false;
        }
    }
}
