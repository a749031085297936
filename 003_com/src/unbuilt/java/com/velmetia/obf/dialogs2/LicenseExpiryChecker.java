/*
 * Drives license-related interaction on the workbench UI thread. The agreement and license-key
 * dialogs block the caller through syncExec, while an expiry reminder is rate-limited by
 * preference nodes kept per license. checkLicenseSources picks the first LicenseInfo, and
 * getLicensePreferences finds or creates its node and prunes old siblings. shouldShowExpiryDialog
 * then decides from the stored askAgain and lastShown values and the time left, after which the
 * reminder opens asynchronously and flushes the node. Two AtomicBoolean guards drop re-entrant
 * dialog requests, and isSuspended reports whether the workbench is closing.
 */
package com.velmetia.obf.dialogs2;

import com.velmetia.umllab.licensing.dialogs.LicenseAgreementDialog;
import com.velmetia.umllab.licensing.dialogs.LicenseExpiryDialog;
import com.velmetia.umllab.licensing.dialogs.LicenseKeyDialog;
import com.velmetia.obf.exceptions.LicenseException2;
import com.velmetia.obf.licenseinfo.LicenseInfo;
import com.velmetia.obf.licenseinfo.LicenseInfoSource;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.licensing.TrialLicense;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.model.License;
import com.velmetia.obf.model.LicenseConditions;
import com.velmetia.obf.services.LicenseInteraction;
import com.velmetia.umllab.ui.ShellRunnable;
import com.velmetia.umllab.ui.UmlLabPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class LicenseExpiryChecker implements LicenseInteraction
{
	private static final String LAST_SHOWN_KEY = "lastShown";
	private static final String ASK_AGAIN_KEY = "askAgain";
	private static final String EXPIRY_DIALOG_NODE = "com.velmetia.umllab.ui.showLicenseExpiryDialog";
	/**
	 * Guard for showExpiryDialog: getAndSet lets one caller through and makes any concurrent
	 * caller return false at once; it is cleared in finally even if the dialog throws.
	 */
	private final AtomicBoolean askInProgress = new AtomicBoolean(false);
	/**
	 * Same guard for showLicenseKeyDialog; a second caller returns without showing anything.
	 */
	private final AtomicBoolean dialogInProgress = new AtomicBoolean(false);
	public static final String PREFERENCE_PAGE_ID = "com.velmetia.umllab.licensing.PreferencePage";

	public boolean isInteractive()
	{
		return UmlLabPlugin.isInteractive();
	}

	public boolean showExpiryDialog(final LicenseManager licenseManager, final License previousOne, final LicenseConditions conditions)
	{
		if (askInProgress.getAndSet(true)) return false;
		try
		{
			// The one-element array carries the answer out of the anonymous Runnable; syncExec
			// blocks until the dialog closes, so the value is set before it is read.
			final boolean[] result = new boolean[1];
			UmlLabPlugin.getStandardDisplay().syncExec(new Runnable()
			{
				@Override
				public void run()
				{
					Shell shell = UmlLabPlugin.getModalShell();
					LicenseAgreementDialog dialog = new LicenseAgreementDialog(shell, conditions, previousOne);
					dialog.open();
					result[0] = dialog.isAccepted();
				}
			});
			return result[0];
		}
		finally
		{
			askInProgress.set(false);
		}
	}

	public void showLicenseKeyDialog(final LicenseManager licenseManager, final boolean isMigration, final String errorMessage)
	{
		if (dialogInProgress.getAndSet(true)) return;
		try
		{
			UmlLabPlugin.getStandardDisplay().syncExec(new Runnable()
			{
				@Override
				public void run()
				{
					Shell shell = UmlLabPlugin.getModalShell();
					TrialLicense proLicense = (TrialLicense) licenseManager.getProvider(TrialLicense.class);
					// When no trial provider is registered, the type is NONE.
					TrialLicense.LicenseType trialStatus = proLicense == null ? TrialLicense.LicenseType.NONE : proLicense.getLicenseType();

					Dialog dlg = new LicenseKeyDialog(shell, trialStatus, errorMessage);
					dlg.setBlockOnOpen(true);
					int result = dlg.open();
					License license = licenseManager.getActiveProvider();
					// If an active license exists after the dialog closes, nothing more is done.
					if (license != null) return;
					// Result 1 is the JFace Window.CANCEL code, so the flag is true when the
					// dialog was cancelled.
					acquireLicense(licenseManager, result == 1);
				}
			});
		}
		finally
		{
			dialogInProgress.set(false);
		}
	}

	public void checkLicenseSources(List<LicenseInfoSource> sources)
	{
		// Only the first LicenseInfo in the list is considered; an empty list, or one without such
		// an entry, shows nothing.
		for (LicenseInfoSource source : sources)
			if ((source instanceof LicenseInfo))
			{
				showExpiryDialogIfNeeded((LicenseInfo) source);
				break;
			}
	}

	private void showExpiryDialogIfNeeded(final LicenseInfo licenseInfo)
	{
		final Preferences preferences = getLicensePreferences(licenseInfo);

		if (shouldShowExpiryDialog(licenseInfo, preferences))
		{
			// lastShown is stored before the dialog is queued, so checks that run while it is
			// pending see the new time.
			preferences.putLong("lastShown", System.currentTimeMillis());
			UmlLabPlugin.runAsync(new ShellRunnable()
			{
				@Override
				public void run()
				{
					TrialLicense proLicense = (TrialLicense) com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState().getProvider(TrialLicense.class);
					TrialLicense.LicenseType trialStatus = proLicense == null ? TrialLicense.LicenseType.NONE : proLicense.getLicenseType();
					new LicenseExpiryDialog(trialStatus == TrialLicense.LicenseType.TRIAL, getShell(), licenseInfo, preferences).open();
					// Flushing after the dialog closes persists both the lastShown stamp and any
					// askAgain=false written by the dialog's checkbox.
					flushPreferences(preferences);
				}
			});
		}
	}

	/**
	 * A failed flush is ignored and the reminder flow continues.
	 */
	private void flushPreferences(Preferences preferences)
	{
		try
		{
			preferences.flush();
		}
		catch (BackingStoreException localBackingStoreException)
		{}
	}

	private boolean shouldShowExpiryDialog(LicenseInfo licenseInfo, Preferences preferences)
	{
		boolean showDialog = true;
		IEclipsePreferences rootPreferences = getPreferences();
		// A false global flag is copied into this license's node as askAgain=false and then
		// removed, so from then on it is stored per license.
		showDialog = rootPreferences.getBoolean("com.velmetia.umllab.ui.showLicenseExpiryDialog", true);
		if (!showDialog)
		{
			rootPreferences.remove("com.velmetia.umllab.ui.showLicenseExpiryDialog");
			preferences.putBoolean("askAgain", false);
			return showDialog;
		}
		showDialog = preferences.getBoolean("askAgain", true);
		if (!showDialog) return showDialog;
		long lastShown = preferences.getLong("lastShown", 0L);
		// Never shown before: show now, whatever the time left.
		if (lastShown == 0L) return showDialog;
		Duration expiry = new Duration(System.currentTimeMillis(), licenseInfo.expiryDate.getMillis());
		// More than seven days left: no reminder.
		if (expiry.isLongerThan(Duration.standardDays(7L))) return false;
		Duration needed = new Duration(lastShown, System.currentTimeMillis());
		// The dialog shows on every check when one to seven days are left, or when a full day has
		// passed since it was last shown. Example: 3 days left and shown 2 hours ago gives true.
		if ((!needed.isShorterThan(Duration.standardDays(1L))) || (!expiry.isShorterThan(Duration.standardDays(1L)))) return showDialog;
		// close to expiry: show at most once per day, unless the last hour has begun and the dialog was not shown for four hours
		if ((!expiry.isShorterThan(Duration.standardHours(1L))) || (!needed.isLongerThan(Duration.standardHours(4L))))
		{
			// Compares day-of-month numbers. With 5 hours left and the dialog last shown 2 hours
			// earlier on the same day, the result is false; shown at 23:00 and checked at 01:00,
			// it is true.
			return !new DateTime(lastShown).dayOfMonth().equals(new DateTime().dayOfMonth());
		}
		return showDialog;
	}

	private Preferences getLicensePreferences(LicenseInfo licenseInfo)
	{
		Preferences myPreferences = getPreferences();
		Preferences general = myPreferences.node("com.velmetia.umllab.ui.showLicenseExpiryDialog");
		// The node path is license id, then identifier, below the expiry node; a null licenseInfo
		// uses a single "global" node instead.
		general = general.node(licenseInfo == null ? "global" : licenseInfo.license.getId());
		Preferences pref = licenseInfo == null ? general : general.node(licenseInfo.license.getIdentifier());
		// Runs on every lookup, so each license id keeps at most ten identifier nodes, the current
		// one included.
		pruneOldPreferences(general, pref);
		return pref;
	}

	private IEclipsePreferences getPreferences()
	{
		return new InstanceScope().getNode("com.velmetia.umllab.ui");
	}

	private void pruneOldPreferences(Preferences genral, Preferences pref)
	{
		try
		{
			String[] children = genral.childrenNames();
			// Pruning starts only above ten children. Example: 13 children, the current one among
			// them, leave 12 candidates; the loop removes the 3 oldest, so 9 remain plus the
			// current node.
			if (children.length > 10)
			{
				List<Preferences> nodes = new ArrayList(children.length);
				for (int i = 0; i < children.length; i++)
				{
					String name = children[i];
					if (!name.equals(pref.name()))
					{
						nodes.add(genral.node(name));
					}
				}
				// Sorted oldest first, so the loop below removes from the front.
				Collections.sort(nodes, new Comparator()
				{
					@Override
					public int compare(Object arg0, Object arg1)
					{
						return compareEntries((Preferences) arg0, (Preferences) arg1);
					}

					private int compareEntries(Preferences arg0, Preferences arg1)
					{
						boolean askAgain0 = arg0.getBoolean("askAgain", true);
						boolean askAgain1 = arg1.getBoolean("askAgain", true);
						// entries that still ask again count as two weeks newer
						long lastShown0 = arg0.getLong("lastShown", 0L) + (askAgain0 ? 1209600000 : 0L);
						long lastShown1 = arg1.getLong("lastShown", 0L) + (askAgain1 ? 1209600000 : 0L);
						if (lastShown0 < lastShown1) return -1;
						if (lastShown0 == lastShown1) return 0;
						return 1;
					}
				});
				for (Iterator<Preferences> it = nodes.iterator(); (it.hasNext()) && (nodes.size() > 9);)
				{
					Preferences next = (Preferences) it.next();
					it.remove();
					// Removes the node from the preference store as well as from the list; a
					// BackingStoreException anywhere stops pruning and is ignored.
					next.removeNode();
				}
			}
		}
		catch (BackingStoreException localBackingStoreException)
		{}
	}

	private void acquireLicense(LicenseManager licenseManager, boolean isMigration)
	{
		try
		{
			// A LicenseException2 from refresh or getLicense is swallowed silently; any other
			// exception is logged with its encoded stack trace and not rethrown.
			licenseManager.refresh();

			License acquired = licenseManager.getLicense(false);
			if (acquired == null) return;
		}
		catch (LicenseException2 localLicenseException2)
		{}
		catch (Exception e)
		{
			UmlLabLogger.getInstance().log("Error acquiring license.", LicenseManager.encodeStackTrace(e), new Object[0]);
		}
	}

	/**
	 * Last observed closing state. It is returned while the workbench is not running or
	 * unavailable, so a suspension seen during closing keeps being reported afterwards.
	 */
	private boolean lastSuspended = false;

	public boolean isSuspended()
	{
		try
		{
			if (!PlatformUI.isWorkbenchRunning()) return lastSuspended;
			IWorkbench w = PlatformUI.getWorkbench();
			if (w == null) return lastSuspended;
			if (w.isClosing())
			{
				lastSuspended = true;
				return true;
			}
			lastSuspended = false;
		}
		catch (Exception e)
		{
			// Any failure while querying the workbench counts as not suspended.
			return false;
		}
		return false;
	}
}
