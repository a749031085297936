package com.velmetia.umllab.validation;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;

/**
 * Schedules model validation jobs with a fixed delay and manages a set of pending jobs.
 */
public class ValidationScheduler {

    public static final String ENABLE_VALIDATION_KEY = "com.velmetia.umllab.enableValidation";

    /**
     * Pending jobs keyed by the element they validate. Only touched inside synchronized static
     * methods.
     */
    private static Map<EObject, ModelValidationJob> pendingJobs = new HashMap<EObject, ModelValidationJob>();

    /**
     * Lock counts per package: each lockPackage call needs a matching releasePackage. Locking
     * twice and releasing once leaves the count at 1, so the package is still locked.
     */
    private static Map<Package, Integer> packageLocks = new HashMap<Package, Integer>();

    /**
     * The flipper that enables/disables this validator for an entire model session, in addition to the preference.
     * 
     * @see #isValidationEnabled()
     */
    private static boolean enabled = true;

    static {
        // Default-scope value, set when the class loads; an instance-scope preference overrides
        // it.
        new DefaultScope().getNode("com.velmetia.umllab").putBoolean(ENABLE_VALIDATION_KEY, true);
    }

    public synchronized static void validate(Element element) {
        scheduleValidation(element, false);
    }

    public synchronized static void scheduleValidation(Element element, boolean force) {
        if (element == null) {
            throw new NullPointerException();
        }

        // force skips both the session flag and the preference.
        if (!force && !isValidationEnabled()) {
            return;
        }

        ModelValidationJob job = findJob(element);

        if (job == null) {
            job = new ModelValidationJob(element);
            pendingJobs.put(element, job);
        }

        // A locked package still gets its job registered, but not scheduled; releasePackage
        // schedules it once the last lock is gone.
        if (isPackageLocked(element)) {
            return;
        }

        job.schedule(ModelValidationJob.SCHEDULE_DELAY);
    }

    private static boolean isPackageLocked(Element element) {
        // Any locked package among the owners suppresses scheduling, not just the nearest one.
        for (Element owner = element; owner != null; owner = owner.getOwner()) {
            if (owner instanceof Package) {
                Package m = (Package) owner;
                if (packageLocks.containsKey(m)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A pending job on the element itself or on any container is reused, since it validates the
     * whole subtree. A job pending on a descendant is not found, so both jobs can end up pending.
     */
    private static ModelValidationJob findJob(Element element) {
        ModelValidationJob job = pendingJobs.get(element);
        if (job == null) {
            // also look for a job pending on a container of the element
            // and re-use that job
            EObject container = element.eContainer();
            while (container != null && job == null) {
                job = pendingJobs.get(container);
                container = container.eContainer();
            }
        }
        return job;
    }

    /**
     * Called by the job when it starts running.
     * 
     * @param job
     *            The validation job.
     */
    static synchronized void removeJob(ModelValidationJob job) {
        Element element = job.getElement();
        // Removes the entry only while it still maps to this job.
        if (pendingJobs.get(element) == job) {
            pendingJobs.remove(element);
        }
    }

    public static boolean isValidationEnabled() {
        // Validation needs both the session flag and the preference.
        return enabled && readEnabledPreference();
    }

    /**
     * Reads the preference
     * 
     * @return the current value of the preference key
     * 
     * @see #ENABLE_VALIDATION_KEY
     */
    private static boolean readEnabledPreference() {

        IEclipsePreferences instanceScopeNode = new InstanceScope().getNode("com.velmetia.umllab");
        IEclipsePreferences defaultScopeNode = new DefaultScope().getNode("com.velmetia.umllab");

        IEclipsePreferences[] nodes = { instanceScopeNode, defaultScopeNode };

        // Instance scope is searched before default scope; the string is parsed with
        // Boolean.valueOf.
        return Boolean.valueOf(Platform.getPreferencesService().get(ENABLE_VALIDATION_KEY, "true", nodes)); //$NON-NLS-1$
    }

    /**
     * Flips the "enable/disable" validation flipper for this model session.
     * 
     * @param enabled
     *            <code>true</code> to enable validation
     */
    public static void setEnabled(boolean enabled) {
        ValidationScheduler.enabled = enabled;
    }

    public synchronized static void releasePackage(Package pkg) {
        if (pkg == null)
            return;

        Integer lock = packageLocks.get(pkg);
        if (lock != null) {
            Integer count = lock - 1;
            // On the last release, a job pending on the package or one of its containers is
            // scheduled, as are jobs pending on contained elements that are no longer locked.
            if (count <= 0) {
                packageLocks.remove(pkg);

                ModelValidationJob job = findJob(pkg);
                if (job != null) {
                    job.schedule(ModelValidationJob.SCHEDULE_DELAY);
                }
                for (ModelValidationJob pending : pendingJobs.values()) {
                    Element element = pending.getElement();
                    if (element != pkg && EcoreUtil.isAncestor(pkg, element) && !isPackageLocked(element)) {
                        pending.schedule(ModelValidationJob.SCHEDULE_DELAY);
                    }
                }
            } else {
                packageLocks.put(pkg, count);
            }

        }
    }

    public synchronized static void lockPackage(Package pkg) {
        if (pkg == null)
            return;
        Integer lock = packageLocks.get(pkg);
        if (lock == null) {
            lock = 0;
        }
        Integer count = lock + 1;
        packageLocks.put(pkg, count);
    }
}
